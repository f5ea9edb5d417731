/*
 * Holds the URLs, text markers, user agent and script text that the login flow reads, loaded once
 * into a lazily built singleton from PreferenceStore, with hard-coded fallbacks for any empty
 * entry. checkVersion compares a version number with the stored one and, when it is newer, fetches
 * a JSON config through the Volley request queue. That config is validated field by field, and
 * only then are all values swapped in memory and persisted, so a partial or invalid config changes
 * nothing. The html value is kept escaped in storage and decoded through JsStringEscaper when it
 * is loaded. Three static helpers turn JSON arrays into playlist, video and channel lists, and
 * return null on any parse failure.
 */
package com.dalrelix.colorseverywhere.login;

import com.android.volley.toolbox.StringRequest;
import com.dalrelix.colorseverywhere.model.Playlist;
import com.dalrelix.colorseverywhere.model.YouTubeFile;
import com.dalrelix.colorseverywhere.model.YouTubeVideo;
import com.dalrelix.colorseverywhere.playlistmanager.ChannelItem;
import com.dalrelix.colorseverywhere.util.AndroidUtils;
import com.dalrelix.colorseverywhere.util.ErrorLogger;
import com.dalrelix.colorseverywhere.util.JsStringEscaper;
import com.dalrelix.colorseverywhere.util.TimeUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton whose values are read once at construction and afterwards replaced only by
 * applyConfig.
 */
public class LoginConfig {

    /**
     * Created on the first getInstance call; every later call returns the same object.
     */
    private static LoginConfig instance;

    /**
     * Version of the config now in memory. It stays 0 until a fetched config has been applied and
     * saved, so any positive version passed to checkVersion causes a fetch on first run.
     */
    private int loginVersion = 0;
    private String userAgent = "";
    /**
     * Holds the decoded script text, while preferences keep the escaped form.
     */
    private String html = "";
    private String urlRedirect = "";
    /**
     * The three next values default to a path, a URL pattern and a full URL respectively.
     */
    private String nextLogin = "";
    private String nextPlaylist = "";
    private String nextSubscription = "";
    private String logoutUrl = "";

    private String loginStart = "";
    private String loginStart2 = "";
    private String loginEnd = "";

    private String textLogin = "";
    private String textPlaylist = "";
    private String textSubscriptions = "";
    private String textLogout = "";

    /**
     * Holds a %s placeholder and a __FEATURE__ token. This class returns the pattern as is through
     * its getter and fills neither.
     */
    private static final String LOGIN_REDIRECT_DEFAULT = "https://accounts.google.com/ServiceLogin?continue=https://www.youtube.com/signin?next=%s&hl=en&feature=__FEATURE__&app=desktop&action_handle_signin=true&hl=en&passive=true&service=youtube&uilel=3";
    private static final String NEXT_LOGIN_DEFAULT = "/";
    private static final String NEXT_PLAYLIST_DEFAULT = "https://www.youtube.com%s";
    private static final String NEXT_SUBSCRIPTION_DEFAULT = "https://www.youtube.com/feed/channels";
    private static final String LOGOUT_URL_DEFAULT = "https://www.youtube.com/logout";
    private static final String LOGIN_START_DEFAULT = "https://accounts.google.com/signin/v2/";
    private static final String LOGIN_START_2_DEFAULT = "https://accounts.google.com/ServiceLogin";
    private static final String LOGIN_END_DEFAULT = "https://accounts.youtube.com/accounts/SetSID?ssdc=1";
    /**
     * The four text markers share one default value; a fetched config may set them to different
     * values.
     */
    private static final String TEXT_LOGIN_DEFAULT = "https://www.youtube.com/";
    private static final String TEXT_PLAYLIST_DEFAULT = "https://www.youtube.com/";
    private static final String TEXT_SUBSCRIPTIONS_DEFAULT = "https://www.youtube.com/";
    private static final String TEXT_LOGOUT_DEFAULT = "https://www.youtube.com/";
    /**
     * Escaped like the stored html, so it passes through the same decoding before use.
     */
    private static final String HTML_JS_DEFAULT = AndroidUtils.PLAYLIST_SCRIPT_STRING;

