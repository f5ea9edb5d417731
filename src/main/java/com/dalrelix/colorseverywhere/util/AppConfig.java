/*
 * Holds build-time switches; getOneDayMillis returns 86,400,000 ms, or 60,000 ms when the
 * interstitial testing flag is on.
 */
package com.dalrelix.colorseverywhere.util;

public class AppConfig {

    public static final boolean USE_YOUTUBE_AS_SERVER = false;
    private static final boolean CUT_TIME_BETWEEN_INTERSTITIALS_FOR_TESTING = false;

    public static long getOneDayMillis(){
        long oneDayMillis = 24 * 60 * 60 * 1000;
        if(CUT_TIME_BETWEEN_INTERSTITIALS_FOR_TESTING){
            oneDayMillis = 60 * 1000;
        }
        return  oneDayMillis;
    }
}
