/*
 * Turns JSON text into lists of video, channel and playlist model objects. Each public method
 * parses a JSON array, or a single object for one playlist, and reads fixed keys. It skips entries
 * without an id or title and builds the matching model object. Any exception is logged and null is
 * returned instead of a partial list. The video parsers clean the view text and convert the length
 * to whole seconds; parseNewVideos also drops videos already in a given list and flags cached
 * ones.
 */
package com.dalrelix.colorseverywhere.model;

import java.util.ArrayList;
import java.util.HashMap;

import com.dalrelix.colorseverywhere.login.PlaylistDatabase;
import com.dalrelix.colorseverywhere.util.AndroidUtils;
import com.dalrelix.colorseverywhere.util.ErrorLogger;
import org.json.JSONArray;
import org.json.JSONObject;

class VideoJsonParser {

	/**
	 * Each entry must carry videoId, views, length, title and artist: getString throws when a key
	 * is missing, which aborts the whole parse and returns null. The thumbnail and watch links are
	 * built from the video id.
	 */
	public static ArrayList<YouTubeFile> parseVideos(String response) {
		try {
			JSONArray array = new JSONArray(response);
			ArrayList<YouTubeFile> app = new ArrayList<>();

			for (int i = 0; i < array.length(); i++) {
				JSONObject json = array.getJSONObject(i);

				String videoid = json.getString("videoId");
				String viewcount = json.getString("views");
				String duration = json.getString("length");
				String title = json.getString("title");
				String uploader = json.getString("artist");

				if (!AndroidUtils.isNullOrEmpty(videoid) && !AndroidUtils.isNullOrEmpty(title)) {
					String thumbnail = String.format("http://i.ytimg.com/vi/%s/3.jpg", videoid);
					String link = String.format("https://www.youtube.com/watch?v=%s", videoid);

					// Removes the view word, so "1,234 views" becomes "1,234" and "No views"
					// becomes "". The plural is removed before the singular, otherwise the
					// trailing "s" would be left behind.
					String view_next = viewcount.replace(" views", "").replace(" view", "").replace(" Views", "")
							.replace(" View", "").replace("No", "");

					// An empty length is treated as "00:00", which yields 0 seconds.
					duration = AndroidUtils.isNotEmpty(duration) ? duration : "00:00";
					int duration_seconds = 0;
					// A length longer than five characters is read as three fields, so "1:02:03"
					// gives 3600 + 120 + 3 = 3723. Otherwise two fields are read, so "4:05" gives
					// 245.
					if (duration.length() > 5) { // longer than mm:ss, so h:mm:ss
						String[] parts = duration.split(":");
						int hour = Integer.parseInt(parts[0]);
						int minute = Integer.parseInt(parts[1]);
						int seconds = Integer.parseInt(parts[2]);
						duration_seconds = (hour * 3600) + (minute * 60) + seconds;
					} else {
						String[] parts = duration.split(":");

						int minute = Integer.parseInt(parts[0]);
						int seconds = Integer.parseInt(parts[1]);
						duration_seconds = (minute * 60) + seconds;
					}

					// The duration is passed as a string of seconds, and the favorite flag starts
					// at 0.
					app.add(new YouTubeVideo(videoid, title, Integer.toString(duration_seconds), uploader, thumbnail,
							view_next, link, 0, ""));
				}
			}
			// Skipped entries make the list shorter than the array, and an empty array gives an
			// empty list.
			return app;
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
		return null;
	}

	/**
	 * Needs id, title, image and count on every entry; the count text is passed through unchanged
	 * and the fourth field is left empty.
	 */
	public static ArrayList<YouTubeChannel> parseChannels(String response) {
		try {
			JSONArray array = new JSONArray(response);
			ArrayList<YouTubeChannel> app = new ArrayList<>();
			for (int i = 0; i < array.length(); i++) {
				JSONObject json = array.getJSONObject(i);

				String id = json.getString("id");
				String title = json.getString("title");
				String image = json.getString("image");
				String videoCount = json.getString("count");

				if (!AndroidUtils.isNullOrEmpty(id) && !AndroidUtils.isNullOrEmpty(title)) {
					app.add(new YouTubeChannel(id, title, videoCount, "", image));
				}

			}
			return app;
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
		return null;
	}

	/**
	 * Same as parseChannels but also requires firstvideo, which becomes playlistKey only when
	 * non-empty.
	 */
	public static ArrayList<YouTubePlaylist> parsePlaylists(String response) {
		try {
			JSONArray array = new JSONArray(response);
			ArrayList<YouTubePlaylist> app = new ArrayList<>();
			for (int i = 0; i < array.length(); i++) {
				JSONObject json = array.getJSONObject(i);

				String id = json.getString("id");
				String title = json.getString("title");
				String image = json.getString("image");
				String videoCount = json.getString("count");
				String key = json.getString("firstvideo");

				if (!AndroidUtils.isNullOrEmpty(id) && !AndroidUtils.isNullOrEmpty(title)) {
					YouTubePlaylist item = new YouTubePlaylist(id, title, videoCount, "", image);
					if (!AndroidUtils.isNullOrEmpty(key)) {
						item.playlistKey = key;
					}
					app.add(item);
				}

			}
			return app;
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
		return null;
	}

	/**
	 * Returns whether the list already holds a video with the given id, to
	 * avoid duplicates.
	 */
	private static boolean containsVideo(ArrayList<YouTubeFile> videos, String videoid) {
		// Linear scan with a case-insensitive match, so oldVideos must not be null and the cost
		// grows with its size.
		for (YouTubeFile yt : videos) {
			if (yt.getId().equalsIgnoreCase(videoid)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns a map with "lastVideo" (the id of the last video added), "fullCount" (new entries
	 * seen) and "array" (the videos kept).
	 */
	public static HashMap<String, Object> parseNewVideos(String response, ArrayList<YouTubeFile> oldVideos) {
		try {

			JSONArray array = new JSONArray(response);

			ArrayList<YouTubeFile> top_array = new ArrayList<>();

			String nextToken = "";

			int results_got = 0;

			for (int i = 0; i < array.length(); i++) {
				JSONObject json = array.getJSONObject(i);

				String videoid = json.getString("videoId");
				String viewcount = json.getString("views");
				String duration = json.getString("length");
				String title = json.getString("title");
				String uploader = json.getString("artist");

				if (!AndroidUtils.isNullOrEmpty(videoid) && (!AndroidUtils.isNullOrEmpty(title))) {
					if (!containsVideo(oldVideos, videoid)) {
						// Counted before the deleted-video check, so fullCount can exceed the list
						// size: three new entries with one "[Deleted video]" give fullCount 3 and
						// two videos.
						results_got++;

						if (!title.equalsIgnoreCase("[Deleted video]")) {

							String thumbnail = String.format("http://i.ytimg.com/vi/%s/3.jpg", videoid);
							String link = String.format("https://www.youtube.com/watch?v=%s", videoid);

							String view_next = viewcount.replace(" views", "").replace(" view", "")
									.replace(" Views", "").replace(" View", "").replace("No", "");

							duration = duration instanceof String && !AndroidUtils.isNullOrEmpty(duration) ? duration
									: "00:00";
							int duration_seconds = 0;
							if (duration.length() > 5) { // longer than mm:ss, so h:mm:ss
								String[] parts = duration.split(":");
								int hour = Integer.parseInt(parts[0]);
								int minute = Integer.parseInt(parts[1]);
								int seconds = Integer.parseInt(parts[2]);
								duration_seconds = (hour * 3600) + (minute * 60) + seconds;
							} else {
								String[] parts = duration.split(":");
								int minute = Integer.parseInt(parts[0]);
								int seconds = Integer.parseInt(parts[1]);
								duration_seconds = (minute * 60) + seconds;
							}

							YouTubeFile one_video = new YouTubeVideo(videoid, title,
									Integer.toString(duration_seconds), uploader, thumbnail, view_next, link, 0, "");

							// Videos the playlist database reports as cached are flagged as
							// favorites before being added.
							if (PlaylistDatabase.getInstance().isVideoCached(one_video)) {
								one_video.setIsInFavorite(1);
							}
							top_array.add(one_video);

							// Overwritten on each added video, so it ends as the last kept id; it
							// stays "" if nothing was added.
							nextToken = videoid;
						}
					}
				}

			}

			HashMap<String, Object> hashObj = new HashMap<>();
			hashObj.put("lastVideo", nextToken);
			hashObj.put("fullCount", results_got);
			hashObj.put("array", top_array);
			return hashObj;

		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
		return null;

	}

	/**
	 * Parses one playlist object and returns null when its id is empty. A missing title falls back
	 * to the given name, so "Rock" gives "Rock Playlist".
	 */
	public static YouTubePlaylist parsePlaylist(String response, String name) {
		try {
			JSONObject json = new JSONObject(response);

			String id = json.getString("id");
			String title = json.getString("title");
			String image = json.getString("image");
			String videoCount = json.getString("count");
			String key = json.getString("firstvideo");

			if (AndroidUtils.isNullOrEmpty(id)) {
				return null;
			} else {
				title = AndroidUtils.isNullOrEmpty(title) ? (name + " Playlist") : title;
				// The image is replaced by the first video's thumbnail when it is empty or the
				// count is "-1".
				image = (AndroidUtils.isNullOrEmpty(image) || videoCount.equals("-1"))
						? (String.format("http://i.ytimg.com/vi/%s/3.jpg", key)) : image;
				YouTubePlaylist pl = new YouTubePlaylist(id, title, videoCount, "", image);
				if (!AndroidUtils.isNullOrEmpty(key)) {
					pl.playlistKey = key;
				}
				return pl;
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
		return null;
	}

	/**
	 * Like parseVideos, but the thumbnail and link come from the "image" and "href" keys instead
	 * of being built from the id, so both keys must be present.
	 */
	public static ArrayList<YouTubeFile> parseVideosWithThumbs(String response) {
		try {
			JSONArray array = new JSONArray(response);
			ArrayList<YouTubeFile> app = new ArrayList<>();

			for (int i = 0; i < array.length(); i++) {
				JSONObject json = array.getJSONObject(i);

				String videoid = json.getString("videoId");
				String viewcount = json.getString("views");
				String duration = json.getString("length");
				String title = json.getString("title");
				String uploader = json.getString("artist");
				String thumbnail = json.getString("image");
				String link = json.getString("href");

				if (!AndroidUtils.isNullOrEmpty(videoid) && !AndroidUtils.isNullOrEmpty(title)) {

					String view_next = viewcount.replace(" views", "").replace(" view", "").replace(" Views", "")
							.replace(" View", "").replace("No", "");

					duration = AndroidUtils.isNotEmpty(duration) ? duration : "00:00";
					int duration_seconds = 0;
					if (duration.length() > 5) { // longer than mm:ss, so h:mm:ss
						String[] parts = duration.split(":");
						int hour = Integer.parseInt(parts[0]);
						int minute = Integer.parseInt(parts[1]);
						int seconds = Integer.parseInt(parts[2]);
						duration_seconds = (hour * 3600) + (minute * 60) + seconds;
					} else {
						String[] parts = duration.split(":");

						int minute = Integer.parseInt(parts[0]);
						int seconds = Integer.parseInt(parts[1]);
						duration_seconds = (minute * 60) + seconds;
					}

					app.add(new YouTubeVideo(videoid, title, Integer.toString(duration_seconds), uploader, thumbnail,
							view_next, link, 0, ""));
				}
			}
			return app;
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
		return null;
	}

}
