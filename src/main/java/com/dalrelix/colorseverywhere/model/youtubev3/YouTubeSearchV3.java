/*
 * Runs YouTube Data API v3 searches for videos, channels, playlists and related videos, and
 * fetches playlist and channel item lists, delivering every outcome to an Android Handler as a
 * Message. Each search has two stages. A Volley request first gets the matching ids and a
 * next-page token, then an HttpClient (Retrofit) call fetches details for those ids; the parsed
 * list goes in msg.obj, a search-type code in arg1 and the token in the Bundle. If v3 returns no
 * ids or HTTP 400 and v3 is not forced, the search falls back to SearchManager2's HTML search;
 * otherwise failure is an empty message whose obj is null. Playlist item fetches choose between
 * WebSearchLoader and StartFetchPlaylistListV3 and record in HtmlSearchConfig which source
 * succeeded, so later calls can go straight to it.
 */
package com.dalrelix.colorseverywhere.model.youtubev3;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.dalrelix.colorseverywhere.login.GuiManager;
import com.dalrelix.colorseverywhere.login.HtmlSearchConfig;
import com.dalrelix.colorseverywhere.login.RequestQueueHolder;
import com.dalrelix.colorseverywhere.login.SearchManager2;
import com.dalrelix.colorseverywhere.login.SearchManager3;
import com.dalrelix.colorseverywhere.login.ServerManager;
import com.dalrelix.colorseverywhere.model.YouTubeFile;
import com.dalrelix.colorseverywhere.model.WebSearchLoader;
import com.dalrelix.colorseverywhere.networking.HttpClient;
import com.dalrelix.colorseverywhere.networking.NetworkExecutors;
import com.dalrelix.colorseverywhere.networking.response.DetailedVideoListResponse;
import com.dalrelix.colorseverywhere.networking.response.PlaylistListResponse;
import com.dalrelix.colorseverywhere.networking.response.VideoListResponse;
import com.dalrelix.colorseverywhere.util.ErrorLogger;

import retrofit2.Call;
import retrofit2.Callback;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;

public class YouTubeSearchV3 {

	/**
	 * Format arguments are the video id and then the API key. The fields mask asks only for video
	 * ids, with no nextPageToken, so related results never page.
	 */
	private static String YOUTUBE_RELATED_VIDEO = "https://www.googleapis.com/youtube/v3/search?part=id&relatedToVideoId=%s&maxResults=50&key=%s&type=video&fields=items/id/videoId";
	/**
	 * Id-only first stage, 25 results per page, with arguments URL-encoded query then key.
	 * YouTubeV3Parser.parseIdResults turns the response into the id string and page token used by
	 * startVideoItemsSearch.
	 */
	private static String YOU_TUBE_SEARCH_VIDEO_ID = "https://www.googleapis.com/youtube/v3/search?part=id&maxResults=25&q=%s&key=%s&type=video&fields=nextPageToken,items/id/videoId";
	private static String YOU_TUBE_SEARCH_CHANNEL_ID = "https://www.googleapis.com/youtube/v3/search?part=id&q=%s&key=%s&type=channel&maxResults=25&fields=nextPageToken,items/id/channelId";
	private static String YOU_TUBE_SEARCH_PLAYLIST_ID = "https://www.googleapis.com/youtube/v3/search?part=id&q=%s&key=%s&type=playlist&maxResults=25&fields=nextPageToken,items/id/playlistId";
	/**
	 * Detail-stage template whose argument order is key, fields mask, then ids, unlike the id
	 * templates where the query comes before the key.
	 */
	public static String YOU_TUBE_SEARCH_VIDEO = "https://www.googleapis.com/youtube/v3/videos?part=id,snippet,contentDetails,statistics&key=%s&fields=%s&id=%s";
	public static String YOU_TUBE_SEARCH_VIDEO_Fields = "nextPageToken,items/id,items/snippet/title,items/snippet/thumbnails/default,items/snippet/publishedAt,items/snippet/channelTitle,items/contentDetails/duration,items/statistics/viewCount";

