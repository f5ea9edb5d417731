package com.dalrelix.colorseverywhere.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalrelix.colorseverywhere.AppTestCase;
import com.dalrelix.colorseverywhere.R;
import com.dalrelix.colorseverywhere.activities.MainActivity;
import com.dalrelix.colorseverywhere.login.GuiManager;
import com.dalrelix.colorseverywhere.login.PlaylistDatabase;
import com.dalrelix.colorseverywhere.login.PlaylistQueue;
import com.dalrelix.colorseverywhere.model.Playlist;
import com.dalrelix.colorseverywhere.model.YouTubeFile;
import com.dalrelix.colorseverywhere.model.YouTubeVideo;
import com.dalrelix.colorseverywhere.services.BackgroundPlayerService;
import com.dalrelix.colorseverywhere.ui.list.HistoryFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standin.StandInServer;

@Config(qualifiers = "h1200dp")
public class HistoryTabTest extends AppTestCase {
    private MainActivity app;

    @Test
    public void playedVideosShowOnTopAndReplaySortReorderAndDeleteFromTheHistoryTab() throws Exception {
        start();
        RecyclerView results = search("rain");
        String first = titles(results).get(0), second = titles(results).get(1);
        results.getChildAt(0).performClick();
        results.getChildAt(1).performClick();
        idle();
        RecyclerView history = historyTab();
        assertEquals(Arrays.asList(second, first), titles(history).subList(0, 2));

        row(history, first).performClick();
        idle();
        assertEquals(first, PlaylistQueue.getInstance().getCurrentFile().getTitle());
        assertEquals(titles(history), titlesOf(PlaylistQueue.getInstance().getQueue()));

        List<String> byTitle = new ArrayList<>(titles(history));
        Collections.sort(byTitle);
        click(R.id.history_sort_button);
        assertEquals(byTitle, titles(history));
        click(R.id.history_sort_button);
        click(R.id.history_edit_button);
        drag(history, 1);
        click(R.id.history_edit_button);
        assertEquals(Arrays.asList(first, second), titlesOf(PlaylistDatabase.getInstance().getHistoryVideos(0)).subList(0, 2));

        click(R.id.history_edit_button);
        click(R.id.delete_select_all_text);
        click(R.id.delete_text);
        assertEquals(0, PlaylistDatabase.getInstance().getHistoryCount());
        assertEquals(View.VISIBLE, app.findViewById(R.id.history_empty_text).getVisibility());
    }

    @Test
    public void aVideoLeftInTheHistoryOrInAPlaylistKeepsItsStoredRow() throws Exception {
        start();
        RecyclerView results = search("aurora");
        List<String> played = titles(results).subList(0, 3);
        for (int i = 0; i < 3; i++) {
            results.getChildAt(i).performClick();
        }
        idle();
        String droppedId = PlaylistDatabase.getInstance().searchVideoByTitle(played.get(2)).getId();
        historyTab();
        click(R.id.history_sort_button);
        click(R.id.history_sort_button);
        clickRow(addToPlaylist("summer", played.get(0)), "Favorites (Quick List)");
        addToPlaylist("golden", played.get(1)).getRootView().findViewById(R.id.add_playlist_button).performClick();
        idle();
        enter("Drive");

        RecyclerView history = historyTab();
        contextMenu(row(history, played.get(0)), "Delete from History");
        contextMenu(row(history, played.get(2)), "Delete from History");
        assertTrue(titlesOf(PlaylistDatabase.getInstance().getPlaylistFiles(new Playlist(999999999, "", Playlist.LOCAL_TYPE))).contains(played.get(0)));
        assertNull(PlaylistDatabase.getInstance().getVideoById(droppedId));

        GuiManager.getInstance().getTabLayout().getTabAt(GuiManager.PLAYLISTS_TAB).select();
        idle();
        RecyclerView lists = app.findViewById(R.id.playlist_recyclerview);
        row(lists, R.id.playlist_text, "Drive").performClick();
        idle();
        contextMenu(row(app.findViewById(R.id.inner_local_playlist_recyclerview), played.get(1)), "Delete from Playlist");
        assertTrue(titlesOf(PlaylistDatabase.getInstance().getHistoryVideos(0)).contains(played.get(1)));
    }

