package com.dalrelix.colorseverywhere.networking.apiInterfaces;

import e.b_2;

public interface LyricsFinderUpdateSitesInterface {

    /**
     * Yields the raw body as a String; any parsing is left to the caller.
     */
    @e.b.f
    b_2<String> getLyricsFinderUpdateSites(@e.b.x String url);
}
