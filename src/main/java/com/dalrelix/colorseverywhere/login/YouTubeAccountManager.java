package com.dalrelix.colorseverywhere.login;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dalrelix.colorseverywhere.model.AddToPlaylistTask;
import com.dalrelix.colorseverywhere.model.UnsubscribeTask;
import com.dalrelix.colorseverywhere.model.CreatePlaylistTask;
import com.dalrelix.colorseverywhere.model.DeletePlaylistTask;
import com.dalrelix.colorseverywhere.model.Playlist;
import com.dalrelix.colorseverywhere.model.PlaylistRenameTask;
import com.dalrelix.colorseverywhere.model.SubscribeTask;
import com.dalrelix.colorseverywhere.model.YouTubeFile;
import com.dalrelix.colorseverywhere.model.youtubev3.YTAccountV3Parser;
import com.dalrelix.colorseverywhere.networking.HttpClient;
import com.dalrelix.colorseverywhere.networking.NetworkExecutors;
import com.dalrelix.colorseverywhere.networking.UserAgents;
import com.dalrelix.colorseverywhere.networking.response.ChannelListResponse;
import com.dalrelix.colorseverywhere.networking.response.PlaylistItemsResponse;
import com.dalrelix.colorseverywhere.networking.response.PlaylistPageResponse;
import com.dalrelix.colorseverywhere.networking.response.TitleListResponse;
import com.dalrelix.colorseverywhere.playlistmanager.ChannelManager;
import com.dalrelix.colorseverywhere.playlistmanager.PlaylistManager3;
import com.dalrelix.colorseverywhere.search.InnerPlaylistFragment;
import com.dalrelix.colorseverywhere.util.ErrorLogger;
import com.google.gson.Gson;

import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The YouTube account of the API login type. Sign-in asks Google's OAuth token service for an
 * access token with the client id and secret that the app config carries (stored here through
 * setPlaylistPageToken / setVideoPageToken). The account's playlists, feeds and subscriptions are
 * read from the YouTube Data API with that token; changes run as the tasks in model/, and a task
 * answered 401 comes back through a …WithAuth method, which gets a new token and runs it again.
 */
public class YouTubeAccountManager {

	/**
	 * YouTube ids of the account feed rows. They are stored in the playlists table like a playlist
	 * id, so they must not look like one.
	 */
	public static final String uploadPlaylistTag = "uploads";
	public static final String subscriptionsPlaylistTag = "subscriptions";
	public static final String newSubscriptionPlaylistTag = "newsubscriptionvideos";
	public static final String recommendationsPlaylistTag = "recommendations";
	public static final String watchLaterPlaylistTag = "watchlater";
	public static final String historyPlaylistTag = "watchhistory";
	public static final String favoritesPlaylistTag = "favorites";

	/**
	 * Handler message codes. msgComplete is also what ChannelManager sends (what = 1).
	 */
	public static final int msgComplete = 1;
	public static final int msgChanged = 2;
	public static final int msgUnchanged = 3;

	public static final String subscriptionsUrlFormat = "https://www.googleapis.com/youtube/v3/subscriptions?part=snippet&access_token=%s";
	private static final String OAUTH_TOKEN_URL = "https://accounts.google.com/o/oauth2/token";
	private static final String USER_PLAYLISTS_URL = "https://www.googleapis.com/youtube/v3/playlists?part=snippet&mine=true&maxResults=50&access_token=%s";
	private static final String USER_CHANNEL_URL = "https://www.googleapis.com/youtube/v3/channels?part=contentDetails&mine=true&access_token=%s";
	private static final String PLAYLIST_ITEMS_URL = "https://www.googleapis.com/youtube/v3/playlistItems?part=snippet&maxResults=50&playlistId=%s&access_token=%s";

	private static YouTubeAccountManager instance;

	/**
	 * "" while signed out.
	 */
	public String accessToken;
	private String clientId = "";
	private String clientSecret = "";
	private String uploadToken;
	private String favoritesToken;

