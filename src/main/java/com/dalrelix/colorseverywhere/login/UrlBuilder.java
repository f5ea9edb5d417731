/*
 * Produces two kinds of address. Server paths are appended to a base picked by the static urlMode,
 * and YouTube Data API v3 templates are filled by String.format with ids, keys, access tokens and
 * page tokens. Values are inserted exactly as given, with no URL encoding, so callers pass strings
 * already encoded for a query. Subclasses such as ServerFileUrls share the same base and mode.
 */
package com.dalrelix.colorseverywhere.login;

import android.text.TextUtils;

public abstract class UrlBuilder {

	/**
	 * Two slots, the playlist id and then the API key. The fields parameter limits the reply to
	 * the next page token and each item's video id, up to 50 per page.
	 */
	private static final String YOUTUBE_FETCH_PLAYLIST_IDS_URL = "https://www.googleapis.com/youtube/v3/playlistItems?part=snippet&maxResults=50&playlistId=%s&key=%s&fields=nextPageToken,items/snippet/resourceId/videoId";
	/**
	 * Same shape as the playlist template, with the channel id and then the key, restricted to
	 * video results.
	 */
	private static final String YOUTUBE_FETCH_CHANNEL_IDS_URL = "https://www.googleapis.com/youtube/v3/search?part=id&maxResults=50&channelId=%s&key=%s&type=video&fields=nextPageToken,items/id/videoId";
	/**
	 * Slot order is key, then field list, then ids, which buildVideoDetailsUrl follows.
	 */
	private static final String YOUTUBE_VIDEO_SEARCH_URL = "https://www.googleapis.com/youtube/v3/videos?part=id,snippet,contentDetails,statistics&key=%s&fields=%s&id=%s";
	private static final String YOUTUBE_VIDEO_SEARCH_FIELDS = "nextPageToken,items/id,items/snippet/title,items/snippet/thumbnails/default,items/snippet/publishedAt,items/snippet/channelTitle,items/contentDetails/duration,items/statistics/viewCount";
	private static final String RENAME_PLAYLIST_URL = "https://www.googleapis.com/youtube/v3/playlists?part=snippet&fields=snippet/title&access_token=%s";
	/**
	 * Two slots: the playlist id, then the access token.
	 */
	private static final String DELETE_PLAYLIST_URL = "https://www.googleapis.com/youtube/v3/playlists?id=%s&access_token=%s";
	private static final String ADD_PLAYLIST_URL = "https://www.googleapis.com/youtube/v3/playlists?part=snippet,status&access_token=%s";
	private static final String ADD_VIDEO_TO_PLAYLIST_URL = "https://www.googleapis.com/youtube/v3/playlistItems?part=snippet&access_token=%s";
	/**
	 * Subscription id first, access token second.
	 */
	private final static String REMOVE_CHANNEL_SUBSCRIPTION_URL = "https://www.googleapis.com/youtube/v3/subscriptions?id=%s&access_token=%s";
	private static final String YOUTUBE_LIST_SUBSCRIPTION_URL = "https://www.googleapis.com/youtube/v3/subscriptions?part=snippet,contentDetails&maxResults=50&mine=true&fields=nextPageToken,pageInfo,items/id,items/snippet/resourceId/channelId,items/snippet/title,items/snippet/publishedAt,items/snippet/thumbnails/default,items/contentDetails/totalItemCount&access_token=%s";
	/**
	 * Identical to the template above plus a trailing pageToken slot; buildSubscriptionsUrl
	 * chooses it when a token is present.
	 */
	private static final String YOUTUBE_LIST_SUBSCRIPTION_NEXT_PAGE_URL = "https://www.googleapis.com/youtube/v3/subscriptions?part=snippet,contentDetails&maxResults=50&mine=true&fields=nextPageToken,pageInfo,items/id,items/snippet/resourceId/channelId,items/snippet/title,items/snippet/publishedAt,items/snippet/thumbnails/default,items/contentDetails/totalItemCount&access_token=%s&pageToken=%s";
	/**
	 * Server paths start with a slash because buildUrl joins them to the base without adding one.
	 */
	private static final String JS_UPDATE_URL = "/tfsandroidapps/android_init/FullJSV2.json";
	private static final String LOCAL_JS_UPDATE_URL = "/tfsandroidapps/android_init/localjs.json";
	private static final String JS_SEARCH_UPDATE_URL = "/tfsandroidapps/playtube/htmlsearchv2.txt";
	private static final String TRENDING_UPDATE_URL = "/tfsandroidapps/playtube/trendingdata.txt";
	private static final String JS_LOGIN_UPDATE_URL = "/tfsandroidapps/playtube/loginjs.txt";
	private static final String LYRICS_FINDER_VERSION_URL = "/tfsiphoneapps/LyricsFinderLocalService/versionv2.xml";
	private static final String LOCATION_URL = "/tfsandroidapps/GetLocationCode/getLocation.aspx?method=all";
	/**
	 * Used by getOffmarketVersionUrl; ServerFileUrls defines its own constant of the same name for
	 * a different path.
	 */
	private static final String NEW_VERSION_URL = "/tfsandroidapps/offmarket/update/newversion.txt";
	/**
	 * The IP base below is read from the system property once, at class initialization, so
	 * changing the property afterwards has no effect.
	 */
	private static final String BASE_URL_DOMAIN = "http://appserver.example";
	// The system property "appserver.ip.url" replaces the fixed IP base, e.g. to reach a server on this machine.
	private static final String BASE_URL_IP = System.getProperty("appserver.ip.url", "http://203.0.113.10");
	
