/*
 * Tests the trending tab: which tiles the grid shows from the built-in catalog and from the
 * server's catalog, how the detected country picks the Top 100 tile, and whether the playlist and
 * search tiles fill PlaylistQueue. The RecordingWebView shadow keeps each WebView whenever it
 * loads a URL. The test then acts as the page script: it finds the view by the javascript: call
 * that view was given, decodes the Base64 page in that URL, and passes one JSON block of the page
 * to the app's JsInterface. The tiles helper reads the titles of the grid children that are laid
 * out.
 */
package com.dalrelix.colorseverywhere.trending;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalrelix.colorseverywhere.AppTestCase;
import com.dalrelix.colorseverywhere.R;
import com.dalrelix.colorseverywhere.login.GuiManager;
import com.dalrelix.colorseverywhere.login.PlaylistQueue;
import com.dalrelix.colorseverywhere.login.ServerManager;
import com.dalrelix.colorseverywhere.login.TrendingManager;
import com.dalrelix.colorseverywhere.model.CountryManager;
import com.dalrelix.colorseverywhere.model.TrendingSearchView;
import com.dalrelix.colorseverywhere.model.WebSearchLoader;
import com.dalrelix.colorseverywhere.model.YouTubeFile;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.StandInServer;

@Config(shadows = TrendingTest.RecordingWebView.class)
public class TrendingTest extends AppTestCase {

