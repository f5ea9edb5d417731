/*
 * Drives the account features through the UI against StandInServer: signing in and out from the
 * playlists header, opening, creating, renaming and deleting account playlists, subscriptions,
 * token renewal and the web-page login type. Each test clicks views and idles the main looper,
 * then checks what the screens list and what the server's Data API holds, read back by standIn
 * with the app's current token. The helpers share the started activity and playlists list, so each
 * test first calls openPlaylistsTab or signIn. After each test every listed singleton's static
 * instance is cleared, so the next test builds fresh state.
 */
package com.dalrelix.colorseverywhere.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalrelix.colorseverywhere.AppTestCase;
import com.dalrelix.colorseverywhere.R;
import com.dalrelix.colorseverywhere.activities.MainActivity;
import com.dalrelix.colorseverywhere.login.GoogleLoginManager;
import com.dalrelix.colorseverywhere.login.GuiManager;
import com.dalrelix.colorseverywhere.login.LoginConfig;
import com.dalrelix.colorseverywhere.login.ServerManager;
import com.dalrelix.colorseverywhere.login.StoragePaths;
import com.dalrelix.colorseverywhere.login.YouTubeAccountManager;
import com.dalrelix.colorseverywhere.model.Playlist;
import com.dalrelix.colorseverywhere.playlistmanager.ChannelManager;
import com.dalrelix.colorseverywhere.playlistmanager.PlaylistManager2;
import com.dalrelix.colorseverywhere.playlistmanager.PlaylistManager3;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStreamReader;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URI;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.StandInServer;

public class AccountTest extends AppTestCase {
    /**
     * Set by openPlaylistsTab, and null until then, so every helper that reads the playlists list
     * needs that call first.
     */
    private MainActivity app;
    private RecyclerView lists;
    /**
     * Keeps cookies across browse calls, so the session cookie set during sign-in is sent on the
     * later page loads; JUnit makes a new test object per test, so each test starts with an empty
     * store.
     */
    private final CookieManager cookies = new CookieManager();

    /** The rows of the account playlist "Road Trip" as its screen lists them (the first row is the header). */
    private static final String ROAD_TRIP = "[null, Aurora Vale - Golden Hour Drive, Rusty Meadows - Gravel Road Home, Neon Coast - Midnight Signal]";

    /** The next test starts as a new process of the app does: the app's singletons are dropped. */
    @After
    public void dropSingletons() throws Exception {
        // Each name is resolved under the app package and must declare a static field named
        // instance; a class without one makes getDeclaredField throw and fails the teardown.
        for (String name : ("lyrics.SiteRepository model.CountryManager model.SleepTimer model.StreamProxy networking.HttpClient "
                + "ui.list.HistoryFragment playlistmanager.ChannelManager playlistmanager.PlaylistManager2 playlistmanager.ITunesTop100Loader "
                + "playlistmanager.PlaylistManager3 playlistmanager.PlaylistManager activities.MainActivity login.PreferenceStore "
                + "login.BannerAdManager login.ShareFileDownloader login.YouTubeAccountManager login.PlaylistQueue login.HtmlSearchConfig "
                + "login.GenreLoader login.AdsManager login.SearchManager2 login.PlaylistDatabase login.TrendingManager login.GoogleLoginManager "
                + "login.GuiManager login.SearchManager3 login.PlaylistDialog login.ServerSwitchManager login.PlayerManager login.StoragePaths "
                + "login.ServerManager login.LoginConfig login.YouTubeUrlJsManager view.PlayerConfig").split(" ")) {
            Field instance = Class.forName("com.dalrelix.colorseverywhere." + name).getDeclaredField("instance");
            instance.setAccessible(true);
            // A null owner is accepted because the field is static, and writing null leaves the
            // singleton unset for the next test.
            instance.set(null, null);
        }
    }