    /**
     * The version is read from preferences here; getIntWithDefault yields 0 when no config was
     * ever saved.
     */
    private LoginConfig() {
        this.loginVersion = PreferenceStore.getInstance().getIntWithDefault("js_login_version", 0);
        loadSettings();
    }


    /**
     * The first call builds the instance, so it also performs every preference read done by the
     * constructor.
     */
    public static LoginConfig getInstance() {

        if(instance == null) {
            instance = new LoginConfig();
        }
        return instance;
    }


    /**
     * Each setting follows one rule: a null or empty stored string means the hard-coded default,
     * otherwise the stored value is used unchanged. The keys must match those written in
     * applyConfig, or a saved config will not be picked up on the next start.
     */
    private void loadSettings() {

        String redirect = PreferenceStore.getInstance().getStringWithDefault("js_login_url_redirect_key", "");
        if(AndroidUtils.isNullOrEmpty(redirect)) {
            this.urlRedirect = LOGIN_REDIRECT_DEFAULT;
        } else {
            this.urlRedirect = redirect;
        }

        String next_login = PreferenceStore.getInstance().getStringWithDefault("js_next_login_key", "");
        if(AndroidUtils.isNullOrEmpty(next_login)) {
            this.nextLogin = NEXT_LOGIN_DEFAULT;
        } else {
            this.nextLogin = next_login;
        }

        String next_playlist = PreferenceStore.getInstance().getStringWithDefault("js_next_playlist_key", "");
        if(AndroidUtils.isNullOrEmpty(next_playlist)) {
            this.nextPlaylist = NEXT_PLAYLIST_DEFAULT;
        } else {
            this.nextPlaylist = next_playlist;
        }

        String next_subscription = PreferenceStore.getInstance().getStringWithDefault("js_next_subscription_key", "");
        if(AndroidUtils.isNullOrEmpty(next_subscription)) {
            this.nextSubscription = NEXT_SUBSCRIPTION_DEFAULT;
        } else {
            this.nextSubscription = next_subscription;
        }

        String logout_url = PreferenceStore.getInstance().getStringWithDefault("js_logout_url_key", "");
        if(AndroidUtils.isNullOrEmpty(logout_url)) {
            this.logoutUrl = LOGOUT_URL_DEFAULT;
        } else {
            this.logoutUrl = logout_url;
        }

        String login_start = PreferenceStore.getInstance().getStringWithDefault("js_login_start_key", "");
        if(AndroidUtils.isNullOrEmpty(login_start)) {
            this.loginStart = LOGIN_START_DEFAULT;
        } else {
            this.loginStart = login_start;
        }

        String login_start_2 = PreferenceStore.getInstance().getStringWithDefault("js_login_start_2_key", "");
        if(AndroidUtils.isNullOrEmpty(login_start_2)) {
            this.loginStart2 = LOGIN_START_2_DEFAULT;
        } else {
            this.loginStart2 = login_start_2;
        }

        String login_end = PreferenceStore.getInstance().getStringWithDefault("js_login_end_key", "");
        if(AndroidUtils.isNullOrEmpty(login_end)) {
            this.loginEnd = LOGIN_END_DEFAULT;
        } else {
            this.loginEnd = login_end;
        }

        String text_login = PreferenceStore.getInstance().getStringWithDefault("js_login_text_login_key", "");
        if(AndroidUtils.isNullOrEmpty(text_login)) {
            this.textLogin = TEXT_LOGIN_DEFAULT;
        } else {
            this.textLogin = text_login;
        }

        String text_playlist = PreferenceStore.getInstance().getStringWithDefault("js_login_text_playlist_key", "");
        if(AndroidUtils.isNullOrEmpty(text_playlist)) {
            this.textPlaylist = TEXT_PLAYLIST_DEFAULT;
        } else {
            this.textPlaylist = text_playlist;
        }

        String text_subscriptions = PreferenceStore.getInstance().getStringWithDefault("js_login_text_subscriptions_key", "");
        if(AndroidUtils.isNullOrEmpty(text_subscriptions)) {
            this.textSubscriptions = TEXT_SUBSCRIPTIONS_DEFAULT;
        } else {
            this.textSubscriptions = text_subscriptions;
        }

        String text_logout = PreferenceStore.getInstance().getStringWithDefault("js_login_text_logout_key", "");
        if(AndroidUtils.isNullOrEmpty(text_logout)) {
            this.textLogout = TEXT_LOGOUT_DEFAULT;
        } else {
            this.textLogout = text_logout;
        }

        // applyConfig saves the user agent already decoded, so unlike html it is used exactly as
        // read.
        String user_agent = PreferenceStore.getInstance().getStringWithDefault("js_login_user_agent_key", "");
        if(AndroidUtils.isNullOrEmpty(user_agent)) {
            this.userAgent = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_12_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/64.0.3282.186 Safari/537.36";
        } else {
            this.userAgent = user_agent;
        }

        // Stored html is in the escaped server form, so it is decoded here. If decoding gives an
        // empty string, the decoded default is used instead of an empty script.
        String hjs = PreferenceStore.getInstance().getStringWithDefault("js_login_html", "");
        if(AndroidUtils.isNullOrEmpty(hjs)) {
            this.html = new String(JsStringEscaper.decodeToBytes(HTML_JS_DEFAULT));
        } else {
            String html_decoded = new String(JsStringEscaper.decodeToBytes(hjs));
            if(AndroidUtils.isNullOrEmpty(html_decoded)) {
                this.html = new String(JsStringEscaper.decodeToBytes(HTML_JS_DEFAULT));
            } else {
                this.html = html_decoded;
            }
        }
    }

