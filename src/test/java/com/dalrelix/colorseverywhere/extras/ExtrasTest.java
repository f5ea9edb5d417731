/*
 * Checks features beyond playback against the app running under Robolectric, with StandInServer
 * supplying config and catalog: a pushed update download and its hand-off to the installer,
 * analytics and error log lines, lyrics lookup and caching, the ringtone and share intents, and
 * the lyrics site list fallback. Most tests start through startWithPlayerTab, which runs the app
 * once so the server turns store mode off, then restarts it with that test's config edits. Results
 * are read from shadows: started activity intents, shown dialogs, WebView load data and ShadowLog
 * entries. play drives a search and picks the first result whenever a test needs a current song.
 */
package com.dalrelix.colorseverywhere.extras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.dalrelix.colorseverywhere.AppTestCase;
import com.dalrelix.colorseverywhere.R;
import com.dalrelix.colorseverywhere.activities.MainActivity;
import com.dalrelix.colorseverywhere.login.GuiManager;
import com.dalrelix.colorseverywhere.login.PlaylistQueue;
import com.dalrelix.colorseverywhere.login.ServerManager;
import com.dalrelix.colorseverywhere.login.StoragePaths;
import com.dalrelix.colorseverywhere.lyrics.SiteRepository;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;
import java.util.function.Predicate;

import standin.StandInServer;