	/**
	 * 0 selects the domain base, and any other value, such as 1 or -1, selects the IP base. The
	 * value is shared by every caller and subclass.
	 */
	private static int urlMode = 0;

	public static String getBaseUrl() {
		
			if (urlMode == 0)
				return BASE_URL_DOMAIN;
			else
				return BASE_URL_IP;		
	}

	/**
	 * Plain concatenation: with urlMode 0 and a path P, the result is the domain base followed
	 * directly by P.
	 */
	public static String buildUrl(String path) {
		return String.format("%s%s", getBaseUrl(), path);
	}

	public static String getFullJsUrl() {
		return UrlBuilder.buildUrl(JS_UPDATE_URL);
	}

	public static String getLocalJsUrl() {
		return UrlBuilder.buildUrl(LOCAL_JS_UPDATE_URL);
	}

	public static String getLyricsVersionUrl() {
		return UrlBuilder.buildUrl(LYRICS_FINDER_VERSION_URL);
	}

	public static String getLocationUrl() {
		return UrlBuilder.buildUrl(LOCATION_URL);
	}

	public static String getSearchJsUrl() {
		return UrlBuilder.buildUrl(JS_SEARCH_UPDATE_URL);
	}

	public static String getLoginJsUrl() {
		return UrlBuilder.buildUrl(JS_LOGIN_UPDATE_URL);
	}

	public static String getTrendingDataUrl() {
		return UrlBuilder.buildUrl(TRENDING_UPDATE_URL);
	}
	
	public static String getOffmarketVersionUrl() {
		return UrlBuilder.buildUrl(NEW_VERSION_URL);
	}

	public static String buildAddPlaylistUrl(String accessToken) {
		return String.format(ADD_PLAYLIST_URL, accessToken);
	}

	public static String buildAddVideoToPlaylistUrl(String accessToken) {
		return String.format(ADD_VIDEO_TO_PLAYLIST_URL, accessToken);
	}

	public static String buildDeletePlaylistUrl(String playlistId, String accessToken) {
		return String.format(DELETE_PLAYLIST_URL, playlistId, accessToken);
	}

	public static String buildRemoveSubscriptionUrl(String subscriptionId, String accessToken) {
		return String.format(REMOVE_CHANNEL_SUBSCRIPTION_URL, subscriptionId, accessToken);
	}

	public static String buildRenamePlaylistUrl(String accessToken) {
		return String.format(RENAME_PLAYLIST_URL, accessToken);
	}

	public static String buildPlaylistItemsUrl(String playlistId, String developerKey, String nextPageToken) {
		String format = String.format(YOUTUBE_FETCH_PLAYLIST_IDS_URL, playlistId, developerKey);

		// TextUtils.isEmpty treats null and "" alike, so either gives a first-page URL with no
		// pageToken parameter.
		if (!TextUtils.isEmpty(nextPageToken)) {
			String nextPage = String.format("&pageToken=%s", nextPageToken);
			format += nextPage;
		}
		return format;
	}

	public static String buildChannelSearchUrl(String channelId, String developerKey, String nextPageToken) {
		String format = String.format(YOUTUBE_FETCH_CHANNEL_IDS_URL, channelId, developerKey);

		if (!TextUtils.isEmpty(nextPageToken)) {
			String nextPage = String.format("&pageToken=%s", nextPageToken);
			format += nextPage;
		}
		return format;
	}

	public static String buildVideoDetailsUrl(String developerKey, String videoIds) {
		// Spaces anywhere in the finished string, including in the ids, become '+', so ids "a b"
		// end up as "a+b".
		String format = String.format(YOUTUBE_VIDEO_SEARCH_URL, developerKey, YOUTUBE_VIDEO_SEARCH_FIELDS, videoIds).replace(" ", "+");
		return format;
	}

	public static String buildSubscriptionsUrl(String accessToken, String nextPageToken) {
		String format = null;
		// A null or empty token picks the first-page template; any other token picks the next-page
		// template.
		if (TextUtils.isEmpty(nextPageToken)) {
			format = String.format(YOUTUBE_LIST_SUBSCRIPTION_URL, accessToken);
		} else {
			format = String.format(YOUTUBE_LIST_SUBSCRIPTION_NEXT_PAGE_URL, accessToken, nextPageToken);
		}
		return format;
	}
	
	/**
	 * Affects only URLs built after the call; strings already returned keep their old base.
	 */
	public static void setUrlMode(int mode) {
		urlMode = mode;
	}
}