	private final Gson gson = new Gson();

	public static YouTubeAccountManager getInstance() {
		if (instance == null) {
			instance = new YouTubeAccountManager();
		}
		return instance;
	}

	private YouTubeAccountManager() {
		accessToken = PreferenceStore.getInstance().getStringWithDefault(PrefKeys.ACCESS_TOKEN_KEY, "");
		uploadToken = PreferenceStore.getInstance().getStringWithDefault(PrefKeys.UPLOAD_TOKEN_KEY, "");
		favoritesToken = PreferenceStore.getInstance().getStringWithDefault(PrefKeys.FAVORITES_TOKEN_KEY, "");
	}

	public boolean isLoggedIn() {
		return !accessToken.equals("");
	}

	/**
	 * Runs on a background thread, so the listener is called there: true after a token was issued
	 * (the account playlists are then loaded), false when the service refused or could not be
	 * reached.
	 */
	public void signIn(final InnerPlaylistFragment.SubscriptionCheckListener listener) {
		NetworkExecutors.THREAD_POOL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				boolean signedIn = requestAccessToken();
				if (signedIn) {
					loadAccountPlaylists();
				}
				listener.onCheckResult(signedIn);
			}
		});
	}

	/**
	 * Drops the token and the account's playlists and channels; the playlists header stops its
	 * spinner.
	 */
	public void signOut() {
		accessToken = "";
		PreferenceStore.getInstance().remove2(PrefKeys.ACCESS_TOKEN_KEY);
		ServerManager.getInstance().resetPlaylists();
		sendBroadcast("REMOVE_PROGRESS_BAR");
	}

	/**
	 * Reloads the account playlists with the current token.
	 */
	public void refreshPlaylists() {
		NetworkExecutors.THREAD_POOL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				loadAccountPlaylists();
			}
		});
	}

	/**
	 * Reloads the subscribed channels into ChannelManager. The handler, if any, gets msgChanged when
	 * channels were found and msgUnchanged otherwise.
	 */
	public void syncAllPlaylists(final Handler handler) {
		NetworkExecutors.THREAD_POOL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				ChannelManager.getInstance().clearChannels();
				int found = 0;
				String pageToken = "";
				do {
					PlaylistItemsResponse response = fetch(UrlBuilder.buildSubscriptionsUrl(accessToken, pageToken), PlaylistItemsResponse.class);
					if (response == null) {
						break;
					}
					found += ChannelManager.getInstance().parseChannels(response);
					pageToken = response.getNextPageToken();
				} while (!TextUtils.isEmpty(pageToken));

				if (handler != null) {
					Message msg = new Message();
					msg.what = found > 0 ? msgChanged : msgUnchanged;
					handler.sendMessage(msg);
				}
			}
		});
	}

	/**
	 * Loads the videos of an account playlist or feed, page by page from pageToken (null for the
	 * first page), into the playlist and the database. The handler gets msgComplete with the
	 * playlist's YouTube id, or with a null obj when nothing was loaded.
	 */
	public void loadPlaylistVideos(final Playlist playlist, final Handler handler, final String pageToken) {
		NetworkExecutors.THREAD_POOL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				String playlistId = playlist.getYoutubeId();
				if (playlistId.equals(uploadPlaylistTag)) {
					playlistId = uploadToken;
				} else if (playlistId.equals(favoritesPlaylistTag)) {
					playlistId = favoritesToken;
				}

				String token = pageToken;
				do {
					String url = String.format(PLAYLIST_ITEMS_URL, playlistId, accessToken);
					if (!TextUtils.isEmpty(token)) {
						url += "&pageToken=" + token;
					}
					HashMap<String, Object> page = YTAccountV3Parser.parseUserPlaylistsResponse(fetch(url, PlaylistPageResponse.class));
					ArrayList<String> ids = (ArrayList<String>) page.get("videoIdsArray");
					if (ids.size() > 0) {
						String detailsUrl = UrlBuilder.buildVideoDetailsUrl(SearchManager2.getInstance().getSearchApiKey(), YTAccountV3Parser.getVideoIdString(ids));
						ArrayList<YouTubeFile> files = YTAccountV3Parser.parseUserPlaylistsVideoResponse(
								HttpClient.getInstance().fetchVideoDetails(detailsUrl, UserAgents.DEFAULT_USER_AGENT));
						PlaylistDatabase.getInstance().insertVideos(files);
						// One at a time, so each row gets the next position.
						for (YouTubeFile file : files) {
							playlist.getFiles().add(file);
							PlaylistDatabase.getInstance().addVideoToPlaylist(playlist, file);
						}
					}
					token = (String) page.get("nextPageToken");
				} while (!TextUtils.isEmpty(token));

				Message msg = new Message();
				msg.what = msgComplete;
				msg.obj = playlist.getVideoCount() > 0 ? playlist.getLocalId() : null;
				handler.sendMessage(msg);
			}
		});
	}

	// Client id and secret of the OAuth client, as ServerManager stores them.

	public String getPlaylistPageToken() {
		return clientId;
	}

	public void setPlaylistPageToken(String clientId) {
		this.clientId = clientId;
	}

	public String getVideoPageToken() {
		return clientSecret;
	}

	public void setVideoPageToken(String clientSecret) {
		this.clientSecret = clientSecret;
	}

	/**
	 * Playlist id of the account's uploads feed.
	 */
	public void setUploadToken(String uploadToken) {
		this.uploadToken = uploadToken;
	}

	/**
	 * Playlist id of the account's favorites feed.
	 */
	public void setFavoritesToken(String favoritesToken) {
		this.favoritesToken = favoritesToken;
	}

	// Account changes

	public void addVideoToPlaylist(YouTubeFile video, Playlist playlist) {
		new AddToPlaylistTask(video, playlist).executeOnExecutor(NetworkExecutors.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Creates an account playlist named title and adds the video to it (none when video is null).
	 */
	public void createPlaylist(String title, YouTubeFile video) {
		new CreatePlaylistTask(video).executeOnExecutor(NetworkExecutors.THREAD_POOL_EXECUTOR, title);
	}

	public void renamePlaylist(Playlist playlist, String title) {
		new PlaylistRenameTask(playlist, title).executeOnExecutor(NetworkExecutors.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Deletes the account playlist.
	 */
	public void deletePlaylist(Playlist playlist) {
		new DeletePlaylistTask(playlist).executeOnExecutor(NetworkExecutors.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Subscribes the account to the channel.
	 */
	public void subscribe(YouTubeFile channel, InnerPlaylistFragment.SubscribeCallback callback) {
		new SubscribeTask(channel, callback).executeOnExecutor(NetworkExecutors.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Removes the account's subscription to the channel.
	 */
	public void unsubscribe(YouTubeFile channel, InnerPlaylistFragment.SubscribeCallback callback) {
		new UnsubscribeTask(channel, callback).executeOnExecutor(NetworkExecutors.THREAD_POOL_EXECUTOR);
	}

	// Retries after a 401: a new token, then the same task again.

	public void addVideoWithAuth(final YouTubeFile video, final Playlist playlist) {
		renewTokenAndRun(new Runnable() {
			@Override
			public void run() {
				addVideoToPlaylist(video, playlist);
			}
		});
	}

	public void createPlaylistWithAuth(final String title, final YouTubeFile video) {
		renewTokenAndRun(new Runnable() {
			@Override
			public void run() {
				createPlaylist(title, video);
			}
		});
	}

	public void deletePlaylistWithAuth(final Playlist playlist) {
		renewTokenAndRun(new Runnable() {
			@Override
			public void run() {
				deletePlaylist(playlist);
			}
		});
	}

	public void renamePlaylistWithAuth(final Playlist playlist, final String title) {
		renewTokenAndRun(new Runnable() {
			@Override
			public void run() {
				renamePlaylist(playlist, title);
			}
		});
	}

	public void subscribeWithAuth(final YouTubeFile channel, final InnerPlaylistFragment.SubscribeCallback callback) {
		renewTokenAndRun(new Runnable() {
			@Override
			public void run() {
				subscribe(channel, callback);
			}
		});
	}

	public void unsubscribeWithAuth(final YouTubeFile channel, final InnerPlaylistFragment.SubscribeCallback callback) {
		renewTokenAndRun(new Runnable() {
			@Override
			public void run() {
				unsubscribe(channel, callback);
			}
		});
	}

	/* Private Methods */

	/**
	 * Blocking. Asks the token service for an access token with the client id and secret and keeps
	 * it. Returns false when no token was issued.
	 */
	private boolean requestAccessToken() {
		try {
			HashMap<String, String> params = new HashMap<>();
			params.put("url", OAUTH_TOKEN_URL);
			params.put("Content-Type", "application/x-www-form-urlencoded");
			params.put("body", "grant_type=client_credentials"
					+ "&client_id=" + URLEncoder.encode(clientId, "UTF-8")
					+ "&client_secret=" + URLEncoder.encode(clientSecret, "UTF-8"));
			retrofit2.Response<String> response = HttpClient.getInstance().post(params);
			if (response != null && response.isSuccessful()) {
				accessToken = new JSONObject(response.body()).getString("access_token");
				PreferenceStore.getInstance().putString2(PrefKeys.ACCESS_TOKEN_KEY, accessToken);
				return true;
			}
		} catch (Exception e) {
			ErrorLogger.logException(e);
		}
		return false;
	}

	/**
	 * Blocking. Reads the account's playlists and its uploads / favorites feeds and puts them in
	 * PlaylistManager3, then refreshes the playlists screen. A failed read keeps the saved playlists.
	 */
	private void loadAccountPlaylists() {
		TitleListResponse titles = fetch(String.format(USER_PLAYLISTS_URL, accessToken), TitleListResponse.class);
		if (titles == null) {
			sendBroadcast("REMOVE_PROGRESS_BAR");
			return;
		}
		ArrayList<Playlist> playlists = YTAccountV3Parser.parseUserPlaylists(titles);
		YTAccountV3Parser.parseUserNativePlaylists(fetch(String.format(USER_CHANNEL_URL, accessToken), ChannelListResponse.class), playlists);
		PlaylistManager3.getInstance().replacePlaylists(playlists);
		sendBroadcast("REFRESH_PLAYLISTS");
	}

	/**
	 * Blocking GET of a YouTube Data API reply; null when the request failed. A read answered 401
	 * gets a new token once, as a change does, and is sent again with it.
	 */
	private <T> T fetch(String url, Class<T> type) {
		try {
			String expired = "access_token=" + accessToken;
			retrofit2.Response<String> response = HttpClient.getInstance().get(url);
			if (response != null && response.code() == 401 && requestAccessToken()) {
				response = HttpClient.getInstance().get(url.replace(expired, "access_token=" + accessToken));
			}
			return response != null ? gson.fromJson(response.body(), type) : null;
		} catch (Exception e) {
			ErrorLogger.logException(e);
			return null;
		}
	}

	/**
	 * The token request runs off the main thread; the task is started again on the main thread.
	 */
	private void renewTokenAndRun(final Runnable task) {
		NetworkExecutors.THREAD_POOL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				if (requestAccessToken()) {
					new Handler(Looper.getMainLooper()).post(task);
				}
			}
		});
	}

	private void sendBroadcast(String action) {
		LocalBroadcastManager.getInstance(GuiManager.getInstance().getActivity()).sendBroadcast(new Intent(action));
	}
}
