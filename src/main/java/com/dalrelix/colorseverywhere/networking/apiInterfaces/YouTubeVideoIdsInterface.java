package com.dalrelix.colorseverywhere.networking.apiInterfaces;

import com.dalrelix.colorseverywhere.networking.response.PlaylistPageResponse;

import e.b_2;

public interface YouTubeVideoIdsInterface {

    /**
     * Yields a PlaylistPageResponse for the url the caller supplies on each call.
     */
    @e.b.f
    b_2<PlaylistPageResponse> get(@e.b.x String url);
}
