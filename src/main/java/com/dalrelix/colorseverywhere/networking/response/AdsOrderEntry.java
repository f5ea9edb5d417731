package com.dalrelix.colorseverywhere.networking.response;

/**
 * One entry of the config's ads order list: the ads order and banner flag for a country code.
 */
public class AdsOrderEntry {
    private String country;
    private String order;
    private String flag;

    public String getCountry() {
        return country;
    }

    public String getOrder() {
        return order;
    }

    public String getFlag() {
        return flag;
    }
}