    @Test
    public void deleteCachedFileRemovesTheFileAndItsCachedFlag() throws Exception {
        StandInServer.appConfig().addProperty("playStoreFlag", "0");
        start();
        YouTubeFile video = new YouTubeVideo("Tz3Lw8NcV1e", "Aurora Vale - Paper Moon", "242", "Aurora Vale", "", "1000", "https://www.youtube.com/watch?v=Tz3Lw8NcV1e", 0, "");
        HistoryFragment.getInstance().addFile(video);
        idle();
        // What StreamingMediaPlayer does once it has cached the playing video.
        File cached = new File(app.getCacheDir(), video.getId() + ".mp4");
        assertTrue(cached.createNewFile());
        video.setIsInFavorite(1);
        video.setImageUrl(cached.getPath());
        PlaylistDatabase.getInstance().updateVideoFull(video);

        RecyclerView history = historyTab();
        contextMenu(row(history, video.getTitle()), "Delete Cached file");
        assertFalse(cached.exists());
        assertFalse(PlaylistDatabase.getInstance().isVideoCached(video));
        assertEquals("", PlaylistDatabase.getInstance().getVideoById(video.getId()).getImageUrl());
        assertEquals(View.GONE, row(history, video.getTitle()).findViewById(R.id.textViewCached).getVisibility());
    }

    /** Starts the app with the player window that MainActivity asks the system for, as a device does. */
    private void start() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).create();
        Robolectric.buildService(BackgroundPlayerService.class).create();
        controller.start().postCreate(null).resume().visible();
        idle();
        app = controller.get();
    }

    private RecyclerView search(String query) throws Exception {
        GuiManager.getInstance().getTabLayout().getTabAt(GuiManager.SEARCH_TAB).select();
        View before = app.findViewById(R.id.search_videos_listview);
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query));
        waitUntil(() -> app.findViewById(R.id.search_videos_listview) != before
                && ((RecyclerView) app.findViewById(R.id.search_videos_listview)).getChildCount() > 0);
        return app.findViewById(R.id.search_videos_listview);
    }

    /** Opens the add-to-playlist dialog for the first result of a new search; returns its list. */
    private RecyclerView addToPlaylist(String query, String title) throws Exception {
        RecyclerView results = search(query);
        assertEquals(title, titles(results).get(0));
        contextMenu(results.getChildAt(0), "Add to Playlist");
        return ShadowDialog.getLatestDialog().findViewById(R.id.add_to_playlist_recyclerview);
    }

    private RecyclerView historyTab() throws Exception {
        GuiManager.getInstance().getTabLayout().getTabAt(GuiManager.HISTORY_TAB).select();
        idle();
        return app.findViewById(R.id.history_recyclerview);
    }

    private void click(int id) throws Exception {
        app.findViewById(id).performClick();
        idle();
    }

    /** Types into the latest dialog's text field and presses OK. */
    private static void enter(String text) throws Exception {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        editText(dialog.getWindow().getDecorView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Opens the row's long-press menu and picks the item with this title. */
    private static void contextMenu(View row, String item) throws Exception {
        assertTrue(row.performLongClick());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = menu.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).toString().equals(item)) {
                shadowOf(menu).clickOnItem(i);
                idle();
                return;
            }
        }
        throw new AssertionError(item + " not in the menu");
    }

    private static void clickRow(RecyclerView list, String title) throws Exception {
        row(list, R.id.playlist_text, title).performClick();
        idle();
    }

    /** Drags the video row at this adapter position one row down by its handle. */
    private static void drag(RecyclerView list, int position) throws Exception {
        View row = list.getChildAt(position);
        View handle = row.findViewById(R.id.drag_handle);
        int[] at = new int[2];
        int[] origin = new int[2];
        handle.getLocationInWindow(at);
        list.getLocationInWindow(origin);
        float x = at[0] - origin[0] + handle.getWidth() / 2f;
        float y = at[1] - origin[1] + handle.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 12; step++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + step * 20, MotionEvent.ACTION_MOVE, x, y + step * row.getHeight() / 8f, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, x, y + 12 * row.getHeight() / 8f, 0));
        idle();
    }

    private static View row(RecyclerView list, String title) {
        return row(list, R.id.toptext, title);
    }

    private static View row(RecyclerView list, int textId, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(textId);
            if (text != null && text.getText().toString().equals(title)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(title + " not listed");
    }

    private static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.toptext);
            if (text != null) {
                titles.add(text.getText().toString());
            }
        }
        return titles;
    }

    private static List<String> titlesOf(List<YouTubeFile> files) {
        List<String> titles = new ArrayList<>();
        for (YouTubeFile file : files) {
            titles.add(file.getTitle());
        }
        return titles;
    }
}
