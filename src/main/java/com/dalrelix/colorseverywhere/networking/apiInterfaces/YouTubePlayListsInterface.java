package com.dalrelix.colorseverywhere.networking.apiInterfaces;

import com.dalrelix.colorseverywhere.networking.response.TitleListResponse;

import e.b_2;

public interface YouTubePlayListsInterface {

    /**
     * Yields a TitleListResponse for the url the caller supplies on each call.
     */
    @e.b.f
    b_2<TitleListResponse> get(@e.b.x String url);
}
