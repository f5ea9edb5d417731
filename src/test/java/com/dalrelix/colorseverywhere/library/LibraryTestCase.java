/*
 * Shared base for the Library tab tests: start() launches MainActivity together with
 * BackgroundPlayerService the way a device does, and the other helpers act on the started activity
 * kept in app through taps, long presses, drags and dialog input. Each gesture helper ends by
 * letting posted work run, so the test reads the screen after the app has reacted. Lists are read
 * through their laid-out child rows, matched by exact title text, and a missing row or menu item
 * fails with an AssertionError. start() must run before the instance helpers, since they read app
 * and controller.
 */
package com.dalrelix.colorseverywhere.library;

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
import com.dalrelix.colorseverywhere.model.YouTubeFile;
import com.dalrelix.colorseverywhere.services.BackgroundPlayerService;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The Library tabs' tests: the app started as a device starts it, and the gestures they share. */
public abstract class LibraryTestCase extends AppTestCase {
    /**
     * Null until start() runs; then the resumed activity.
     */
    protected MainActivity app;

    /** Starts the app with the player window that MainActivity asks the system for, as a device does. */
    protected void start() throws Exception {
        // The service is created after the activity's create and before its start and resume.
        controller = Robolectric.buildActivity(MainActivity.class).create();
        Robolectric.buildService(BackgroundPlayerService.class).create();
        controller.start().postCreate(null).resume().visible();
        idle();
        app = controller.get();
    }

    protected RecyclerView search(String query) throws Exception {
        GuiManager.getInstance().getTabLayout().getTabAt(GuiManager.SEARCH_TAB).select();
        // The current list view is kept so the wait returns only once a new view with rows has
        // replaced it, rather than the list left by an earlier search.
        View before = app.findViewById(R.id.search_videos_listview);
        // The query reaches the running activity as a new ACTION_SEARCH intent.
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query));
        waitUntil(() -> app.findViewById(R.id.search_videos_listview) != before
                && ((RecyclerView) app.findViewById(R.id.search_videos_listview)).getChildCount() > 0);
        return app.findViewById(R.id.search_videos_listview);
    }

    protected RecyclerView historyTab() throws Exception {
        GuiManager.getInstance().getTabLayout().getTabAt(GuiManager.HISTORY_TAB).select();
        idle();
        return app.findViewById(R.id.history_recyclerview);
    }

    /**
     * Clicks a view of the activity by id, then lets posted work run.
     */
    protected void click(int id) throws Exception {
        app.findViewById(id).performClick();
        idle();
    }

    /** Types into the latest dialog's text field and presses OK. */
    protected static void enter(String text) throws Exception {
        // The latest dialog must be an AlertDialog; the first EditText found depth first gets the
        // text, and a dialog without one makes editText return null, so the call fails.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        editText(dialog.getWindow().getDecorView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Depth-first search in child order: the view itself if it is an EditText, else the first
     * match among its descendants, else null.
     */
    protected static EditText editText(View view) {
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
    protected static void contextMenu(View row, String item) throws Exception {
        // The long press must be handled, or the test fails before any menu is read.
        assertTrue(row.performLongClick());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = menu.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Items match only by exact toString text.
            if (list.getAdapter().getItem(i).toString().equals(item)) {
                shadowOf(menu).clickOnItem(i);
                idle();
                return;
            }
        }
        throw new AssertionError(item + " not in the menu");
    }

    protected static void clickRow(RecyclerView list, String title) throws Exception {
        // Matches by the playlist_text view, the label of playlist rows and add-to-playlist dialog
        // rows.
        row(list, R.id.playlist_text, title).performClick();
        idle();
    }

    /** Drags the video row at this adapter position one row down by its handle. */
    protected static void drag(RecyclerView list, int position) throws Exception {
        // position indexes the list's laid-out child views.
        View row = list.getChildAt(position);
        View handle = row.findViewById(R.id.drag_handle);
        int[] at = new int[2];
        int[] origin = new int[2];
        handle.getLocationInWindow(at);
        list.getLocationInWindow(origin);
        // Handle centre in the list's coordinates: its window position minus the list's; for
        // example, a 48 by 48 handle at (600, 340) in a list at (0, 200) gives (624, 164).
        float x = at[0] - origin[0] + handle.getWidth() / 2f;
        float y = at[1] - origin[1] + handle.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Twelve moves 20 ms apart each go one eighth of a row further, ending one and a half rows
        // down; with 80-pixel rows that is 10 pixels a step and 120 in all, past the middle of the
        // next row.
        for (int step = 1; step <= 12; step++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + step * 20, MotionEvent.ACTION_MOVE, x, y + step * row.getHeight() / 8f, 0));
        }
        // The release comes 300 ms after the press, at the last move's point.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, x, y + 12 * row.getHeight() / 8f, 0));
        idle();
    }

    protected static View row(RecyclerView list, int textId, String title) {
        // Only laid-out rows are searched; the first whose text equals the title wins.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(textId);
            if (text != null && text.getText().toString().equals(title)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(title + " not listed");
    }

    protected static List<String> titles(RecyclerView list) {
        return titles(list, R.id.toptext);
    }

    /**
     * Children without that text view are skipped; the rest give their text in child order.
     */
    protected static List<String> titles(RecyclerView list, int textId) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(textId);
            if (text != null) {
                titles.add(text.getText().toString());
            }
        }
        return titles;
    }

    protected static List<String> titlesOf(List<YouTubeFile> files) {
        List<String> titles = new ArrayList<>();
        for (YouTubeFile file : files) {
            titles.add(file.getTitle());
        }
        return titles;
    }
}
