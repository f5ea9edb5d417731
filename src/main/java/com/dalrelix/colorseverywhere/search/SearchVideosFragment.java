/*
 * Shows video results for a search text and lets the user play them, open playlists, or act on one
 * through a menu. onActivityCreated restores the text and list, finds the views and starts a
 * relevance-ordered search. That search's handler runs on the UI thread, fills the list, may
 * insert an update cell at index 0 and a playlist cell at index 1, then builds the adapter. A
 * second request fills the playlist cell, falling back from the channel fetch to the web loader.
 * Tapping a real playlist fetches its items through a third handler and plays them, while the
 * shared loader and no-results text follow each request.
 */
package com.dalrelix.colorseverywhere.search;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalrelix.colorseverywhere.R;
import com.dalrelix.colorseverywhere.login.AnalyticsManager;
import com.dalrelix.colorseverywhere.login.GuiManager;
import com.dalrelix.colorseverywhere.login.PlaylistDatabase;
import com.dalrelix.colorseverywhere.login.PlaylistQueue;
import com.dalrelix.colorseverywhere.login.PlayerManager;
import com.dalrelix.colorseverywhere.login.SearchManager2;
import com.dalrelix.colorseverywhere.login.SearchManager3;
import com.dalrelix.colorseverywhere.login.ServerManager;
import com.dalrelix.colorseverywhere.login.StoragePaths;
import com.dalrelix.colorseverywhere.model.WebSearchLoader;
import com.dalrelix.colorseverywhere.model.YouTubeFile;
import com.dalrelix.colorseverywhere.model.YouTubePlaylist;
import com.dalrelix.colorseverywhere.model.YouTubeVideo;
import com.dalrelix.colorseverywhere.model.youtubev3.YouTubeSearchV3;
import com.dalrelix.colorseverywhere.util.AppUtils;
import com.dalrelix.colorseverywhere.adapter.VideoListAdapter2;
import com.millennialmedia.internal.utils.EnvironmentUtils;
import com.tuyenmonkey.mkloader.MKLoader;

import java.util.ArrayList;

/**
 * Fragment for Search Videos Tab
 *
 */
public class SearchVideosFragment extends Fragment implements VideoListAdapter2.ItemClickListener {
	private RecyclerView recyclerView;
	private MKLoader progressBar;
	private TextView noResultsText;
	/**
	 * Each new request replaces the matching handler.
	 */
	private Handler searchHandler;
	/**
	 * Built anew for each tapped playlist; its reply plays the fetched items.
	 */
	private Handler playlistItemsHandler;
	/**
	 * Built anew by each fetchPlaylistInfo call, the fallback call included, and used to fill the
	 * playlist cell at index 1.
	 */
	private Handler playlistHandler;
	private ArrayList<YouTubeFile> videos = new ArrayList<YouTubeFile>();
	private VideoListAdapter2 adapter;
	private String searchText = "";

	/**
	 * Same string as the playlists tab uses; read from the arguments or the saved-state bundle.
	 */
	private static String FILES_ARRAY_KEY = "FILES_ARRAY_KEY";
	public static String SEARCH_TEXT_KEY = "SEARCH_TEXT_KEY";

	public static SearchVideosFragment newInstance() {
		SearchVideosFragment fragment = new SearchVideosFragment();
		return fragment;
	}

