/*
 * Exercises the search tab under Robolectric. The tests submit ACTION_SEARCH intents, wait for a
 * RecyclerView whose first row has a given title, and then use header buttons, row menus,
 * suggestions and the history list. The HTML search path is played by hand. A WebView shadow
 * records the view that receives WebSearchLoader's JsInterface. runSearchScript decodes the page
 * from the javascript: call the app loaded, pulls out its data block, and passes it with the tag
 * to FinishSearch. Before each test the saved history file is deleted and the static instance
 * fields of SearchManager2, SearchManager3 and HtmlSearchConfig are nulled, so no singleton
 * carries state from an earlier test.
 */
package com.dalrelix.colorseverywhere.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalrelix.colorseverywhere.AppTestCase;
import com.dalrelix.colorseverywhere.R;
import com.dalrelix.colorseverywhere.activities.MainActivity;
import com.dalrelix.colorseverywhere.login.GuiManager;
import com.dalrelix.colorseverywhere.login.HtmlSearchConfig;
import com.dalrelix.colorseverywhere.login.PlaylistDatabase;
import com.dalrelix.colorseverywhere.login.PlaylistQueue;
import com.dalrelix.colorseverywhere.login.SearchManager2;
import com.dalrelix.colorseverywhere.login.SearchManager3;
import com.dalrelix.colorseverywhere.login.ServerManager;
import com.dalrelix.colorseverywhere.login.StoragePaths;
import com.dalrelix.colorseverywhere.model.MySearchView;
import com.dalrelix.colorseverywhere.model.WebSearchLoader;
import com.dalrelix.colorseverywhere.model.YouTubeFile;
import com.dalrelix.colorseverywhere.playlistmanager.PlaylistManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Registers the shadow for every WebView created in these tests.
 */
@Config(shadows = SearchTabTest.ShadowSearchWebView.class)
public class SearchTabTest extends AppTestCase {

    /** Keeps the WebView that WebSearchLoader hands its search script and pages to. */
    @Implements(WebView.class)
    public static class ShadowSearchWebView extends ShadowWebView {
        /**
         * Static, so it outlives a test. Tests that wait on it set it to null first, so a view
         * from an earlier search is not taken for the new one.
         */
        static ShadowSearchWebView last;

        @Override
        @Implementation
        protected void addJavascriptInterface(Object bridge, String name) {
            // The super call keeps ShadowWebView's own registry, so
            // getJavascriptInterface("jsInterface") still returns the bridge.
            super.addJavascriptInterface(bridge, name);
            // Only a view given the search loader's bridge becomes last; other WebViews leave it
            // unchanged.
            if (bridge instanceof WebSearchLoader.JsInterface) {
                last = this;
            }
        }
    }

    /**
     * Each test assigns this before calling list() or pickFromMenu, which read their views from
     * it.
     */
    private MainActivity app;

    /** Each test's app is a new install: no saved search history, and a new process. */
    @Before
    public void freshInstall() throws Exception {
        // delete returns false when there is no file yet, and that result is ignored, so a first
        // run also works.
        new File(StoragePaths.appDirectory + StoragePaths.searchFileName).delete();
        newProcess();
    }

    /** The search singletons start as in a new process. */
    private static void newProcess() throws Exception {
        for (Class<?> c : new Class<?>[] {SearchManager2.class, SearchManager3.class, HtmlSearchConfig.class}) {
            // getDeclaredField throws NoSuchFieldException if one of these classes has no field
            // named instance.
            Field instance = c.getDeclaredField("instance");
            instance.setAccessible(true);
            // The target is null because the field is static.
            instance.set(null, null);
        }
    }

