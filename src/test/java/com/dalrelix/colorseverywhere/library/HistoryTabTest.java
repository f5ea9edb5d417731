/*
 * Drives the History tab through a started app: videos are played from search results, then the
 * tab's list, its sort and edit buttons, row taps and long-press menus are checked against
 * PlaylistQueue and the rows PlaylistDatabase stores. Each test starts the app with
 * LibraryTestCase.start() and reads the screen through its row(), titles() and drag() helpers.
 */
package com.dalrelix.colorseverywhere.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.dalrelix.colorseverywhere.R;
import com.dalrelix.colorseverywhere.login.GuiManager;
import com.dalrelix.colorseverywhere.login.PlaylistDatabase;
import com.dalrelix.colorseverywhere.login.PlaylistQueue;
import com.dalrelix.colorseverywhere.model.Playlist;
import com.dalrelix.colorseverywhere.model.YouTubeFile;
import com.dalrelix.colorseverywhere.model.YouTubeVideo;
import com.dalrelix.colorseverywhere.ui.list.HistoryFragment;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standin.StandInServer;

/**
 * A tall screen lets each list lay out more rows as child views, and row() and titles() only see
 * rows that are laid out.
 */
@Config(qualifiers = "h1200dp")
public class HistoryTabTest extends LibraryTestCase {

    @Test
    public void playedVideosShowOnTopAndReplaySortReorderAndDeleteFromTheHistoryTab() throws Exception {
        // History lists the latest play first, so the second video played sits above the first.
        List<String> played = playTwoRainResults();
        String first = played.get(0), second = played.get(1);
        RecyclerView history = historyTab();
        assertEquals(Arrays.asList(second, first), titles(history).subList(0, 2));

        // Tapping a history row plays that video and fills the queue with the history as listed,
        // so the queue's titles equal the tab's.
        row(history, first).performClick();
        idle();
        assertEquals(first, PlaylistQueue.getInstance().getCurrentFile().getTitle());
        assertEquals(titles(history), titlesOf(PlaylistQueue.getInstance().getQueue()));

        // The expected order is the listed titles in String order, which the first press of the
        // sort button must show.
        List<String> byTitle = new ArrayList<>(titles(history));
        Collections.sort(byTitle);
        click(R.id.history_sort_button);
        assertEquals(byTitle, titles(history));
        click(R.id.history_sort_button);
        // The drag happens in edit mode and the stored order is read once edit mode is closed; it
        // then starts with first, then second, the reverse of how they were listed.
        click(R.id.history_edit_button);
        drag(history, 1);
        click(R.id.history_edit_button);
        assertEquals(Arrays.asList(first, second), titlesOf(PlaylistDatabase.getInstance().getHistoryVideos(0)).subList(0, 2));

        // Select all followed by delete empties the stored history and shows the empty-list text.
        click(R.id.history_edit_button);
        click(R.id.delete_select_all_text);
        click(R.id.delete_text);
        assertEquals(0, PlaylistDatabase.getInstance().getHistoryCount());
        assertEquals(View.VISIBLE, app.findViewById(R.id.history_empty_text).getVisibility());
    }

    /**
     * In edit mode a tap selects a row even after a drag, and delete removes only the tapped video
     * from the stored history.
     */
    @Test
    public void aTapOnADraggedRowDeletesThatVideo() throws Exception {
        List<String> played = playTwoRainResults();
        String first = played.get(0), second = played.get(1);
        RecyclerView history = historyTab();
        click(R.id.history_edit_button);
        drag(history, 1);
        row(history, first).performClick();
        click(R.id.delete_text);
        List<String> left = titlesOf(PlaylistDatabase.getInstance().getHistoryVideos(0));
        assertFalse(left.contains(first));
        assertTrue(left.contains(second));
        // The next test starts with an empty history.
        click(R.id.delete_select_all_text);
        click(R.id.delete_text);
    }

    /** Starts the app and plays the first two "rain" results; gives their titles in play order. */
    private List<String> playTwoRainResults() throws Exception {
        start();
        RecyclerView results = search("rain");
        // titles() builds a new list, so this sub-list does not follow later screen updates.
        List<String> played = titles(results).subList(0, 2);
        // Children 0 and 1 are tapped in that order, so the play order matches the returned list.
        results.getChildAt(0).performClick();
        results.getChildAt(1).performClick();
        idle();
        return played;
    }

