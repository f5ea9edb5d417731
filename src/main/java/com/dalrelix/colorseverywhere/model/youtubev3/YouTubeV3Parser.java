/*
 * Turns YouTube Data API v3 replies into app data. The three id searches share parseIds and differ
 * only in the field read under items[].id, which is also the map key it goes under. The three
 * detail parsers walk the typed response's items and build one YouTubeVideo, YouTubeChannel or
 * YouTubePlaylist for each. Parse failures are logged through ErrorLogger instead of thrown.
 */
package com.dalrelix.colorseverywhere.model.youtubev3;

import com.dalrelix.colorseverywhere.model.YouTubeChannel;
import com.dalrelix.colorseverywhere.model.YouTubeFile;
import com.dalrelix.colorseverywhere.model.YouTubePlaylist;
import com.dalrelix.colorseverywhere.model.YouTubeVideo;
import com.dalrelix.colorseverywhere.networking.response.DetailedVideoListResponse;
import com.dalrelix.colorseverywhere.networking.response.DetailedVideoListResponse.DetailedVideo;
import com.dalrelix.colorseverywhere.networking.response.PlaylistListResponse;
import com.dalrelix.colorseverywhere.networking.response.PlaylistListResponse.PlaylistItem;
import com.dalrelix.colorseverywhere.networking.response.VideoListResponse;
import com.dalrelix.colorseverywhere.networking.response.VideoListResponse.Video;
import com.dalrelix.colorseverywhere.util.ErrorLogger;
import com.dalrelix.colorseverywhere.util.TimeUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Reads YouTube Data API v3 replies. The id searches give a map with the comma-joined ids under
 * their key (absent when the reply holds none) and the next page token; the detail replies give
 * lists of YouTubeFile, or null when the reply can't be read.
 */
public class YouTubeV3Parser {

	/**
	 * Each of these names is both the JSON field read and a key of the map that parseIds returns.
	 */
	public static final String VIDEO_ID_KEY = "videoId";
	public static final String CHANNEL_ID_KEY = "channelId";
	public static final String PLAYLIST_ID_KEY = "playlistId";
	public static final String NEXT_PAGE_TOKEN = "nextPageToken";

	public static LinkedHashMap<String, Object> parseIdResults(String json) {
		return parseIds(json, VIDEO_ID_KEY);
	}

	public static LinkedHashMap<String, Object> parseChannelIdResults(String json) {
		return parseIds(json, CHANNEL_ID_KEY);
	}

	public static LinkedHashMap<String, Object> parsePlaylistIdResults(String json) {
		return parseIds(json, PLAYLIST_ID_KEY);
	}

	/**
	 * Reads items[].id.{idKey} and nextPageToken of a search reply; the key names are those of
	 * the JSON.
	 */
	private static LinkedHashMap<String, Object> parseIds(String json, String idKey) {
		// Insertion order puts the id entry, when present, before the page token.
		LinkedHashMap<String, Object> results = new LinkedHashMap<>();
		try {
			JSONObject response = new JSONObject(json);
			// A missing items array, id object or id field throws and is caught below; for
			// example, an item whose id holds channelId when videoId was asked for aborts the
			// whole parse.
			JSONArray items = response.getJSONArray("items");
			ArrayList<String> ids = new ArrayList<>();
			for (int i = 0; i < items.length(); i++) {
				ids.add(items.getJSONObject(i).getJSONObject("id").getString(idKey));
			}
			// A reply with zero items still stores its page token, but gets no id key.
			if (!ids.isEmpty()) {
				results.put(idKey, YTAccountV3Parser.getVideoIdString(ids));
			}
			// A reply without a token stores null under the key.
			results.put(NEXT_PAGE_TOKEN, response.optString(NEXT_PAGE_TOKEN, null));
		} catch (Exception ex) {
			// The map comes back empty on any failure, since both entries are put only after every
			// item has been read.
			ErrorLogger.log(ex);
		}
		return results;
	}

	/**
	 * @param ytFile the video the results are related to; it is left out of them. Null for a
	 *               plain search.
	 */
	public static ArrayList<YouTubeFile> parseVideoResults(DetailedVideoListResponse response, YouTubeFile ytFile) {
		try {
			ArrayList<YouTubeFile> videos = new ArrayList<>();
			for (DetailedVideo item : response.getItems()) {
				String videoId = item.getId();
				// The video the results relate to is dropped: with ytFile id abc, a reply holding
				// abc, def and ghi yields def and ghi.
				if (ytFile != null && videoId.equals(ytFile.getId())) {
					continue;
				}
				String duration = TimeUtils.isoDurationToSecondsText(item.getContentDetails().getDuration());
				videos.add(new YouTubeVideo(videoId, item.getSnippet().getTitle(), duration, item.getSnippet().getChannelTitle(),
						item.getSnippet().getThumbnails().getDefaultThumbnail().getUrl(), item.getStatistics().getViewCount(),
						String.format("https://www.youtube.com/watch?v=%s", videoId), 0, ""));
			}
			return videos;
		} catch (Exception ex) {
			// A missing nested object, such as absent statistics, throws inside the loop, so the
			// caller gets null rather than the items parsed so far.
			ErrorLogger.log(ex);
		}
		return null;
	}

	public static ArrayList<YouTubeFile> parseChannelsResults(VideoListResponse response) {
		try {
			ArrayList<YouTubeFile> channels = new ArrayList<>();
			for (Video item : response.getItems()) {
				channels.add(new YouTubeChannel(item.getId(), item.getSnippet().getTitle(), item.getStatistics().getVideoCount(),
						item.getSnippet().getPublishedAt(), item.getSnippet().getThumbnails().getDefaultThumbnail().getUrl()));
			}
			return channels;
		} catch (Exception ex) {
			// As above, one unreadable item makes the whole result null.
			ErrorLogger.log(ex);
		}
		return null;
	}

	public static ArrayList<YouTubeFile> parsePlaylistsResults(PlaylistListResponse response) {
		try {
			ArrayList<YouTubeFile> playlists = new ArrayList<>();
			for (PlaylistItem item : response.getItems()) {
				playlists.add(new YouTubePlaylist(item.getId(), item.getSnippet().getTitle(), item.getContentDetails().getItemCount(),
						item.getSnippet().getPublishedAt(), item.getSnippet().getThumbnails().getDefaultThumbnail().getUrl()));
			}
			return playlists;
		} catch (Exception ex) {
			// Here too any failure returns null, never a partial list.
			ErrorLogger.log(ex);
		}
		return null;
	}
}
