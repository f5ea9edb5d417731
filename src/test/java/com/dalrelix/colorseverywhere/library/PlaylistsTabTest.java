/*
 * Tests the Playlists tab and the ways videos reach playlists: a local playlist is created,
 * renamed, opened, reordered, trimmed, played, sorted and deleted; videos are added from a search
 * result, from a history selection and from the player window that BackgroundPlayerService shows;
 * Favorites must be first after start; and the older app's history, favourites and playlists files
 * are imported, or the import is cancelled. Gestures come from LibraryTestCase, and many checks
 * read what PlaylistDatabase stores as well as the screen. The import tests write the older files
 * with XStream and install the older app's package before start().
 */
package com.dalrelix.colorseverywhere.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalrelix.colorseverywhere.R;
import com.dalrelix.colorseverywhere.login.GuiManager;
import com.dalrelix.colorseverywhere.login.PlaylistDatabase;
import com.dalrelix.colorseverywhere.login.PlaylistQueue;
import com.dalrelix.colorseverywhere.login.StoragePaths;
import com.dalrelix.colorseverywhere.model.Playlist;
import com.dalrelix.colorseverywhere.model.YouTubeFile;
import com.dalrelix.colorseverywhere.model.YouTubeVideo;
import com.dalrelix.colorseverywhere.networking.NetworkExecutors;
import com.dalrelix.colorseverywhere.playlistmanager.PlaylistManager;
import com.dalrelix.colorseverywhere.services.BackgroundPlayerService;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * A tall screen lets each list lay out more rows as child views, which the row and title lookups
 * search.
 */
@Config(qualifiers = "h1200dp")
public class PlaylistsTabTest extends LibraryTestCase {
    /**
     * Id that the Favorites (Quick List) playlist, first in the list after start(), must have.
     */
    private static final int FAVORITES_ID = 999999999;

    @Test
    public void localPlaylistIsCreatedRenamedOpenedReorderedTrimmedShuffledSortedAndDeleted() throws Exception {
        start();
        RecyclerView lists = playlistsTab();
        int count = PlaylistManager.getInstance().getPlaylists().size();
        click(R.id.playlists_new_button);
        // A blank name adds no playlist.
        enter(" ");
        assertEquals(count, PlaylistManager.getInstance().getPlaylists().size());
        click(R.id.playlists_new_button);
        enter("Road Trip");
        Playlist trip = playlist("Road Trip");
        // Videos are added through PlaylistManager rather than the screen, in the order the opened
        // list must show them.
        for (String[] v : new String[][]{{"wE9aZ5tKc0P", "Neon Coast - Static Hearts"},
                {"Tz3Lw8NcV1e", "Aurora Vale - Paper Moon"}, {"Nw2iS6lGa7E", "Luna Silk - Slow Burn"}}) {
            PlaylistManager.getInstance().addFileToPlaylist(trip, video(v[0], v[1]));
        }
        contextMenu(row(lists, R.id.playlist_text, "Road Trip"), "Rename");
        enter("Trip");
        // The rename is checked in the stored playlist row, not only on screen.
        assertEquals("Trip", storedPlaylist(trip.getId()).getTitle());

        row(lists, R.id.playlist_text, "Trip").performClick();
        idle();
        RecyclerView videos = app.findViewById(R.id.inner_local_playlist_recyclerview);
        assertEquals(Arrays.asList("Neon Coast - Static Hearts", "Aurora Vale - Paper Moon", "Luna Silk - Slow Burn"), titles(videos));
        click(R.id.playlists_edit_button);
        // Dragging in edit mode swaps the top two videos; the stored order is read after edit mode
        // is closed.
        drag(videos, 1);
        click(R.id.playlists_edit_button);
        assertEquals(Arrays.asList("Aurora Vale - Paper Moon", "Neon Coast - Static Hearts", "Luna Silk - Slow Burn"),
                titlesOf(PlaylistDatabase.getInstance().getPlaylistFiles(trip)));
        // Deleting from the playlist updates both the stored files and the shown list.
        contextMenu(row(videos, R.id.toptext, "Aurora Vale - Paper Moon"), "Delete from Playlist");
        List<String> stored = Arrays.asList("Neon Coast - Static Hearts", "Luna Silk - Slow Burn");
        assertEquals(stored, titlesOf(PlaylistDatabase.getInstance().getPlaylistFiles(trip)));
        assertEquals(stored, titles(videos));

        // Playing a row of the opened playlist queues its two videos with shuffle on.
        videos.getChildAt(0).performClick();
        idle();
        assertTrue(PlaylistQueue.getInstance().isShuffled());
        assertEquals(2, PlaylistQueue.getInstance().getQueue().size());
        click(R.id.playlists_sort_button);
        // The sort button orders the shown videos by title.
        assertEquals(Arrays.asList("Luna Silk - Slow Burn", "Neon Coast - Static Hearts"), titles(videos));
        click(R.id.playlists_sort_button);

        // Back leaves the opened playlist for the list of playlists.
        app.onBackPressed();
        idle();
        contextMenu(row(lists, R.id.playlist_text, "Trip"), "Delete");
        assertNull(storedPlaylist(trip.getId()));
        assertFalse(titles(lists, R.id.playlist_text).contains("Trip"));
    }

