package com.dalrelix.colorseverywhere.networking.response;

/**
 * Interstitial setting for one event: the event id, whether it is active ("1") and the event
 * count at which an ad is shown. The values are kept as text.
 */
public class InterstitialEventCount {
    private String event;
    private String active;
    private String limit;

    public String getEvent() {
        return event;
    }

    public String getActive() {
        return active;
    }

    public String getLimit() {
        return limit;
    }
}