	/**
	 * Channel detail template with the same key, fields, ids argument order as the video one.
	 */
	private static String YOU_TUBE_SEARCH_CHANNEL = "https://www.googleapis.com/youtube/v3/channels?part=id,snippet,contentDetails,statistics&key=%s&fields=%s&id=%s";
	private static String YOU_TUBE_SEARCH_CHANNEL_Fields = "items/id,items/snippet/title,items/snippet/thumbnails/default,items/snippet/publishedAt,items/statistics/viewCount,items/statistics/videoCount";
	/**
	 * Item cap passed to every StartFetchPlaylistListV3 fetch in this class, independent of the
	 * 25-per-page search size.
	 */
	private static int MAX_RESULTS = 300;

	private static String YOU_TUBE_SEARCH_PLAYLIST = "https://www.googleapis.com/youtube/v3/playlists?part=id,snippet,contentDetails&key=%s&fields=%s&id=%s";
	private static String YOU_TUBE_SEARCH_PLAYLIST_Fields = "items/id,items/snippet/title,items/snippet/thumbnails/default,items/snippet/publishedAt,items/contentDetails/itemCount";

	/**
	 * May be null; every send below is guarded, so a null handler silently drops results.
	 */
	private Handler m_Handler;
	/**
	 * Written only by startFetchRelatedVideosWithVideoId and read only by failedV3Related; the
	 * search methods use their own parameter of the same name instead.
	 */
	private boolean isForceV3;
	/**
	 * Set by startFetchRelatedVideosWithVideoId so failedV3Related, which takes no arguments,
	 * knows which video to retry through HTML.
	 */
	private YouTubeFile ytf; // the original one.

	/**
	 * Class constructor.
	 *
	 * @param _handler the handler that receives the search results
	 */
	public YouTubeSearchV3(Handler _handler) {
		this.m_Handler = _handler;
	}

	//region Helpers
	private void handlerErrorCallback() {
		// A message with obj null and arg1 0 is the failure signal receivers get from most error
		// paths here.
		Message msg = new Message();
		msg.obj = null;
		if (m_Handler != null) m_Handler.sendMessage(msg);
	}
	//end region

