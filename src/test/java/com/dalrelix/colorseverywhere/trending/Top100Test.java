/*
 * Tests the Top 100 charts: the trending grid's Top 100 tile for a country code with no chart
 * playlist id, and the per-genre Top100Fragment list. Both tests begin with startWithoutStoreMode,
 * which starts the app once so the server config can switch store mode off, then starts it again.
 * Playback is checked through PlaylistQueue, using its current file, its index and the length of
 * its queue.
 */
package com.dalrelix.colorseverywhere.trending;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalrelix.colorseverywhere.AppTestCase;
import com.dalrelix.colorseverywhere.R;
import com.dalrelix.colorseverywhere.activities.MainActivity;
import com.dalrelix.colorseverywhere.login.GuiManager;
import com.dalrelix.colorseverywhere.login.PlaylistQueue;
import com.dalrelix.colorseverywhere.login.ServerManager;
import com.dalrelix.colorseverywhere.login.TrendingManager;
import com.dalrelix.colorseverywhere.model.Genre;
import com.dalrelix.colorseverywhere.model.Top100Video;
import com.dalrelix.colorseverywhere.model.YouTubeFile;
import com.dalrelix.colorseverywhere.playlistmanager.Top100Fragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

public class Top100Test extends AppTestCase {

    @Test
    public void unknownCountryTop100TilePlaysTheChartFoundByTitle() throws Exception {
        // The unknown code "zz" is saved before start so that the grid is built for it. commit()
        // writes synchronously, so the value is stored before startApp reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("MyPreferencesLocation", 0).edit()
                .putString("countrystrkey", "zz").commit();
        MainActivity activity = startWithoutStoreMode();
        GuiManager.getInstance().getTabLayout().getTabAt(GuiManager.TRENDING_TAB).select();
        RecyclerView grid = activity.findViewById(R.id.trending_recycler_view);
        // The wait ends only when there are six tiles and tile 1 carries the TOP 100 title, so the
        // grid is complete.
        waitUntil(() -> grid.getChildCount() == 6
                && "TOP 100".equals(((TextView) grid.getChildAt(1).findViewById(R.id.trending_tile_title)).getText().toString()));
        // An empty playlist id means the tile cannot be played by id, so the click has to find the
        // chart by its title.
        assertEquals("", TrendingManager.getInstance().getPlaylists().get(1).getPlaylistId());
        grid.getChildAt(1).performClick();

        waitUntil(() -> current() != null && "mN2cX7bQe9L".equals(current().getId()));
        YouTubeFile first = PlaylistQueue.getInstance().getQueue().get(0);
        assertEquals(16, PlaylistQueue.getInstance().getQueue().size());
        // The first queued item must be a Top100Video at chart position 1, which shows the queue
        // was built from the chart rows.
        assertTrue(first instanceof Top100Video && ((Top100Video) first).getPosition() == 1);
        assertEquals("Neon Coast - Midnight Signal", first.getTitle());
    }

    @Test
    public void genreChartShowsRowsOnceReplacesThemAndPlaysTheTappedRow() throws Exception {
        MainActivity activity = startWithoutStoreMode();
        Top100Fragment fragment = show(activity, new Genre("14", "Pop"));
        waitUntil(() -> list(activity).getAdapter() != null);
        // Detaching and then attaching the fragment destroys its view and builds it again, so the
        // test can check that the rows are not added a second time when the view returns.
        activity.getSupportFragmentManager().beginTransaction().detach(fragment).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(fragment).commitNow();
        waitUntil(() -> list(activity).getAdapter() != null && list(activity).getChildCount() > 0);
        ListView list = list(activity);
        // A count of 4 after the rebuild shows the chart rows were loaded once and not appended
        // again.
        assertEquals(4, list.getAdapter().getCount());
        View row = list.getChildAt(2);
        assertEquals("3", ((TextView) row.findViewById(R.id.textViewRank)).getText().toString());
        assertEquals("Paper Moon", ((TextView) row.findViewById(R.id.toptext)).getText().toString());
        assertEquals("Aurora Vale", ((TextView) row.findViewById(R.id.textViewViewArtist)).getText().toString());

        // Position 2 is the third row, rank 3. Tapping it plays that video at queue index 2, with
        // all four chart rows in the queue.
        list.performItemClick(row, 2, 2);
        waitUntil(() -> current() != null && "Tz3Lw8NcV1e".equals(current().getId()));
        assertEquals(2, PlaylistQueue.getInstance().getIndex());
        assertEquals(4, PlaylistQueue.getInstance().getQueue().size());

        // Shows a second genre in place of the first. The test expects no rows for genre 20, so
        // the no-results text must become visible.
        show(activity, new Genre("20", "Alternative"));
        waitUntil(() -> activity.findViewById(R.id.top100_no_results_textview).isShown());
    }

    /** The server switches store mode off at the first start; the next start uses the MediaPlayer player. */
    private MainActivity startWithoutStoreMode() throws Exception {
        StandInServer.appConfig().addProperty("playStoreFlag", "0");
        startApp();
        // The first start has to read the config flag before its activity is torn down.
        waitUntil(() -> !ServerManager.isPlayStoreMode());
        // Taking the first activity through pause, stop and destroy lets the second startApp build
        // a new activity with store mode already off.
        controller.pause().stop().destroy();
        return startApp();
    }

    private static Top100Fragment show(MainActivity activity, Genre genre) {
        Top100Fragment fragment = Top100Fragment.newInstance();
        Bundle args = new Bundle();
        args.putParcelable(Top100Fragment.GENRE_KEY, genre);
        fragment.setArguments(args);
        // commitNow runs the replace at once, so the fragment has its view when this returns. A
        // second call replaces the chart fragment already shown.
        activity.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commitNow();
        return fragment;
    }

    private static ListView list(MainActivity activity) {
        return activity.findViewById(R.id.top100_listview);
    }

    private static YouTubeFile current() {
        return PlaylistQueue.getInstance().getCurrentFile();
    }
}
