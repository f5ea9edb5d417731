/*
 * Keeps one shared set of search URL templates, a browser user agent and a decoded search script,
 * starting from values saved in PreferenceStore and falling back to built-in defaults for any that
 * are missing or empty. A caller passes a version number to fetchIfNewer. When that number exceeds
 * the stored version, fetchRemoteHtml downloads a JSON document through the shared Volley queue,
 * and applyJson replaces the in-memory values and saves them with the new version. A rejected or
 * failed download leaves both memory and preferences as they were. RequestQueueHolder must be
 * constructed first, because the request is added to its static queue.
 */
package com.dalrelix.colorseverywhere.login;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.dalrelix.colorseverywhere.util.AndroidUtils;
import com.dalrelix.colorseverywhere.util.ErrorLogger;
import com.dalrelix.colorseverywhere.util.JsStringEscaper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton holder for the search settings. The default templates carry %s slots for
 * String.format. The inner playlist template takes two: the value for v first, then the value for
 * list.
 */
public class HtmlSearchConfig {

	// Video URL for default search
	private static final String HTML_VIDEO_URL_DEFAULT = "http://www.youtube.com/results?search_query=%s";
	// Video URL for view count search
	private static final String HTML_VIDEO_VIEW_COUNT_URL_DEFAULT = HTML_VIDEO_URL_DEFAULT + "&search_type=videos&search_sort=video_view_count";
	// Video URL for published date
	private static final String HTML_VIDEO_PUBLISHED_URL_DEFAULT = "http://www.youtube.com/results?search_sort=video_date_uploaded&search_query=%s&search_type=videos&format";
	// Channel URL
	private static final String HTML_CHANNEL_URL_DEFAULT = "https://www.youtube.com/results?filters=channel&search_query=%s";
	// Playlist home URL
	private static final String HTML_PLAYLISTS_URL_DEFAULT = "https://www.youtube.com/results?filters=playlist&search_query=%s";
	// Inner playlist URL
	private static final String HTML_INNER_PLAYLIST_URL_DEFAULT = "https://www.youtube.com/watch?v=%s&list=%s";
	// Related url
	private static final String HTML_RELATED_URL_DEFAULT = "https://www.youtube.com/watch?v=%s";
	// Playlist mix url
	private static final String HTML_PLAYLIST_MIX_URL_DEFAULT = "https://www.youtube.com/results?search_query=%s";
	// Playlist trending url
	private static final String HTML_TRENDING_PLAYLIST_URL_DEFAULT = "https://www.youtube.com/playlist?list=%s";
	// HTML js for default
	private static final String HTML_JS_DEFAULT = AndroidUtils.searchScriptHtml;

	/**
	 * Created lazily by getInstance; every later call returns this same object, so all readers
	 * share its fields.
	 */
	private static HtmlSearchConfig instance;
	
	/**
	 * Empty only until the constructor's loadFromPrefs call, which sets this and the other URL
	 * fields, the user agent and the script.
	 */
	private String videoUrl = "";
	private String viewCountUrl = "";
	private String publishedUrl = "";
	private String channelUrl = "";
	private String playlistsUrl = "";
	private String innerPlaylistUrl = "";
	private String relatedUrl = "";
	private String mixPlaylistUrl = "";
	private String trendingPlaylistUrl = "";
	private String js = "";
	private String userAgent = "";	
	/**
	 * These flags have no effect inside this class; only their accessors read or write them.
	 */
	private boolean loaded;
	private boolean refreshing;
	/**
	 * Version of the configuration now in use. It holds the saved value, or 0 when none was saved,
	 * until applyJson accepts a newer download.
	 */
	private int searchVersion = 0;
	
	/**
	 * Both the version and the values come from PreferenceStore, so a fresh install starts at
	 * version 0 with every default.
	 */
	private HtmlSearchConfig() {
		searchVersion = PreferenceStore.getInstance().getIntWithDefault("js_html_search_version", 0);
		loadFromPrefs();
	}	
	
	/**
	 * The first call builds the instance, which also reads all saved values.
	 */
	public static HtmlSearchConfig getInstance() {
		if (instance == null) {
			instance = new HtmlSearchConfig();
		} 
		
		return instance;
	}
	
