/*
 * Groups the app's constants into nested holder classes: the preferences file name and keys, ad
 * network identifiers, ad publisher ids, a playback repeat mode enum and share target labels. None
 * of the holders has behaviour, so other code reads the fields directly. The PreferenceNames and
 * PreferenceKeys fields are not final, unlike the ad network constants.
 */
package com.dalrelix.colorseverywhere.util;

public class AppConstants {

    public static class EmptyHolder {}

    public static class PreferenceNames {
        public static String preferencesName = "colorseverywhere_preferences";
    }

    public static class PreferenceKeys {

        public static String PACKAGE_NAME = "com.playtube";

        /**
         * Package-private, so only classes in this util package can read the first-launch key.
         */
        static String FIRST_LAUNCH_KEY = "first_launch";
        public static String SMAATO_EXIT_AD_TIME_KEY = "smaato_exit_ad_time";
        public static String STARTAPP_EXIT_AD_TIME_KEY = "startapp_exit_ad_time";
        public static String APPLOVIN_EXIT_AD_TIME_KEY = "applovin_exit_ad_time";
    }



    /**
     * The same network maps to different strings here, in AdNetworkIds and in AdNetworkCodes
     * (StartApp is "7", "6" and "4"), so values from one class must not be compared with
     * another's.
     */
    public static class AdNetworkKeys {
        public static final String MILLMEDIA = "1";
        public static final String SMATTO = "2";
        public static final String MOBFOX = "3";
        public static final String STARTAPP = "7";
        public static final String AMAZON = "5";
        public static final String APPLOVIN = "9";
    }

    /**
     * This inner class is not static, yet it can still declare these fields because they are
     * compile-time constants.
     */
    public class AdNetworkIds {
        public static final String MILLMEDIA = "1";
        public static final String SMAATO = "2";
        public static final String MOBFOX = "3";
        public static final String STARTAPP = "6";

    }

    public class AdNetworkCodes {
        public static final String STARTAPP = "4";
        public static final String SMATTO = "3";
        public static final String APPLOVIN = "5";


    }

    public static class AdPublisherIds {

        public static final String MOBFOX_INVERNTORYHASH = "YOUR_MOBFOX_INVENTORY_HASH";

        public static final String MILLENNIAL_PUBLISHER_ID = "YOUR_MILLENNIAL_PUBLISHER_ID";

        public static final int SMAATO_PUBLISHER_ID = 0;
        public static final int SMAATO_ADSPACE_ID = 0;
    }

    /**
     * Playback repeat modes in ordinal order OFF, ONE, ALL.
     */
    public enum RepeatMode {
        REPEAT_OFF, REPEAT_ONE, REPEAT_ALL
    }


    /**
     * Package-private labels, visible only inside this util package.
     */
    static class ShareTargets {
        static final String FACEBOOK = "Facebook";
        static final String TWITTER = "Twitter";
        static final String EMAIL = "Email";
        static final String WHATSAPP = "WhatsApp";
        static final String SMS = "SMS";
    }
}
