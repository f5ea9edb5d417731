/*
 * Sends diagnostics to Crashlytics. Messages and warnings go to Crashlytics.log, and every
 * exception or throwable overload funnels into Crashlytics.logException. Verbose and debug calls
 * are discarded.
 */
package com.dalrelix.colorseverywhere.util;

import com.crashlytics.android.Crashlytics;

public class ErrorLogger {

    private static final String TAG = "dalreLix";

    private static final String ERROR = "ERROR";

    public static void logMessage(String message){
        Crashlytics.log(message);
    }

    /**
     * Only the exception is sent; the message argument is not recorded.
     */
    public static void logException(String message, Exception exception){
        Crashlytics.logException(exception);
    }

    public static void logThrowable(Throwable throwable){
        Crashlytics.logException(throwable);
    }

    public static void logException(Exception exception){
        logThrowable(exception);
    }

    public static void logError(Throwable throwable){
        logThrowable(throwable);
    }

    public static void log(Throwable throwable){
        logThrowable(throwable);
    }

    public static void log(String message){
        logMessage(message);
    }

    public static void logWarning(String message){
        Crashlytics.log(message);
    }

    /**
     * Empty body, so verbose output is dropped in every build.
     */
    public static void logVerbose(String message){
    }

    public static void logDebug(String message){
    }
}
