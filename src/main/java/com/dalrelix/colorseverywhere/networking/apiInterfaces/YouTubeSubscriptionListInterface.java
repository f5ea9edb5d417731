package com.dalrelix.colorseverywhere.networking.apiInterfaces;

import com.dalrelix.colorseverywhere.networking.response.PlaylistItemsResponse;

import e.b.x;
import e.b_2;

public interface YouTubeSubscriptionListInterface {

    /**
     * Yields a PlaylistItemsResponse for the url the caller supplies on each call.
     */
    @e.b.f
    b_2<PlaylistItemsResponse> get(@x String url);
}
