/*
 * Drives background playback through the events a device sends: the notification's buttons, the
 * media session and media keys, audio focus, phone calls, screen-off and the home key, volume
 * changes and the battery-exemption prompt. Playback is started by searching, tapping the first
 * result and calling the player page's JavaScript bridge by reflection, as the page's script does.
 * Robolectric runs no services by itself, so runServices creates, starts and destroys the ones the
 * app asked for after each step, keeping one controller per service class for the test's lifetime.
 */
package com.dalrelix.colorseverywhere.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalrelix.colorseverywhere.AppTestCase;
import com.dalrelix.colorseverywhere.R;
import com.dalrelix.colorseverywhere.activities.MainActivity;
import com.dalrelix.colorseverywhere.login.PlayerManager;
import com.dalrelix.colorseverywhere.login.PlayerManagerWebView;
import com.dalrelix.colorseverywhere.login.PlaylistQueue;
import com.dalrelix.colorseverywhere.mediasession.MusicIntentReceiver;
import com.dalrelix.colorseverywhere.notification.NotificationService;
import com.dalrelix.colorseverywhere.view.PlayerWebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowProcess;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import standin.StandInServer;

/** Background playback in WebView mode (the stand-in's store flag "1"), as the device drives it. */
public class BackgroundPlaybackTest extends AppTestCase {
    /**
     * Keyed by service class name, so repeated start requests reach the same service, whose entry
     * goes once the app stops it.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private MainActivity activity;
    private PlayerManagerWebView player;
    private PlayerWebView web;

    /** Starts the app, taps the first search result and lets the player page report it playing. */
    private void playFirstResult() throws Exception {
        activity = startApp();
        runServices();
        // The player is cast to its WebView form, the one this mode uses.
        player = (PlayerManagerWebView) PlayerManager.getInstance();
        web = player.getPlayerLayout().findViewById(R.id.background_video_webview_player);
        // The query arrives as a new ACTION_SEARCH intent on the running activity.
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Aurora Vale"));
        // Polls until the results list exists and has laid out a row.
        waitUntil(() -> results() != null && results().getChildCount() > 0);
        results().getChildAt(0).performClick();
        // Reports ready first, then the playing state, so the later checks see a player that is
        // playing.
        page("onPlayerReady");
        page("onPlayerStateChanged", PlayerWebView.PlayerState.STATE_PLAYING);
    }

    private RecyclerView results() {
        return activity.findViewById(R.id.search_videos_listview);
    }

