// Stand-in for the Millennial Media SDK's entry point (com.millennialmedia.MMSDK), which no
// registry serves: it records that it was initialised and the app info it was given, and reaches no
// network.
package com.millennialmedia;

import android.app.Application;

public class MMSDK {
    private static boolean initialized;
    private static AppInfo appInfo;

    public static boolean isInitialized() {
        return initialized;
    }

    public static void initialize(Application application) {
        initialized = true;
    }

    public static void setAppInfo(AppInfo appInfo) {
        MMSDK.appInfo = appInfo;
    }
}