    @Test
    public void addToPlaylistFromAResultTheHistoryAndThePlayerQueue() throws Exception {
        start();
        RecyclerView results = search("neon");
        List<String> found = titles(results);
        // The dialog's add button asks for a name, and the new playlist receives the long-pressed
        // result.
        contextMenu(results.getChildAt(0), "Add to Playlist");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.add_playlist_button).performClick();
        idle();
        enter("Night Drive");
        Playlist night = playlist("Night Drive");
        assertEquals(found.subList(0, 1), titlesOf(PlaylistDatabase.getInstance().getPlaylistFiles(night)));
        // The badge on the Playlists tab's custom view must be visible after the add.
        TextView badge = GuiManager.getInstance().getTabLayout().getTabAt(GuiManager.PLAYLISTS_TAB).getCustomView().findViewById(R.id.tab_badge);
        assertEquals(View.VISIBLE, badge.getVisibility());

        results.getChildAt(0).performClick();
        results.getChildAt(1).performClick();
        idle();
        historyTab();
        click(R.id.history_edit_button);
        click(R.id.delete_select_all_text);
        // With every history row selected, the add action puts them all in Night Drive;
        // containsAll allows the first result to be there already.
        click(R.id.delete_add_to_playlist);
        clickRow((RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.add_to_playlist_recyclerview), "Night Drive");
        assertTrue(titlesOf(PlaylistDatabase.getInstance().getPlaylistFiles(night)).containsAll(found.subList(0, 2)));

