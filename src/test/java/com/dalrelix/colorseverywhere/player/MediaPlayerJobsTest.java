/*
 * Drives MediaPlayer-mode playback through the UI under Robolectric. It covers transport buttons
 * and a media key, repeat and shuffle, seeking, the now-playing list, the sleep timer, lyrics,
 * touch gestures on the video frame, streaming an uncached video through a local proxy on port
 * 4000, and the fallback when extraction fails. Each test restarts the app with chosen history
 * rows and reads the static MediaPlayer by reflection. The helpers then click views, send
 * synthetic touches and advance the paused main looper by set amounts of virtual time. extract and
 * the fallback test reach private WebViews and their JavaScript bridges by reflection and call the
 * bridge methods the page scripts would call.
 */
package com.dalrelix.colorseverywhere.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalrelix.colorseverywhere.AppTestCase;
import com.dalrelix.colorseverywhere.R;
import com.dalrelix.colorseverywhere.activities.MainActivity;
import com.dalrelix.colorseverywhere.login.GuiManager;
import com.dalrelix.colorseverywhere.login.PlayerManager;
import com.dalrelix.colorseverywhere.login.PlaylistDatabase;
import com.dalrelix.colorseverywhere.login.PlaylistQueue;
import com.dalrelix.colorseverywhere.login.ServerManager;
import com.dalrelix.colorseverywhere.login.StoragePaths;
import com.dalrelix.colorseverywhere.login.YouTubeUrlJsManager;
import com.dalrelix.colorseverywhere.mediasession.MusicIntentReceiver;
import com.dalrelix.colorseverywhere.model.YouTubeFile;
import com.dalrelix.colorseverywhere.model.YouTubeVideo;
import com.dalrelix.colorseverywhere.util.AppConstants.RepeatMode;
import com.dalrelix.colorseverywhere.view.CircularSeekBar;

import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.DataInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.StandInServer;

/** MediaPlayer mode, after the stand-in's store flag "0" has turned Play Store mode off. */
@Config(qualifiers = "w360dp-h740dp")
public class MediaPlayerJobsTest extends AppTestCase {
    private static final String SUMMER_RAIN = "kQ7rB2mXp4A";
    private static final String PAPER_MOON = "Tz3Lw8NcV1e";
    private static final String RAIN_ON_GLASS = "pH5dY9sJq2U";
    /**
     * Every source reports 600000 ms (ten minutes); the seek target and the end-of-queue wait are
     * both computed from it.
     */
    private static final int LENGTH_MS = 600000;

    /**
     * Reassigned by each restart, after the second start has created the player.
     */
    private MediaPlayer player;

    /**
     * The app's first start takes the store flag "0" from the stand-in; the next start is in MediaPlayer mode, with
     * the given videos in its history (the database singleton outlives the tests of this class: cleared first).
     */
    private MainActivity restartInMediaPlayerMode(boolean cached, String... historyIds) throws Exception {
        StandInServer.appConfig().addProperty("playStoreFlag", "0");
        startApp();
        waitUntil(() -> !ServerManager.isPlayStoreMode());
        // Removes history rows left by earlier tests, so each test's queue holds only the ids it
        // passes.
        for (YouTubeFile old : PlaylistDatabase.getInstance().getHistoryVideos(0)) {
            PlaylistDatabase.getInstance().deleteVideo(old);
        }
        for (String id : historyIds) {
            history(id, cached);
        }
        controller.pause().stop().destroy();
        MainActivity activity = startApp();
        // Every source reports LENGTH_MS with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(LENGTH_MS, 0));
        Field field = PlayerManager.class.getDeclaredField("mediaPlayer");
        field.setAccessible(true);
        player = (MediaPlayer) field.get(null);
        return activity;
    }

