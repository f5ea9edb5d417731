/*
 * Builds the player notification and keeps it in the foreground. Its custom view shows the current
 * track title, a play or pause icon matching the player state, and four buttons. Each button
 * broadcasts to ReceiverNotification with an ACTION extra from 0 to 3, which is passed on to
 * PlayerManager.handleCommand. An intent with ACTION_FOREGROUND builds and posts the notification,
 * while ACTION_BACKGROUND or onDestroy cancels it. The views in use are shared through
 * ReceiverNotification.remoteViews, so a late artwork load can tell whether its views are still
 * current.
 */
package com.dalrelix.colorseverywhere.notification;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.IBinder;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.dalrelix.colorseverywhere.R;
import com.dalrelix.colorseverywhere.activities.MainActivity;
import com.dalrelix.colorseverywhere.login.GuiManager;
import com.dalrelix.colorseverywhere.login.PlayerManager;
import com.dalrelix.colorseverywhere.login.PlaylistQueue;
import com.dalrelix.colorseverywhere.model.YouTubeFile;
import com.dalrelix.colorseverywhere.util.ErrorLogger;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Foreground service that shows the player notification with playback controls.
 *
 * @see Notification
 * @see NotificationManager
 * @see Context#getSystemService
 */
public class NotificationService extends Service {

    /**
     * The same ID is used for every post in handleIntent and for cancelling, so each new build
     * replaces the previous notification instead of adding another.
     */
    public static final int NOTIFICATION_ID = 3232;
    /**
     * Parameter types used in onCreate to look up startForeground(int, Notification) by
     * reflection.
     */
    @SuppressWarnings("rawtypes")
    private static final Class[] startForegroundMethodSignature = new Class[] {
            int.class, Notification.class };
    @SuppressWarnings("rawtypes")
    private static final Class[] stopForegroundMethodSignature = new Class[] { boolean.class };
    /**
     * The builder and the channel created on Android O and later must share this ID, or the
     * notification is not shown there.
     */
    private static final String CHANNEL_ID = "player_channel";
    /**
     * Set in onCreate, so the fallback paths of showNotification and cancelNotification need
     * onCreate to have run first.
     */
    private NotificationManager notificationManager;
    /**
     * Null when the reflective lookup fails, which sends showNotification and cancelNotification
     * down their fallback paths.
     */
    private Method startForegroundMethod;
    private Method stopForegroundMethod;
    /**
     * Argument arrays that are reused and refilled before each reflective call.
     */
    private Object[] startForegroundArgs = new Object[2];
    private Object[] stopForegroundArgs = new Object[1];
    /**
     * An intent with this action makes handleIntent build and post the notification. It is public
     * so the action can be set on intents built outside this class.
     */
    public static final String ACTION_FOREGROUND = "com.tfsapps.generic.FOREGROUND";
    /**
     * An intent with this action makes handleIntent cancel the notification.
     */
    private static final String ACTION_BACKGROUND = "com.tfsapps.generic.BACKGROUND";

    /**
     * Action names for the player buttons. The play button's broadcast in handleIntent carries
     * WIDGET_PLAY.
     */
    static final String WIDGET_PAUSE = "PAUSE";
    private static final String WIDGET_PLAY = "PLAY";
    private static final String WIDGET_NEXT = "NEXT";
    private static final String WIDGET_BACK = "BACK";

    /**
     * Returning null means clients cannot bind to this service, so it is driven only through start
     * intents.
     */
    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    /**
     * If startForeground was found, it is invoked with the ID and notification, and any reflective
     * failure is ignored. Otherwise the method calls setForegroundCompat(true) and posts through
     * notificationManager.
     */
    void showNotification(final int noteId, final Notification notification) {
        if (startForegroundMethod != null) {
            startForegroundArgs[0] = Integer.valueOf(noteId);
            startForegroundArgs[1] = notification;
            try {
                startForegroundMethod.invoke(this, startForegroundArgs);
            } catch (final InvocationTargetException e) {
            } catch (final IllegalAccessException e) {
            }
            // This return stops the notification from being posted a second time through the
            // fallback below.
            return;
        }
        setForegroundCompat(true);
        notificationManager.notify(noteId, notification);
    }

