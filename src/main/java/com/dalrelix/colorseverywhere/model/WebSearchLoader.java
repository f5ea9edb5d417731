/*
 * Runs video, channel and playlist searches, plus related-video, mix, trending and inner-playlist
 * fetches, by downloading HTML and passing it to script loaded into a WebView. Each fetch builds
 * its URL from HtmlSearchConfig, encodes the page and calls a script function through
 * loadJavascript. The script answers through a JsInterface method, which parses the JSON and posts
 * a Message to handler. Empty or failed results fall back to V3 searches or, with forceHtml, to an
 * empty, null or error message. Inner playlists instead page on a worker thread that waits on
 * fields set by FinishInnerPlaylist and returns through playlistCallback.
 */
package com.dalrelix.colorseverywhere.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.dalrelix.colorseverywhere.login.GuiManager;
import com.dalrelix.colorseverywhere.login.HtmlSearchConfig;
import com.dalrelix.colorseverywhere.login.SearchManager2;
import com.dalrelix.colorseverywhere.login.SearchManager3;
import com.dalrelix.colorseverywhere.model.youtubev3.StartFetchPlaylistListV3;
import com.dalrelix.colorseverywhere.model.youtubev3.YouTubeSearchV3;
import com.dalrelix.colorseverywhere.networking.HttpClient;
import com.dalrelix.colorseverywhere.util.AndroidUtils;
import com.dalrelix.colorseverywhere.util.ErrorLogger;
import com.dalrelix.colorseverywhere.util.JsStringEscaper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The lint check is silenced because the WebView below enables JavaScript.
 */
@SuppressLint("SetJavaScriptEnabled")
public class WebSearchLoader {

    /**
     * Search types passed to search. The script echoes them back as the string tag that
     * FinishSearch parses, though handleSearchResponse sends tag 1 for all three video kinds.
     */
    public static final int VIDEO_SEARCH = 1;
    public static final int VIDEO_VIEW_COUNT_SEARCH = 2;
    private static final int VIDEO_PUBLISHED_SEARCH = 3;
    public static final int CHANNEL_SEARCH = 4;
    public static final int PLAYLIST_SEARCH = 5;

    /**
     * Bundle keys: FinishRelatedSearch uses the array and id keys, and FinishPlaylistMixSearch
     * uses the playlist key.
     */
    public static String VIDEO_ARRAY_EXTRA = "video_array_key";
    public static String VIDEO_ID_EXTRA = "video_id_key";
    public static String VIDEO_PLAYLIST_EXTRA = "video_playlist_key";

    private WebView webView;
    /**
     * Needed only for the searchV3Legacy fallback; the second and third constructors leave it
     * null.
     */
    private SearchManager3.SearchOrder listener;
    /**
     * Set only by the playlist constructor and invoked at the end of fetchInnerPlaylistsSync.
     */
    private StartFetchPlaylistListV3.FinishFetchPlaylistListV3 playlistCallback;
    /**
     * Holds the unencoded query from search, or the video id from fetchPlaylistMix. Fallbacks and
     * parsePlaylist read it after the async fetch returns, so a later call on the same instance
     * replaces it.
     */
    private String searchQuery;
    /**
     * Set by fetchRelatedVideos and read later by FinishRelatedSearch and fallbackRelated.
     */
    private YouTubeFile currentVideo;
    /**
     * With forceHtml true, failures never fall back to V3; they post an empty or null message
     * instead.
     */
    private boolean forceHtml, playlistMode = false;
    /**
     * Receives every result message; it is null when the object is built with the playlist
     * constructor.
     */
    private Handler handler = null;

    /**
     * Passes the result from FinishInnerPlaylist, which runs on the WebView's JavaScript bridge
     * thread, to the worker thread in fetchInnerPlaylistsSync. volatile makes each write visible
     * to the spinning reader.
     */
    private volatile String innerPlaylistJson = null;
    private volatile boolean innerPlaylistReady = false;

