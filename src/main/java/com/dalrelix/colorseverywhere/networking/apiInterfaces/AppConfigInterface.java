package com.dalrelix.colorseverywhere.networking.apiInterfaces;

import com.dalrelix.colorseverywhere.networking.response.AppConfigResponse;

import e.b.f;
import e.b.x;
import e.b_2;

/**
 * Yields an AppConfigResponse for the url the caller supplies; no fixed address is held here.
 */
public interface AppConfigInterface {
    @f
    b_2<AppConfigResponse> getAppConfig(@x String url);
}