    @Test
    public void signInListsTheAccountPlaylistsUnderTheLocalOnesAndSignOutClearsThem() throws Exception {
        openPlaylistsTab();
        // The real secret is kept so it can be restored below; replacing it in the config makes
        // the next sign-in attempt fail.
        String secret = StandInServer.appConfig().get("clientSecret").getAsString();
        StandInServer.appConfig().addProperty("clientSecret", "another-secret");
        header(R.id.playlist_youtube_login_header_button).performClick();
        // headerRefreshing is a private adapter flag read by reflection; once it drops, the failed
        // attempt has finished and the header can be checked.
        waitUntil(() -> !(Boolean) field(PlaylistManager2.getInstance().getAdapter(), "headerRefreshing"));
        assertEquals(View.VISIBLE, header(R.id.playlist_youtube_login_header_button).getVisibility());
        assertEquals("Login", header(R.id.playlist_youtube_login_header_button).getText().toString());
        // Two rows: the local quick list and the header row, which has no playlist title and shows
        // as null in titles.
        assertEquals(2, lists.getAdapter().getItemCount());

        StandInServer.appConfig().addProperty("clientSecret", secret);
        header(R.id.playlist_youtube_login_header_button).performClick();
        // Seven rows: the quick list, the header, the three account lists Favorites, Subscriptions
        // and Uploads, and the account's two playlists.
        waitUntil(() -> lists.getAdapter().getItemCount() == 7);
        assertEquals("[Favorites (Quick List), null, Favorites, Subscriptions, Uploads, Evening Mix, Road Trip]", titles(lists).toString());
        assertEquals("Refresh", header(R.id.playlist_youtube_login_header_button).getText().toString());

        header(R.id.playlist_youtube_logout_header_button).performClick();
        waitUntil(() -> lists.getAdapter().getItemCount() == 2);
        assertEquals("Login", header(R.id.playlist_youtube_login_header_button).getText().toString());
        // Sign-out leaves the stored token as an empty string rather than null.
        assertEquals("", YouTubeAccountManager.getInstance().accessToken);
    }

    @Test
    public void accountPlaylistsOpenAndTheirChangesReachTheAccount() throws Exception {
        signIn();
        row(lists, "Road Trip").performClick();
        idle();
        assertEquals(ROAD_TRIP, playlistScreen().toString());
        // Index 4 is Road Trip, the fifth account playlist after Favorites, Subscriptions, Uploads
        // and Evening Mix; its three videos were stored at positions 0, 1 and 2 in order.
        assertEquals("[0, 1, 2]", positions(PlaylistManager3.getInstance().getPlaylists().get(4)).toString());
        app.onBackPressed();

        contextMenu(at(searchVideos("Summer Rain"), 0), "Add to Playlist");
        RecyclerView choices = dialogView(RecyclerView.class);
        // Finds the row whose header reads as the YouTube section and clicks its add-playlist
        // button, which opens the name dialog.
        at(choices, texts(choices, R.id.add_to_playlist_header_text).indexOf("Add to a YouTube playlist")).findViewById(R.id.add_playlist_button).performClick();
        editDialog("Rainy Drive");
        // Creation reaches the server in the background, so the server's list is polled before the
        // new playlist's id is read as the sixth entry.
        waitUntil(() -> standIn("playlists?part=snippet&mine=true").contains("Rainy Drive"));
        String id = PlaylistManager3.getInstance().getPlaylists().get(5).getYoutubeId();
        // Creating the playlist from a video also adds that video, so the new playlist holds
        // exactly one title.
        waitUntil(() -> standIn("playlistItems?part=snippet&playlistId=" + id).equals(Arrays.asList("Aurora Vale - Summer Rain")));

        contextMenu(at(searchVideos("Velvet Neon"), 0), "Add to Playlist");
        row(dialogView(RecyclerView.class), "Rainy Drive").performClick();
        waitUntil(() -> standIn("playlistItems?part=snippet&playlistId=" + id).size() == 2);
        // The second video is appended after the first on the server.
        assertEquals("[Aurora Vale - Summer Rain, Luna Silk - Velvet Neon]", standIn("playlistItems?part=snippet&playlistId=" + id).toString());

        GuiManager.getInstance().getTabLayout().getTabAt(GuiManager.PLAYLISTS_TAB).select();
        idle();
        // Reselecting the tab refreshes the rows, and the counter then shows both added videos.
        assertEquals("2 videos", ((TextView) row(lists, "Rainy Drive").findViewById(R.id.playlist_counter)).getText().toString());
        contextMenu(row(lists, "Rainy Drive"), "Rename");
        editDialog("Rain Drive");
        waitUntil(() -> row(lists, "Rain Drive") != null);
        // Renaming changes the title in place: the playlist keeps its place after the two existing
        // ones.
        assertEquals("[Evening Mix, Road Trip, Rain Drive]", standIn("playlists?part=snippet&mine=true").toString());

        contextMenu(row(lists, "Rain Drive"), "Delete");
        waitUntil(() -> row(lists, "Rain Drive") == null);
        assertEquals("[Evening Mix, Road Trip]", standIn("playlists?part=snippet&mine=true").toString());
    }

