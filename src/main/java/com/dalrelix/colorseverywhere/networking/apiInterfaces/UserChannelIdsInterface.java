package com.dalrelix.colorseverywhere.networking.apiInterfaces;

import com.dalrelix.colorseverywhere.networking.response.ChannelListResponse;

import e.b_2;

public interface UserChannelIdsInterface {

    /**
     * Yields a ChannelListResponse for the url the caller supplies on each call.
     */
    @e.b.f
    b_2<ChannelListResponse> get(@e.b.x String url);
}
