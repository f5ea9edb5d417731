/*
 * Routes search and fetch requests either to the YouTube Data API v3 client YouTubeSearchV3 or to
 * the page scraper WebSearchLoader, with results delivered to the given Handler. search picks a
 * route by precedence: v3Only first, then htmlOnly, then searchSource. The two legacy routes pass
 * true as the last flag, where the normal routes pass false. The singleton also reads the v3 API
 * keys from PreferenceStore when it is created, and readApiKeys can be called again to refresh
 * them.
 */
package com.dalrelix.colorseverywhere.login;

import android.os.Handler;
import android.text.TextUtils;

import com.dalrelix.colorseverywhere.model.WebSearchLoader;
import com.dalrelix.colorseverywhere.model.YouTubeFile;
import com.dalrelix.colorseverywhere.model.youtubev3.YouTubeSearchV3;
import com.dalrelix.colorseverywhere.util.ErrorLogger;

public class SearchManager2
{


	private static SearchManager2 instance;

	public static String searchQuery = "";


	public enum ApiVersion
	{

		V2,
		V3
	}

	public enum SearchSource
	{
		V3,
		Html
	}

	/**
	 * Only stored and returned; nothing in this class reads it to choose a route.
	 */
	private ApiVersion apiVersion = ApiVersion.V3;
	/**
	 * Null until setSearchSource is called. When neither legacy flag is set, a null source makes
	 * search do nothing.
	 */
	private SearchSource searchSource;
	private String apiKey; // api key for develepmont
	private String searchApiKey; // api key for develepmont only for search
	private boolean htmlOnly; // when this is set, searches go through the legacy html search
	/**
	 * Checked before htmlOnly in search, so it wins when both are set.
	 */
	private boolean v3Only;


	/**
	 * Fallback for apiKey when the preference is absent, and through apiKey also the fallback for
	 * searchApiKey.
	 */
	private static String defaultApiKey = "YOUR_YOUTUBE_API_KEY";

	public static SearchManager2 getInstance()
	{
		if (instance == null)
			instance = new SearchManager2();
		return instance;
	}

	private SearchManager2()
	{
		readApiKeys();
	}

	public void readApiKeys()
	{
		try
		{
			// apiKey is resolved first because searchApiKey falls back to it. With only the
			// general key stored, both fields get that key; with neither stored, both get
			// defaultApiKey. A failure is logged and leaves the earlier values in place.
			if (PreferenceStore.getInstance().containsKey("YOUTUBE_V3_DEV_API_KEY"))
				apiKey = PreferenceStore.getInstance().getStringWithDefault("YOUTUBE_V3_DEV_API_KEY", defaultApiKey);
			else
				apiKey = defaultApiKey;

			if (PreferenceStore.getInstance().containsKey("YOUTUBE_V3_SEARCH_DEV_API_KEY"))
				searchApiKey = PreferenceStore.getInstance().getStringWithDefault("YOUTUBE_V3_SEARCH_DEV_API_KEY", apiKey);
			else
				searchApiKey = apiKey;
		}
		catch (Exception e)
		{
			ErrorLogger.logException(e);
		}
	}

	/**
	 * A search function on where the search should be made.
	 * @param query the search query
	 * @param handler the handler to receive the results
	 */
	public void search(String query, Handler handler, SearchManager3.SearchOrder order,String nextPageToken)
	{
		if (v3Only)
		{
			searchV3Legacy(order,handler,query,nextPageToken);
			return;
		}
		if (htmlOnly)
		{
			searchHtmlLegacy(order,handler,query);
			return;
		}

		if (searchSource == SearchSource.V3)
		{
			// order must not be null, since switching on a null enum throws NullPointerException.
			switch (order)
			{
				// RELEVANCE and VIEW_COUNT make the same call; the order passed in is what tells
				// them apart.
				case RELEVANCE:
					new YouTubeSearchV3(handler).startVideoSearch(query, order  ,nextPageToken, false);
					break;
				case VIEW_COUNT:
					new YouTubeSearchV3(handler).startVideoSearch(query, order ,nextPageToken, false);
					break;
				case CHANNELS:
					new YouTubeSearchV3(handler).StartChannelItemsSearch(query,nextPageToken,false);
					break;
				case PLAYLISTS:
					new YouTubeSearchV3(handler).StartPlaylistItemsSearch(query,nextPageToken,false);
					break;
			}
		}
		else if (searchSource == SearchSource.Html)
		{
			// nextPageToken is not passed on this route, and each order maps to one
			// WebSearchLoader search-type constant.
			switch (order)
			{
				case RELEVANCE:
					new WebSearchLoader(handler, order,false).search(query, WebSearchLoader.VIDEO_SEARCH);
					break;
				// view count
				case VIEW_COUNT:
					new WebSearchLoader(handler, order,false).search(query, WebSearchLoader.VIDEO_VIEW_COUNT_SEARCH);
					break;
				// channel
				case CHANNELS:
					new WebSearchLoader(handler, order,false).search(query, WebSearchLoader.CHANNEL_SEARCH);
					break;
				// playlist
				case PLAYLISTS:
					new WebSearchLoader(handler, order,false).search(query, WebSearchLoader.PLAYLIST_SEARCH);
					break;
			}
		}
	}