    /** Calls the player page's bridge, then runs the services the app started or stopped meanwhile. */
    private void page(String name, Object... args) throws Exception {
        Object bridge = shadowOf(web).getJavascriptInterface("PlayerJavaInterface");
        // Bridge methods are matched by name alone; setAccessible is needed because the bridge
        // class need not be public.
        for (Method m : bridge.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                m.invoke(bridge, args);
            }
        }
        runServices();
    }

    /** Creates, starts and destroys the services as the device does on the app's requests. */
    @SuppressWarnings("unchecked")
    private void runServices() throws Exception {
        idle();
        Application app = activity.getApplication();
        Intent i;
        // Takes every start request queued on the application since the last call; a service is
        // created on its first request, and each request runs its start command with flags 0 and
        // start id 1.
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            String name = i.getComponent().getClassName();
            if (!services.containsKey(name)) {
                services.put(name, Robolectric.buildService((Class<? extends Service>) Class.forName(name), i).create());
            }
            services.get(name).withIntent(i).startCommand(0, 1);
        }
        while ((i = shadowOf(app).getNextStoppedService()) != null) {
            // A stop request for a service the test never started is ignored.
            ServiceController<? extends Service> stopped = services.remove(i.getComponent().getClassName());
            if (stopped != null) {
                stopped.destroy();
            }
        }
        // Idles again so work posted by the services' start or destroy runs before the caller
        // checks.
        idle();
    }

    private void broadcast(Intent intent) throws Exception {
        activity.sendBroadcast(intent);
        runServices();
    }

    /** A media key press as the device sends it to the session's media button receiver. */
    private void key(int keyCode) {
        // The receiver class is named explicitly, and only the ACTION_DOWN event of the press is
        // sent.
        activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setClass(activity, MusicIntentReceiver.class)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode)));
        // Only the main looper is idled, without runServices, so a key press leaves the services
        // as they are until the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void call(String state) throws Exception {
        broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
    }

    /** The notification's custom view as the status bar draws it. */
    private View notificationView() {
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Applies the notification's RemoteViews to build a real view; clicking its buttons sends
        // the pending intents set on them.
        return shadowOf(manager).getNotification(NotificationService.NOTIFICATION_ID).contentView.apply(activity.getApplicationContext(), null);
    }

    /**
     * Reads a field declared on the given class, which may be a superclass or a nested type rather
     * than the owner's own class.
     */
    private static Object field(Object owner, Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    private String current() {
        return PlaylistQueue.getInstance().getCurrentFile().getId();
    }

    private String lastScript() {
        // The player is driven by javascript: URLs loaded into the WebView, so the last loaded URL
        // is the last command sent to the page.
        return shadowOf(web).getLastLoadedUrl();
    }

    @Test
    public void notificationShowsThePlayingVideoAndItsButtonsDriveThePlayer() throws Exception {
        // The server allows background play, so the buttons may also resume and skip while the app is shown.
        StandInServer.appConfig().addProperty("backgroundPlayFlag", "1");
        playFirstResult();
        View view = notificationView();
        assertEquals("Aurora Vale - Summer Rain", ((TextView) view.findViewById(R.id.toptext)).getText().toString());

        view.findViewById(R.id.imageButtonPlay).performClick();
        runServices();
        // The play button toggles: the first press pauses, sending pauseVideo to the page.
        assertFalse(player.isPlayingFlag());
        assertEquals("javascript:pauseVideo();", lastScript());
        notificationView().findViewById(R.id.imageButtonPlay).performClick();
        runServices();
        assertTrue(player.isPlayingFlag());
        assertEquals("javascript:playVideo();", lastScript());

        // The queue fills in the background after playback starts, and skipping needs a second
        // entry.
        waitUntil(() -> PlaylistQueue.getInstance().getQueue().size() > 1);
        String first = current();
        String next = PlaylistQueue.getInstance().getQueue().get(1).getId();
        notificationView().findViewById(R.id.imageButtonPlayNext).performClick();
        runServices();
        assertEquals(next, current());
        // Next loads the new video from its start, time 0.
        assertEquals("javascript:loadVideoAtTime(\"" + next + "\", 0);", lastScript());
        notificationView().findViewById(R.id.imageButtonPlayLast).performClick();
        runServices();
        // Previous returns to the first video.
        assertEquals(first, current());

        notificationView().findViewById(R.id.exit_icon).performClick();
        runServices();
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exit removes the notification, stops the notification service and kills the app's
        // process.
        assertNull(shadowOf(manager).getNotification(NotificationService.NOTIFICATION_ID));
        assertFalse(services.containsKey(NotificationService.class.getName()));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void sessionFollowsThePlayerAndHeadsetClicksSkipWhileStoreModeIgnoresTheOtherButtons() throws Exception {
        playFirstResult();
        // The session is a private field of the playback controller, read by reflection.
        MediaSessionCompat session = (MediaSessionCompat) field(activity.getPlaybackController(),
                activity.getPlaybackController().getClass(), "mediaSession");
        assertTrue(session.isActive());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, session.getController().getPlaybackState().getState());
        // Metadata is set in the background, so it is read from a private field of the compat
        // library's API 21 session while the test waits for it.
        Object impl = field(session, MediaSessionCompat.class, "mImpl");
        Class<?> api21 = Class.forName(MediaSessionCompat.class.getName() + "$MediaSessionImplApi21");
        waitUntil(() -> field(impl, api21, "mMetadata") != null);
        assertEquals("Aurora Vale - Summer Rain", ((MediaMetadataCompat) field(impl, api21, "mMetadata"))
                .getString(MediaMetadataCompat.METADATA_KEY_TITLE));

        key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        key(KeyEvent.KEYCODE_MEDIA_NEXT);
        broadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY).setClass(activity, MusicIntentReceiver.class));
        // In store mode the play-pause and next keys and the noisy-audio broadcast are ignored, so
        // the player and the session both stay playing.
        assertTrue(player.isPlayingFlag());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, session.getController().getPlaybackState().getState());

        waitUntil(() -> PlaylistQueue.getInstance().getQueue().size() > 1);
        String first = current();
        // The activity is paused and stopped before the headset clicks, as when the app goes to
        // the background.
        controller.pause().stop();
        key(KeyEvent.KEYCODE_HEADSETHOOK);
        key(KeyEvent.KEYCODE_HEADSETHOOK);
        // Advancing the looper 600 ms lets the delayed click handling run: two clicks skip to the
        // next queue entry.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(PlaylistQueue.getInstance().getQueue().get(1).getId(), current());
        // The receiver times clicks by the wall clock: the next sequence starts after its 500 ms window.
        long lastClick = System.currentTimeMillis();
        waitUntil(() -> System.currentTimeMillis() - lastClick > 500);
        key(KeyEvent.KEYCODE_HEADSETHOOK);
        key(KeyEvent.KEYCODE_HEADSETHOOK);
        key(KeyEvent.KEYCODE_HEADSETHOOK);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // Three clicks go back to the previous entry, here the first video.
        assertEquals(first, current());
    }

    @Test
    public void playKeyRequestsAudioFocusAndStopKeyAbandonsIt() throws Exception {
        activity = startApp();
        ShadowAudioManager audio = shadowOf((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE));
        // The play key asks for lasting focus on the music stream, and nothing is given up until
        // stop.
        key(KeyEvent.KEYCODE_MEDIA_PLAY);
        ShadowAudioManager.AudioFocusRequest request = audio.getLastAudioFocusRequest();
        assertEquals(AudioManager.STREAM_MUSIC, request.streamType);
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, request.durationHint);
        assertNull(audio.getLastAbandonedAudioFocusListener());
        key(KeyEvent.KEYCODE_MEDIA_STOP);
        // Stop gives up focus with the same listener the request registered.
        assertSame(request.listener, audio.getLastAbandonedAudioFocusListener());
    }

    @Test
    public void callPausesAPlayingVideoAndResumesItButLeavesAStoppedPlayerStopped() throws Exception {
        playFirstResult();
        waitUntil(() -> PlaylistQueue.getInstance().getQueue().size() > 1);
        String next = PlaylistQueue.getInstance().getQueue().get(1).getId();
        // The activity is backgrounded before the calls arrive.
        controller.pause().stop();
        call(TelephonyManager.EXTRA_STATE_RINGING);
        assertFalse(player.isPlayingFlag());
        // Ringing pauses a playing video.
        assertEquals("javascript:pauseVideo();", lastScript());
        call(TelephonyManager.EXTRA_STATE_OFFHOOK);
        call(TelephonyManager.EXTRA_STATE_IDLE);
        assertTrue(player.isPlayingFlag());
        // Off-hook keeps the video paused, and idle resumes it with playVideo.
        assertEquals("javascript:playVideo();", lastScript());

        page("onPlayerStateChanged", PlayerWebView.PlayerState.STATE_ENDED);
        call(TelephonyManager.EXTRA_STATE_RINGING);
        call(TelephonyManager.EXTRA_STATE_IDLE);
        assertFalse(player.isPlayingFlag());
        // After the end is reported the player is stopped, so the call does not resume it; the
        // last command stays the load of the next video from time 0.
        assertEquals("javascript:loadVideoAtTime(\"" + next + "\", 0);", lastScript());
    }

    @Test
    public void screenOffPausesHomeKeyMinimizesAndATapExpands() throws Exception {
        playFirstResult();
        broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        assertFalse(player.isPlayingFlag());
        assertEquals("javascript:pauseVideo();", lastScript());
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Unlike the first test, which sets backgroundPlayFlag, no notification is left after this
        // pause.
        assertNull(shadowOf(manager).getNotification(NotificationService.NOTIFICATION_ID));

        // The homekey reason minimizes the overlay: the main layout hides and the WebView moves
        // into the small background container.
        broadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        View overlay = player.getPlayerLayout();
        assertFalse(player.isBusy());
        assertEquals(View.GONE, overlay.findViewById(R.id.player_main_layout).getVisibility());
        assertSame(overlay.findViewById(R.id.background_video_webview_player_layout), web.getParent());
        // A down and an up 50 ms later at the same point count as a tap, which expands the player
        // again.
        web.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        web.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 10, 10, 0));
        assertTrue(player.isBusy());
        assertEquals(View.VISIBLE, overlay.findViewById(R.id.player_main_layout).getVisibility());
    }

    @Test
    public void volumeChangesMoveTheVolumeBarAndBatteryExemptionIsAskedOnce() throws Exception {
        activity = startApp();
        Intent ask = shadowOf(activity).getNextStartedActivity();
        // The first start asks once to exempt this package from battery optimisation.
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, ask.getAction());
        assertEquals("package:com.dalrelix.colorseverywhere", ask.getDataString());
        controller.recreate();
        // The recreated activity does not ask again.
        assertNull(shadowOf(controller.get()).getNextStartedActivity());

        activity = controller.get();
        runServices();
        ((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);
        // Setting the stream volume notifies no one here, so the change is announced on the
        // settings URI for the music volume.
        activity.getContentResolver().notifyChange(Settings.System.getUriFor("volume_music_speaker"), null);
        idle();
        // The seek bar follows the music stream volume, here 4.
        assertEquals(4, PlayerManager.getInstance().getVolumeSeekBar().getProgress());
    }
}
