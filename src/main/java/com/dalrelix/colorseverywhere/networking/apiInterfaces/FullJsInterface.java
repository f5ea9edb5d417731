package com.dalrelix.colorseverywhere.networking.apiInterfaces;

import com.dalrelix.colorseverywhere.networking.response.FullJsResponse;

import e.b_2;

public interface FullJsInterface {

    /**
     * Yields a FullJsResponse; the caller supplies the whole url on every call.
     */
    @e.b.f
    b_2<FullJsResponse> getFullJs(@e.b.x String url);
}
