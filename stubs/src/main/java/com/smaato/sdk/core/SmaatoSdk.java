// Stand-in for the Smaato SDK's entry point (com.smaato.sdk.core.SmaatoSdk), which no registry
// serves: it records that it was initialised and reaches no network.
package com.smaato.sdk.core;

import android.app.Application;

public class SmaatoSdk {
    private static boolean initialised;
    private static boolean gpsEnabled;

    public static void init(Application application, Config config, String publisherId) {
        initialised = true;
    }

    public static void setGPSEnabled(boolean enabled) {
        gpsEnabled = enabled;
    }
}
