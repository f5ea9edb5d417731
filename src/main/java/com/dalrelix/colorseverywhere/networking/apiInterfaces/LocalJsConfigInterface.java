package com.dalrelix.colorseverywhere.networking.apiInterfaces;

import com.dalrelix.colorseverywhere.networking.response.LocalJsConfigResponse;

import e.b_2;

public interface LocalJsConfigInterface {

    /**
     * Yields a LocalJsConfigResponse for the url the caller supplies on each call.
     */
    @e.b.f
    b_2<LocalJsConfigResponse> getLocalJsConfig(@e.b.x String url);
}
