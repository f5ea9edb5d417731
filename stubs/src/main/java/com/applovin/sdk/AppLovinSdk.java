// Stand-in for the AppLovin SDK's entry point (com.applovin.sdk.AppLovinSdk), which no registry
// serves: it records that it was initialised and reaches no network.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinSdk {
    private static final AppLovinSdk INSTANCE = new AppLovinSdk();
    private static boolean initialized;

    public static void initializeSdk(Context context) {
        initialized = true;
    }

    public static AppLovinSdk getInstance(Context context) {
        return INSTANCE;
    }
}
