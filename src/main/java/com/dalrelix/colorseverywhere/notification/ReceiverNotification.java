/*
 * Receives the notification button broadcasts and passes their ACTION extra to
 * PlayerManager.handleCommand, logging any exception.
 */
package com.dalrelix.colorseverywhere.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.dalrelix.colorseverywhere.login.PlayerManager;
import com.dalrelix.colorseverywhere.util.ErrorLogger;

public class ReceiverNotification extends BroadcastReceiver {
    /**
     * NotificationService sets this to the views in use when it builds the notification and clears
     * it on cancel.
     */
    public static RemoteViews remoteViews;

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
        // A missing ACTION key gives 0, the rewind value. Missing extras throw, and the exception
        // is caught and logged.
        int action = intent.getExtras().getInt("ACTION");
        PlayerManager.getInstance().handleCommand(action);
        } catch(Exception ex) {
            ErrorLogger.log(ex);
        }
    }
}