	/**
	 * Same mapping as the HTML branch of search, but with the legacy flag set to true and no page
	 * token.
	 */
	public void searchHtmlLegacy(SearchManager3.SearchOrder order,Handler handler, String query)
	{
		switch (order)
		{
			case RELEVANCE:
				new WebSearchLoader(handler, order,true).search(query, WebSearchLoader.VIDEO_SEARCH);
				break;
			// view count
			case VIEW_COUNT:
				new WebSearchLoader(handler, order,true).search(query, WebSearchLoader.VIDEO_VIEW_COUNT_SEARCH);
				break;
			// channel
			case CHANNELS:
				new WebSearchLoader(handler, order,true).search(query, WebSearchLoader.CHANNEL_SEARCH);
				break;
			// playlist
			case PLAYLISTS:
				new WebSearchLoader(handler, order,true).search(query, WebSearchLoader.PLAYLIST_SEARCH);
				break;
		}
	}

	public void searchV3Legacy(SearchManager3.SearchOrder order, Handler handler, String query,  String nextPageToken)
	{
		switch (order)
		{
			case RELEVANCE:
				new YouTubeSearchV3(handler).startVideoSearch(query, order  ,nextPageToken, true);
				break;
			case VIEW_COUNT:
				new YouTubeSearchV3(handler).startVideoSearch(query, order  ,nextPageToken, true);
				break;
			case CHANNELS:
				new YouTubeSearchV3(handler).StartChannelItemsSearch(query,nextPageToken,true);
				break;
			case PLAYLISTS:
				new YouTubeSearchV3(handler).StartPlaylistItemsSearch(query,nextPageToken,true);
				break;
		}
	}

	/**
	 * This method fetches related videos.
	 * @param handler the handler that should receive the results
	 * @param file the {@link YouTubeFile} which contains the video of interest
	 */
	public void fetchRelatedVideos(Handler handler, YouTubeFile file)
	{
		// A null file or an empty id returns without any request, so the handler receives nothing.
		if (file == null || TextUtils.isEmpty(file.getId()))
		{
			return;
		}
		// Only a server value of exactly 1 selects the HTML scraper; any other value uses the v3
		// client.
		if (ServerManager.getInstance().getRelatedHtmlUrl() == 1)
		{
			new WebSearchLoader(handler,false).fetchRelatedVideos(file);
		}
		else{
			new YouTubeSearchV3(handler).startFetchRelatedVideosWithVideoId(file,false);
		}

	}

	/**
	 * Channel ids go to WebSearchLoader.fetchPlaylistMix, and fetchPlaylist below passes playlist
	 * ids to fetchTrending.
	 */
	public void fetchChannel(Handler handler, String channelId)
	{
		new WebSearchLoader(handler,false).fetchPlaylistMix(channelId);
	}

	public void fetchPlaylist(Handler handler, String playlistId)
	{
		new WebSearchLoader(handler,false).fetchTrending(playlistId);
	}

	public SearchSource getSearchSource()
	{
		return searchSource;
	}

	public void setSearchSource(SearchSource searchSource)
	{
		this.searchSource = searchSource;
	}

	public ApiVersion getApiVersion()
	{
		return apiVersion;
	}

	public void setApiVersion(ApiVersion apiVersion)
	{
		this.apiVersion = apiVersion;
	}

	public String getApiKey()
	{
		return apiKey;
	}

	public void setApiKey(String apiKey)
	{
		this.apiKey = apiKey;
	}

	public String getSearchApiKey()
	{
		return searchApiKey;
	}

	public void setSearchApiKey(String searchApiKey)
	{
		this.searchApiKey = searchApiKey;
	}

	public boolean isHtmlOnly()
	{
		return htmlOnly;
	}

	public void setHtmlOnly(boolean htmlOnly)
	{
		this.htmlOnly = htmlOnly;
	}

	public boolean isV3Only()
	{
		return v3Only;
	}

	public void setV3Only(boolean v3Only)
	{
		this.v3Only = v3Only;
	}




}