    /**
     * Looks up setForeground(boolean) on the runtime class and calls it. If the lookup or the call
     * fails, the exception is ignored and the foreground state is left unchanged.
     */
    private void setForegroundCompat(final boolean foreground) {
        try {
            final Method setForeground = getClass().getMethod("setForeground",
                    new Class[] { boolean.class });
            setForeground.invoke(this, foreground);
        } catch (final NoSuchMethodException e) {
        } catch (final IllegalArgumentException e) {
        } catch (final IllegalAccessException e) {
        } catch (final InvocationTargetException e) {
        }
    }

    private void cancelNotification(final int noteId) {
        // A late artwork load must not post the notification again.
        ReceiverNotification.remoteViews = null;
        if (stopForegroundMethod != null) {
            // TRUE asks stopForeground to remove the notification too, which is why the return
            // below skips the manual cancel.
            stopForegroundArgs[0] = Boolean.TRUE;
            try {
                stopForegroundMethod.invoke(this, stopForegroundArgs);
            } catch (final InvocationTargetException e) {
            } catch (final IllegalAccessException e) {
            }
            return;
        }
        // Cancelling happens before foreground is dropped, so the notification is gone first.
        notificationManager.cancel(noteId);
        setForegroundCompat(false);
    }

    /**
     * Runs before any intent is handled. Both lookups share one try block, and the catch nulls
     * both fields, so the two handles are either both set or both null.
     */
    @Override
    public void onCreate() {
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        try {
            startForegroundMethod = getClass().getMethod("startForeground", startForegroundMethodSignature);
            stopForegroundMethod = getClass().getMethod("stopForeground", stopForegroundMethodSignature);
        } catch (final NoSuchMethodException e) {
            startForegroundMethod = stopForegroundMethod = null;
        }
    }

    @Override
    public void onDestroy() {
        cancelNotification(NOTIFICATION_ID);
    }

    /**
     * Intents that are not null go through the same handleIntent as in onStartCommand.
     */
    @Override
    public void onStart(final Intent intent, final int startId) {
        if (intent != null) {
            handleIntent(intent);
        }
    }

    /**
     * Returns 2 after a successful handle. It returns 0 for a null intent, and also after an
     * exception, which is logged rather than thrown.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            try {
                handleIntent(intent);
                return 2;
            } catch (final Exception e) {
                ErrorLogger.log(e);
                return 0;
            }
        } else {
            return 0;
        }
    }

    /**
     * Only the two actions are acted on; an intent with any other action is ignored.
     */
    @SuppressLint("NewApi")
    private void handleIntent(Intent intent) {
        if (ACTION_FOREGROUND.equals(intent.getAction())) {
            // With no current file the title stays empty, and no artwork load is started further
            // down.
            YouTubeFile currentFile = PlaylistQueue.getInstance().getCurrentFile();

            String title = "";
            if (currentFile != null) {
                title = currentFile.getTitle();
            }

            final NotificationManager nm = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
            long when = System.currentTimeMillis();
            final RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.dalrelix_notification);
            // A fresh RemoteViews is built on every call and published here. The artwork callback
            // compares against this exact reference to decide whether its views are still current.
            ReceiverNotification.remoteViews = remoteViews;

            remoteViews.setTextViewText(R.id.toptext, title);

            //code for rewind
            Intent previousIntent = new Intent(NotificationService.this, ReceiverNotification.class);
            // The values 0 to 3 set as ACTION extras are the numbers ReceiverNotification passes
            // to PlayerManager.handleCommand.
            previousIntent.putExtra("ACTION", 0);
            previousIntent.setAction("REWIND");
            // Each button has its own action and request code. PendingIntent matching ignores
            // extras, so without these two the buttons could share one PendingIntent.
            // FLAG_UPDATE_CURRENT then replaces the ACTION extra of any earlier matching
            // PendingIntent.
            PendingIntent ppreviousIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, previousIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.imageButtonPlayLast, ppreviousIntent);


            //code for play/pause
            Intent playIntent = new Intent(NotificationService.this, ReceiverNotification.class);
            playIntent.putExtra("ACTION", 1);
            playIntent.setAction(WIDGET_PLAY);
            PendingIntent pplayIntent = PendingIntent.getBroadcast(getApplicationContext(), 111, playIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.imageButtonPlay, pplayIntent);//end


            //code for next
            Intent nextIntent = new Intent(NotificationService.this, ReceiverNotification.class);
            nextIntent.putExtra("ACTION", 2);
            nextIntent.setAction("FORWARD");
            PendingIntent pnextIntent = PendingIntent.getBroadcast(getApplicationContext(), 222, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.imageButtonPlayNext, pnextIntent);//end


