/*
 * Shared string constants: two standard HTTP header names and two lowercase keys, url and body.
 */
package com.dalrelix.colorseverywhere.networking.constants;

public class HttpConstants {

    public static final String CONTENT_TYPE = "Content-Type";
    public static final String USER_AGENT = "User-Agent";

    public static final String URL = "url";
    public static final String BODY = "body";
}