    @Test
    public void subscriptionsListTheChannelsAndTheChannelPageSubscribesAndUnsubscribes() throws Exception {
        signIn();
        row(lists, "Subscriptions").performClick();
        idle();
        ListView channels = app.findViewById(R.id.subscriptions_listview);
        // A ListView creates its children only after layout, so the wait checks the adapter and
        // the child count together.
        waitUntil(() -> channels.getAdapter() != null && channels.getChildCount() == 2);
        assertEquals("[Aurora Vale, Luna Silk]", channelNames().toString());
        // Clicking the first channel opens that channel's videos as a playlist screen, whose first
        // row is the header.
        channels.performItemClick(channels.getChildAt(0), 0, 0);
        idle();
        assertEquals("[null, Aurora Vale - Golden Hour Drive, Aurora Vale - Rain on Glass (Acoustic), Aurora Vale - Paper Moon, "
                + "Aurora Vale - Summer Rain]", playlistScreen().toString());
        // Two back presses are needed to leave both the channel's videos and the subscription
        // list.
        app.onBackPressed();
        app.onBackPressed();

        TextView subscribe = openChannelPage("Aurora Vale");
        // The first subscription object is kept so the wait can tell the list was rebuilt with new
        // entries rather than kept.
        Object listed = ChannelManager.getInstance().getChannels().get(0);
        subscribe.performClick();
        waitUntil(() -> subscribe.getText().toString().equals("Unsubscribe") && ChannelManager.getInstance().getChannels().size() == 2
                && !ChannelManager.getInstance().getChannels().contains(listed));
        // The server already had this subscription, so the app shows its already-subscribed toast
        // while the button still switches to Unsubscribe.
        assertEquals("Allready subscribed to the channel", ShadowToast.getTextOfLatestToast());
        subscribe.performClick();
        waitUntil(() -> subscribe.getText().toString().equals("Subscribe") && ChannelManager.getInstance().getChannels().size() == 1);
        // Unsubscribing removed the channel on the server, leaving only the other one.
        assertEquals("[Luna Silk]", standIn("subscriptions?part=snippet&mine=true").toString());
        subscribe.performClick();
        waitUntil(() -> subscribe.getText().toString().equals("Unsubscribe") && ChannelManager.getInstance().getChannels().size() == 2);
        // Subscribing again appends the channel at the end of the server's list.
        assertEquals("[Luna Silk, Aurora Vale]", standIn("subscriptions?part=snippet&mine=true").toString());

        GuiManager.getInstance().getTabLayout().getTabAt(GuiManager.PLAYLISTS_TAB).select();
        row(lists, "Subscriptions").performClick();
        idle();
        // The subscription list screen reads the new order from the server.
        assertEquals("[Luna Silk, Aurora Vale]", channelNames().toString());
    }

    @Test
    public void anExpiredTokenIsRenewedWithTheClientAndTheReadOrChangeRunsAgain() throws Exception {
        signIn();
        String oldToken = YouTubeAccountManager.getInstance().accessToken;
        // The server now rejects the current token, so the next read must get a new token with the
        // client credentials and run again.
        StandInServer.expireAccessTokens();
        row(lists, "Road Trip").performClick();
        idle();
        assertEquals(ROAD_TRIP, playlistScreen().toString());
        // The rows prove the read was retried, and the changed token proves the renewal took
        // place.
        assertNotEquals(oldToken, YouTubeAccountManager.getInstance().accessToken);
        app.onBackPressed();

        String readToken = YouTubeAccountManager.getInstance().accessToken;
        // Expired again before a write, to check that a change is retried as well as a read.
        StandInServer.expireAccessTokens();
        contextMenu(row(lists, "Evening Mix"), "Rename");
        editDialog("Late Mix");
        waitUntil(() -> row(lists, "Late Mix") != null);
        assertNotEquals(readToken, YouTubeAccountManager.getInstance().accessToken);
        assertEquals("[Late Mix, Road Trip]", standIn("playlists?part=snippet&mine=true").toString());
    }