	/**
	 * Saves the search text and results under the keys onActivityCreated() reads back. Null fields are skipped.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (outState != null) {

			if (searchText != null)
				outState.putString(SEARCH_TEXT_KEY, searchText);

			if (videos != null)
				outState.putParcelableArrayList(FILES_ARRAY_KEY, videos);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.search_videos_layout, null);
		return v;
	}

	/**
	 * Asks the adapter to refresh its cached-state data; does nothing before the first results
	 * have built an adapter.
	 */
	public void refreshAdapter() {
		if (adapter != null) {
			adapter.refreshCachedState();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// With no saved state, values come from the getArguments() bundle; otherwise from the saved one. A
		// missing key keeps the empty default.
		if (savedInstanceState == null) {

			if (this.getArguments().containsKey(SEARCH_TEXT_KEY)) {
				searchText = this.getArguments().getString(SEARCH_TEXT_KEY);
			}
			if (this.getArguments().containsKey(FILES_ARRAY_KEY)) {
				videos = this.getArguments().getParcelableArrayList(FILES_ARRAY_KEY);
			}
		} else {

			if (savedInstanceState.containsKey(SEARCH_TEXT_KEY)) {
				searchText = savedInstanceState.getString(SEARCH_TEXT_KEY);
			}
			if (savedInstanceState.containsKey(FILES_ARRAY_KEY)) {
				videos = savedInstanceState.getParcelableArrayList(FILES_ARRAY_KEY);
			}
		}

		// Views come from the whole activity, so these ids must be unique within it, because
		// findViewById returns the first match.
		recyclerView = GuiManager.getInstance().getActivity()
				.findViewById(R.id.search_videos_listview);

		progressBar = GuiManager.getInstance().getActivity()
				.findViewById(R.id.search_videos_progress_bar);

		noResultsText = GuiManager.getInstance().getActivity()
				.findViewById(R.id.search_videos_no_results_textview);

		// Runs on each creation, so a restore with non-empty text clears the saved list and
		// searches again.
		searchVideos();
	}

	public void handleMenuItem(MenuItem item) {

		// Matches literal menu titles, so renaming a title string stops its case from matching; an
		// unknown title is ignored.
		switch (item.getTitle().toString()) {

			case "Add to Now Playing":
				// Queueing is skipped while the player is on a top-100 video.
				if (!PlayerManager.getInstance().isTop100Video()) {
					PlaylistQueue.getInstance().addToQueue(getSelectedVideo());
				}
				break;

			case "Add to Playlist":
				GuiManager.getInstance().openAddToPlaylist(getSelectedVideo());
				break;

			case "Delete Cached file":
				// Deletion runs only for a video the database reports as cached.
				if (PlaylistDatabase.getInstance().isVideoCached(getSelectedVideo())) {
					deleteCachedFile(getSelectedVideo());
				}
				break;

			case "Share":
				AppUtils.shareSong(GuiManager.getInstance().getActivity(), getSelectedVideo());
				break;
		}
	}

	public YouTubeFile getSelectedVideo() {
		// The context position indexes the list as shown, so header cells at index 0 or 1 count. A
		// long-press must have set it before this runs.
		return videos.get(adapter.getContextPosition());
	}

	private void deleteCachedFile(YouTubeFile video) {

		// The image URL field is used as the cached file path. The file is removed, the favorite
		// flag set to 0 and the URL emptied, and the row is saved before the playlist with this
		// video's id is opened.
		StoragePaths.getInstance().deleteFile(video.getImageUrl());
		video.setIsInFavorite(0);
		video.setImageUrl("");
		PlaylistDatabase.getInstance().updateVideo(video);

		GuiManager.getInstance().openPlaylist(video.getId());
	}

	private void searchVideos() {

		// Empty text sends no request.
		if (!searchText.equals("")) {

			videos.clear();
			setLoading(true);
			SearchManager2.getInstance().search(searchText, createSearchHandler(), SearchManager3.SearchOrder.RELEVANCE, SearchManager2.searchQuery);
		}
	}

	private void addPlaylistHeader() {

		// Needs both the server flag and the Html search source. Example: results [A, B] become
		// [A, P, B], or [U, P, A, B] if the update cell went in first, so the cell sits at index
		// 1, where fetchPlaylistInfo writes.
		if (ServerManager.getInstance().isPlaylistCellEnabled() &&
				SearchManager2.getInstance().getSearchSource() == SearchManager2.SearchSource.Html) {
			// The "-1" id is what onItemClick checks to switch to the Playlists tab instead of
			// fetching items.
			YouTubePlaylist playlistHeaderCell = new YouTubePlaylist("-1", searchText + " Playlist", "-1", "-1", "-1");
			videos.add(1, playlistHeaderCell);
			fetchPlaylistInfo(true, SearchManager3.SearchOrder.PLAYLISTS);
		}
	}

	private void addUpdateHeader() {

		// Added only when the server's special flag is set; the four server values fill its
		// thumbnail, counter, subtitle and duration.
		if (ServerManager.getInstance().isSpecialFlag()) {
			// Marker cell that opens a link instead of playing when clicked
			YouTubeVideo updateHeaderCell = new YouTubeVideo();
			updateHeaderCell.setTitle("updatecell");
			updateHeaderCell.setThumbnail(ServerManager.getInstance().getAdsOrderL());
			updateHeaderCell.setCounter(ServerManager.getInstance().getAdsOrderM());
			updateHeaderCell.setSubtitle(ServerManager.getInstance().getAdsOrderO());
			updateHeaderCell.setDuration(ServerManager.getInstance().getAdsOrderN());
			videos.add(0, updateHeaderCell);
		}
	}

	private Handler createSearchHandler() {
		searchHandler = new Handler() {
			@Override
			public void handleMessage(final Message message) {

				GuiManager.getInstance().getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {

						// A missing or empty list, or no activity, shows the no-results text and
						// skips both header cells.
						if (message.obj != null &&
								((ArrayList) message.obj).size() != 0 &&
								GuiManager.getInstance().getActivity() != null) {
							videos.addAll((ArrayList)message.obj);

							// The update cell must be inserted before the playlist cell, or the
							// playlist cell would not end up at index 1.
							addUpdateHeader();
							addPlaylistHeader();
							setupRecyclerView();
						} else {
							noResultsText.setVisibility(View.VISIBLE);
						}

						setLoading(false);
					}

				});
			}
		};

