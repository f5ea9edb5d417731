package com.dalrelix.colorseverywhere.networking.apiInterfaces;

import com.dalrelix.colorseverywhere.networking.response.VideoListResponse;

import e.b_2;

public interface YouTubeSearchChannelsInterface {

    /**
     * Yields a VideoListResponse for the url the caller supplies on each call.
     */
    @e.b.f
    b_2<VideoListResponse> get(@e.b.x String url);
}