        playerView(R.id.player_button_add_to_playlist).performClick();
        idle();
        // The player window's dialog offers a row that makes a playlist from the current queue,
        // named through enter().
        clickRow((RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.add_to_playlist_recyclerview_service),
                app.getString(R.string.playlist_local_row_create_from_current_playlist));
        enter("Whole Queue");
        // Comparing as sets ignores order and repeats in the queue and the stored playlist.
        assertEquals(new LinkedHashSet<>(titlesOf(PlaylistQueue.getInstance().getQueue())),
                new LinkedHashSet<>(titlesOf(PlaylistDatabase.getInstance().getPlaylistFiles(playlist("Whole Queue")))));
    }

    @Test
    public void favouritesQuickListExistsAfterStartAndTakesThePlayingVideo() throws Exception {
        start();
        // Favorites is first both in PlaylistManager's list and on screen.
        assertEquals(FAVORITES_ID, PlaylistManager.getInstance().getPlaylists().get(0).getId());
        assertEquals("Favorites (Quick List)", titles(playlistsTab(), R.id.playlist_text).get(0));

        RecyclerView results = search("luna");
        String playing = titles(results).get(0);
        results.getChildAt(0).performClick();
        results.getChildAt(1).performClick();
        idle();
        // Tapping the first result in history makes it the playing video, so the player's add
        // takes it and not the second result played after it.
        row(historyTab(), R.id.toptext, playing).performClick();
        idle();
        playerView(R.id.player_button_add_to_playlist).performClick();
        idle();
        clickRow((RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.add_to_playlist_recyclerview_service), "Favorites (Quick List)");
        List<String> favorites = titlesOf(PlaylistDatabase.getInstance().getPlaylistFiles(storedPlaylist(FAVORITES_ID)));
        assertTrue(favorites.contains(playing));
        assertFalse(favorites.contains(titles(results).get(1)));
    }

    @Test
    public void importFromTheMenuBringsInTheOlderAppsHistoryFavouritesAndPlaylists() throws Exception {
        writeLegacyFiles("Old");
        start();
        // A video of the older app's history that is already in a playlist here.
        PlaylistManager.getInstance().addFileTo(PlaylistManager.getInstance().createAndGetPlaylist("Ferry Songs"), video("Oldh2", "Old Two"));
        importFromMenu(DialogInterface.BUTTON_POSITIVE);
        // The import keeps running after the dialog; the wait ends when Old Mix is in
        // PlaylistManager's list.
        waitUntil(() -> playlist("Old Mix") != null);
        assertTrue(titles(historyTab()).containsAll(Arrays.asList("Old One", "Old Two")));
        // The video already in Ferry Songs stays in the library after the import also puts it in
        // history.
        assertTrue(PlaylistDatabase.getInstance().getVideoById("Oldh2").isInLibrary());
        // The imported playlist keeps the order it was written in.
        assertEquals(Arrays.asList("Old Three", "Old One"), titlesOf(PlaylistDatabase.getInstance().getPlaylistFiles(playlist("Old Mix"))));
        assertTrue(titles(playlistsTab(), R.id.playlist_text).contains("Old Mix"));
        assertTrue(titlesOf(PlaylistDatabase.getInstance().getPlaylistFiles(storedPlaylist(FAVORITES_ID))).contains("Old Fav"));
    }

    @Test
    public void cancellingTheImportLeavesNothingImported() throws Exception {
        writeLegacyFiles("Cut");
        start();
        // A video of the older app's history that is already in a playlist here.
        PlaylistManager.getInstance().addFileTo(PlaylistManager.getInstance().createAndGetPlaylist("Ferry Songs"), video("Cuth2", "Cut Two"));
        importFromMenu(DialogInterface.BUTTON_NEGATIVE);
        // Answering no to the question leaves no import dialog fragment.
        assertNull(app.getSupportFragmentManager().findFragmentByTag("importdialog"));

        AlertDialog progress = importFromMenu(DialogInterface.BUTTON_POSITIVE);
        // Waits off the main looper, so the import is taken back even when Cancel comes after its last write.
        for (int i = 0; i < 500 && !PlaylistDatabase.getInstance().getVideoById("Cuth2").isDownloaded(); i++) {
            Thread.sleep(20);
        }
        progress.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Waits until the shared network executor has no active task, then runs posted main-looper
        // work before checking.
        waitUntil(() -> ((ThreadPoolExecutor) NetworkExecutors.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
        idle();
        // Nothing the import wrote survives: the playlist and the videos that existed only in the
        // older files are gone.
        assertNull(storedPlaylist("Cut Mix"));
        for (String id : new String[]{"Cuth1", "Cutf1", "Cutp1"}) {
            assertNull(PlaylistDatabase.getInstance().getVideoById(id));
        }
        // The video stays in its playlist but leaves the history it was imported into.
        assertTrue(PlaylistDatabase.getInstance().getVideoById("Cuth2").isInLibrary());
        assertFalse(PlaylistDatabase.getInstance().getVideoById("Cuth2").isDownloaded());
    }

    /** The files the older app leaves behind, and that app installed so the menu offers the import. */
    private static void writeLegacyFiles(String tag) throws Exception {
        PackageInfo older = new PackageInfo();
        // The older app's package is installed because importFromMenu requires the import item to
        // be visible.
        older.packageName = "com.tfsapps.playtube2";
        older.applicationInfo = new ApplicationInfo();
        older.applicationInfo.packageName = older.packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(older);
        XStream xstream = new XStream(new DomDriver());
        // The alias writes YouTubeVideo under the older app's class name in the XML.
        xstream.alias("com.tfsapps.model.YoutubeVideo", YouTubeVideo.class);
        Map<String, ArrayList<YouTubeFile>> lists = new LinkedHashMap<>();
        // The playlists file maps each playlist name to its videos, in LinkedHashMap insertion
        // order; the h1 video is in both the history and this playlist.
        lists.put(tag + " Mix", list(video(tag + "p1", tag + " Three"), video(tag + "h1", tag + " One")));
        write(xstream, StoragePaths.historyFile, list(video(tag + "h1", tag + " One"), video(tag + "h2", tag + " Two")));
        write(xstream, StoragePaths.favouritesFile, list(video(tag + "f1", tag + " Fav")));
        write(xstream, StoragePaths.playlistsFile, lists);
    }

    private static void write(XStream xstream, File file, Object content) throws Exception {
        // Parent folders are made first, and the writer is closed even if writing fails.
        file.getParentFile().mkdirs();
        try (FileWriter out = new FileWriter(file)) {
            xstream.toXML(content, out);
        }
    }

    /** Picks Import in the options menu and answers its question; returns the progress dialog, if any. */
    private AlertDialog importFromMenu(int button) throws Exception {
        MenuItem item = GuiManager.getInstance().getMenu().findItem(R.id.settings_action_import_from_red_tube);
        assertTrue(item.isVisible());
        // The item is passed straight to onOptionsItemSelected instead of opening the menu.
        app.onOptionsItemSelected(item);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Stops once the progress dialog is up, with the import still running behind it.
        for (int i = 0; i < 50 && ShadowDialog.getLatestDialog().findViewById(R.id.import_progress) == null; i++) {
            // When the question is answered no, no progress dialog comes up, so the loop runs to
            // its bound of 50 and the latest dialog is returned as it is.
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static ArrayList<YouTubeFile> list(YouTubeFile... files) {
        // Copies into a java.util.ArrayList, the type the playlists map's values are declared as.
        return new ArrayList<>(Arrays.asList(files));
    }

    private static YouTubeVideo video(String id, String title) {
        return new YouTubeVideo(id, title, "215", "Artist", "", "1000", "https://www.youtube.com/watch?v=" + id, 0, "");
    }

    private static Playlist playlist(String title) {
        // Searches PlaylistManager's in-memory list; the first title match, or null.
        for (Playlist playlist : PlaylistManager.getInstance().getPlaylists()) {
            if (playlist.getTitle().equals(title)) {
                return playlist;
            }
        }
        return null;
    }

    /**
     * Searches the stored playlists: an int is boxed and compared with the id, a String with the
     * title; the first match, or null.
     */
    private static Playlist storedPlaylist(Object idOrTitle) {
        for (Playlist playlist : PlaylistDatabase.getInstance().getDefaultPlaylists()) {
            if (idOrTitle.equals(playlist.getId()) || idOrTitle.equals(playlist.getTitle())) {
                return playlist;
            }
        }
        return null;
    }

    private RecyclerView playlistsTab() throws Exception {
        GuiManager.getInstance().getTabLayout().getTabAt(GuiManager.PLAYLISTS_TAB).select();
        idle();
        return app.findViewById(R.id.playlist_recyclerview);
    }

    /** A control of the player window that BackgroundPlayerService puts on screen. */
    private View playerView(int id) {
        WindowManager windows = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        // Each root view the shadow window manager holds is searched; the first that has the
        // control wins.
        for (View root : ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews()) {
            if (root.findViewById(id) != null) {
                return root.findViewById(id);
            }
        }
        throw new AssertionError("no player control " + id);
    }

}