    /**
     * Example: with a stored version of 3, an argument of 4 starts a fetch, while 3 or 2 do
     * nothing. loginVersion changes only after a successful apply, so a failed or skipped fetch
     * leaves the same version eligible on the next call.
     */
    public void checkVersion(final int version) {

        if(version > this.loginVersion) {
            fetchConfig(version);
        }
    }

    /**
     * The request runs asynchronously. The version is captured in the listener so it is saved only
     * together with the config that arrived for it.
     */
    private void fetchConfig(final int version) {

        final String currentUrl = ServerFileUrls.getLoginJsUrl();
        StringRequest postRequest = new StringRequest(com.android.volley.Request.Method.GET, currentUrl,
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        handleResponse(response);
                    }

                    // Exceptions thrown out of applyConfig beyond its own JSON handling are logged
                    // here instead of escaping the callback.
                    public void handleResponse(String response) {
                        try {
                            applyConfig(response, version);
                        }
                        catch (Exception e) {
                            ErrorLogger.log(e);
                        }
                    }
                },
                new com.android.volley.Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(com.android.volley.VolleyError error) {
                    }
                }
        );

        // With no network the request is never queued. Nothing changes, and a later checkVersion
        // call tries again.
        if(AndroidUtils.isNetworkAvailable(GuiManager.getInstance().getActivity())) {
            RequestQueueHolder.requestQueue.add(postRequest);
        }
    }

    /**
     * Works in three phases: read every key, validate, then assign and persist. A missing key
     * makes getString throw JSONException before any field is touched, and the validity check
     * returns early, so the in-memory config is replaced entirely or not at all.
     */
    private void applyConfig(final String response, final int version) {

        try {

            JSONObject jsonObject = new JSONObject(response);
            String urlRedirect = jsonObject.getString("url_redirect");
            String nextLogin = jsonObject.getString("login_next");
            String nextPlaylist = jsonObject.getString("playlist_next");
            String nextSubscription = jsonObject.getString("subscription_next");
            String logoutUrl = jsonObject.getString("logout_url");
            String loginStart = jsonObject.getString("login_start");
            String loginStart2 = jsonObject.getString("login_start_2");
            String loginEnd = jsonObject.getString("login_end");
            String textLogin = jsonObject.getString("text_login");
            String textPlaylist = jsonObject.getString("text_playlist");
            String textSubscriptions = jsonObject.getString("text_subscriptions");
            String textLogout = jsonObject.getString("text_logout");
            String userAgent = jsonObject.getString("useragent");
            String html = jsonObject.getString("html");

            // Only the user agent and html arrive escaped. They are decoded before validation, so
            // an entry that decodes to an empty string rejects the whole config.
            String userAgent_decoded = new String(JsStringEscaper.decodeToBytes(userAgent));
            String html_decoded = new String(JsStringEscaper.decodeToBytes(html));

            //must be a valid config file
            if(AndroidUtils.isNullOrEmpty(urlRedirect) ||
                    AndroidUtils.isNullOrEmpty(nextLogin) ||
                    AndroidUtils.isNullOrEmpty(nextPlaylist) ||
                    AndroidUtils.isNullOrEmpty(nextSubscription) ||
                    AndroidUtils.isNullOrEmpty(logoutUrl) ||
                    AndroidUtils.isNullOrEmpty(userAgent_decoded) ||
                    AndroidUtils.isNullOrEmpty(loginStart) ||
                    AndroidUtils.isNullOrEmpty(loginStart2) ||
                    AndroidUtils.isNullOrEmpty(loginEnd)  ||
                    AndroidUtils.isNullOrEmpty(html_decoded) ||
                    AndroidUtils.isNullOrEmpty(textLogin) ||
                    AndroidUtils.isNullOrEmpty(textPlaylist) ||
                    AndroidUtils.isNullOrEmpty(textSubscriptions) ||
                    AndroidUtils.isNullOrEmpty(textLogout)) {
                return;
            }


            // The in-memory values are set first. The preference writes that follow let
            // loadSettings restore them after a restart.
            this.urlRedirect = urlRedirect;
            this.nextLogin = nextLogin;
            this.nextPlaylist = nextPlaylist;
            this.nextSubscription = nextSubscription;
            this.logoutUrl = logoutUrl;
            this.loginStart = loginStart;
            this.loginStart2 = loginStart2;
            this.loginEnd = loginEnd;
            this.textLogin = textLogin;
            this.textPlaylist = textPlaylist;
            this.textSubscriptions = textSubscriptions;
            this.textLogout = textLogout;
            this.userAgent = userAgent_decoded;
            this.html = html_decoded;
            this.loginVersion = version;

            // The html is saved in its escaped form, read again from the JSON, because
            // loadSettings decodes it when loading.
            PreferenceStore.getInstance().putString2("js_login_html", jsonObject.getString("html"));
            PreferenceStore.getInstance().putString2("js_login_url_redirect_key", this.urlRedirect);
            PreferenceStore.getInstance().putString2("js_next_login_key", this.nextLogin);
            PreferenceStore.getInstance().putString2("js_next_playlist_key", this.nextPlaylist);
            PreferenceStore.getInstance().putString2("js_next_subscription_key", this.nextSubscription);
            PreferenceStore.getInstance().putString2("js_logout_url_key", this.logoutUrl);
            PreferenceStore.getInstance().putString2("js_login_start_key", this.loginStart);
            PreferenceStore.getInstance().putString2("js_login_start_2_key", this.loginStart2);
            PreferenceStore.getInstance().putString2("js_login_end_key", this.loginEnd);
            PreferenceStore.getInstance().putString2("js_login_text_login_key", this.textLogin);
            PreferenceStore.getInstance().putString2("js_login_text_playlist_key", this.textPlaylist);
            PreferenceStore.getInstance().putString2("js_login_text_subscriptions_key", this.textSubscriptions);
            PreferenceStore.getInstance().putString2("js_login_text_logout_key", this.textLogout);
            PreferenceStore.getInstance().putString2("js_login_user_agent_key", this.userAgent);
            // Saving the version lets the constructor restore it, so checkVersion does not fetch
            // the same config again after a restart.
            PreferenceStore.getInstance().putInt2("js_login_version", this.loginVersion);
        }
        catch (JSONException e) {
            ErrorLogger.log(e);
        }
    }


    public String getUserAgent() {
        return this.userAgent;
    }

    /**
     * Always returns decoded text, because every assignment to html goes through JsStringEscaper
     * first.
     */
    public String getHtml() {
        return this.html;
    }

    public String getUrlRedirect() {
        return this.urlRedirect;
    }

    public String getNextLogin() {
        return this.nextLogin;
    }

    public String getNextPlaylist() {
        return this.nextPlaylist;
    }

    public String getNextSubscription() {
        return this.nextSubscription;
    }

    public String getLogoutUrl() {
        return this.logoutUrl;
    }

    public String getLoginStart() {
        return this.loginStart;
    }

    public String getLoginStart2() {
        return this.loginStart2;
    }

    public String getLoginEnd() {
        return this.loginEnd;
    }

    public String getTextLogin() {
        return this.textLogin;
    }

    public String getTextPlaylist() {
        return this.textPlaylist;
    }

    public String getTextSubscriptions() {
        return this.textSubscriptions;
    }

    public String getTextLogout() {
        return this.textLogout;
    }

    /**
     * Expects an array of objects with playlistId and playlistTitle, and each one becomes a
     * playlist of type TYPE_YOUTUBE. An empty array gives an empty list. Malformed JSON or a
     * missing key logs the error and returns null, so callers never receive a partial list.
     */
    public static ArrayList<Playlist> parsePlaylists(final String result) {

        try  {

            ArrayList<Playlist> playlists = new ArrayList<>();

            JSONArray jsonarray = new JSONArray(result);

            for (int i = 0; i < jsonarray.length(); i++) {
                JSONObject jsonobject = jsonarray.getJSONObject(i);

                playlists.add(new Playlist(jsonobject.getString("playlistId"), jsonobject.getString("playlistTitle"), Playlist.TYPE_YOUTUBE));
            }

            return playlists;
        }
        catch (Exception e) {

            ErrorLogger.log(e);
        }

        return null;
    }

    /**
     * Expects an array of objects keyed by videoId. The result keeps the array order, and any
     * parse error logs and returns null, as in parsePlaylists.
     */
    public static ArrayList<YouTubeFile> parseVideos(final String result) {

        try  {

            ArrayList<YouTubeFile> videos = new ArrayList<>();

            JSONArray jsonarray = new JSONArray(result);

            for (int i = 0; i < jsonarray.length(); i++) {
                JSONObject jsonObject = jsonarray.getJSONObject(i);

                String videoId = jsonObject.getString("videoId");

                // A video already in PlaylistDatabase is reused as stored. The other keys of that
                // entry are then not read, so they may be absent for known ids without failing the
                // parse.
                YouTubeFile video = PlaylistDatabase.getInstance().getVideoById(videoId);
                if(video == null) {
                    String title = jsonObject.getString("title");
                    String channelTitle = jsonObject.getString("channelTitle");
                    String seconds = jsonObject.getString("seconds");
                    String viewCount = jsonObject.getString("viewCount");
                    String imgUrl = jsonObject.getString("imgUrl");

                    // The watch URL is built by inserting the id into a fixed address pattern. The
                    // seconds string is passed through TimeUtils.colonTimeToSeconds before it
                    // reaches the constructor.
                    video = new YouTubeVideo(videoId, title, TimeUtils.colonTimeToSeconds(seconds), channelTitle, imgUrl, viewCount, String.format("https://www.youtube.com/watch?v=%s", videoId), 0, "");
                }

                videos.add(video);
            }

            return videos;
        }
        catch (Exception e) {

            ErrorLogger.log(e);
        }

        return null;
    }

    /**
     * Each array entry needs title, imgUrl, channelId, publishedAt and count, and each value goes
     * into one ChannelItem setter. Any missing key or bad JSON logs the error and returns null
     * instead of a partial list.
     */
    public static ArrayList<ChannelItem> parseChannels(final String result) {

        try  {

            ArrayList<ChannelItem> channels = new ArrayList<>();

            JSONArray jsonarray = new JSONArray(result);

            for (int i = 0; i < jsonarray.length(); i++) {
                JSONObject jsonobject = jsonarray.getJSONObject(i);

                ChannelItem channel = new ChannelItem();
                channel.setTitle(jsonobject.getString("title"));
                channel.setDescription(jsonobject.getString("imgUrl"));
                channel.setDuration(jsonobject.getString("channelId"));
                channel.setAuthor(jsonobject.getString("publishedAt"));
                channel.setThumbnail(jsonobject.getString("count"));

                channels.add(channel);
            }

            return channels;
        }
        catch (Exception e) {

            ErrorLogger.log(e);
        }

        return null;
    }
}