    /** Keeps every WebView the app loads a URL into, so the test can act as the page script. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Static, so it outlives a single test. Tests that search it clear it right before their
         * click, and a view that loads twice is added twice.
         */
        static final List<RecordingWebView> views = new ArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            // Calling super first records the URL as the last loaded one, which the page and
            // pageText helpers read.
            super.loadUrl(url);
            views.add(this);
        }
    }

    @Test
    public void gridShowsBuiltInCatalogThenServerCatalog() throws Exception {
        // A first start of the process: TrendingManager is built again from the stored catalog.
        Field instance = TrendingManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Setting the static field to null makes the next getInstance call build a new manager.
        instance.set(null, null);
        locationPrefs().edit().putString("countrystrkey", "us").commit();
        // The only config difference between the two starts is 0 here and 1 below. The test
        // expects the built-in tiles with 0 and the server's tiles after the restart with 1.
        StandInServer.appConfig().addProperty("adsOrderOValue", 0);
        startApp();
        openTrending();
        // In both expected grids, tile 0 is Search and tile 1 is the Top 100 tile. The built-in
        // Top 100 title names the country in full, while the server's title gives its short form.
        waitUntil(() -> tiles().equals(Arrays.asList("Search", "Top 100 United States", "Pop Mix", "Rock Mix", "Chill Mix", "Dance Mix")));

        StandInServer.appConfig().addProperty("adsOrderOValue", 1);
        restartApp();
        openTrending();
        waitUntil(() -> tiles().equals(Arrays.asList("Search", "Top 100 USA", "Neon Nights", "Rainy Day Songs", "Soul Sessions", "Country Roads Collection")));
    }

    @Test
    public void countryIsDetectedAndItsTop100TileFollows() throws Exception {
        startApp();
        openTrending();
        // Waits until the detected code is saved under the key that the next start reads.
        waitUntil(() -> "us".equals(locationPrefs().getString("countrystrkey", "")));
        assertEquals("us", CountryManager.getInstance().getCountry());

        // The next start reads the saved code before the grid is built.
        restartApp();
        openTrending();
        waitUntil(() -> tiles().size() == 6 && tiles().get(1).equals("Top 100 USA"));
        // After the restart, the Top 100 tile carries the chart playlist id of the detected
        // country from the server catalog.
        assertEquals("PLt1Op9Zx2Cv4Bn6Ma8Sd0Fg3Hj5Kl7Qw", TrendingManager.getInstance().getPlaylists().get(1).getPlaylistId());
    }

    @Test
    public void playlistTilePlaysThePlaylistVideos() throws Exception {
        startApp();
        openTrending();
        waitUntil(() -> tiles().size() == 6 && tiles().get(2).equals("Neon Nights"));
        // Cleared just before the click, so the page helper can only find the WebView that this
        // tap loads.
        RecordingWebView.views.clear();
        recycler().getChildAt(2).performClick();

        // The app passes the fetched playlist page to parsePlaylistTrending in a javascript: URL,
        // and the test then plays the part of that script.
        waitUntil(() -> page("javascript:parsePlaylistTrending('") != null);
        RecordingWebView view = page("javascript:parsePlaylistTrending('");
        // Confirms the page handed over is the tapped playlist's page before its data block is fed
        // to the app.
        assertTrue(pageText(view).contains("<title>Neon Nights - YouTube</title>"));
        ((WebSearchLoader.JsInterface) view.getJavascriptInterface("jsInterface")).FinishTrendingSearch(island(view, "standin-data"));

        List<String> expected = Arrays.asList("mN2cX7bQe9L", "Rb4Uj6yFh3S", "wE9aZ5tKc0P", "Xp7eW0gBn3Y", "bU8yR1qDf4K");
        // The queue must hold the playlist's five videos in page order, and playback must start at
        // index 0.
        waitUntil(() -> ids(PlaylistQueue.getInstance().getQueue()).equals(expected));
        assertEquals(0, PlaylistQueue.getInstance().getIndex());
    }

    @Test
    public void searchTilePlaysTheFoundPlaylist() throws Exception {
        // The server turns store mode off at the first start; the next start plays in the app's own player.
        StandInServer.appConfig().addProperty("playStoreFlag", "0");
        startApp();
        waitUntil(() -> !ServerManager.isPlayStoreMode());
        restartApp();
        openTrending();
        waitUntil(() -> tiles().size() == 6);
        RecordingWebView.views.clear();
        recycler().getChildAt(0).performClick();
        // Tile 0 opens the search view, and setQuery with submit set to true runs the mix search
        // for the playlist title.
        controller.get().<TrendingSearchView>findViewById(R.id.trending_search_view).setQuery("Soul Sessions", true);

        waitUntil(() -> page("javascript:parsePlaylistMixSearch('") != null);
        RecordingWebView view = page("javascript:parsePlaylistMixSearch('");
        ((WebSearchLoader.JsInterface) view.getJavascriptInterface("jsInterface")).FinishPlaylistMixSearch(island(view, "standin-mix"));

        List<String> expected = Arrays.asList("bU8yR1qDf4K", "Nw2iS6lGa7E", "hM9fQ3uTj5Z", "Xp7eW0gBn3Y");
        waitUntil(() -> ids(PlaylistQueue.getInstance().getQueue()).equals(expected));
        // The first video found is the current one, so playback starts at the top of the found
        // list.
        assertEquals("bU8yR1qDf4K", PlaylistQueue.getInstance().getCurrentFile().getId());
    }

    /** The page that the app handed to the page script. */
    private static String pageText(RecordingWebView view) throws Exception {
        String url = view.getLastLoadedUrl();
        // The Base64 text lies between the first and the last single quote of a one-argument
        // javascript:fn('…') call. Base64 has no quote character, so the whole argument is taken.
        String b64 = url.substring(url.indexOf('\'') + 1, url.lastIndexOf('\''));
        return URLDecoder.decode(new String(Base64.getDecoder().decode(b64), "UTF-8"), "UTF-8");
    }

    /** A data block of that page, as the page script reads it. */
    private static String island(RecordingWebView view, String id) throws Exception {
        // The id goes into the pattern unquoted, so it must hold no regex metacharacters. The lazy
        // group stops at the first closing tag, and without DOTALL a block cannot span a line
        // break.
        Matcher m = Pattern.compile("<script type=\"application/json\" id=\"" + id + "\">(.*?)</script>").matcher(pageText(view));
        // A missing block fails the test here, instead of causing a null later.
        assertTrue(m.find());
        return m.group(1);
    }

    private static RecordingWebView page(String call) {
        for (RecordingWebView v : RecordingWebView.views) {
            // Returns the first kept view whose last URL starts with the call. A view that has
            // loaded again since then is matched only by its newest URL.
            if (v.getLastLoadedUrl() != null && v.getLastLoadedUrl().startsWith(call)) {
                return v;
            }
        }
        return null;
    }

    private void restartApp() throws Exception {
        // Takes the running activity through pause, stop and destroy, so startApp builds a fresh
        // one that reads the saved state.
        controller.pause().stop().destroy();
        startApp();
    }

    private static void openTrending() throws Exception {
        GuiManager.getInstance().getTabLayout().getTabAt(GuiManager.TRENDING_TAB).select();
        idle();
    }

    private RecyclerView recycler() {
        return controller.get().findViewById(R.id.trending_recycler_view);
    }

    private List<String> tiles() {
        List<String> titles = new ArrayList<>();
        RecyclerView rv = recycler();
        // Only children that are laid out are read, so tiles scrolled off screen would be missing
        // from the list.
        for (int i = 0; i < rv.getChildCount(); i++) {
            titles.add(((TextView) rv.getChildAt(i).findViewById(R.id.trending_tile_title)).getText().toString());
        }
        return titles;
    }

    private static List<String> ids(List<YouTubeFile> files) {
        List<String> ids = new ArrayList<>();
        for (YouTubeFile f : files) {
            ids.add(f.getId());
        }
        return ids;
    }

    private static SharedPreferences locationPrefs() {
        // Mode 0 is MODE_PRIVATE. This is the same file and country key that Top100Test writes.
        return RuntimeEnvironment.getApplication().getSharedPreferences("MyPreferencesLocation", 0);
    }
}