    private void submit(String query) throws Exception {
        // newIntent delivers the search to the running activity; an empty query is sent the same
        // way.
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query));
    }

    /**
     * Waits until the view exists, has at least one row, and its first row shows firstTitle.
     * Checking the title, not just the row count, keeps it from returning while the list still
     * shows the previous query's rows.
     */
    private RecyclerView list(int id, String firstTitle) throws Exception {
        waitUntil(() -> app.findViewById(id) != null && ((RecyclerView) app.findViewById(id)).getChildCount() > 0
                && firstTitle.equals(text(((RecyclerView) app.findViewById(id)).getChildAt(0), titleId(id))));
        return app.findViewById(id);
    }

    private static int titleId(int listId) {
        // Playlist and channel rows hold their title in search_playlist_title; every other list
        // checked here uses toptext.
        return listId == R.id.search_playlist_listview || listId == R.id.search_channels_listview ? R.id.search_playlist_title : R.id.toptext;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private void pickFromMenu(View row, String title) throws Exception {
        // The info button opens an AlertDialog whose list holds the actions; entries are matched
        // on their toString text.
        row.findViewById(R.id.info_action_button).performClick();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (title.equals(items.getItemAtPosition(i).toString())) {
                shadowOf(items).performItemClick(i);
                idle();
                return;
            }
        }
        // Reached only when no entry matches, and names the missing title.
        throw new AssertionError(title + " is not in the menu");
    }

    /** The search page the app handed to the script in a javascript: call. */
    private static String page(String call) throws Exception {
        // The call has the shape javascript:youtubesearch('X','1'); and the argument is the text
        // between the first "('" and the first "','", here X.
        String arg = call.substring(call.indexOf("('") + 2, call.indexOf("','"));
        // The page was Base64-encoded after URL encoding, so it is undone in reverse: Base64 to
        // UTF-8 text, then URL decoding.
        return URLDecoder.decode(new String(Base64.getDecoder().decode(arg), StandardCharsets.UTF_8), "UTF-8");
    }

    /** Does what the search script does with that page: passes its data block and the tag to FinishSearch. */
    private static void runSearchScript(String call) throws Exception {
        // The non-greedy group stops at the first </script> after the data tag. Without DOTALL,
        // the block must sit on one line.
        Matcher data = Pattern.compile("id=\"standin-data\">(.*?)</script>").matcher(page(call));
        // Fails here when the page has no data block, before the tag is parsed.
        assertTrue(data.find());
        // The tag runs from just after "','" to the last "')"; for a call ending ','1'); it is 1.
        String tag = call.substring(call.indexOf("','") + 3, call.lastIndexOf("')"));
        ((WebSearchLoader.JsInterface) last().getJavascriptInterface("jsInterface")).FinishSearch(data.group(1), tag);
    }

    private static ShadowSearchWebView last() {
        return ShadowSearchWebView.last;
    }

    @Test
    public void submittedQueryListsMatchingVideosAndNoMatchShowsNoResults() throws Exception {
        app = startApp();
        submit("rain");
        RecyclerView videos = list(R.id.search_videos_listview, "Aurora Vale - Summer Rain");
        // The adapter holds four results, though only the first two rows are compared.
        assertEquals(4, videos.getAdapter().getItemCount());
        assertEquals("03:41", text(videos.getChildAt(0), R.id.durationtext));
        assertEquals("48,213,907", text(videos.getChildAt(0), R.id.textViewViewCounter));
        assertEquals("Rusty Meadows - Whiskey River Rain", text(videos.getChildAt(1), R.id.toptext));

        // An empty query keeps the same list view and adds nothing to history, so the count stays
        // at 1 from "rain".
        submit("");
        idle();
        assertSame(videos, app.findViewById(R.id.search_videos_listview));
        assertEquals(1, SearchManager3.getInstance().getHistoryItems().size());

        // No ids from the API: the app falls back to the HTML search, whose script runs in a WebView.
        ShadowSearchWebView.last = null;
        // With last reset above, the wait below can match only the WebView created for this query.
        submit("zzqx");
        // The wait is on the javascript:youtubesearch( call, not just any load, because the page
        // has to be in that call for runSearchScript to read it.
        waitUntil(() -> last() != null && last().getLastLoadedUrl() != null && last().getLastLoadedUrl().startsWith("javascript:youtubesearch("));
        runSearchScript(last().getLastLoadedUrl());
        // The no-results text is shown only after FinishSearch has delivered the script's data.
        waitUntil(() -> app.findViewById(R.id.search_videos_no_results_textview).isShown());
    }

    @Test
    public void pageTokenFetchesTheFollowingPage() throws Exception {
        app = startApp();
        String firstPage;
        // The first page is fetched directly so that its nextPageToken can be passed to
        // SearchManager2.search.
        try (InputStream in = new URL("http://www.googleapis.com/youtube/v3/search?part=id&type=video&maxResults=3&q=rain&key=k").openStream()) {
            firstPage = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        ArrayList<YouTubeFile> found = new ArrayList<>();
        // The handler runs on the main looper and appends the message's result list, so waitUntil
        // sees it once the looper runs.
        SearchManager2.getInstance().search("rain", new Handler(Looper.getMainLooper(), msg -> found.addAll((ArrayList<YouTubeFile>) msg.obj)),
                SearchManager3.SearchOrder.RELEVANCE, new JSONObject(firstPage).getString("nextPageToken"));
        waitUntil(() -> !found.isEmpty());
        // The following page holds a single result, unlike the first page of three.
        assertEquals(1, found.size());
        assertEquals("Aurora Vale - Rain on Glass (Acoustic)", found.get(0).getTitle());
    }

    @Test
    public void headerButtonsSwitchToViewCountPlaylistsAndChannels() throws Exception {
        app = startApp();
        submit("neon");
        list(R.id.search_videos_listview, "Neon Coast - Midnight Signal");

        // The view-count header switches the list and the stored order, checked at both places
        // below.
        app.findViewById(R.id.search_header_viewcount_button).performClick();
        RecyclerView byViews = list(R.id.search_viewcount_listview, "Neon Coast - Midnight Signal");
        assertEquals(6, byViews.getAdapter().getItemCount());
        assertEquals("Neon Coast - Static Hearts", text(byViews.getChildAt(1), R.id.toptext));
        assertEquals(SearchManager3.SearchOrder.VIEW_COUNT, SearchManager3.getInstance().getSearchOrder());

        app.findViewById(R.id.search_header_playlists_button).performClick();
        RecyclerView playlists = list(R.id.search_playlist_listview, "Neon Nights");
        assertEquals("Top Hits USA", text(playlists.getChildAt(1), R.id.search_playlist_title));

        app.findViewById(R.id.search_header_channels_button).performClick();
        assertEquals(1, list(R.id.search_channels_listview, "Neon Coast").getAdapter().getItemCount());
    }

    @Test
    public void foundPlaylistAndChannelOpenTheirVideos() throws Exception {
        app = startApp();
        // A local playlist named "Neon Nights" already exists, so the imported copy is saved as
        // "Neon Nights (1)" with the same five videos.
        PlaylistManager.getInstance().createPlaylist("Neon Nights");
        submit("neon");
        list(R.id.search_videos_listview, "Neon Coast - Midnight Signal");
        app.findViewById(R.id.search_header_playlists_button).performClick();
        list(R.id.search_playlist_listview, "Neon Nights").getChildAt(0).performClick();
        RecyclerView inner = list(R.id.inner_playlist_recyclerview, "Neon Coast - Midnight Signal");
        assertEquals(5, inner.getAdapter().getItemCount());

        // The add button opens a dialog, and its positive button confirms the import.
        app.findViewById(R.id.playlist_fragment_add_playlist).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(PlaylistManager.getInstance().containsPlaylistNamed("Neon Nights (1)"));
        assertEquals(5, PlaylistManager.getInstance().getPlaylists().stream()
                .filter(p -> p.getName().equals("Neon Nights (1)")).findFirst().get().getVideoCount());

        // Tapping the second row queues all five videos, with the queue index on the tapped one.
        inner.getChildAt(1).performClick();
        idle();
        assertEquals(5, PlaylistQueue.getInstance().getQueue().size());
        assertEquals("Neon Coast - Neon Tides", PlaylistQueue.getInstance().getQueue().get(PlaylistQueue.getInstance().getIndex()).getTitle());

        // Back closes the inner playlist page so the search header buttons can be used again.
        app.onBackPressed();
        app.findViewById(R.id.search_header_channels_button).performClick();
        list(R.id.search_channels_listview, "Neon Coast").getChildAt(0).performClick();
        assertEquals(4, list(R.id.inner_playlist_recyclerview, "Neon Coast - After the Rain (Remix)").getAdapter().getItemCount());
    }

    @Test
    public void typedPrefixShowsSuggestionsAndPickingOneSearches() throws Exception {
        app = startApp();
        MySearchView box = app.findViewById(R.id.search_view);
        // Passing false only types the prefix without submitting, so suggestions are fetched
        // instead of results.
        box.setQuery("aur", false);
        waitUntil(() -> box.getSuggestionsAdapter() != null && box.getSuggestionsAdapter().getCount() == 5);
        // Column 1 of the suggestion cursor holds the text. If moveToPosition fails, the
        // expression yields null and the assertion fails.
        assertEquals("aurora vale summer rain", box.getSuggestionsAdapter().getCursor().moveToPosition(1)
                ? box.getSuggestionsAdapter().getCursor().getString(1) : null);

        AutoCompleteTextView field = box.findViewById(R.id.search_src_text);
        // Calls the listener directly for position 1, with null parent and view, as a tap on that
        // suggestion would.
        field.getOnItemClickListener().onItemClick(null, null, 1, 1);
        assertEquals(1, list(R.id.search_videos_listview, "Aurora Vale - Summer Rain").getAdapter().getItemCount());
        assertEquals("aurora vale summer rain", box.getQuery().toString());
        // The picked suggestion becomes the newest history entry, at index 0.
        assertEquals("aurora vale summer rain", SearchManager3.getInstance().getHistoryItems().get(0));
    }

    @Test
    public void historyListsPastQueriesRerunsOneAndClears() throws Exception {
        app = startApp();
        submit("rain");
        list(R.id.search_videos_listview, "Aurora Vale - Summer Rain");
        submit("neon");
        list(R.id.search_videos_listview, "Neon Coast - Midnight Signal");
        File saved = new File(StoragePaths.appDirectory + StoragePaths.searchFileName);
        // History is saved as XML, one <string> element per query.
        assertTrue(new String(Files.readAllBytes(saved.toPath())).contains("<string>rain</string>"));

        // A new process reads the history back from the file.
        controller.pause().stop().destroy();
        // Nulling the singletons after destroy makes SearchManager3 read the history back from the
        // file on the next start.
        newProcess();
        app = startApp();
        app.findViewById(R.id.search_header_clear_button).performClick();
        ListView history = app.findViewById(R.id.search_history_listview);
        assertTrue(history.isShown());
        // Newest first, so "neon" is at 0 and "rain" at 1.
        assertEquals("neon", history.getItemAtPosition(0));
        shadowOf(history).performItemClick(1);
        list(R.id.search_videos_listview, "Aurora Vale - Summer Rain");
        assertEquals("rain", app.<MySearchView>findViewById(R.id.search_view).getQuery().toString());

        // After a rerun, the second of these two clicks brings up the confirm dialog that the next
        // line accepts.
        app.findViewById(R.id.search_header_clear_button).performClick();
        app.findViewById(R.id.search_header_clear_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, history.getCount());
        assertTrue(app.findViewById(R.id.search_history_empty_text).isShown());
        // Clearing rewrites the file, so "rain" no longer appears in it.
        assertFalse(new String(Files.readAllBytes(saved.toPath())).contains("rain"));
    }

    @Test
    public void historyKeepsTheNewest300() throws Exception {
        app = startApp();
        // The loop adds 301 entries, q0 through q300.
        for (int i = 0; i <= 300; i++) {
            SearchManager3.getInstance().addToHistory("q" + i);
        }
        ArrayList<String> history = SearchManager3.getInstance().getHistoryItems();
        // The list is capped at 300, newest first, so the oldest entry, q0, is dropped: index 0 is
        // q300 and index 299 is q1.
        assertEquals(300, history.size());
        assertEquals("q300", history.get(0));
        assertEquals("q1", history.get(299));
    }

    @Test
    public void resultMenuActsOnThatItem() throws Exception {
        // The flag only takes effect once the app has loaded the config, hence the first start and
        // the wait. The rest of the test runs on a second activity.
        standin.StandInServer.appConfig().addProperty("playStoreFlag", "0");
        startApp();
        waitUntil(() -> !ServerManager.isPlayStoreMode());
        controller.pause().stop().destroy();
        app = startApp();
        submit("rain");
        RecyclerView videos = list(R.id.search_videos_listview, "Aurora Vale - Summer Rain");
        videos.getChildAt(0).performClick();
        // The search tab is selected again after the tap so that the result rows are the ones the
        // menu acts on.
        GuiManager.getInstance().getTabLayout().getTabAt(GuiManager.SEARCH_TAB).select();
        idle();
        pickFromMenu(videos.getChildAt(1), "Add to Now Playing");
        assertTrue(PlaylistQueue.getInstance().getQueue().stream().anyMatch(f -> f.getTitle().equals("Rusty Meadows - Whiskey River Rain")));

        pickFromMenu(videos.getChildAt(1), "Add to Playlist");
        assertTrue(app.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof AddToPlaylistDialogFragment));

        pickFromMenu(videos.getChildAt(2), "Share");
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Neon Coast - After the Rain (Remix)"));

        // Row 2's item is marked and inserted into the database so that it counts as cached;
        // "Delete Cached file" must then clear that.
        YouTubeFile cached = ((com.dalrelix.colorseverywhere.adapter.VideoListAdapter2) videos.getAdapter()).getItems().get(2);
        cached.setIsInFavorite(1);
        PlaylistDatabase.getInstance().insertVideo(cached);
        pickFromMenu(videos.getChildAt(2), "Delete Cached file");
        assertFalse(PlaylistDatabase.getInstance().isVideoCached(cached));
    }

    @Test
    public void htmlSourceHandsThePageToTheServerScriptAndListsItsResult() throws Exception {
        standin.StandInServer.appConfig().addProperty("searchType", "1");
        standin.StandInServer.appConfig().addProperty("adsOrderMValue", 1);
        app = startApp();
        // The HTML source is chosen only after HtmlSearchConfig reports version 1, so the source
        // check must come after this wait.
        waitUntil(() -> HtmlSearchConfig.getInstance().getSearchVersion() == 1);
        assertEquals(SearchManager2.SearchSource.Html, SearchManager2.getInstance().getSearchSource());
        ShadowSearchWebView.last = null;
        submit("rain");
        waitUntil(() -> last() != null && last().getLastLoadedUrl() != null);
        // The script is loaded with loadDataWithBaseURL and defines youtubesearch(s, tag); the
        // page itself arrives in a later javascript: call.
        assertTrue(last().getLastLoadDataWithBaseURL().data.contains("function youtubesearch(s, tag)"));
        String call = last().getLastLoadedUrl();
        // The assertion message is the call itself; the tag passed back here is '1'.
        assertTrue(call, call.startsWith("javascript:youtubesearch('") && call.endsWith("','1');"));
        assertTrue(page(call).contains("<title>rain - YouTube</title>"));

        runSearchScript(call);
        RecyclerView videos = list(R.id.search_videos_listview, "Aurora Vale - Summer Rain");
        // HTML results mix kinds: row 1 is a playlist row, read through search_playlist_title.
        assertEquals(5, videos.getAdapter().getItemCount());
        assertEquals("rain Playlist", text(videos.getChildAt(1), R.id.search_playlist_title));
    }
}
