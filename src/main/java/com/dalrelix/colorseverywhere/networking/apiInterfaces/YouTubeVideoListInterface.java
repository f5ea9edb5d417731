package com.dalrelix.colorseverywhere.networking.apiInterfaces;

import com.dalrelix.colorseverywhere.networking.response.DetailedVideoListResponse;

import e.b_2;

public interface YouTubeVideoListInterface {

    /**
     * Yields a DetailedVideoListResponse for the url the caller supplies on each call.
     */
    @e.b.f
    b_2<DetailedVideoListResponse> get(@e.b.x String url);
}
