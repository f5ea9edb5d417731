// Stand-in for the Millennial Media SDK's environment helper
// (com.millennialmedia.internal.utils.EnvironmentUtils), which no registry serves: it answers the
// application's context.
package com.millennialmedia.internal.utils;

import android.app.ActivityThread;
import android.content.Context;

public class EnvironmentUtils {
    public static Context getApplicationContext() {
        return ActivityThread.currentApplication();
    }
}