    @Test
    public void googleLoginTypeSignsInOnTheWebPagesAndReadsThemWithTheServersScript() throws Exception {
        // loginType 1 selects the web-page sign-in; the app must have loaded the server's login
        // script before the button is clicked.
        StandInServer.appConfig().addProperty("loginType", "1");
        openPlaylistsTab();
        // Waits for both the login key and the script HTML, which holds the fetchPlaylistNames
        // function that runLoginScript later runs.
        waitUntil(() -> ServerManager.getYoutubeLoginKey().equals("1") && LoginConfig.getInstance().getHtml().contains("function fetchPlaylistNames("));
        header(R.id.playlist_youtube_login_header_button).performClick();
        // The login WebView is private to GoogleLoginManager and read by reflection; Robolectric's
        // WebView fetches nothing, so browse loads the pages for it.
        WebView page = field(GoogleLoginManager.getInstance(), "webView");
        String signIn = shadowOf(page).getLastLoadedUrl();
        // The first load without a body gives the sign-in form; browse also reports its start and
        // finish to the page's client.
        assertTrue(browse(page, signIn, null).contains("<form"));
        idle();
        // The login page is shown inside the latest dialog.
        assertEquals(page, dialogView(WebView.class));

        // Posting the credentials follows the redirects to the page whose HTML the app's script
        // reads.
        runLoginScript(page, browse(page, signIn, "identifier=listener%40example.com&password=secret"));
        waitUntil(() -> lists.getAdapter().getItemCount() == 5);
        // Finishing the sign-in closes the login dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Five rows: this login type lists Subscriptions but neither Favorites nor Uploads.
        assertEquals("[Favorites (Quick List), null, Subscriptions, Evening Mix, Road Trip]", titles(lists).toString());
        assertEquals("Refresh", header(R.id.playlist_youtube_login_header_button).getText().toString());

        row(lists, "Road Trip").performClick();
        idle();
        // Opening an account playlist in this mode loads a page in the login WebView, so the test
        // fetches it and runs the script to deliver its data.
        runLoginScript(page, browse(page, shadowOf(page).getLastLoadedUrl(), null));
        assertEquals(ROAD_TRIP, playlistScreen().toString());
        // Index 2 is Road Trip here, as only Subscriptions and Evening Mix come before it.
        assertEquals("[0, 1, 2]", positions(PlaylistManager3.getInstance().getPlaylists().get(2)).toString());
        app.onBackPressed();

        row(lists, "Subscriptions").performClick();
        idle();
        runLoginScript(page, browse(page, shadowOf(page).getLastLoadedUrl(), null));
        waitUntil(() -> channelNames().equals(Arrays.asList("Aurora Vale", "Luna Silk")));
    }

    // Helpers: drive the screens as a user does, and read back what the stand-in holds.

    /** The snippet titles of an account list of the stand-in's Data API, read with the app's token. */
    private static List<String> standIn(String query) throws Exception {
        // The query must already contain its own question mark, since the parameters are appended
        // with an ampersand; maxResults of 50 keeps each list to a single page.
        URL url = new URL("https://www.googleapis.com/youtube/v3/" + query + "&maxResults=50&access_token=" + YouTubeAccountManager.getInstance().accessToken);
        List<String> titles = new ArrayList<>();
        try (InputStreamReader in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
            // Every item must carry snippet.title, or the read throws.
            for (JsonElement item : JsonParser.parseReader(in).getAsJsonObject().getAsJsonArray("items")) {
                titles.add(item.getAsJsonObject().getAsJsonObject("snippet").get("title").getAsString());
            }
        }
        return titles;
    }

    private void openPlaylistsTab() throws Exception {
        app = startApp();
        // Waits until the account manager's playlist page token equals the config's clientId, the
        // sign that the start-up config has reached it.
        waitUntil(() -> YouTubeAccountManager.getInstance().getPlaylistPageToken().equals(StandInServer.appConfig().get("clientId").getAsString()));
        GuiManager.getInstance().getTabLayout().getTabAt(GuiManager.PLAYLISTS_TAB).select();
        idle();
        // Looked up after the tab is selected and the looper idled, so the tab's list is on
        // screen.
        lists = app.findViewById(R.id.playlist_recyclerview);
    }

    private void signIn() throws Exception {
        openPlaylistsTab();
        header(R.id.playlist_youtube_login_header_button).performClick();
        // Seven rows means the account lists have arrived, as counted in the sign-in test.
        waitUntil(() -> lists.getAdapter().getItemCount() == 7);
    }

    private TextView header(int id) throws Exception {
        // The header buttons sit in the list's first row, so the list is scrolled to the top and
        // laid out first; otherwise findViewById could return null while that row is off screen.
        lists.scrollToPosition(0);
        idle();
        return app.findViewById(id);
    }

