package com.dalrelix.colorseverywhere.networking.api.response;

/**
 * One key/value pair of the config's ad key list.
 */
public class AdKeyEntry {
    private String key;
    private String value;

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
