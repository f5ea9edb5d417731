package com.dalrelix.colorseverywhere.util;

import com.crashlytics.android.Crashlytics;

public class ErrorLogger {

    private static final String TAG = "dalreLix";

    private static final String ERROR = "ERROR";

    public static void logMessage(String message){
        Crashlytics.a(message);
    }

    /**
     * The message is not recorded; only the exception is passed on.
     */
    public static void logException(String message, Exception exception){
        Crashlytics.logException(exception);
    }

    public static void logThrowable(Throwable throwable){
        Crashlytics.logException(throwable);
    }

    public static void logWarning(String message){
        Crashlytics.a(message);
    }

    /**
     * Verbose and debug messages are discarded.
     */
    public static void logVerbose(String message){
    }

    public static void logDebug(String message){
    }
}