            /* code for exit */
            Intent exitIntent = new Intent(NotificationService.this, ReceiverNotification.class);
            exitIntent.putExtra("ACTION", 3);
            exitIntent.setAction("EXIT");
            PendingIntent pexitIntent = PendingIntent.getBroadcast(getApplicationContext(), 333, exitIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.exit_icon, pexitIntent);
            /* end */
            remoteViews.setViewVisibility(R.id.exit_icon, View.VISIBLE);


            // The icon reflects the player state only at build time. It changes again only when
            // another ACTION_FOREGROUND intent rebuilds the notification.
            if(PlayerManager.getInstance().isPlayingFlag()) {
                remoteViews.setImageViewResource(R.id.imageButtonPlay, R.drawable.ic_action_av_pause_light);
            } else {
                remoteViews.setImageViewResource(R.id.imageButtonPlay, R.drawable.ic_action_av_play_light);
            }


            Intent notificationIntent = new Intent(this, MainActivity.class);
            // Tapping the body of the notification opens MainActivity.
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

            /* setup notification appearance */
            final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(GuiManager.getInstance().getActivity(), CHANNEL_ID);
            // Auto-cancel is off, so the notification stays after a tap. The one-element vibration
            // pattern of 0 contains no vibrate-on phase.
            mBuilder.setContentIntent(contentIntent).setSmallIcon(R.drawable.ic_launcher).setWhen(when)
                    .setAutoCancel(false).setVibrate(new long[] { 0, })
                    .setCustomContentView(remoteViews);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    mBuilder.setVisibility(1);
                }
            }

            // On O and later the channel is created again before each post; recreating an existing
            // channel is allowed. Below O, the priority is set on the builder instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                createNotificationChannel();
            } else {
                mBuilder.setPriority(0);
            }

            final Notification notification = mBuilder.build();
            // FLAG_NO_CLEAR keeps the notification from being removed by a clear-all.
            notification.flags |= Notification.FLAG_NO_CLEAR;
            notification.defaults |= Notification.DEFAULT_LIGHTS;

            if (nm != null) {
                // Both this post and startForeground use NOTIFICATION_ID, so they update the same
                // notification rather than adding a second one.
                nm.notify(NOTIFICATION_ID, notification);
            }

            startForeground(NOTIFICATION_ID, notification);

            if (currentFile != null) {
                // The artwork loads in the background; the notification is shown without it and
                // posted again with the image once it arrives, if these views are still current.
                try {
                    // The file's description is passed to the image loader as the image URI. A
                    // failed load reaches the listener's empty failure callback, so the
                    // notification keeps no artwork.
                    ImageLoader.getInstance().loadImage(currentFile.getDescription(), new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(final String imageUri, final View view, final Bitmap loadedImage) {
                            // Suppose track A's image arrives after track B's notification has
                            // been built. The shared field now holds B's views, so A's bitmap is
                            // dropped. After a cancel the field is null, and the image is dropped
                            // the same way.
                            if (nm != null && ReceiverNotification.remoteViews == remoteViews) {
                                remoteViews.setImageViewBitmap(R.id.icon_fav_notification, loadedImage);
                                // The same Notification object is posted again so that the changed
                                // RemoteViews, now holding the bitmap, are shown.
                                nm.notify(NOTIFICATION_ID, notification);
                            }
                        }
                    });
                } catch (Exception ex) {
                    ErrorLogger.log(ex);
                }
            }
        } else if (ACTION_BACKGROUND.equals(intent.getAction())) {
            cancelNotification(NOTIFICATION_ID);
        }

    }

    /**
     * The channel has low importance, so the player notification makes no sound.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final CharSequence name = getString(R.string.notification_channel_title);
            final String description = getString(R.string.notification_channel_description);
            final int importance = NotificationManager.IMPORTANCE_LOW;
            final NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);
            final NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * Creates a PendingIntent to start an Activity.
     *
     * @param context     the context
     * @param cls         the class for the activity to be started
     * @return pending intent
     */
    public static PendingIntent createActivityPendingIntent(final Context context, final Class cls) {
        final Intent intent = new Intent(context, cls);
        // CLEAR_TOP brings an existing instance of the activity forward and closes the activities
        // above it. NEW_TASK lets the intent start from a context that is not an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Create the PendingIntent.
        return PendingIntent.getActivity(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