	/**
	 * For each URL and the user agent, a key that was never written and a key saved as empty both
	 * select the built-in value.
	 */
	private void loadFromPrefs() {
		String videoUrlPref = PreferenceStore.getInstance().getStringWithDefault("HTML_VIDEO_URL_KEY", "");
		if (AndroidUtils.isNullOrEmpty(videoUrlPref)) {
			videoUrl = HTML_VIDEO_URL_DEFAULT;
		} else {
			videoUrl = videoUrlPref;
		}
		
		String viewCountUrlPref = PreferenceStore.getInstance().getStringWithDefault("HTML_VIDEO_VIEW_COUNT_URL_KEY", "");
		if (AndroidUtils.isNullOrEmpty(viewCountUrlPref)) {
			viewCountUrl = HTML_VIDEO_VIEW_COUNT_URL_DEFAULT;
		} else {
			viewCountUrl = viewCountUrlPref;
		}
		
		String publishedUrlPref = PreferenceStore.getInstance().getStringWithDefault("HTML_VIDEO_PUBLISHED_URL_KEY", "");
		if (AndroidUtils.isNullOrEmpty(publishedUrlPref)) {
			publishedUrl = HTML_VIDEO_PUBLISHED_URL_DEFAULT;
		} else {
			publishedUrl = publishedUrlPref;
		}
		
		String channelUrlPref = PreferenceStore.getInstance().getStringWithDefault("HTML_CHANNEL_URL_KEY", "");
		if (AndroidUtils.isNullOrEmpty(channelUrlPref)) {
			channelUrl = HTML_CHANNEL_URL_DEFAULT;
		} else {
			channelUrl = channelUrlPref;
		}
		
		String playlistsUrlPref = PreferenceStore.getInstance().getStringWithDefault("HTML_PLAYLISTS_URL_KEY", "");
		if (AndroidUtils.isNullOrEmpty(playlistsUrlPref)) {
			playlistsUrl = HTML_PLAYLISTS_URL_DEFAULT;
		} else {
			playlistsUrl = playlistsUrlPref;
		}
		
		String playlistsInnerUrlPref = PreferenceStore.getInstance().getStringWithDefault("HTML_INNER_PLAYLIST_URL_KEY", "");
		if (AndroidUtils.isNullOrEmpty(playlistsInnerUrlPref)) {
			innerPlaylistUrl = HTML_INNER_PLAYLIST_URL_DEFAULT;
		} else {
			innerPlaylistUrl = playlistsInnerUrlPref;
		}
		
		String relatedUrlPref = PreferenceStore.getInstance().getStringWithDefault("HTML_RELATED_URL_KEY", "");
		if (AndroidUtils.isNullOrEmpty(relatedUrlPref)) {
			relatedUrl = HTML_RELATED_URL_DEFAULT;
		} else {
			relatedUrl = relatedUrlPref;
		}
		
		String playlistMixUrlPref = PreferenceStore.getInstance().getStringWithDefault("HTML_PLAYLIST_MIX_URL_KEY", "");
		if (AndroidUtils.isNullOrEmpty(playlistMixUrlPref)) {
			mixPlaylistUrl = HTML_PLAYLIST_MIX_URL_DEFAULT;
		} else {
			mixPlaylistUrl = playlistMixUrlPref;
		}
		
		String playlistTrendingUrlPref = PreferenceStore.getInstance().getStringWithDefault("HTML_TRENDING_PLAYLIST_URL_KEY", "");
		if (AndroidUtils.isNullOrEmpty(playlistTrendingUrlPref)) {
			trendingPlaylistUrl = HTML_TRENDING_PLAYLIST_URL_DEFAULT;
		} else {
			trendingPlaylistUrl = playlistTrendingUrlPref;
		}
		
		String userAgentPref = PreferenceStore.getInstance().getStringWithDefault("HTML_USER_AGENT_KEY", "");
		if (AndroidUtils.isNullOrEmpty(userAgentPref)) {
			userAgent = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10.8; rv:28.0) Gecko/20100101 Firefox/28.0";
		} else {
			userAgent = userAgentPref;
		}
		
