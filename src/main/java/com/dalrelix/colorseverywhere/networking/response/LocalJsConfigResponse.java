package com.dalrelix.colorseverywhere.networking.response;

/**
 * Gson model of localjs.json. Both values arrive encoded.
 */
public class LocalJsConfigResponse {
    private String config;
    private String userAgent;

    public String getConfig() {
        return config;
    }

    public String getUserAgent() {
        return userAgent;
    }
}
