package com.dalrelix.colorseverywhere.networking;

/**
 * HTTP method of a request made through HttpClient.execute(url, type, callback).
 */
public enum RequestType {
    GET
}