    /** A video played in an earlier session: its history row and, when cached, its file in the app directory. */
    private static void history(String id, boolean cached) throws Exception {
        // The two known ids get their own titles; any other id gets the third title.
        YouTubeVideo video = new YouTubeVideo(id, id.equals(SUMMER_RAIN) ? "Aurora Vale - Summer Rain"
                : id.equals(PAPER_MOON) ? "Aurora Vale - Paper Moon" : "Aurora Vale - Rain on Glass (Acoustic)", "", "", "", "");
        // Every row is marked cached. With cached false, only the file, the favorite flag and the
        // stored path are left out.
        video.setCached(1);
        if (cached) {
            File file = new File(StoragePaths.getInstance().getVideoPath(id));
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), new byte[4096]);
            video.setIsInFavorite(1);
            video.setImageUrl(file.getPath());
        }
        PlaylistDatabase.getInstance().insertVideo(video);
    }

    /** Taps a row of the History tab (row 0 is its shuffle row), which queues the whole history. */
    private static void playFromHistory(MainActivity activity, int row) throws Exception {
        GuiManager.getInstance().getTabLayout().getTabAt(GuiManager.HISTORY_TAB).select();
        RecyclerView history = activity.findViewById(R.id.history_recyclerview);
        // Waits until the child at row + 1 exists, because child 0 is the shuffle row.
        waitUntil(() -> history.getChildCount() > row + 1);
        history.getChildAt(row + 1).performClick();
        // 200 ms of looper time lets the work posted by the click start playback.
        run(200);
    }

    private static void run(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void click(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        run(200);
    }

    private void assertPlaying(String id) {
        assertEquals(id, PlaylistQueue.getInstance().getCurrentFile().getId());
        // Comparing with the storage path proves the player reads the local file and not a network
        // stream.
        assertEquals(DataSource.toDataSource(StoragePaths.getInstance().getVideoPath(id)), shadowOf(player).getDataSource());
        assertTrue(player.isPlaying());
    }

    private static void touch(View view, int action, long time, float x, float y) {
        // Down time and event time are the same, with meta state 0; the event is recycled once
        // dispatched.
        MotionEvent event = MotionEvent.obtain(time, time, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static int icon(MainActivity activity, int id) {
        // Returns the drawable resource the button's image was created from, so icon checks
        // compare against R.drawable ids.
        return shadowOf(((ImageButton) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void controlsPauseStepShuffleRepeatSeekAndStopAtTheEndOfTheQueue() throws Exception {
        MainActivity activity = restartInMediaPlayerMode(true, SUMMER_RAIN, PAPER_MOON, RAIN_ON_GLASS);
        playFromHistory(activity, 0);
        assertPlaying(SUMMER_RAIN);
        // The play media key leaves a playing video playing.
        activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setClass(activity, MusicIntentReceiver.class)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY)));
        run(200);
        assertTrue(player.isPlaying());
        // The play button toggles: this click pauses, and the icon switches to the play drawable.
        click(activity, R.id.player_action_play_button);
        assertFalse(player.isPlaying());
        assertEquals(R.drawable.ic_action_av_play_light, icon(activity, R.id.player_action_play_button));
        click(activity, R.id.player_action_play_button);
        assertTrue(player.isPlaying());

        click(activity, R.id.player_action_next_button);
        assertPlaying(PAPER_MOON);
        click(activity, R.id.player_action_previous_button);
        assertPlaying(SUMMER_RAIN);
        // A second previous at the first item with repeat off stays on the first item.
        click(activity, R.id.player_action_previous_button);
        assertPlaying(SUMMER_RAIN);

        // The first repeat click gives REPEAT_ALL, so previous at index 0 wraps to the last item.
        click(activity, R.id.player_button_repeat);
        assertEquals(RepeatMode.REPEAT_ALL, PlaylistQueue.getInstance().getRepeatMode());
        click(activity, R.id.player_action_previous_button);
        assertPlaying(RAIN_ON_GLASS);
        // In the next repeat state, next on the last item stays on it. A third click returns to
        // REPEAT_OFF.
        click(activity, R.id.player_button_repeat);
        click(activity, R.id.player_action_next_button);
        assertPlaying(RAIN_ON_GLASS);
        click(activity, R.id.player_button_repeat);
        assertEquals(RepeatMode.REPEAT_OFF, PlaylistQueue.getInstance().getRepeatMode());

        // Shuffle on moves the current video to position 0 and sets index 0. Shuffle off puts it
        // back at position 2 with index 2, the original history order.
        click(activity, R.id.player_button_shuffle);
        assertEquals(R.drawable.ic_action_shuffle_on, icon(activity, R.id.player_button_shuffle));
        assertEquals(RAIN_ON_GLASS, PlaylistQueue.getInstance().getQueue().get(0).getId());
        assertEquals(0, PlaylistQueue.getInstance().getIndex());
        click(activity, R.id.player_button_shuffle);
        assertEquals(R.drawable.ic_action_shuffle_off, icon(activity, R.id.player_button_shuffle));
        assertEquals(RAIN_ON_GLASS, PlaylistQueue.getInstance().getQueue().get(2).getId());
        assertEquals(2, PlaylistQueue.getInstance().getIndex());

        SeekBar seek = activity.findViewById(R.id.player_seek_bar_progress);
        long now = SystemClock.uptimeMillis();
        // x sits at 75% of the track inside the padding. The tap should seek to 450000 ms, within
        // a tolerance of 6000 ms (1% of LENGTH_MS).
        float x = seek.getPaddingLeft() + (seek.getWidth() - seek.getPaddingLeft() - seek.getPaddingRight()) * 0.75f;
        touch(seek, MotionEvent.ACTION_DOWN, now, x, seek.getHeight() / 2f);
        touch(seek, MotionEvent.ACTION_UP, now + 50, x, seek.getHeight() / 2f);
        run(100);
        assertEquals(LENGTH_MS * 0.75, player.getCurrentPosition(), LENGTH_MS * 0.01);

        // From about 450000 ms, idling a full LENGTH_MS passes the end. The last item with repeat
        // off stops, current stays the same, and the icon goes back to play.
        run(LENGTH_MS);
        assertFalse(player.isPlaying());
        assertEquals(RAIN_ON_GLASS, PlaylistQueue.getInstance().getCurrentFile().getId());
        assertEquals(R.drawable.ic_action_av_play_light, icon(activity, R.id.player_action_play_button));
    }

    @Test
    public void nowPlayingListPlaysATappedRowRemovesASwipedOneAndTheHeartInsertsRelatedAfterTheCurrent() throws Exception {
        MainActivity activity = restartInMediaPlayerMode(true, SUMMER_RAIN, PAPER_MOON, RAIN_ON_GLASS);
        playFromHistory(activity, 0);
        RecyclerView list = activity.findViewById(R.id.player_playlist_listview);
        run(200);
        // Three rows, one per history video; row 1's title shows the list follows the history
        // order.
        assertEquals(3, list.getChildCount());
        assertEquals("Aurora Vale - Paper Moon", ((TextView) list.getChildAt(1).findViewById(R.id.player_playlist_row_title)).getText().toString());
        list.getChildAt(2).findViewById(R.id.player_playlist_row_layout).performClick();
        run(200);
        assertPlaying(RAIN_ON_GLASS);

        // Swiping row 1 removes its video, leaving the first and third, so RAIN_ON_GLASS moves to
        // position 1.
        swipe(list, 1);
        assertEquals(2, PlaylistQueue.getInstance().getQueue().size());
        assertEquals(RAIN_ON_GLASS, PlaylistQueue.getInstance().getQueue().get(1).getId());
        assertEquals(2, list.getChildCount());

        // Shuffle puts the current video at index 0. The heart's dialog then adds related videos
        // after it, pushing SUMMER_RAIN to the end. The wait ends once the queue holds more than
        // the two videos.
        click(activity, R.id.player_button_shuffle);
        click(activity, R.id.player_button_heart);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> PlaylistQueue.getInstance().getQueue().size() > 2);
        ArrayList<YouTubeFile> queue = PlaylistQueue.getInstance().getQueue();
        assertEquals(RAIN_ON_GLASS, queue.get(0).getId());
        assertEquals(SUMMER_RAIN, queue.get(queue.size() - 1).getId());
        assertEquals(0, PlaylistQueue.getInstance().getIndex());
        // The list's adapter must grow along with the queue.
        assertEquals(queue.size(), list.getAdapter().getItemCount());
    }

    @Test
    public void swipingAwayThePlayingLastRowLeavesNextWithRepeatOnTheFirstRow() throws Exception {
        // With two videos, tapping list row 1 plays the last one; swiping it away while it plays
        // leaves only SUMMER_RAIN. REPEAT_ALL then makes next start that first row.
        MainActivity activity = restartInMediaPlayerMode(true, SUMMER_RAIN, PAPER_MOON);
        playFromHistory(activity, 0);
        RecyclerView list = activity.findViewById(R.id.player_playlist_listview);
        run(200);
        list.getChildAt(1).findViewById(R.id.player_playlist_row_layout).performClick();
        run(200);
        swipe(list, 1);
        click(activity, R.id.player_button_repeat);
        click(activity, R.id.player_action_next_button);
        assertPlaying(SUMMER_RAIN);
    }

    /** Swipes a row of the now-playing list to the right, as a finger does. */
    private static void swipe(RecyclerView list, int position) {
        View row = list.getChildAt(position);
        // The gesture follows the row's vertical centre. Ten moves of 30 px in 10 ms steps take x
        // from 5 to 305 by the up event at 110 ms.
        float y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        touch(list, MotionEvent.ACTION_DOWN, now, 5, y);
        for (int i = 1; i <= 10; i++) {
            touch(list, MotionEvent.ACTION_MOVE, now + i * 10, 5 + i * 30, y);
        }
        touch(list, MotionEvent.ACTION_UP, now + 110, 305, y);
        // 1000 ms of looper time lets the removal posted by the swipe finish.
        run(1000);
    }

    /** Picks the minutes on the sleep timer dial, as a touch on its ring does, and sets the timer. */
    private static void setSleepTimer(MainActivity activity, int minutes) {
        click(activity, R.id.player_button_sleep_timer);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        CircularSeekBar dial = dialog.findViewById(R.id.player_sleep_timer_circular_seekbar);
        dial.draw(new Canvas(Bitmap.createBitmap(dial.getWidth(), dial.getHeight(), Bitmap.Config.ARGB_8888)));
        // 3.6 degrees per minute puts 100 minutes at a full turn. The angle runs clockwise from
        // the top, so x adds the sine and y subtracts the cosine, since screen y grows downward.
        // For 2 minutes, 7.2 degrees gives a point a third of the dial's width from the centre,
        // just right of the top.
        double angle = Math.toRadians(minutes * 3.6);
        float x = dial.getWidth() / 2f + (float) (dial.getWidth() / 3f * Math.sin(angle));
        float y = dial.getHeight() / 2f - (float) (dial.getWidth() / 3f * Math.cos(angle));
        long now = SystemClock.uptimeMillis();
        touch(dial, MotionEvent.ACTION_DOWN, now, x, y);
        touch(dial, MotionEvent.ACTION_UP, now + 50, x, y);
        // The dial's minutes text must show the picked value before the timer is set.
        assertEquals(String.valueOf(minutes), ((TextView) dialog.findViewById(R.id.player_sleep_timer_dialog_minutes_progress)).getText().toString());
        dialog.findViewById(R.id.sleep_timer_set_button).performClick();
        run(100);
    }

    @Test
    public void sleepTimerPausesPlaybackWhenItRunsOutAndCancellingStopsIt() throws Exception {
        MainActivity activity = restartInMediaPlayerMode(true, SUMMER_RAIN, PAPER_MOON);
        playFromHistory(activity, 0);
        setSleepTimer(activity, 2);
        // Tapping the countdown text cancels the timer. After 121 s playback still runs and the
        // timer button is visible again.
        click(activity, R.id.player_textview_sleep_timer);
        run(121000);
        assertTrue(player.isPlaying());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.player_button_sleep_timer).getVisibility());

        setSleepTimer(activity, 2);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.player_textview_sleep_timer).getVisibility());
        // Set again for 2 minutes, playback still runs after 119 s and is paused by 121 s, with
        // the finished toast.
        run(119000);
        assertTrue(player.isPlaying());
        run(2000);
        assertFalse(player.isPlaying());
        assertEquals(activity.getString(R.string.player_sleep_timer_finished), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void lyricsPanelShowsTheLyricsOfThePlayingTitle() throws Exception {
        MainActivity activity = restartInMediaPlayerMode(true, SUMMER_RAIN, PAPER_MOON);
        playFromHistory(activity, 0);
        click(activity, R.id.player_button_lyrics);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.player_lyrics_layout).getVisibility());
        WebView lyrics = activity.findViewById(R.id.player_webview_lyrics);
        // Waits until the lyrics WebView has loaded data containing a line of the playing title's
        // lyrics from the server.
        waitUntil(() -> shadowOf(lyrics).getLastLoadData() != null
                && shadowOf(lyrics).getLastLoadData().data.contains("Summer rain on a silver street"));
    }

    @Test
    public void doubleTapAndVerticalDragResizeTheVideoAndAHorizontalSwipeSetsTheVolume() throws Exception {
        MainActivity activity = restartInMediaPlayerMode(true, SUMMER_RAIN, PAPER_MOON);
        playFromHistory(activity, 0);
        View frame = activity.findViewById(R.id.player_frame_layout);
        // After a double tap the frame should take the list's height as well as its own.
        int expanded = frame.getHeight() + activity.findViewById(R.id.player_playlist_listview).getHeight();
        long now = SystemClock.uptimeMillis();
        // Two taps 150 ms apart form the double tap.
        touch(frame, MotionEvent.ACTION_DOWN, now, 100, 100);
        touch(frame, MotionEvent.ACTION_UP, now + 50, 100, 100);
        touch(frame, MotionEvent.ACTION_DOWN, now + 150, 100, 100);
        touch(frame, MotionEvent.ACTION_UP, now + 200, 100, 100);
        run(1000);
        assertEquals(expanded, frame.getHeight());

        View video = activity.findViewById(R.id.player_texture_view);
        int width = video.getWidth();
        now = SystemClock.uptimeMillis();
        // Dragging 80 px down in four 20 px steps should widen the video to 1.5 times its width.
        touch(frame, MotionEvent.ACTION_DOWN, now, 100, 100);
        for (int i = 1; i <= 4; i++) {
            touch(frame, MotionEvent.ACTION_MOVE, now + i * 20, 100, 100 + i * 20);
        }
        touch(frame, MotionEvent.ACTION_UP, now + 100, 100, 180);
        run(1000);
        assertEquals((int) (width * 1.5), video.getLayoutParams().width);

        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        // step is the width in pixels of one volume step. For example, a 1080 px frame with a
        // maximum of 15 gives 72 px, so a drag of two steps raises the volume by 2.
        int step = frame.getWidth() / audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // The gesture's times start 1000 ms ahead of the clock, away from the earlier taps.
        now = SystemClock.uptimeMillis() + 1000;
        touch(frame, MotionEvent.ACTION_DOWN, now, 100, 100);
        touch(frame, MotionEvent.ACTION_MOVE, now + 20, 100 + step, 100);
        touch(frame, MotionEvent.ACTION_MOVE, now + 40, 100 + 2 * step, 100);
        touch(frame, MotionEvent.ACTION_UP, now + 60, 100 + 2 * step, 100);
        run(100);
        assertEquals(volume + 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    private static Object field(Object owner, String name) throws Exception {
        // Walks up from the runtime class until a class declares the field; NoSuchFieldException
        // moves on to the superclass.
        for (Class<?> type = owner.getClass(); ; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            } catch (NoSuchFieldException e) {
                // declared further up
            }
        }
    }

    /** Calls a bridge method as the page's script does. */
    private static void page(Object bridge, String name, Object... args) throws Exception {
        // Every declared method with that name is invoked with the same arguments.
        for (Method method : bridge.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                method.invoke(bridge, args);
            }
        }
    }

    /**
     * Drives the extractor page of the current request (the stand-in's localjs script) the way its script runs:
     * getYouTubeURL asks the bridge for the watch page, and the stream of format 18 found in it goes to FinishExtract.
     */
    private static void extract(String id) throws Exception {
        // Follows playerState, then currentRequest, then extractor, then webView to the
        // extractor's private page.
        WebView page = (WebView) field(field(field(PlayerManager.getInstance().playerState, "currentRequest"), "extractor"), "webView");
        // The loaded page must be the extractor script before it is driven.
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("function getYouTubeURL"));
        // Finishing the page load makes the app evaluate getYouTubeURL with the id and format
        // "18".
        shadowOf(page).getWebViewClient().onPageFinished(page, "about:blank");
        assertEquals("javascript:getYouTubeURL('" + id + "','18');", shadowOf(page).getLastEvaluatedJavascript());
        Object bridge = shadowOf(page).getJavascriptInterface("jsInterface");
        // Calls downloadPage as the script would, with a callback template whose placeholders the
        // app fills with the fetched page.
        page(bridge, "downloadPage", "https://www.youtube.com/watch?v=" + id, "javascript:gotWatchPage('%s','%s');", "18");
        waitUntil(() -> {
            // Each poll idles the main looper for 50 ms, so the app's posted javascript: load can
            // run.
            run(50);
            return shadowOf(page).getLastLoadedUrl() != null && shadowOf(page).getLastLoadedUrl().startsWith("javascript:gotWatchPage(");
        });
        String call = shadowOf(page).getLastLoadedUrl();
        // The first quoted argument of the callback is the page, Base64-encoded; it is decoded as
        // UTF-8.
        String html = new String(Base64.getDecoder().decode(call.substring(call.indexOf('\'') + 1, call.indexOf("','"))), "UTF-8");
        // The served page embeds a JSON map from format to stream URL in a script element; the
        // entry for "18" goes to FinishExtract.
        Matcher streams = Pattern.compile("id=\"standin-streams\">(.*?)</script>").matcher(html);
        assertTrue(streams.find());
        page(bridge, "FinishExtract", JsonParser.parseString(streams.group(1)).getAsJsonObject().get("18").getAsString());
    }

    private String tapFirstSearchResult(MainActivity activity, String query) throws Exception {
        // A search intent delivered to the running activity fills the results list. The first row
        // is tapped, and its id is read back as the current file.
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query));
        waitUntil(() -> activity.findViewById(R.id.search_videos_listview) != null
                && ((RecyclerView) activity.findViewById(R.id.search_videos_listview)).getChildCount() > 0);
        ((RecyclerView) activity.findViewById(R.id.search_videos_listview)).getChildAt(0).performClick();
        return PlaylistQueue.getInstance().getCurrentFile().getId();
    }

    @Test
    public void anUncachedVideoStreamsThroughTheLocalProxyIsCachedAndTheProxyRestartsForTheNext() throws Exception {
        // Set before the restart so the app config read at start carries cacheFlag "1".
        StandInServer.appConfig().addProperty("cacheFlag", "1");
        MainActivity activity = restartInMediaPlayerMode(false);
        assertEquals(SUMMER_RAIN, tapFirstSearchResult(activity, "Aurora Vale"));
        // The spinner shows while the stream is still being extracted.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.player_progress_bar).getVisibility());
        extract(SUMMER_RAIN);
        YouTubeFile current = PlaylistQueue.getInstance().getCurrentFile();
        // Waits until the database marks the streamed video cached.
        waitUntil(() -> PlaylistDatabase.getInstance().isVideoCached(current));
        run(300);
        // The player reads from the local proxy URL, not from the file path.
        assertEquals(DataSource.toDataSource("http://127.0.0.1:4000/"), shadowOf(player).getDataSource());
        assertEquals(1200000 + 221 * 1000, new File(StoragePaths.getInstance().getVideoPath(SUMMER_RAIN)).length());
        assertTrue(player.isPlaying());
        assertEquals(View.GONE, activity.findViewById(R.id.player_progress_bar).getVisibility());
        assertEquals(activity.getString(R.string.player_cache_complete), ((TextView) activity.findViewById(R.id.player_title_text)).getText().toString());

        // Waits for a second queue item before next is pressed.
        waitUntil(() -> PlaylistQueue.getInstance().getQueue().size() > 1);
        String next = PlaylistQueue.getInstance().getQueue().get(1).getId();
        click(activity, R.id.player_action_next_button);
        // After next, a connect to port 4000 must be refused; a successful connect fails the test.
        try (Socket refused = new Socket("127.0.0.1", 4000)) {
            throw new AssertionError("the proxy still listens after its stream stopped");
        } catch (ConnectException expected) {
            // stopped with its stream
        }
        extract(next);
        // Waits until more than 1,000,000 bytes of the next video are on disk before the proxy is
        // read.
        waitUntil(() -> new File(StoragePaths.getInstance().getVideoPath(next)).length() > 1000000);
        byte[] served = new byte[4096];
        try (Socket proxy = new Socket("127.0.0.1", 4000)) {
            DataInputStream in = new DataInputStream(proxy.getInputStream());
            String headers = "";
            // Headers are read byte by byte up to the blank line that ends them.
            while (!headers.endsWith("\r\n\r\n")) {
                headers += (char) in.readByte();
            }
            assertTrue(headers, headers.startsWith("HTTP/1.1 200 OK\r\n"));
            // Content-Length must equal the total length PlayerManager reports.
            assertTrue(headers, headers.contains("Content-Length: " + PlayerManager.getInstance().getTotalLength() + "\r\n"));
            in.readFully(served);
        }
        // The first 4096 bytes served must match the first 4096 bytes of the cached file.
        byte[] cached = Arrays.copyOf(Files.readAllBytes(new File(StoragePaths.getInstance().getVideoPath(next)).toPath()), 4096);
        assertArrayEquals(cached, served);
    }

    @Test
    public void anExtractorErrorFallsBackToTheServerScriptAndAtTheEndOfTheQueueTheSpinnerStops() throws Exception {
        MainActivity activity = restartInMediaPlayerMode(false, SUMMER_RAIN, PAPER_MOON);
        // Both rows are uncached. Tapping row 1 plays the second and last queue item, which must
        // wait on extraction.
        playFromHistory(activity, 1);
        String last = PlaylistQueue.getInstance().getCurrentFile().getId();
        assertEquals(last, PlaylistQueue.getInstance().getQueue().get(1).getId());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.player_progress_bar).getVisibility());
        WebView page = (WebView) field(field(field(PlayerManager.getInstance().playerState, "currentRequest"), "extractor"), "webView");
        // The extractor reports an error through its bridge, which should hand the request to
        // YouTubeUrlJsManager's page.
        page(shadowOf(page).getJavascriptInterface("jsInterface"), "JSError", "No stream of format 18");
        idle();

        WebView script = (WebView) field(YouTubeUrlJsManager.getInstance(), "webView");
        assertTrue(shadowOf(script).getLastLoadDataWithBaseURL().data.contains("function getBasicUrl"));
        shadowOf(script).getWebViewClient().onPageFinished(script, "about:blank");
        // Finishing that page's load makes the app load getBasicUrl with the watch page URL,
        // format "18" and "0".
        assertEquals("javascript:getBasicUrl('https://www.youtube.com/watch?v=" + last + "','18','0');", shadowOf(script).getLastLoadedUrl());
        // An empty URL from SendUrl gives no stream. Because this is the last queue item, the
        // spinner hides, the current item stays the same and nothing plays.
        page(shadowOf(script).getJavascriptInterface("jsUrlInterface"), "SendUrl", "", "18", "0");
        idle();
        assertEquals(View.GONE, activity.findViewById(R.id.player_progress_bar).getVisibility());
        assertEquals(last, PlaylistQueue.getInstance().getCurrentFile().getId());
        assertFalse(player.isPlaying());
    }
}