	/**
	 * Start a video search with a string
	 * @param query
	 */
	public void startVideoSearch(final String query, final SearchManager3.SearchOrder searchType, String pageToken, final boolean isForceV3) {

		// If encoding throws, the raw query is used unencoded; UTF-8 is always supported in Java,
		// so the catch only logs.
		String encodeSearch = query;
		try {
			encodeSearch = URLEncoder.encode(query, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			ErrorLogger.log(e);
		}

		String fullSearchString = String.format(YOU_TUBE_SEARCH_VIDEO_ID, encodeSearch, SearchManager2.getInstance().getSearchApiKey());
		// This marker token means the first page, so no pageToken is appended. Any other token,
		// e.g. "abc", adds "&pageToken=abc" before the order parameter.
		if (!"first_search_UNIQUE@".equals(pageToken)) {
			fullSearchString += "&pageToken=" + pageToken;
		}
		// search type code passed to the handler in Message.arg1
		final int finalSearchType;
		// Orders other than VIEW_COUNT and RELEVANCE add no order parameter, leaving the API's
		// default ordering, but are still reported to the handler as RELEVANCE.
		if(searchType== SearchManager3.SearchOrder.VIEW_COUNT) {
			fullSearchString += "&order=viewCount";
			finalSearchType=SearchManager3.VIEWCOUNT;
		}
		else if(searchType== SearchManager3.SearchOrder.RELEVANCE) {
			fullSearchString += "&order=relevance";
			finalSearchType=SearchManager3.RELEVANCE;
		}
		else
			finalSearchType=SearchManager3.RELEVANCE;
		// Request a string response from the provided URL.

		StringRequest stringRequest = new StringRequest(Request.Method.GET, fullSearchString,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {

						// A null id entry means the response had no usable ids and takes the
						// fallback branch below.
						LinkedHashMap<String, Object> videoItemsSearch = YouTubeV3Parser.parseIdResults(response);
						String videoIdItems = (String) videoItemsSearch.get(YouTubeV3Parser.VIDEO_ID_KEY);

						String searchNextPageToken = (String) videoItemsSearch.get(YouTubeV3Parser.NEXT_PAGE_TOKEN);

						if (videoIdItems != null) {
							if(isForceV3)
							{
								// V3-only mode is switched on only after a forced search actually
								// returned ids.
								SearchManager2.getInstance().setV3Only(true);
							}
							startVideoItemsSearch(videoIdItems, searchNextPageToken, finalSearchType,null);
						} else {
							if(!isForceV3) {
								// The HTML search gets the same order, handler and raw query, so
								// its results reach the same receiver.
								SearchManager2.getInstance().searchHtmlLegacy(searchType,m_Handler,query);
							}
							else
							{
								handlerErrorCallback();
							}
						}
					}
				}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {

				// Only a 400 with v3 not forced falls back to HTML. Other errors, including a
				// missing network response, hide progress and send an empty message.
				if(error.networkResponse!=null && error.networkResponse.statusCode == 400 && !isForceV3) {
					SearchManager2.getInstance().searchHtmlLegacy(searchType,m_Handler,query);
				}else {
					GuiManager.getInstance().hideProgress();
					Message msg = new Message();
					if (m_Handler != null) m_Handler.sendMessage(msg);
				}
			}
		});
		// Channel, playlist and related searches share this tag, so a new search cancels any of
		// their id requests still pending.
		RequestQueueHolder.getRequestQueue().cancelAll(RequestQueueHolder.videoSearchCacheKey);
		stringRequest.setTag(RequestQueueHolder.videoSearchCacheKey);
		// Add the request to the RequestQueue.
		RequestQueueHolder.requestQueue.add(stringRequest);
	}

	/**
	 * Start a detailed video items search with parts
	 * @param videoIds
	 * @param searchNextPageToken
	 * @param complexSearchType
	 */
	private void startVideoItemsSearch(String videoIds, final String searchNextPageToken, final int complexSearchType, final YouTubeFile ytFile) {
		String fullSearchString = String.format(YOU_TUBE_SEARCH_VIDEO, SearchManager2.getInstance().getSearchApiKey(),
				YOU_TUBE_SEARCH_VIDEO_Fields, videoIds);

		HttpClient.getInstance().fetchVideos(fullSearchString, new Callback() {
			@Override
			public void onFailure(Call call, Throwable t) {
				// A non-null ytFile means the related-video flow, whose failures go through
				// failedV3Related rather than a plain error message.
				if (ytFile != null) {
					failedV3Related();
				} else {
					GuiManager.getInstance().hideProgress();
					handlerErrorCallback();
				}
			}

			@Override
			public void onResponse(Call call, retrofit2.Response response) {
				DetailedVideoListResponse videoListResponse = (DetailedVideoListResponse) response.body();
				// ytFile is null for plain searches and the related source video otherwise.
				ArrayList<YouTubeFile> videoResults = YouTubeV3Parser.parseVideoResults(videoListResponse,ytFile);
				if (videoResults != null) {
					Message msg = new Message();
					msg.obj = videoResults;
					// VIEWCOUNT or RELEVANCE from startVideoSearch, or RELATED from the related
					// flow.
					msg.arg1 = complexSearchType;
					Bundle bundle = new Bundle();
					// Null for related results and when the API returned no further page.
					bundle.putString(YouTubeV3Parser.NEXT_PAGE_TOKEN, searchNextPageToken);
					// Related results (ytFile set) also go in the extras the related receivers read, as
					// WebSearchLoader sends them.
					if (ytFile != null) {
						bundle.putParcelableArrayList(WebSearchLoader.VIDEO_ARRAY_EXTRA, videoResults);
						bundle.putString(WebSearchLoader.VIDEO_ID_EXTRA, ytFile.getId());
					}
					msg.setData(bundle);
					if (m_Handler != null) m_Handler.sendMessage(msg);
				} else if (ytFile != null)
					failedV3Related();
				else {
					GuiManager.getInstance().hideProgress();
					handlerErrorCallback();
				}

			}
		});
	}

	/**
	 * Start channel search
	 * @param query
	 * @param pageToken
	 * @param isForceV3
	 */
	public void StartChannelItemsSearch(final String query, String pageToken,final boolean isForceV3) {

		String encodeSearch = query;
		try {
			encodeSearch = URLEncoder.encode(query, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			ErrorLogger.log(e);
		}
		// Same two-stage shape as startVideoSearch, but with no order parameter and with CHANNELS
		// reported downstream.
		String fullSearchString = String.format(YOU_TUBE_SEARCH_CHANNEL_ID, encodeSearch, SearchManager2.getInstance().getSearchApiKey());
		if (!"first_search_UNIQUE@".equals(pageToken)) {
			fullSearchString += "&pageToken=" + pageToken;
		}
		// Request a string response from the provided URL.
		StringRequest stringRequest = new StringRequest(Request.Method.GET, fullSearchString,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {

						LinkedHashMap<String, Object> videoItemsSearch = YouTubeV3Parser.parseChannelIdResults(response);
						String videoIdItems = (String) videoItemsSearch.get(YouTubeV3Parser.CHANNEL_ID_KEY);

						String searchNextPageToken = (String) videoItemsSearch.get(YouTubeV3Parser.NEXT_PAGE_TOKEN);

						if (videoIdItems != null) {
							if(isForceV3)
							{
								SearchManager2.getInstance().setV3Only(true);
							}
							// Despite the variable name, these are channel ids taken from
							// CHANNEL_ID_KEY.
							startChannelsItemsSearch(videoIdItems, searchNextPageToken);
						} else {
							if(!isForceV3) {
								SearchManager2.getInstance().searchHtmlLegacy(SearchManager3.SearchOrder.CHANNELS,m_Handler,query);
							}
							else
							{
								handlerErrorCallback();
							}
						}
					}
				}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {

				if(error.networkResponse!=null && error.networkResponse.statusCode == 400 && !isForceV3) {
					SearchManager2.getInstance().searchHtmlLegacy(SearchManager3.SearchOrder.CHANNELS,m_Handler,query);
				}else {
					GuiManager.getInstance().hideProgress();
					Message msg = new Message();
					if (m_Handler != null) m_Handler.sendMessage(msg);
				}
			}
		});
		// Uses the video search tag, so starting a channel search also cancels a pending video or
		// playlist id request.
		RequestQueueHolder.getRequestQueue().cancelAll(RequestQueueHolder.videoSearchCacheKey);
		stringRequest.setTag(RequestQueueHolder.videoSearchCacheKey);
		// Add the request to the RequestQueue.
		RequestQueueHolder.requestQueue.add(stringRequest);
	}

	/**
	 * Channel detailed response fetch
	 * @param channelIds
	 * @param searchNextPageToken
	 */
	private void startChannelsItemsSearch(String channelIds, final String searchNextPageToken) {
		String fullSearchString = String.format(YOU_TUBE_SEARCH_CHANNEL, SearchManager2.getInstance().getSearchApiKey(), YOU_TUBE_SEARCH_CHANNEL_Fields,
				channelIds);

		HttpClient.getInstance().fetchChannels(fullSearchString, new Callback() {
			@Override
			public void onFailure(Call call, Throwable t) {
				// Network failure sends an empty message directly rather than through
				// handlerErrorCallback; receivers see the same obj null.
				GuiManager.getInstance().hideProgress();
				Message msg = new Message();
				if (m_Handler != null) m_Handler.sendMessage(msg);
			}

			@Override
			public void onResponse(Call call, retrofit2.Response response) {
				VideoListResponse videoListResponse = (VideoListResponse) response.body();

				// A null parse result hides progress and sends an empty message, as a network failure does.
				ArrayList videoResults = YouTubeV3Parser.parseChannelsResults(videoListResponse);
				if (videoResults != null) {
					Message msg = new Message();
					msg.obj = videoResults;
					// Channel results carry only the page token; no related-video extras are
					// added.
					msg.arg1 = SearchManager3.CHANNELS;
					Bundle bundle = new Bundle();
					bundle.putString(YouTubeV3Parser.NEXT_PAGE_TOKEN, searchNextPageToken);
					msg.setData(bundle);
					if (m_Handler != null) m_Handler.sendMessage(msg);
				} else {
					GuiManager.getInstance().hideProgress();
					handlerErrorCallback();
				}
			}
		});
	}

	/**
	 * Playlist search
	 * @param query
	 * @param pageToken
	 * @param isForceV3
	 */
	public void StartPlaylistItemsSearch(final String query, String pageToken, final boolean isForceV3) {
		String encodeSearch = query;
		try {
			encodeSearch = URLEncoder.encode(query, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			ErrorLogger.log(e);
		}
		// Playlist search repeats the channel flow with the playlist templates and the PLAYLISTS
		// code.
		String fullSearchString = String.format(YOU_TUBE_SEARCH_PLAYLIST_ID, encodeSearch, SearchManager2.getInstance().getSearchApiKey());
		if (!"first_search_UNIQUE@".equals(pageToken)) {
			fullSearchString += "&pageToken=" + pageToken;
		}

		// Request a string response from the provided URL.
		StringRequest stringRequest = new StringRequest(Request.Method.GET, fullSearchString, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {

				// Playlist ids are read from PLAYLIST_ID_KEY; a null entry triggers the HTML
				// fallback or the forced-mode error.
				LinkedHashMap<String, Object> videoItemsSearch = YouTubeV3Parser.parsePlaylistIdResults(response);
				String videoIdItems = (String) videoItemsSearch.get(YouTubeV3Parser.PLAYLIST_ID_KEY);

				String searchNextPageToken = (String) videoItemsSearch.get(YouTubeV3Parser.NEXT_PAGE_TOKEN);

				if (videoIdItems != null) {
					if(isForceV3)
					{
						SearchManager2.getInstance().setV3Only(true);
					}
					startPlaylistsItemsSearch(videoIdItems, searchNextPageToken);
				} else {
					if(!isForceV3) {
						SearchManager2.getInstance().searchHtmlLegacy(SearchManager3.SearchOrder.PLAYLISTS,m_Handler,query);
					}
					else
					{
						handlerErrorCallback();
					}
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {

				// Same 400-only fallback rule as the video and channel searches.
				if(error.networkResponse!=null && error.networkResponse.statusCode == 400 && !isForceV3) {
					SearchManager2.getInstance().searchHtmlLegacy(SearchManager3.SearchOrder.PLAYLISTS,m_Handler,query);
				}else {
					GuiManager.getInstance().hideProgress();
					Message msg = new Message();
					if (m_Handler != null) m_Handler.sendMessage(msg);
				}
			}
		});
		// Shares the video search tag, so any of the three searches supersedes the others' pending
		// id requests.
		RequestQueueHolder.getRequestQueue().cancelAll(RequestQueueHolder.videoSearchCacheKey);
		stringRequest.setTag(RequestQueueHolder.videoSearchCacheKey);
		// Add the request to the RequestQueue.
		RequestQueueHolder.requestQueue.add(stringRequest);
	}

	/**
	 * Playlist response fetch
	 * @param playlistIds
	 * @param searchNextPageToken
	 */
	private void startPlaylistsItemsSearch(String playlistIds, final String searchNextPageToken) {
		String fullSearchString = String.format(YOU_TUBE_SEARCH_PLAYLIST, SearchManager2.getInstance().getSearchApiKey(), YOU_TUBE_SEARCH_PLAYLIST_Fields,
				playlistIds);

		HttpClient.getInstance().fetchPlaylists(fullSearchString, new Callback() {
			@Override
			public void onFailure(Call call, Throwable t) {
				GuiManager.getInstance().hideProgress();
				Message msg = new Message();
				if (m_Handler != null) m_Handler.sendMessage(msg);
			}

			@Override
			public void onResponse(Call call, retrofit2.Response response) {
				PlaylistListResponse videoListResponse = (PlaylistListResponse) response.body();

				// A null parse result hides progress and sends an empty message, as a network failure does.
				ArrayList videoResults = YouTubeV3Parser.parsePlaylistsResults(videoListResponse);
				if (videoResults != null) {
					Message msg = new Message();
					msg.obj = videoResults;
					// Lets the handler tell playlist results from video and channel results that
					// reach the same receiver.
					msg.arg1 = SearchManager3.PLAYLISTS;
					Bundle bundle = new Bundle();
					bundle.putString(YouTubeV3Parser.NEXT_PAGE_TOKEN, searchNextPageToken);
					msg.setData(bundle);
					if (m_Handler != null) m_Handler.sendMessage(msg);
				} else {
					GuiManager.getInstance().hideProgress();
					handlerErrorCallback();
				}
			}
		});
	}

	/**
	 * Messages sent here carry only obj, with no arg1 code and no Bundle. A source remembered in
	 * HtmlSearchConfig is used directly; otherwise the source ServerManager picks is tried, and on
	 * null the other one.
	 */
	public void startFetchPlaylistItems(final String playlistId, final String firstVideo, final int maxResults) {

		//reuse the getter that already succeeded in a retry.
		if(HtmlSearchConfig.getInstance().isLoaded())
		{
			// isLoaded is set only after an HTML fetch succeeded, so this goes to WebSearchLoader.
			forceInnerPlaylistGetter(true,playlistId,firstVideo,maxResults);
		}
		else if(HtmlSearchConfig.getInstance().isRefreshing())
		{
			// isRefreshing is set only after a v3 fetch succeeded, so this goes to
			// StartFetchPlaylistListV3.
			forceInnerPlaylistGetter(false,playlistId,firstVideo,maxResults);
		}
		else {


			// Success forwards the list unchanged; a null list schedules one retry with the other
			// source, which either sends the list or an empty message.
			StartFetchPlaylistListV3.FinishFetchPlaylistListV3 finishFetchPlaylistItems = new StartFetchPlaylistListV3.FinishFetchPlaylistListV3() {
				@Override
				public void callback(ArrayList<YouTubeFile> obj) {

					if (obj != null) {
						Message msg = new Message();
						msg.obj = obj;
						if (m_Handler != null) m_Handler.sendMessage(msg);
					} else {
						// The retry is posted to the UI thread through the GuiManager activity
						// before starting the second fetch.
						GuiManager.getInstance().getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								forceInnerPlaylistGetterMainThread(playlistId,firstVideo,maxResults);
							}
						});
					}
				}
			};

			if(ServerManager.getInstance().isInnerPlaylistHtml()) {
				new WebSearchLoader(false,finishFetchPlaylistItems).fetchInnerPlaylists(playlistId, firstVideo, maxResults);
			}


			else {
				// The v3 path is capped by MAX_RESULTS; the maxResults argument reaches only the
				// HTML path.
				StartFetchPlaylistListV3 startFetchPlaylistItemsV3 = new StartFetchPlaylistListV3(StartFetchPlaylistListV3.FetchType.PLAYLIST,
						playlistId, SearchManager2.getInstance().getSearchApiKey(), MAX_RESULTS,
						finishFetchPlaylistItems);
				startFetchPlaylistItemsV3.executeOnExecutor(NetworkExecutors.THREAD_POOL_EXECUTOR);
			}
		}
	}



	/**
	 * Picks the source opposite to the one ServerManager chose: HTML-configured tries v3 (false),
	 * otherwise HTML (true).
	 */
	private void forceInnerPlaylistGetterMainThread(String playlistId, String firstVideo, int maxResults) {
		//try to get playlist, by attempting both html and youtube-api callbacks.
		if(ServerManager.getInstance().isInnerPlaylistHtml()) {
			forceInnerPlaylistGetter(false, playlistId, firstVideo, maxResults);
		}
		else {
			forceInnerPlaylistGetter(true, playlistId, firstVideo, maxResults);
		}
	}

	/**
	 * isHtml true fetches with WebSearchLoader and false with StartFetchPlaylistListV3. On success
	 * it records which source worked, so later calls to startFetchPlaylistItems go straight to it.
	 * A null result sends an empty message to the handler.
	 */
	private void forceInnerPlaylistGetter(final boolean isHtml,final String playlistId, final String firstVideo, final int maxResults) {

		StartFetchPlaylistListV3.FinishFetchPlaylistListV3 finishFetchPlaylistItems;

		finishFetchPlaylistItems = new StartFetchPlaylistListV3.FinishFetchPlaylistListV3() {
			@Override
			public void callback(ArrayList<YouTubeFile> obj) {

				//it's already retried.
				if (obj != null) {
					Message msg = new Message();
					msg.obj = obj;
					if (m_Handler != null) m_Handler.sendMessage(msg);

					//it's already retried.
					if(isHtml)
					{
						// startFetchPlaylistItems checks isLoaded before isRefreshing, so HTML is
						// preferred if both flags end up set.
						HtmlSearchConfig.getInstance().setLoaded(true);
					}
					else
					{
						HtmlSearchConfig.getInstance().setRefreshing(true);
					}
				} else {
					// No further retry happens here; the receiver gets the obj-null failure
					// message.
					handlerErrorCallback();
				}
			}
		};

		if(isHtml) {
			new WebSearchLoader(false,finishFetchPlaylistItems).fetchInnerPlaylists(playlistId, firstVideo, maxResults);
		}
		else {
			StartFetchPlaylistListV3 startFetchPlaylistItemsV3 = new StartFetchPlaylistListV3(StartFetchPlaylistListV3.FetchType.PLAYLIST,
					playlistId, SearchManager2.getInstance().getSearchApiKey(), MAX_RESULTS,
					finishFetchPlaylistItems);
			startFetchPlaylistItemsV3.executeOnExecutor(NetworkExecutors.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * Always uses the v3 fetcher. On a null result nothing is sent, so the receiver gets no
	 * message in that case.
	 */
	public void startFetchTopVideosPlaylistItems(final String playlistId)
	{
		StartFetchPlaylistListV3.FinishFetchPlaylistListV3 finishFetchPlaylistListV3 = new StartFetchPlaylistListV3.FinishFetchPlaylistListV3() {
			@Override
			public void callback(ArrayList<YouTubeFile> obj) {
				if(obj!=null) {
					Message msg = new Message();
					msg.obj = obj;
					if (m_Handler != null) m_Handler.sendMessage(msg);
				}
			}
		};

		StartFetchPlaylistListV3 startFetchPlaylistItemsV3 = new StartFetchPlaylistListV3(StartFetchPlaylistListV3.FetchType.PLAYLIST,
				playlistId, SearchManager2.getInstance().getSearchApiKey(), MAX_RESULTS,
				finishFetchPlaylistListV3);
		startFetchPlaylistItemsV3.executeOnExecutor(NetworkExecutors.THREAD_POOL_EXECUTOR);

	}

	/**
	 * Unlike the top-videos fetch, this always sends one message, with obj left null when the
	 * fetch returned nothing.
	 */
	public void startFetchChannelItems(String channelId)
	{
		StartFetchPlaylistListV3.FinishFetchPlaylistListV3 finishFetchPlaylistListV3 = new StartFetchPlaylistListV3.FinishFetchPlaylistListV3() {
			@Override
			public void callback(ArrayList<YouTubeFile> obj) {

				Message msg = new Message();
				if(obj!=null)
					msg.obj = obj;

				if (m_Handler != null) m_Handler.sendMessage(msg);
			}
		};

		// CHANNEL fetch type with the channel id in the position the playlist fetches use for the
		// playlist id.
		StartFetchPlaylistListV3 startFetchPlaylistItemsV3 = new StartFetchPlaylistListV3(StartFetchPlaylistListV3.FetchType.CHANNEL,
				channelId, SearchManager2.getInstance().getSearchApiKey(), MAX_RESULTS,
				finishFetchPlaylistListV3);
		startFetchPlaylistItemsV3.executeOnExecutor(NetworkExecutors.THREAD_POOL_EXECUTOR);
	}



	/**
	 * Both values go in fields because failedV3Related is reached from async callbacks of either
	 * stage; a later call overwrites them before earlier callbacks finish.
	 */
	public void startFetchRelatedVideosWithVideoId(YouTubeFile ytFile, boolean isForcedV3) {
		isForceV3=isForcedV3;
		ytf=ytFile;

		// Passes no query and no page token, and this request does not cancel pending ones before
		// being queued.
		String fullSearchString = String.format(YOUTUBE_RELATED_VIDEO, ytFile.getId(), SearchManager2.getInstance().getSearchApiKey());
		// Request a string response from the provided URL.
		StringRequest stringRequest = new StringRequest(Request.Method.GET, fullSearchString,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {

						LinkedHashMap<String, Object> videoItemsSearch = YouTubeV3Parser.parseIdResults(response);
						String videoIdItems = (String) videoItemsSearch.get(YouTubeV3Parser.VIDEO_ID_KEY);

						// An empty id string also counts as failure here, unlike the plain video
						// search, which checks only for null.
						if (videoIdItems != null && videoIdItems.length() != 0) {
							// Passing ytf makes the detail stage take the related path: its errors
							// go to failedV3Related and it adds the array and video id extras.
							startVideoItemsSearch(videoIdItems, null, SearchManager3.RELATED,ytf);
						}else
						{
							failedV3Related();
						}
					}
				}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				failedV3Related();
			}
		});
		// Tagged only, so a later video, channel or playlist search cancels this request through
		// cancelAll.
		stringRequest.setTag(RequestQueueHolder.videoSearchCacheKey);
		// Add the request to the RequestQueue.
		RequestQueueHolder.requestQueue.add(stringRequest);
	}

	private void failedV3Related()
	{
		// Forced mode gives up with progress hidden and an empty message.
		if(isForceV3)
		{
			GuiManager.getInstance().hideProgress();
			Message msg = new Message();
			if (m_Handler != null) m_Handler.sendMessage(msg);
		}
		else
		{
			// Not forced: WebSearchLoader retries through HTML and reports to the same handler. If
			// ytf is null, no message is sent at all.
			if (ytf != null) {
				new WebSearchLoader(m_Handler,true).fetchRelatedVideos(ytf);
			}
		}
	}

}