		// The saved script is kept in its encoded form, so it is decoded with JsStringEscaper
		// here. If decoding yields an empty string, the built-in encoded default is decoded
		// instead.
		String jsPref = PreferenceStore.getInstance().getStringWithDefault("HTML_JS_KEY", "");
		if (AndroidUtils.isNullOrEmpty(jsPref)) {
			setJs(new String(JsStringEscaper.decodeToBytes(HTML_JS_DEFAULT)));
		} else {
			String unescaped = new String(JsStringEscaper.decodeToBytes(jsPref));
			if (AndroidUtils.isNullOrEmpty(unescaped)) {
				setJs(new String(JsStringEscaper.decodeToBytes(HTML_JS_DEFAULT)));
			} else {
				setJs(unescaped);
			}
		}
	}
	
	/**
	 * The comparison is strictly greater: with a saved version of 3, passing 3 does nothing and
	 * passing 4 starts a download. The version is raised only once a download is accepted, so each
	 * call made before that starts another request.
	 */
	public void fetchIfNewer(final int version) {
		if (version > searchVersion) {
			fetchRemoteHtml(version);
		}
	}
	
	/**
	 * Builds a GET request for the server's search file. A successful body goes to applyJson, with
	 * any exception logged; an error response is ignored, so the current values stay.
	 */
	private void fetchRemoteHtml(final int version) {		
		String searchJsUrl = ServerFileUrls.getSearchJsUrl();

		StringRequest stringRequest = new StringRequest(Request.Method.GET, searchJsUrl,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						try	{
							applyJson(response, version);
						}	catch (Exception ex) {
							ErrorLogger.log(ex);
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						return;
					}
				});

		// The request is queued only when a network is reported available; otherwise nothing
		// happens and a later fetchIfNewer call can try again.
		if (AndroidUtils.isNetworkAvailable(GuiManager.getInstance().getActivity()))
			RequestQueueHolder.requestQueue.add(stringRequest);
	}
	
	/**
	 * Reads every field before assigning any, so a missing key throws JSONException at the read
	 * stage, is logged, and changes nothing.
	 */
	private void applyJson(String jsonString, int version) {
		try {
			JSONObject jsonObject = new JSONObject(jsonString);
			
			String videoUrlTmp = jsonObject.getString("videourl");
			String viewCountUrlTmp = jsonObject.getString("videourlviewcount");
			String publishedUrlTmp = jsonObject.getString("videourlpublished");
			String channelUrlTmp = jsonObject.getString("channelurl");
			String playlistsUrlTmp = jsonObject.getString("playlisturl");
			String innerPlaylistUrlTmp = jsonObject.getString("innerplaylisturl");
			String relatedUrlTmp = jsonObject.getString("relatedurl");
			String mixPlaylistUrlTmp = jsonObject.getString("mixplaylisturl");
			String trendingPlaylistUrlTmp = jsonObject.getString("trendingplaylisturl");
			String userAgentTmp = jsonObject.getString("useragent");
			String htmlTmp = jsonObject.getString("html");			
			// The user agent and html arrive encoded and are decoded before validation, so a value
			// that decodes to empty counts as empty below.
			String unescapedUserAgent = new String(JsStringEscaper.decodeToBytes(userAgentTmp));
			String unescapedHtml = new String(JsStringEscaper.decodeToBytes(htmlTmp));
			
			// An empty value in any field tested here rejects the whole update, leaving memory,
			// preferences and version untouched.
			if (AndroidUtils.isNullOrEmpty(videoUrlTmp) || 
					AndroidUtils.isNullOrEmpty(viewCountUrlTmp) ||
					AndroidUtils.isNullOrEmpty(publishedUrlTmp) ||
					AndroidUtils.isNullOrEmpty(channelUrlTmp) ||
					AndroidUtils.isNullOrEmpty(playlistsUrlTmp) ||
					AndroidUtils.isNullOrEmpty(unescapedUserAgent) ||
					AndroidUtils.isNullOrEmpty(unescapedHtml) ||
					AndroidUtils.isNullOrEmpty(innerPlaylistUrlTmp) ||
					AndroidUtils.isNullOrEmpty(relatedUrlTmp) || 
					AndroidUtils.isNullOrEmpty(trendingPlaylistUrlTmp)) {
				return;
			}
			
			// Memory is updated first and preferences second; the version is written after the
			// values it describes.
			setJs(unescapedHtml);
			videoUrl = videoUrlTmp;
			viewCountUrl = viewCountUrlTmp;
			publishedUrl = publishedUrlTmp;
			channelUrl = channelUrlTmp;
			playlistsUrl = playlistsUrlTmp;
			innerPlaylistUrl = innerPlaylistUrlTmp;
			relatedUrl = relatedUrlTmp;
			mixPlaylistUrl = mixPlaylistUrlTmp;
			trendingPlaylistUrl = trendingPlaylistUrlTmp;
			userAgent = unescapedUserAgent;
			searchVersion = version;
			
			// Saves the raw encoded html rather than the decoded script, matching loadFromPrefs,
			// which decodes this key when reading it.
			PreferenceStore.getInstance().putString2("HTML_JS_KEY", jsonObject.getString("html"));
			PreferenceStore.getInstance().putString2("HTML_VIDEO_URL_KEY", videoUrl);
			PreferenceStore.getInstance().putString2("HTML_VIDEO_VIEW_COUNT_URL_KEY", viewCountUrl);
			PreferenceStore.getInstance().putString2("HTML_VIDEO_PUBLISHED_URL_KEY", publishedUrl);
			PreferenceStore.getInstance().putString2("HTML_CHANNEL_URL_KEY", channelUrl);
			PreferenceStore.getInstance().putString2("HTML_PLAYLISTS_URL_KEY", playlistsUrl);
			PreferenceStore.getInstance().putString2("HTML_INNER_PLAYLIST_URL_KEY", innerPlaylistUrl);
			PreferenceStore.getInstance().putString2("HTML_RELATED_URL_KEY", relatedUrl);
			PreferenceStore.getInstance().putString2("HTML_PLAYLIST_MIX_URL_KEY", mixPlaylistUrl);
			PreferenceStore.getInstance().putString2("HTML_TRENDING_PLAYLIST_URL_KEY", trendingPlaylistUrl);
			// The user agent is saved already decoded, and loadFromPrefs reads it back without
			// decoding.
			PreferenceStore.getInstance().putString2("HTML_USER_AGENT_KEY", userAgent);
			PreferenceStore.getInstance().putInt2("js_html_search_version", version);
			
		} catch (JSONException ex) {
			ErrorLogger.log(ex);
		}
	}	
	
	/**
	 * Returns the decoded script, not the encoded form kept in preferences.
	 */
	public String getJs() {
		return js;
	}
	
	private void setJs(String js) {
		this.js = js;
	}
	
	public String getVideoUrl() {
		return this.videoUrl;
	}
	
	/**
	 * The public setters change only the in-memory value and save nothing. The next process start
	 * reloads from preferences, and the next accepted download overwrites the value.
	 */
	public void setVideoUrl(final String url) {
		this.videoUrl = url;
	}
	
	public String getViewCountUrl() {
		return this.viewCountUrl;
	}
	
	public void setViewCountUrl(final String url) {
		this.viewCountUrl = url;
	}
	
	public String getPublishedUrl() {
		return this.publishedUrl;
	}
	
	public void setPublishedUrl(final String url) {
		this.publishedUrl = url;
	}
	
	public String getChannelUrl() {
		return this.channelUrl;
	}
	
	public void setChannelUrl(final String url) {
		this.channelUrl = url;
	}
	
	public String getPlaylistsUrl() {
		return this.playlistsUrl;
	}
	
	public void setPlaylistsUrl(final String url) {
		this.playlistsUrl = url;
	}
	
	public String getInnerPlaylistUrl() {
		return this.innerPlaylistUrl;
	}
	
	public void setInnerPlaylistUrl(final String url) {
		this.innerPlaylistUrl = url;
	}
	
	public String getRelatedUrl() {
		return this.relatedUrl;
	}
	
	public void setRelatedUrl(final String url) {
		this.relatedUrl = url;
	}
	
	public String getUserAgent() {
		return this.userAgent;
	}
	
	public void setUserAgent(final String agent) {
		this.userAgent = agent;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void setLoaded(boolean loaded) {
		this.loaded = loaded;
	}

	public boolean isRefreshing() {
		return refreshing;
	}

	public void setRefreshing(boolean refreshing) {
		this.refreshing = refreshing;
	}

	public String getMixPlaylistUrl() {
		return mixPlaylistUrl;
	}

	public void setMixPlaylistUrl(String mixPlaylistUrl) {
		this.mixPlaylistUrl = mixPlaylistUrl;
	}

	/**
	 * Version of the values in use, which fetchIfNewer compares against incoming versions.
	 */
	public int getSearchVersion() {
		return searchVersion;
	}

	public String getTrendingPlaylistUrl() {
		return trendingPlaylistUrl;
	}

	public void setTrendingPlaylistUrl(String trendingPlaylistUrl) {
		this.trendingPlaylistUrl = trendingPlaylistUrl;
	}
}
