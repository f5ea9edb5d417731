package com.dalrelix.colorseverywhere.networking.apiInterfaces;

import com.dalrelix.colorseverywhere.networking.response.PlaylistListResponse;

import e.b_2;

public interface YouTubeSearchPlaylistsInterface {

    /**
     * Yields a PlaylistListResponse for the url the caller supplies on each call.
     */
    @e.b.f
    b_2<PlaylistListResponse> get(@e.b.x String url);
}
