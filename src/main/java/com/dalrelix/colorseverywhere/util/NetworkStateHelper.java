/*
 * Classifies the active network from ConnectivityManager as Wi-Fi, mobile or none, and maps that
 * class to a status sentence. getNetworkStatusText calls getNetworkType, so both use the same
 * classification.
 */
package com.dalrelix.colorseverywhere.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkStateHelper {
    /**
     * These codes belong to this class and are what getNetworkType returns; compare results
     * against them, not against ConnectivityManager's type values.
     */
    public static int TYPE_WIFI = 1;
    public static int TYPE_MOBILE = 2;
    public static int TYPE_NONE = 0;

    public static int getNetworkType(Context context) {
        int status = TYPE_NONE;

        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // No active network yields TYPE_NONE, and so does any other transport, such as Ethernet.
        if (null != activeNetwork) {
            if(activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
                status = TYPE_WIFI;
            else if(activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)
                status = TYPE_MOBILE;
        }
        return status;
    }

    public static String getNetworkStatusText(Context context) {
        // Stays null only if a TYPE_ field has been reassigned so that no branch matches.
        String statusText = null;
        int conn = NetworkStateHelper.getNetworkType(context);
        if (conn == NetworkStateHelper.TYPE_WIFI) {
            statusText = "Wifi enabled";
        } else if (conn == NetworkStateHelper.TYPE_MOBILE) {
            statusText = "Mobile data enabled";
        } else if (conn == NetworkStateHelper.TYPE_NONE) {
            statusText = "Not connected to Internet";
        }
        return statusText;
    }
}