// StoragePaths keeps the first test's storage paths, so the update install (FileProvider) runs first.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ExtrasTest extends AppTestCase {

    /**
     * The standard MIME type of an Android package; the install intent is recognised by this type.
     */
    private static final String APK = "application/vnd.android.package-archive";

    @Test
    public void aPushedUpdateIsDownloadedAndHandedToTheInstaller() throws Exception {
        // Setting youtubeFlag to "1" is the config change that leads to the download awaited
        // below.
        MainActivity activity = startWithPlayerTab(config -> config.addProperty("youtubeFlag", "1"));

        Intent install = waitForStarted(i -> APK.equals(i.getType()));
        Uri uri = install.getData();
        // The APK is handed out as a content URI under the app's own FileProvider authority with
        // read permission granted, not as a file path.
        assertEquals("content", uri.getScheme());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals(activity.getPackageName() + ".fileprovider", uri.getAuthority());
        assertEquals("update/dalrelix_update.apk", uri.getPath().substring(1));
        // APKs are ZIP archives, whose signature starts with 'P', so this checks that the saved
        // file holds the downloaded bytes.
        assertEquals('P', Files.readAllBytes(Paths.get(StoragePaths.getInstance().getUpdateApkPath()))[0]);
        Dialog download = updateDialog();
        assertEquals(100, ((ProgressBar) download.findViewById(R.id.update_progress)).getProgress());
        // The progress dialog reached 100 and was then dismissed.
        assertFalse(download.isShowing());
        // After 200 ms of looper time the About menu item is retitled to announce the update and
        // made visible.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        MenuItem about = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.settings_action_about);
        assertEquals(activity.getString(R.string.about_update_available), about.getTitle().toString());
        assertTrue(about.isVisible());
    }

    @Test
    public void analyticsEventsAndErrorLogsReachTheStandIns() throws Exception {
        MainActivity activity = startWithPlayerTab(config -> { });
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // Choosing HD writes "hd_on" under one tag, and the noisy-audio broadcast makes the player
        // pause, which writes under the other; setPackage limits delivery to the app's own
        // package.
        activity.onOptionsItemSelected(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.settings_action_hd));
        activity.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY).setPackage(activity.getPackageName()));
        idle();

        assertTrue(logged("Answers", "hd_on"));
        assertTrue(logged("Crashlytics", "PlayerManager pause called"));
    }

    @Test
    public void cancelStopsTheUpdateDownload() throws Exception {
        // Port 0 picks a free port on loopback, so the test controls when and whether the update
        // response is sent.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // accept blocks, so it runs on another thread, and the Future completes once the app
            // connects.
            Future<Socket> request = Executors.newSingleThreadExecutor().submit(server::accept);
            startWithPlayerTab(config -> {
                config.addProperty("youtubeFlag", "1");
                config.addProperty("youtubeKeyValue", "http://localhost:" + server.getLocalPort() + "/update.apk");
            });
            // Waiting for the connection ensures the download has started, so the latest wake lock
            // read next is the one it holds.
            waitUntil(request::isDone);
            PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
            AlertDialog dialog = (AlertDialog) updateDialog();
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            try (Socket socket = request.get()) {
                // The two-byte body is sent only after cancel; had the download gone on, it would
                // finish and start the install intent checked below.
                socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nPK".getBytes(StandardCharsets.US_ASCII));
            }
            // Release of the wake lock marks the end of the download work, so the assertions after
            // it cannot run before it stops.
            waitUntil(() -> !lock.isHeld());
        }
        assertFalse(updateDialog().isShowing());
        assertNull(started(i -> APK.equals(i.getType())));
    }

    @Test
    public void lyricsAreFoundAndCachedOrShownMissing() throws Exception {
        MainActivity activity = startWithPlayerTab(config -> { });
        play(activity, "Live at the Barn", "Rusty Meadows - Live at the Barn (Full Concert)");
        activity.findViewById(R.id.player_button_lyrics).performClick();
        // The first song has no lyrics, so opening the lyrics view shows the missing message.
        waitUntil(() -> lyrics(activity).contains("Sorry, Could not find lyrics."));

        play(activity, "Summer Rain", "Aurora Vale - Summer Rain");
        // A new song played while the lyrics view is open loads its lyrics, with lines joined by
        // HTML breaks.
        waitUntil(() -> lyrics(activity).contains("Summer rain on a silver street<br />counting drops to my own heartbeat"));

        // With the server stopped, the two clicks hide and show the lyrics again, and they can
        // then only come from the cache.
        StandInServer.stop();
        activity.findViewById(R.id.player_button_lyrics).performClick();
        activity.findViewById(R.id.player_button_lyrics).performClick();
        assertTrue(lyrics(activity).contains("Summer rain on a silver street"));
    }

    @Test
    public void ringtoneButtonOpensTheRingtonePageOfTheArtistAndSong() throws Exception {
        MainActivity activity = startWithPlayerTab(config -> { });
        play(activity, "Summer Rain", "Aurora Vale - Summer Rain");
        activity.findViewById(R.id.player_ringtone_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // Artist and song are the title's two sides of " - ", lowercased: "Aurora Vale - Summer
        // Rain" gives "aurora vale" and "summer rain".
        Intent browser = waitForStarted(i -> Intent.ACTION_VIEW.equals(i.getAction()) && "http".equals(i.getScheme()));
        assertEquals("aurora vale", browser.getData().getQueryParameter("artist"));
        assertEquals("summer rain", browser.getData().getQueryParameter("song"));
    }

    @Test
    public void shareSendsTheStoreUrlOrTheSongAndLogsEachShare() throws Exception {
        MainActivity activity = startWithPlayerTab(config -> { });
        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        // Installing this package makes its row appear first in the share dialog.
        shadowOf(activity.getPackageManager()).installPackage(whatsApp);

        assertEquals("[WhatsApp, SMS, Email]", shareRows().toString());
        shareRow(0);
        Intent app = waitForStarted(i -> "com.whatsapp".equals(i.getPackage()));
        assertTrue(app.getStringExtra(Intent.EXTRA_TEXT).contains("http://app-home.example/"));
        // The dialog is opened again before choosing the next row.
        shareRows();
        shareRow(1);
        Intent sms = waitForStarted(i -> "sms".equals(i.getScheme()));
        assertTrue(sms.getStringExtra("sms_body").contains("http://app-home.example/"));
        assertTrue(logged("Answers", "share method=WhatsApp") && logged("Answers", "share method=SMS"));

        play(activity, "Summer Rain", "Aurora Vale - Summer Rain");
        activity.findViewById(R.id.player_button_share).performClick();
        Intent song = waitForStarted(i -> Intent.ACTION_CHOOSER.equals(i.getAction()));
        String text = ((Intent) song.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // Within the player, share sends a chooser whose wrapped intent holds the title and the
        // current file's duration.
        assertTrue(text.contains("Aurora Vale - Summer Rain") && text.contains(PlaylistQueue.getInstance().getCurrentFile().getDuration()));
        assertTrue(logged("Answers", "share_in_player"));
    }

    @Test
    public void siteListIsTheBundledOneWhenTheCheckFailsAndAnUnreadableListStops() throws Exception {
        // The list lives in statics: start from none, as a new process does.
        setStatic("instance", null);
        setStatic("sites", new ArrayList<>());
        JsonObject catalog = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/server/catalog.json")),
                StandardCharsets.UTF_8)).getAsJsonObject();
        // Without lyricsSitesVersion in the catalog, the site check fails and the bundled list is
        // used.
        catalog.getAsJsonObject("server").remove("lyricsSitesVersion");
        File file = File.createTempFile("catalog", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), catalog.toString().getBytes(StandardCharsets.UTF_8));
        StandInServer.stop();
        // StandInServer is restarted after stub.catalog points at the edited copy.
        System.setProperty("stub.catalog", file.getPath());
        try {
            StandInServer.start();
            MainActivity activity = startWithPlayerTab(config -> { });
            play(activity, "Paper Moon", "Aurora Vale - Paper Moon");
            activity.findViewById(R.id.player_button_lyrics).performClick();
            waitUntil(() -> lyrics(activity).contains("I folded you a paper moon"));
        } finally {
            // Cleared in finally so later tests get the normal catalog even if this part fails.
            System.clearProperty("stub.catalog");
        }

        // Every resource read through this context throws, so loadSites cannot read its list.
        setStatic("context", new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public Resources getResources() {
                throw new Resources.NotFoundException("sites");
            }
        });
        Method load = SiteRepository.class.getDeclaredMethod("loadSites");
        load.setAccessible(true);
        // Method.invoke would wrap an escaping exception and fail the test, so the failed read is
        // handled inside loadSites, and 2 sites remain.
        load.invoke(null);
        assertEquals(2, SiteRepository.getInstance(null).getSites().size());
        // Restores the real context so later tests can load sites.
        setStatic("context", RuntimeEnvironment.getApplication());
    }

    /** Starts the app as a user does after the server turned the store flag off, so the player tab is there. */
    private MainActivity startWithPlayerTab(Consumer<JsonObject> config) throws Exception {
        // The first run only waits for store mode to go off; the test's edits are applied after it
        // ends, so only the second run sees them.
        StandInServer.appConfig().addProperty("playStoreFlag", "0");
        startApp();
        waitUntil(() -> !ServerManager.isPlayStoreMode());
        controller.pause().stop().destroy();
        config.accept(StandInServer.appConfig());
        return startApp();
    }

    /** Searches from the Search tab and taps the first result, which starts playing. */
    private void play(MainActivity activity, String query, String title) throws Exception {
        GuiManager.getInstance().getTabLayout().getTabAt(GuiManager.SEARCH_TAB).select();
        // A search intent is delivered to the running activity, and the wait below ends only when
        // the first row's title matches.
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query));
        waitUntil(() -> {
            RecyclerView list = activity.findViewById(R.id.search_videos_listview);
            return list != null && list.getChildCount() > 0
                    && title.equals(((TextView) list.getChildAt(0).findViewById(R.id.toptext)).getText().toString());
        });
        ((RecyclerView) activity.findViewById(R.id.search_videos_listview)).getChildAt(0).performClick();
        // The click starts playback once the queue's current file carries the same title.
        waitUntil(() -> PlaylistQueue.getInstance().getCurrentFile() != null
                && title.equals(PlaylistQueue.getInstance().getCurrentFile().getTitle()));
    }

    private static String lyrics(MainActivity activity) {
        WebView view = activity.findViewById(R.id.player_webview_lyrics);
        // No load yet gives "", so callers can use contains without a null check.
        return shadowOf(view).getLastLoadData() == null ? "" : shadowOf(view).getLastLoadData().data;
    }

    /** Opens the app's share dialog and returns its row names. */
    private static List<String> shareRows() throws Exception {
        GuiManager.getInstance().showShareDialog();
        idle();
        ListView rows = ShadowAlertDialog.getLatestAlertDialog().getListView();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rows.getCount(); i++) {
            // getView with a null convertView builds a fresh row, so names are read whether or not
            // the ListView has laid out its children.
            names.add(((TextView) rows.getAdapter().getView(i, null, rows).findViewById(android.R.id.text1)).getText().toString());
        }
        return names;
    }

    private static void shareRow(int position) {
        ListView rows = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // The row view built by the adapter is passed with the position used as both position and
        // id.
        rows.performItemClick(rows.getAdapter().getView(position, null, rows), position, position);
    }

    private static Dialog updateDialog() {
        // Shown dialogs stay in this list after dismissal, which is how callers can find the
        // update dialog and check isShowing.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.findViewById(R.id.update_progress) != null) {
                return dialog;
            }
        }
        return null;
    }

    /** The next activity the app started that matches, or null. */
    private static Intent started(Predicate<Intent> match) {
        Intent intent;
        // Non-matching intents are taken off the queue and dropped, so a later call cannot find
        // them.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (match.test(intent)) {
                return intent;
            }
        }
        return null;
    }

    private static Intent waitForStarted(Predicate<Intent> match) throws Exception {
        // A one-element array holds the result because the lambda can only capture effectively
        // final locals.
        Intent[] found = new Intent[1];
        waitUntil(() -> (found[0] = started(match)) != null);
        return found[0];
    }

    private static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            // Matching is by substring, so "hd_on" also matches longer messages that contain it.
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    private static void setStatic(String name, Object value) throws Exception {
        // Only static fields of SiteRepository are reachable this way, including private ones.
        Field field = SiteRepository.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
