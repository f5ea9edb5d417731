package com.dalrelix.colorseverywhere.networking.apiInterfaces;

import com.dalrelix.colorseverywhere.networking.response.LyricsFinderVersionResponse;

import e.b_2;

public interface LyricsFinderVersionInterface {

    /**
     * Yields a LyricsFinderVersionResponse for the url the caller supplies on each call.
     */
    @e.b.f
    b_2<LyricsFinderVersionResponse> getLyricsFinderVersion(@e.b.x String url);
}