		return searchHandler;
	}

	private Handler createPlaylistItemsHandler() {
		playlistItemsHandler = new Handler() {
			@Override
			public void handleMessage(final Message message) {

				GuiManager.getInstance().getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {

						// A playlist with no items shows a short toast instead of playing.
						if (message.obj != null &&
								((ArrayList) message.obj).size() != 0 &&
								GuiManager.getInstance().getActivity() != null) {

							ArrayList importedFiles = (ArrayList)message.obj;
							SearchManager3.getInstance().playFiles(importedFiles);
						} else {

							Toast.makeText(GuiManager.getInstance().getActivity(),
									R.string.search_no_songs_in_playlist, Toast.LENGTH_SHORT).show();
						}

						setLoading(false);
					}

				});
			}
		};

		return playlistItemsHandler;
	}

	private void fetchPlaylistInfo(final boolean isJson, final SearchManager3.SearchOrder searchOrder) {

		playlistHandler = new Handler() {
			@Override
			public void handleMessage(final Message message) {

				GuiManager.getInstance().getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {

						// The channel path reads a parcelable from the message data. The web
						// loader path reads a list from message.obj and uses only its first
						// playlist.
						if (isJson) {
							YouTubePlaylist playlist = message.getData().getParcelable(WebSearchLoader.VIDEO_PLAYLIST_EXTRA);

							// On success the cell at index 1 is updated in place and the adapter
							// refreshed, not rebuilt.
							if (playlist != null &&
									GuiManager.getInstance().getActivity() != null) {
								((YouTubePlaylist) videos.get(1)).copyFrom(playlist);
								refreshAdapter();
							} else {
								// Fall back to the web search loader
								fetchPlaylistInfo(false, SearchManager3.SearchOrder.PLAYLISTS);
							}

						} else {

							ArrayList playlists = (ArrayList)message.obj;

							if (playlists != null &&
									playlists.size() != 0 &&
									GuiManager.getInstance().getActivity() != null) {
								YouTubePlaylist playlist = (YouTubePlaylist) playlists.get(0);

								// Checks that the playlist cell can still be at index 1 before
								// copying into it.
								if (videos != null && videos.size() >= 2) {
									((YouTubePlaylist) videos.get(1)).copyFrom(playlist);
									refreshAdapter();
								}
							}
						}
					}

				});
			}
		};

		// The handler is assigned before the request starts. The web loader asks for 5 results, of
		// which only the first is used.
		if (isJson) {
			SearchManager2.getInstance().fetchChannel(playlistHandler, searchText);
		} else {
			new WebSearchLoader(playlistHandler, searchOrder, false).search(searchText, 5);
		}
	}

	private void setupRecyclerView() {

		// Skipped when the fragment has no context or the list view is missing; each call creates
		// a new adapter and layout manager.
		if (recyclerView != null && videos != null && this.getContext() != null) {
			adapter = new VideoListAdapter2(this.getActivity(), videos, VideoListAdapter2.ListType.SEARCH, false, this);
			LinearLayoutManager horizontalLayoutManagaer
					= new LinearLayoutManager(EnvironmentUtils.getApplicationContext());
			recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL));
			recyclerView.setLayoutManager(horizontalLayoutManagaer);
			recyclerView.setItemAnimator(new DefaultItemAnimator());
			recyclerView.setAdapter(adapter);
		}
	}

	@Override
	public void onItemClick(YouTubeFile file, int position) {

		if (file instanceof YouTubeVideo) {

			// A video whose id is "updatecell" opens its counter text as a URL; any other video
			// plays through SearchManager3.
			if (file.getId().equals("updatecell")) {
				AppUtils.openUrl(file.getCounterText(), GuiManager.getInstance().getActivity());
			} else {
				SearchManager3.getInstance().playFile(file);
			}
		} else if (file instanceof YouTubePlaylist) {

			YouTubePlaylist playlist = (YouTubePlaylist)file;
			String playlistId = playlist.getId();

			if (playlistId.equals("-1")) {
				((SearchFragment)GuiManager.getInstance().getFragment(GuiManager.SEARCH_TAB)).triggerPlaylistsTab();
			} else {

				// Fetches up to 50 items of the tapped playlist with its playlistKey; the loader
				// stays shown until playlistItemsHandler replies.
				new YouTubeSearchV3(createPlaylistItemsHandler()).startFetchPlaylistItems(
						playlist.getId(), playlist.playlistKey, 50);
				setLoading(true);
			}

			// Logged for every playlist tap, the header cell included.
			AnalyticsManager.instance.eventCustom("playlist_in_search");
		}
	}

	private void setLoading(boolean isLoading) {

		if (progressBar != null) {

			// Showing the loader hides the no-results text; hiding it leaves that text as the last
			// handler set it.
			if (isLoading) {
				noResultsText.setVisibility(View.GONE);
				progressBar.setVisibility(View.VISIBLE);
			} else {
				progressBar.setVisibility(View.GONE);
			}
		}
	}
}
