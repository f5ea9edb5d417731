/*
 * Drives the overlay WebView player from first load to autoplay under Robolectric. The test starts
 * the app and creates BackgroundPlayerService from the intent the activity started. It then acts
 * as the player page by calling the bridge registered on the PlayerWebView through reflection,
 * with idle() after each call so posted work runs before the checks. Those checks read the last
 * URL the WebView loaded, the play button's drawable, the posted notification and PlaylistQueue.
 * The ended state leaves the current video in place after the first autoplay click and moves to
 * the queue's second entry after the second click.
 */
package com.dalrelix.colorseverywhere.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;

import androidx.recyclerview.widget.RecyclerView;

import com.dalrelix.colorseverywhere.AppTestCase;
import com.dalrelix.colorseverywhere.R;
import com.dalrelix.colorseverywhere.activities.MainActivity;
import com.dalrelix.colorseverywhere.login.PlayerManager;
import com.dalrelix.colorseverywhere.login.PlayerManagerWebView;
import com.dalrelix.colorseverywhere.login.PlaylistQueue;
import com.dalrelix.colorseverywhere.notification.NotificationService;
import com.dalrelix.colorseverywhere.services.BackgroundPlayerService;
import com.dalrelix.colorseverywhere.view.PlayerWebView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Method;

/** WebView mode (the stand-in's store flag "1"), the overlay player of BackgroundPlayerService. */
public class WebViewPlayerTest extends AppTestCase {

    /** Calls a method of the page's bridge object as the player page's script does. */
    private static void page(Object bridge, String name, Object... args) throws Exception {
        // Matches by name only, so every declared method with that name is invoked with the same
        // arguments. getDeclaredMethods skips inherited ones, so the method must be declared on
        // the bridge's own class.
        for (Method m : bridge.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                // Lets the call reach bridge methods that are not public.
                m.setAccessible(true);
                m.invoke(bridge, args);
            }
        }
        // Runs whatever the bridge call posted to the main looper, so the caller's assertions see
        // its effect.
        idle();
    }

    /**
     * Scans every service intent the application started and keeps the last one for the given
     * class. It returns null if there is none. Because clearStartedServices empties the list, a
     * later call finds only intents started after the clear.
     */
    private static Intent startedService(MainActivity activity, Class<?> service) {
        Intent found = null;
        for (Intent i : shadowOf(activity.getApplication()).getAllStartedServices()) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(service.getName())) {
                found = i;
            }
        }
        return found;
    }

    @Test
    public void tappingAResultLoadsItInTheOverlayAndEndedPlaysTheNextWhenAutoplayIsOn() throws Exception {
        MainActivity activity = startApp();
        // The service is built from the activity's own start intent. After create,
        // PlayerManager.getInstance() is cast to PlayerManagerWebView, so the test needs WebView
        // mode to be active.
        Robolectric.buildService(BackgroundPlayerService.class, startedService(activity, BackgroundPlayerService.class)).create();
        View overlay = ((PlayerManagerWebView) PlayerManager.getInstance()).getPlayerLayout();
        PlayerWebView web = overlay.findViewById(R.id.background_video_webview_player);
        idle();
        // The player page is loaded before any search, while the overlay is still hidden.
        assertEquals("https://player.example/player/player_v2.html", shadowOf(web).getLastLoadedUrl());
        assertEquals(View.GONE, overlay.getVisibility());
        Object bridge = shadowOf(web).getJavascriptInterface("PlayerJavaInterface");

        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Aurora Vale"));
        waitUntil(() -> activity.findViewById(R.id.search_videos_listview) != null
                && ((RecyclerView) activity.findViewById(R.id.search_videos_listview)).getChildCount() > 0);
        ((RecyclerView) activity.findViewById(R.id.search_videos_listview)).getChildAt(0).performClick();
        idle();
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // The app sends loadVideoAtTime for the tapped result, starting at 0, only once the page
        // reports it is ready.
        page(bridge, "onPlayerReady");
        assertEquals("javascript:loadVideoAtTime(\"kQ7rB2mXp4A\", 0);", shadowOf(web).getLastLoadedUrl());

        // Cleared so that the NotificationService intent found below is one started by the playing
        // state.
        shadowOf(activity.getApplication()).clearStartedServices();
        page(bridge, "onCurrentTimeChanged", 0L, 221L);
        page(bridge, "onPlayerStateChanged", PlayerWebView.PlayerState.STATE_PLAYING);
        ImageButton play = overlay.findViewById(R.id.player_action_play_button);
        // The pause drawable shows that STATE_PLAYING switched the play button.
        assertEquals(R.drawable.ic_action_av_pause_light, shadowOf(play.getDrawable()).getCreatedFromResId());
        // startCommand runs the service's command, which must post the notification under
        // NOTIFICATION_ID for the next assertion.
        Robolectric.buildService(NotificationService.class, startedService(activity, NotificationService.class)).create().startCommand(0, 1);
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(notifications).getNotification(NotificationService.NOTIFICATION_ID));

        // The queue fills asynchronously; index 1 is the entry after the tapped video.
        waitUntil(() -> PlaylistQueue.getInstance().getQueue().size() > 1);
        String next = PlaylistQueue.getInstance().getQueue().get(1).getId();
        controller.pause().stop(); // the overlay plays on in the background, where WebView mode steps the queue
        overlay.findViewById(R.id.player_button_autoplay).performClick();
        page(bridge, "onPlayerStateChanged", PlayerWebView.PlayerState.STATE_ENDED);
        // After one autoplay click, the ended state keeps the same current file.
        assertEquals("kQ7rB2mXp4A", PlaylistQueue.getInstance().getCurrentFile().getId());
        overlay.findViewById(R.id.player_button_autoplay).performClick();
        page(bridge, "onPlayerStateChanged", PlayerWebView.PlayerState.STATE_ENDED);
        // After the second click, the ended state advances to the entry captured above and loads
        // it in the page.
        assertEquals(next, PlaylistQueue.getInstance().getCurrentFile().getId());
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("javascript:loadVideoAtTime(\"" + next + "\""));
    }
}