    // track last encoded response for error logging
    private String lastEncodedResponse = "";

    public class JsInterface {

        Context context;

        JsInterface(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public void FinishSearch(String responseJson, String tag) {


            try {
                // With no JSON, the search retries through V3 or, under forceHtml, posts a null
                // result so the receiver still gets a reply.
                if (AndroidUtils.isNullOrEmpty(responseJson)) {
                    ErrorLogger.logException(new Exception("FinishSearch failed: responseJson empty or null , htmlVersion == "
                            + HtmlSearchConfig.getInstance().getSearchVersion() + ", " + lastEncodedResponse));
                    if (!forceHtml)
                        SearchManager2.getInstance().searchV3Legacy(listener, handler, searchQuery, "first_search_UNIQUE@");
                    else
                        sendNullResult();
                    return;
                }
                // A non-numeric tag throws NumberFormatException, which is caught below, and no
                // message is sent. A number outside the known types also sends nothing.
                int val = Integer.parseInt(tag);

                // The three video search kinds share one parser and one reply shape.
                if (val == VIDEO_SEARCH || val == VIDEO_VIEW_COUNT_SEARCH || val == VIDEO_PUBLISHED_SEARCH) {
                    ArrayList<YouTubeFile> videoArr = VideoJsonParser.parseVideos(responseJson);
                    if (videoArr != null && videoArr.size() != 0) {
                        // A successful forced HTML search marks SearchManager2 as HTML only.
                        if (forceHtml) {
                            SearchManager2.getInstance().setHtmlOnly(true);
                        }
                        // On success the list goes in obj, with what left at 0.
                        Message message = new Message();
                        message.obj = videoArr;
                        handler.sendMessage(message);
                    } else if (!forceHtml && (videoArr == null || videoArr.size() == 0)) {
                        ErrorLogger.logException(new Exception("VIDEO_SEARCH FinishSearch failed: videoArr empty or null, isForceHTML == " + forceHtml
                                + ", htmlVersion == " + HtmlSearchConfig.getInstance().getSearchVersion() + ", " + lastEncodedResponse));
                        SearchManager2.getInstance().searchV3Legacy(listener, handler, searchQuery, "first_search_UNIQUE@");
                    } else {
                        ErrorLogger.logException(new Exception("VIDEO_SEARCH FinishSearch failed: videoArr empty or null, isForceHTML == " + forceHtml
                                + ", htmlVersion == " + HtmlSearchConfig.getInstance().getSearchVersion() + ", " + lastEncodedResponse));
                        sendNullResult();
                    }

                } else if (val == CHANNEL_SEARCH) {
                    // Same flow as the video branch, with channel objects in obj.
                    ArrayList<YouTubeChannel> videoArr = VideoJsonParser.parseChannels(responseJson);
                    if (videoArr != null && videoArr.size() != 0) {
                        if (forceHtml) {
                            SearchManager2.getInstance().setHtmlOnly(true);
                        }
                        Message message = new Message();
                        message.obj = videoArr;
                        handler.sendMessage(message);
                    } else if (!forceHtml && (videoArr == null || videoArr.size() == 0)) {
                        ErrorLogger.logException(new Exception("CHANNEL_SEARCH FinishSearch failed: videoArr empty or null, isForceHTML == " + forceHtml
                                + ", htmlVersion == " + HtmlSearchConfig.getInstance().getSearchVersion() + ", " + lastEncodedResponse));
                        SearchManager2.getInstance().searchV3Legacy(listener, handler, searchQuery, "first_search_UNIQUE@");
                    } else {
                        ErrorLogger.logException(new Exception("CHANNEL_SEARCH FinishSearch failed: videoArr empty or null, isForceHTML == " + forceHtml
                                + ", htmlVersion == " + HtmlSearchConfig.getInstance().getSearchVersion() + ", " + lastEncodedResponse));
                        sendNullResult();
                    }

                } else if (val == PLAYLIST_SEARCH) {
                    // Same flow again for playlists; here handler is checked for null before
                    // sending.
                    ArrayList<YouTubePlaylist> videoArr = VideoJsonParser.parsePlaylists(responseJson);
                    if (videoArr != null && videoArr.size() != 0) {
                        if (forceHtml) {
                            SearchManager2.getInstance().setHtmlOnly(true);
                        }
                        Message message = new Message();
                        message.obj = videoArr;
                        if (handler != null) {
                            handler.sendMessage(message);
                        }
                    } else if (!forceHtml && (videoArr == null || videoArr.size() == 0)) {
                        ErrorLogger.logException(new Exception("PLAYLIST_SEARCH FinishSearch failed: videoArr empty or null, isForceHTML == " + forceHtml
                                + ", htmlVersion == " + HtmlSearchConfig.getInstance().getSearchVersion() + ", " + lastEncodedResponse));
                        SearchManager2.getInstance().searchV3Legacy(listener, handler, searchQuery, "first_search_UNIQUE@");
                    } else {
                        ErrorLogger.logException(new Exception("PLAYLIST_SEARCH FinishSearch failed: videoArr empty or null, isForceHTML == " + forceHtml
                                + ", htmlVersion == " + HtmlSearchConfig.getInstance().getSearchVersion() + ", " + lastEncodedResponse));
                        sendNullResult();
                    }
                }
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
        }

        @JavascriptInterface
        public void FinishInnerPlaylist(String responseJson, String tag) {
            // Other tags are ignored, so the ready flag stays false and the waiting thread gives
            // up after its timeout.
            if (tag.equalsIgnoreCase("innerPlaylist")) {
                // The JSON is stored before the volatile flag is set, so a reader that sees
                // innerPlaylistReady true also sees this value.
                innerPlaylistJson = responseJson;
                innerPlaylistReady = true;
            }
        }

        @JavascriptInterface
        public void FinishRelatedSearch(String responseJson) {

            // Empty JSON and an empty parse both end in fallbackRelated.
            if (AndroidUtils.isNullOrEmpty(responseJson)) {
                ErrorLogger.logException(new Exception("FinishRelatedSearch failed: responseJson empty or null , htmlVersion == "
                        + HtmlSearchConfig.getInstance().getSearchVersion() + ", " + lastEncodedResponse));
                fallbackRelated();
                return;
            }

            ArrayList<YouTubeFile> videoArr = VideoJsonParser.parseVideosWithThumbs(responseJson);
            if (videoArr != null && videoArr.size() != 0) {
                // Related results travel in the Bundle rather than in obj, paired with the id of
                // currentVideo, which fetchRelatedVideos must have set.
                Message message = new Message();
                Bundle bundle = new Bundle();
                bundle.putParcelableArrayList(VIDEO_ARRAY_EXTRA, videoArr);
                bundle.putString(VIDEO_ID_EXTRA, currentVideo.getId());
                message.setData(bundle);
                if (handler != null) {
                    handler.sendMessage(message);
                }
            } else {
                ErrorLogger.logException(new Exception("FinishRelatedSearch failed: videoArr empty or null , htmlVersion == "
                        + HtmlSearchConfig.getInstance().getSearchVersion() + ", " + lastEncodedResponse));
                fallbackRelated();
            }
        }

        @JavascriptInterface
        public void FinishPlaylistMixSearch(String responseJson) {

            // On failure this posts a message with no data and what 0, rather than falling back.
            if (AndroidUtils.isNullOrEmpty(responseJson)) {
                ErrorLogger.logException(new Exception("FinishPlaylistMixSearch failed: responseJson empty or null , htmlVersion == "
                        + HtmlSearchConfig.getInstance().getSearchVersion() + ", " + lastEncodedResponse));
                sendEmptyMessage();
                return;
            }

            // searchQuery holds the video id that fetchPlaylistMix stored.
            YouTubePlaylist ytpl = VideoJsonParser.parsePlaylist(responseJson, searchQuery);

            Message message = new Message();
            Bundle bundle = new Bundle();
            bundle.putParcelable(VIDEO_PLAYLIST_EXTRA, ytpl);
            message.setData(bundle);
            if (handler != null) {
                handler.sendMessage(message);
            }
        }

        @JavascriptInterface
        public void FinishTrendingSearch(String responseJson) {

            // Trending failures post what 123 through sendErrorMessage, while success below uses
            // what 122, so the handler can tell them apart by what.
            if (AndroidUtils.isNullOrEmpty(responseJson)) {
                ErrorLogger.logException(new Exception("FinishTrendingSearch failed: responseJson empty or null , htmlVersion == "
                        + HtmlSearchConfig.getInstance().getSearchVersion() + ", " + lastEncodedResponse));
                sendErrorMessage();
                return;
            }

            ArrayList<YouTubeFile> videoArr = VideoJsonParser.parseVideos(responseJson);
            if (videoArr != null && videoArr.size() != 0) {
                Message message = new Message();
                message.obj = videoArr;
                message.what = 122;
                if (handler != null) {
                    handler.sendMessage(message);
                }
            } else {
                ErrorLogger.logException(new Exception("FinishTrendingSearch failed: videoArr empty or null , htmlVersion == "
                        + HtmlSearchConfig.getInstance().getSearchVersion() + ", " + lastEncodedResponse));
                sendErrorMessage();
            }
        }
    }

    /**
     * Search constructor, the handler passed will handle the result of the Html
     * script running inside the webView id the js succeeds. If it fails then
     * thru the listener it will continue by fetching with V3 so please make
     * sure that listener has a valid value or it won't handle errors.
     *
     * @param handler
     * @param listener
     */
    public WebSearchLoader(Handler handler, SearchManager3.SearchOrder listener, boolean forceHtml) {
        this.handler = handler;
        this.listener = listener;
        this.forceHtml = forceHtml;

        // WebView calls must stay on the thread that created the view, which is why loadJavascript
        // posts to this activity's UI thread. The constructor itself is expected to run there too.
        webView = new WebView(GuiManager.getInstance().getActivity());
        webView.getSettings().setJavaScriptEnabled(true);
        // Registers the bridge under the name the script calls. The page is then loaded from
        // script text in HtmlSearchConfig with no base URL.
        webView.addJavascriptInterface(new JsInterface(GuiManager.getInstance().getActivity()), "jsInterface");
        webView.loadDataWithBaseURL(null, HtmlSearchConfig.getInstance().getJs(), "text/html", "utf-8", null);
    }

    /**
     * Leaves listener null, so any non-forced fallback passes a null listener to searchV3Legacy.
     */
    public WebSearchLoader(Handler handler, boolean forceHtml) {
        this.handler = handler;
        this.forceHtml = forceHtml;
        webView = new WebView(GuiManager.getInstance().getActivity());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new JsInterface(GuiManager.getInstance().getActivity()), "jsInterface");
        webView.loadDataWithBaseURL(null, HtmlSearchConfig.getInstance().getJs(), "text/html", "utf-8", null);
    }