    /**
     * A video deleted from history keeps its stored row only while a playlist still holds it, and
     * a video deleted from a playlist keeps its row while history still holds it.
     */
    @Test
    public void aVideoLeftInTheHistoryOrInAPlaylistKeepsItsStoredRow() throws Exception {
        start();
        RecyclerView results = search("aurora");
        List<String> played = titles(results).subList(0, 3);
        for (int i = 0; i < 3; i++) {
            results.getChildAt(i).performClick();
        }
        idle();
        // The third video's id is read while it is still stored, since getVideoById must later
        // find nothing for it.
        String droppedId = PlaylistDatabase.getInstance().searchVideoByTitle(played.get(2)).getId();
        historyTab();
        click(R.id.history_sort_button);
        click(R.id.history_sort_button);
        // The first video reaches Favorites through a new search whose first result must be that
        // video.
        clickRow(addToPlaylist("summer", played.get(0)), "Favorites (Quick List)");
        // The second video goes to a new playlist: the dialog's add button asks for a name, and
        // enter() gives Drive.
        addToPlaylist("golden", played.get(1)).getRootView().findViewById(R.id.add_playlist_button).performClick();
        idle();
        enter("Drive");

        RecyclerView history = historyTab();
        // Of the two videos deleted here, only the first is still in a playlist, so only its
        // stored row survives.
        contextMenu(row(history, played.get(0)), "Delete from History");
        contextMenu(row(history, played.get(2)), "Delete from History");
        assertTrue(titlesOf(PlaylistDatabase.getInstance().getPlaylistFiles(new Playlist(999999999, "", Playlist.LOCAL_TYPE))).contains(played.get(0)));
        assertNull(PlaylistDatabase.getInstance().getVideoById(droppedId));

        GuiManager.getInstance().getTabLayout().getTabAt(GuiManager.PLAYLISTS_TAB).select();
        idle();
        RecyclerView lists = app.findViewById(R.id.playlist_recyclerview);
        // Opening Drive shows its videos in the inner list, where the second video is deleted from
        // the playlist while it stays in history.
        row(lists, R.id.playlist_text, "Drive").performClick();
        idle();
        contextMenu(row(app.findViewById(R.id.inner_local_playlist_recyclerview), played.get(1)), "Delete from Playlist");
        assertTrue(titlesOf(PlaylistDatabase.getInstance().getHistoryVideos(0)).contains(played.get(1)));
    }

    @Test
    public void deleteCachedFileRemovesTheFileAndItsCachedFlag() throws Exception {
        // Set before start(), so it is in place when the app launches.
        StandInServer.appConfig().addProperty("playStoreFlag", "0");
        start();
        YouTubeFile video = new YouTubeVideo("Tz3Lw8NcV1e", "Aurora Vale - Paper Moon", "242", "Aurora Vale", "", "1000", "https://www.youtube.com/watch?v=Tz3Lw8NcV1e", 0, "");
        // The video enters history directly through HistoryFragment rather than by playing a
        // search result.
        HistoryFragment.getInstance().addFile(video);
        idle();
        // What StreamingMediaPlayer does once it has cached the playing video.
        File cached = new File(app.getCacheDir(), video.getId() + ".mp4");
        assertTrue(cached.createNewFile());
        // The flag and the file path stored here are what the deletion below must clear.
        video.setIsInFavorite(1);
        video.setImageUrl(cached.getPath());
        PlaylistDatabase.getInstance().updateVideoFull(video);

        RecyclerView history = historyTab();
        // Deleting the cached file removes it from disk, clears the flag and the stored path, and
        // hides the row's cached label.
        contextMenu(row(history, video.getTitle()), "Delete Cached file");
        assertFalse(cached.exists());
        assertFalse(PlaylistDatabase.getInstance().isVideoCached(video));
        assertEquals("", PlaylistDatabase.getInstance().getVideoById(video.getId()).getImageUrl());
        assertEquals(View.GONE, row(history, video.getTitle()).findViewById(R.id.textViewCached).getVisibility());
    }

    /** Opens the add-to-playlist dialog for the first result of a new search; returns its list. */
    private RecyclerView addToPlaylist(String query, String title) throws Exception {
        RecyclerView results = search(query);
        // Fails early unless the search's first result is the expected video, since the dialog
        // acts on that row.
        assertEquals(title, titles(results).get(0));
        contextMenu(results.getChildAt(0), "Add to Playlist");
        return ShadowDialog.getLatestDialog().findViewById(R.id.add_to_playlist_recyclerview);
    }

    /**
     * Finds a video row by its title text.
     */
    private static View row(RecyclerView list, String title) {
        return row(list, R.id.toptext, title);
    }

}
