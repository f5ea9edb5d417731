package com.dalrelix.colorseverywhere.util;

public class AdTiming {

    /**
     * The minimum time between two interstitials of one type, and between two in the global chain.
     */
    public static long getCooldownMillis() {
        return 4 * 60 * 1000;
    }
}