    /**
     * Used for fetchInnerPlaylists. handler stays null, so results go only through
     * playlistCallback.
     */
    public WebSearchLoader(boolean forceHtml, StartFetchPlaylistListV3.FinishFetchPlaylistListV3 playlistCallback) {
        this.playlistCallback = playlistCallback;
        this.forceHtml = forceHtml;
        this.playlistMode = true;
        webView = new WebView(GuiManager.getInstance().getActivity());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new JsInterface(GuiManager.getInstance().getActivity()), "jsInterface");
        webView.loadDataWithBaseURL(null, HtmlSearchConfig.getInstance().getJs(), "text/html", "utf-8", null);
    }

    // aux: post null result to handler so callbacks always fire
    private void sendNullResult() {
        Message message = new Message();
        message.obj = null;
        if (handler != null) handler.sendMessage(message);
    }

    public void search(String searchString, int searchType) {

        // Keeps the raw query for fallbacks before it is URL-encoded.
        searchQuery = searchString;
        try {
            // URLEncoder turns spaces into plus signs; for example, lo fi becomes lo+fi. The later
            // replace calls therefore only affect spaces that come from the URL templates.
            searchString = URLEncoder.encode(searchString, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            ErrorLogger.logException(e);
        }

        com.crashlytics.android.Crashlytics.log("searchString : " + searchString);

        String searchUrl = "";
        if (searchType == VIDEO_SEARCH) {
            searchUrl = String.format(HtmlSearchConfig.getInstance().getVideoUrl(), searchString);
        } else if (searchType == VIDEO_VIEW_COUNT_SEARCH) {
            searchUrl = String.format(HtmlSearchConfig.getInstance().getViewCountUrl(), searchString);
            searchUrl = searchUrl.replace(" ", "+");
        } else if (searchType == VIDEO_PUBLISHED_SEARCH) {
            searchUrl = String.format(HtmlSearchConfig.getInstance().getPublishedUrl(), searchString);
            searchUrl = searchUrl.replace(" ", "+");
        } else if (searchType == CHANNEL_SEARCH) {
            searchUrl = String.format(HtmlSearchConfig.getInstance().getChannelUrl(), searchString);
        } else if (searchType == PLAYLIST_SEARCH) {
            searchUrl = String.format(HtmlSearchConfig.getInstance().getPlaylistsUrl(), searchString);
        }

        // An unknown searchType leaves the URL empty and returns without sending any message or
        // starting a fallback.
        if (AndroidUtils.isNullOrEmpty(searchUrl)) return;

        com.crashlytics.android.Crashlytics.log("search url : " + searchUrl);

        // DOWNLOAD CONTENT
        HttpClient.getInstance().fetchHtmlWithUserAgent(searchUrl, HtmlSearchConfig.getInstance().getUserAgent(), new retrofit2.Callback() {
            @Override
            public void onResponse(retrofit2.Call call, retrofit2.Response response) {
                // Retrofit gives a null body for non-2xx responses, so HTTP errors take the same
                // path as an empty page.
                String responseOutput = (String) response.body();
                if (AndroidUtils.isNullOrEmpty(responseOutput)) {
                    if (!forceHtml)
                        SearchManager2.getInstance().searchV3Legacy(listener, handler, searchQuery, "first_search_UNIQUE@");
                    else {
                        sendNullResult();
                    }
                    return;
                }
                handleSearchResponse(responseOutput, searchType);
            }

            @Override
            public void onFailure(retrofit2.Call call, Throwable e) {
                if (!forceHtml) {
                    ErrorLogger.logMessage(e.getMessage());
                    SearchManager2.getInstance().searchV3Legacy(listener, handler, searchQuery, "first_search_UNIQUE@");
                } else {
                    sendNullResult();
                }
            }
        });
    }

    /**
     * Handle the search response who was successfully fetched during the
     * search() method in the background
     */
    private void handleSearchResponse(String responseOutput, int searchType) {

        if (AndroidUtils.isNullOrEmpty(responseOutput)) {
            return;
        }

        try {
            // URL-encoding the whole page removes quotes and line breaks before it is placed
            // inside the single-quoted script argument. Turning + back into spaces restores only
            // encoded spaces, since a literal + was already %2B. For example, a b+c becomes
            // a+b%2Bc, then a b%2Bc.
            responseOutput = URLEncoder.encode(responseOutput, "UTF-8");
            responseOutput = responseOutput.replace("+", " ");
        } catch (UnsupportedEncodingException e) {
            ErrorLogger.logException(e);
        }

        // Escaped again for the script string. The result is also kept for the error logs in the
        // JsInterface callbacks.
        String jResponse = JsStringEscaper.encodeString(responseOutput);
        lastEncodedResponse = jResponse;

        if (searchType == VIDEO_SEARCH || searchType == VIDEO_VIEW_COUNT_SEARCH
                || searchType == VIDEO_PUBLISHED_SEARCH) {
            // Tag 1 is sent for all three video kinds, so FinishSearch parses them alike.
            loadJavascript("javascript:youtubesearch('" + jResponse + "','1');");

        } else if (searchType == CHANNEL_SEARCH) {
            loadJavascript("javascript:youtubesearchchannels('" + jResponse + "','4');");

        } else if (searchType == PLAYLIST_SEARCH) {
            loadJavascript("javascript:youtubesearchplaylists('" + jResponse + "','5');");
        }

    }

    /**
     * Dealing with video playlist mix, so fetching all the items that belong to
     * it we'll pay that the user won't hit back until this finishes so we need
     * to handle it all async and return it all together thru the same playlist
     * callback
     */
    public void fetchInnerPlaylists(final String playlistId, final String videoId, final int maxLimit) {
        // Uses a separate thread because the sync version blocks on network calls and on waiting
        // for the script.
        new Thread() {
            @Override
            public void run() {
                fetchInnerPlaylistsSync(playlistId, videoId, maxLimit);
            }
        }.start();
    }

    private void fetchInnerPlaylistsSync(final String playlistId, final String videoId, final int maxLimit) {

        ArrayList<YouTubeFile> totalVideos = new ArrayList<YouTubeFile>();
        int count = 0;
        String nextPageToken = null;
        int fullCount;
        ArrayList<YouTubeFile> thisVideos;

        // count sums the fullCount each page reports, and every stop condition below sets count to
        // maxLimit to leave the loop. Example: with maxLimit 200 and pages reporting 100 each with
        // a next token, paging stops after two pages.
        while (count < maxLimit) {

            try {
                String URL = "";
                // The first page fills the template's first slot with videoId; later pages use the
                // token from the previous page.
                if (!AndroidUtils.isNullOrEmpty(nextPageToken)) {
                    URL = String.format(HtmlSearchConfig.getInstance().getInnerPlaylistUrl(), nextPageToken, playlistId);
                } else {
                    URL = String.format(HtmlSearchConfig.getInstance().getInnerPlaylistUrl(), videoId, playlistId);
                }

                String html = HttpClient.getInstance().fetchHtmlSync(URL, HtmlSearchConfig.getInstance().getUserAgent());
                String jResponse = JsStringEscaper.encodeString(html);
                // Cleared before each script call so the previous page's reply is not taken for
                // this one.
                innerPlaylistJson = null;
                innerPlaylistReady = false;
                loadJavascript("javascript:parseInnerPlaylist('" + jResponse + "','innerPlaylist');");

                // Spins for up to 5000 ms waiting for FinishInnerPlaylist. A timeout leaves the
                // JSON null and ends paging.
                long waitEnd = System.currentTimeMillis() + 5000;
                while (!innerPlaylistReady && System.currentTimeMillis() < waitEnd) {
                    // Loop while waiting for innerPlaylist
                }
                if (AndroidUtils.isNullOrEmpty(innerPlaylistJson)) {
                    ErrorLogger.logException(new Exception("Innerplaylist failed: responseJson empty or null , htmlVersion == "
                            + HtmlSearchConfig.getInstance().getSearchVersion() + ", " + jResponse));
                    count = maxLimit;
                } else {

                    // The result map carries lastVideo as the next token, fullCount, and array
                    // with this page's videos. totalVideos is passed in as well.
                    HashMap<String, Object> results = VideoJsonParser.parseNewVideos(innerPlaylistJson, totalVideos);
                    Object lastVideo = results.get("lastVideo");
                    // A missing or non-String lastVideo means there is no further page.
                    if (lastVideo != null && lastVideo instanceof String) {
                        nextPageToken = (String) results.get("lastVideo");
                    } else {
                        nextPageToken = "";
                    }

                    // A missing fullCount makes this unboxing throw. The catch logs it and ends
                    // paging, keeping the videos collected so far.
                    fullCount = (Integer) results.get("fullCount");
                    thisVideos = (ArrayList<YouTubeFile>) results.get("array");

                    if (thisVideos != null && thisVideos.size() > 0) {
                        totalVideos.addAll(thisVideos);
                    }
                    count += fullCount;
                    if (!AndroidUtils.isNullOrEmpty(nextPageToken)) {
                        continue;
                    }
                    count = maxLimit;
                }
            } catch (Exception e) {
                ErrorLogger.logException(e);
                count = maxLimit;
            }
        }
        // The callback runs on this worker thread and gets null, rather than an empty list, when
        // nothing was collected.
        if (totalVideos.size() == 0)
            playlistCallback.callback(null);
        else
            playlistCallback.callback(totalVideos);
    }

    public void fetchRelatedVideos(YouTubeFile ytFile) {

        // Stored for FinishRelatedSearch and fallbackRelated, which run after the fetch returns.
        currentVideo = ytFile;

        String URL = String.format(HtmlSearchConfig.getInstance().getRelatedUrl(), currentVideo.getId());

        HttpClient.getInstance().fetchHtmlWithUserAgent(URL, HtmlSearchConfig.getInstance().getUserAgent(), new retrofit2.Callback() {

            @Override
            public void onResponse(retrofit2.Call call, retrofit2.Response response) {

                    if (response.isSuccessful()) {
                        String responseOutput = (String) response.body();

                        if (AndroidUtils.isNullOrEmpty(responseOutput)) {
                            fallbackRelated();
                            return;
                        }

                        // parseRelated returns true once the script is queued. The results arrive
                        // later in FinishRelatedSearch, which does its own fallback.
                        if (!parseRelated(responseOutput))
                            fallbackRelated();
                    } else {
                        fallbackRelated();
                    }
            }

            @Override
            public void onFailure(retrofit2.Call call, Throwable e) {
                    fallbackRelated();
            }
        });
    }

    public void fetchPlaylistMix(String videoId) {

        // Stored so FinishPlaylistMixSearch can pass the video id to parsePlaylist.
        searchQuery = videoId;
        String URL = String.format(HtmlSearchConfig.getInstance().getMixPlaylistUrl(), videoId);

        HttpClient.getInstance().fetchHtmlWithUserAgent(URL, HtmlSearchConfig.getInstance().getUserAgent(), new retrofit2.Callback() {

            @Override
            public void onResponse(retrofit2.Call call, retrofit2.Response response) {
                    if (response.isSuccessful()) {
                        String responseOutput = (String) response.body();

                        if (AndroidUtils.isNullOrEmpty(responseOutput)) {
                            sendEmptyMessage();
                            return;
                        }

                        if (!parsePlaylistMix(responseOutput))
                            sendEmptyMessage();
                    } else {
                        sendEmptyMessage();
                    }
            }

            @Override
            public void onFailure(retrofit2.Call call, Throwable e) {
                    sendEmptyMessage();
            }
        });
    }

    public void fetchTrending(String URL) {

        // The parameter is a value for the trending template and is then replaced by the full URL.
        URL = String.format(HtmlSearchConfig.getInstance().getTrendingPlaylistUrl(), URL);
        HttpClient.getInstance().fetchHtmlWithUserAgent(URL, HtmlSearchConfig.getInstance().getUserAgent(), new retrofit2.Callback() {
            @Override
            public void onResponse(retrofit2.Call call, retrofit2.Response response) {
                    if (response.isSuccessful()) {
                        String responseOutput = (String) response.body();

                        if (AndroidUtils.isNullOrEmpty(responseOutput)) {
                            sendErrorMessage();
                            return;
                        }

                        if (!parseTrending(responseOutput))
                            sendErrorMessage();
                    } else {
                        sendErrorMessage();
                    }
            }

            @Override
            public void onFailure(retrofit2.Call call, Throwable e) {
                sendErrorMessage();
            }
        });
    }

    private boolean parseRelated(String responseOutput) {

        if (AndroidUtils.isNullOrEmpty(responseOutput)) {
            return false;
        }

        String jResponse = "";

        try {
            // Same encoding as handleSearchResponse, but an encoding failure returns false so the
            // caller falls back instead of sending a half-encoded page.
            jResponse = URLEncoder.encode(responseOutput, "UTF-8");
            jResponse = jResponse.replace("+", " ");
            jResponse = JsStringEscaper.encodeString(jResponse);
            lastEncodedResponse = jResponse;
        } catch (UnsupportedEncodingException e) {
            ErrorLogger.logException(e);
            return false;
        }

        loadJavascript("javascript:parseRelated('" + jResponse + "');");

        return true;
    }

    /**
     * Same pattern as parseRelated, calling parsePlaylistMixSearch. A false return makes
     * fetchPlaylistMix send an empty message.
     */
    private boolean parsePlaylistMix(String responseOutput) {

        if (AndroidUtils.isNullOrEmpty(responseOutput)) {
            return false;
        }

        String jResponse = "";

        try {
            jResponse = URLEncoder.encode(responseOutput, "UTF-8");
            jResponse = jResponse.replace("+", " ");
            jResponse = JsStringEscaper.encodeString(jResponse);
            lastEncodedResponse = jResponse;
        } catch (UnsupportedEncodingException e) {
            ErrorLogger.logException(e);
            return false;
        }

        loadJavascript("javascript:parsePlaylistMixSearch('" + jResponse + "');");

        return true;
    }

    /**
     * Same pattern, calling parsePlaylistTrending. A false return makes fetchTrending send the
     * error message.
     */
    private boolean parseTrending(String responseOutput) {

        if (AndroidUtils.isNullOrEmpty(responseOutput)) {
            return false;
        }

        String jResponse = "";

        try {
            jResponse = URLEncoder.encode(responseOutput, "UTF-8");
            jResponse = jResponse.replace("+", " ");
            jResponse = JsStringEscaper.encodeString(jResponse);
            lastEncodedResponse = jResponse;
        } catch (UnsupportedEncodingException e) {
            ErrorLogger.logException(e);
            return false;
        }

        loadJavascript("javascript:parsePlaylistTrending('" + jResponse + "');");
        return true;
    }

    /**
     * With forceHtml, hide the progress UI and post an empty message. Otherwise, fetch related
     * videos for currentVideo again through YouTubeSearchV3 with the same handler.
     */
    private void fallbackRelated() {
        if (forceHtml) {
            GuiManager.getInstance().hideProgress();
            Message message = new Message();
            if (handler != null) {
                handler.sendMessage(message);
            }
        } else {
            new YouTubeSearchV3(handler).startFetchRelatedVideosWithVideoId(currentVideo, true);
        }
    }

    /**
     * Posts an empty message with what 0 and no obj or data.
     */
    private void sendEmptyMessage() {
        Message message = new Message();
        if (handler != null) {
            handler.sendMessage(message);
        }
    }

    /**
     * what 123 marks a trending failure, matching FinishTrendingSearch.
     */
    private void sendErrorMessage() {
        Message message = new Message();
        message.what = 123;
        message.obj = null;
        if (handler != null) {
            handler.sendMessage(message);
        }
    }

    /**
     * Callers include the JavaScript bridge thread and the paging worker, but the WebView must be
     * driven from the UI thread, so the call is posted there. This method returns before the
     * script runs.
     */
    private void loadJavascript(final String script) {

        GuiManager.getInstance().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(script);
            }
        });
    }

}