    /** Searches videos from the Search tab as its box does and gives the results list once filled. */
    private RecyclerView searchVideos(String query) throws Exception {
        GuiManager.getInstance().getTabLayout().getTabAt(GuiManager.SEARCH_TAB).select();
        idle();
        // The relevance button is clicked first so the search runs over videos.
        app.findViewById(R.id.search_header_relevance_button).performClick();
        // The query arrives as a new ACTION_SEARCH intent, the way the search box sends it.
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query));
        // The titles are joined into one string, so any result that contains the query counts.
        waitUntil(() -> texts(app.findViewById(R.id.search_videos_listview), R.id.toptext).toString().contains(query));
        return app.findViewById(R.id.search_videos_listview);
    }

    /** Opens a channel's page from the Search tab's channel results and gives its subscribe button once usable. */
    private TextView openChannelPage(String channel) throws Exception {
        GuiManager.getInstance().getTabLayout().getTabAt(GuiManager.SEARCH_TAB).select();
        idle();
        app.findViewById(R.id.search_header_channels_button).performClick();
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, channel));
        // Here the match is on whole titles, so a channel must be listed under exactly that name.
        waitUntil(() -> texts(app.findViewById(R.id.search_channels_listview), R.id.search_playlist_title).contains(channel));
        RecyclerView results = app.findViewById(R.id.search_channels_listview);
        at(results, 0).performClick();
        idle();
        TextView subscribe = app.findViewById(R.id.playlist_fragment_subscribe_button);
        // Clicks are taken only once the subscribe button is enabled.
        waitUntil(subscribe::isEnabled);
        return subscribe;
    }

    /** The rows' titles of the playlist or channel screen once it has loaded. */
    private List<String> playlistScreen() throws Exception {
        RecyclerView videos = app.findViewById(R.id.youtube_playlist_listview);
        // The list gets its adapter only once the screen's data has loaded, so a null adapter
        // means it is still loading.
        waitUntil(() -> videos.getAdapter() != null);
        return texts(videos, R.id.toptext);
    }

    private List<String> channelNames() {
        ListView channels = app.findViewById(R.id.subscriptions_listview);
        List<String> out = new ArrayList<>();
        // Only attached children are read, so channels scrolled off screen are not listed.
        for (int i = 0; i < channels.getChildCount(); i++) {
            out.add(((TextView) channels.getChildAt(i).findViewById(R.id.subscriptions_text)).getText().toString());
        }
        return out;
    }

    /**
     * Loads a URL as the login WebView does, posting the form body if one is given: follows the redirects with
     * the session's cookies, tells the page's client where each load starts and where it finishes, and gives
     * the final page.
     */
    private String browse(WebView page, String url, String form) throws Exception {
        // Each pass loads one URL: a 302 sets the next URL from Location, and any other status
        // ends the loop with that page's body.
        while (true) {
            shadowOf(page).getWebViewClient().onPageStarted(page, url, null);
            HttpURLConnection load = (HttpURLConnection) new URL(url).openConnection();
            // Redirects are followed by hand so each hop's cookies are stored and each hop is
            // reported to the WebView client.
            load.setInstanceFollowRedirects(false);
            // CookieManager.get gives a header map for the URI, such as Cookie, and each header's
            // values are joined into one line.
            cookies.get(new URI(url), Map.of()).forEach((name, values) -> load.setRequestProperty(name, String.join("; ", values)));
            if (form != null) {
                load.setDoOutput(true);
                load.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
                // The body is sent only on the first request, so the redirected hops go out as
                // plain GETs.
                form = null;
            }
            // Reading the header fields sends the request, so any cookie set by a redirect is
            // stored before the redirect is taken.
            cookies.put(new URI(url), load.getHeaderFields());
            // Any status other than 302 counts as the final page; for an error status
            // getInputStream throws.
            if (load.getResponseCode() != 302) {
                String html = new String(load.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                shadowOf(page).getWebViewClient().onPageFinished(page, url);
                return html;
            }
            url = load.getHeaderField("Location");
        }
    }

    /**
     * Gives the page read the page's HTML as the WebView does, then runs the server's login script in the fetch
     * view as its functions do: the function called passes its page's data block to the bridge method of its name.
     */
    private static void runLoginScript(WebView page, String html) throws Exception {
        shadowOf(page).getLastEvaluatedJavascriptCallback().onReceiveValue(
                "\"" + html.replace("\\", "\\\\").replace("\"", "\\\"").replace("<", "\\u003C") + "\"");
        WebView fetch = field(GoogleLoginManager.getInstance(), "fetchWebView");
        String script = LoginConfig.getInstance().getHtml();
        // The fetch view must hold exactly the server's script as its loaded content.
        assertEquals(script, shadowOf(fetch).getLastLoadDataWithBaseURL().data);
        // Reporting the blank page as finished is what lets the app call into the script.
        shadowOf(fetch).getWebViewClient().onPageFinished(fetch, "about:blank");
        // The app's call looks like javascript:name('arg'; group 1 is the function name and group
        // 2 its argument.
        Matcher call = Pattern.compile("^javascript:(\\w+)\\('([^']*)'").matcher(shadowOf(fetch).getLastEvaluatedJavascript());
        assertTrue(call.find());
        // In the script, the lazy match takes the first quoted standin- id after that function's
        // header, the id of the data block it reads.
        Matcher reads = Pattern.compile("function " + call.group(1) + "\\(.*?'(standin-[\\w-]+)'").matcher(script);
        assertTrue(reads.find());
        // The argument is Base64 of URL-encoded text, so undoing both layers gives back the page
        // as the app sent it.
        String sent = URLDecoder.decode(new String(Base64.getDecoder().decode(call.group(2)), StandardCharsets.UTF_8), "UTF-8");
        // The data block is the script element with that id, taken up to the first closing script
        // tag.
        Matcher data = Pattern.compile("id=\"" + reads.group(1) + "\">(.*?)</script>").matcher(sent);
        assertTrue(data.find());
        // The bridge method named like the script function is called by reflection, handing the
        // app the data as the script would.
        GoogleLoginManager.ScriptBridge.class.getMethod(call.group(1), String.class)
                .invoke(shadowOf(fetch).getJavascriptInterface("jsInterface"), data.group(1));
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the owner's own class, not its superclasses, so the field
        // must be declared there.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        // The caller's target type decides T, and a mismatch fails with a ClassCastException at
        // the call site.
        return (T) f.get(owner);
    }

    /** The stored positions of a playlist's rows, in the order they were added. */
    private static List<Integer> positions(Playlist playlist) {
        List<Integer> out = new ArrayList<>();
        // Reads the app's database file directly, where each playlist has its own table named
        // after its id; ordering by id gives the order the rows were added.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(StoragePaths.appDirectory + "playTube.db", null, SQLiteDatabase.OPEN_READONLY);
                Cursor rows = db.rawQuery("SELECT position FROM playlist_" + playlist.getId() + " ORDER BY id", null)) {
            while (rows.moveToNext()) {
                out.add(rows.getInt(0));
            }
        }
        return out;
    }

    private static List<String> titles(RecyclerView rv) throws Exception {
        return texts(rv, R.id.playlist_text);
    }

    /** The given text of each row of a list (null where the row has none), scrolled into view one by one. */
    private static List<String> texts(RecyclerView rv, int textId) throws Exception {
        List<String> out = new ArrayList<>();
        // A null list or adapter gives an empty result instead of failing, so waits can poll texts
        // before the list exists.
        for (int i = 0; rv != null && rv.getAdapter() != null && i < rv.getAdapter().getItemCount(); i++) {
            // Each row is scrolled to first, because only a bound row has a view holder to read.
            TextView t = at(rv, i).findViewById(textId);
            out.add(t == null ? null : t.getText().toString());
        }
        return out;
    }

    private static View at(RecyclerView rv, int position) throws Exception {
        rv.scrollToPosition(position);
        idle();
        // Scrolling and idling binds the row, so its holder can be found by adapter position.
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    private static View row(RecyclerView rv, String title) throws Exception {
        List<String> all = titles(rv);
        // Takes the first row whose title matches, or null when there is none; the waits use null
        // to tell that a row has gone or is not yet renamed.
        return all.contains(title) ? at(rv, all.indexOf(title)) : null;
    }

    private static void contextMenu(View row, String item) throws Exception {
        // A long click opens the row's options as an AlertDialog list.
        row.performLongClick();
        idle();
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // Items are matched by their label, and every match is clicked.
            if (menu.getAdapter().getItem(i).toString().equals(item)) {
                menu.performItemClick(menu.getChildAt(i), i, menu.getAdapter().getItemId(i));
            }
        }
        idle();
    }

    private static void editDialog(String text) throws Exception {
        // Fills the first EditText of the latest dialog, then confirms with its positive button.
        dialogView(EditText.class).setText(text);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static <T extends View> T dialogView(Class<T> type) {
        // Searches the latest dialog's window; the result is null when no such view is found.
        return type.cast(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), type));
    }

    private static View find(View v, Class<?> type) {
        // The search goes depth-first, checking each view before its children, so the root itself
        // or the first match in child order is returned.
        if (type.isInstance(v)) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
