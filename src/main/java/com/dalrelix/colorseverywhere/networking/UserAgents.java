package com.dalrelix.colorseverywhere.networking;

/**
 * User-Agent values. The one set here comes with the local js config and is sent with the pages
 * that script asks for.
 */
public class UserAgents {

    public static final String DEFAULT_USER_AGENT = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_12_0) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/60.0.3112.90 Safari/537.36";

    static String userAgent = DEFAULT_USER_AGENT;

    public static void setUserAgent(String userAgent) {
        UserAgents.userAgent = userAgent;
    }
}
