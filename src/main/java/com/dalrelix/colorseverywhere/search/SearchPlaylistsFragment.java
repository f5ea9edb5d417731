/*
 * Shows playlist results for a search text in a RecyclerView list. onActivityCreated restores the
 * text and list from saved state or from the arguments, finds the views, and starts a
 * playlist-ordered search through SearchManager2, passing a handler this class builds. That
 * handler moves onto the UI thread, appends the results and builds the adapter or shows the
 * no-results text, then hides the loader. Tapping a row opens the inner playlist screen. Menu
 * items and player updates go to that screen only while it is shown.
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

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalrelix.colorseverywhere.R;
import com.dalrelix.colorseverywhere.adapter.SearchPlaylistAdapter2;
import com.dalrelix.colorseverywhere.login.GuiManager;
import com.dalrelix.colorseverywhere.login.SearchManager2;
import com.dalrelix.colorseverywhere.login.SearchManager3;
import com.dalrelix.colorseverywhere.model.YouTubeFile;
import com.millennialmedia.internal.utils.EnvironmentUtils;
import com.tuyenmonkey.mkloader.MKLoader;

import java.util.ArrayList;

/**
 * FRAGMENT For Search Playlists Tab
 */

public class SearchPlaylistsFragment extends Fragment implements SearchPlaylistAdapter2.SearchItemClickListener{

	private RecyclerView recyclerView;
	private MKLoader progressBar;
	private TextView noResultsText;
	/**
	 * Each search replaces it.
	 */
	private Handler handler;
	private ArrayList<YouTubeFile> playlists = new ArrayList<YouTubeFile>();
	private SearchPlaylistAdapter2 adapter;
	private String searchText = "";

	/**
	 * Key for the parcelable result list in both the saved-state bundle and the arguments bundle;
	 * the videos tab uses the same string.
	 */
	private static String FILES_ARRAY_KEY = "FILES_ARRAY_KEY";
	public static String SEARCH_TEXT_KEY = "SEARCH_TEXT_KEY";

	public static SearchPlaylistsFragment newInstance() {
		SearchPlaylistsFragment fragment = new SearchPlaylistsFragment();
		return fragment;
	}

	/**
	 * Saves the search text and the current results under the same keys that onActivityCreated() reads back. Null
	 * fields are skipped, so their keys stay absent.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (outState != null) {

			if (searchText != null)
				outState.putString(SEARCH_TEXT_KEY, searchText);

			if (playlists != null)
				outState.putParcelableArrayList(FILES_ARRAY_KEY, playlists);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflating with a null parent means layout attributes on the root of
		// search_playlist_layout are not applied from a container.
		View v = inflater.inflate(R.layout.search_playlist_layout, null);
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
	 
	    // With no saved state, values come from the getArguments() bundle; otherwise they come from the saved
	    // one. A missing key keeps the default of empty text or an empty list.
	    if (savedInstanceState == null) {

			if (this.getArguments().containsKey(SEARCH_TEXT_KEY)) {
				searchText = this.getArguments().getString(SEARCH_TEXT_KEY);
			}
			if (this.getArguments().containsKey(FILES_ARRAY_KEY)) {
				playlists = this.getArguments().getParcelableArrayList(FILES_ARRAY_KEY);
			}
	    } else {

			if (savedInstanceState.containsKey(SEARCH_TEXT_KEY)) {
				searchText = savedInstanceState.getString(SEARCH_TEXT_KEY);
			}
			if (savedInstanceState.containsKey(FILES_ARRAY_KEY)) {
				playlists = savedInstanceState.getParcelableArrayList(FILES_ARRAY_KEY);
			}
		}

		// Views are looked up in the whole activity, not in this fragment's view, so these ids
		// must be unique there, because findViewById returns the first match.
		recyclerView = GuiManager.getInstance().getActivity()
				.findViewById(R.id.search_playlist_listview);

		progressBar = GuiManager.getInstance().getActivity()
				.findViewById(R.id.search_playlists_progress_bar);

		noResultsText = GuiManager.getInstance().getActivity()
				.findViewById(R.id.search_playlists_no_results_textview);

		// Runs on every creation, so a restore with non-empty text searches again rather than only
		// showing the saved list.
		searchPlaylists();
	}

	public void handleMenuItem(MenuItem item) {
		
		// Forwards only while the inner playlist screen exists and is marked shown; otherwise the
		// item is ignored.
		if (GuiManager.getInstance().getSearchInnerFragment() != null &&
				GuiManager.getInstance().searchInnerPlaylistShown)
			GuiManager.getInstance().getSearchInnerFragment().onMenuItemSelected(item);
	}
	
	private void searchPlaylists() {

		// With empty text no request is made, and a restored list is not displayed, since only the
		// handler builds the adapter.
		if (!searchText.equals("")) {
			
			// Clearing first keeps new results from being appended to a restored or earlier list.
			playlists.clear();
			setLoading(true);
			SearchManager2.getInstance().search(searchText, createSearchHandler(), SearchManager3.SearchOrder.PLAYLISTS, SearchManager2.searchQuery);
		}
	}

	private Handler createSearchHandler() {
		handler = new Handler() {
			@Override
			public void handleMessage(final Message message) {

				// Handler messages are moved onto the activity's UI thread before views or the
				// list are touched.
				GuiManager.getInstance().getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {

						// A non-null but empty list still goes to showResults, giving an empty
						// list with the no-results text left hidden.
						if (message.obj != null &&
								GuiManager.getInstance().getActivity() != null) {
							playlists.addAll((ArrayList)message.obj);
							showResults();
						} else {
							noResultsText.setVisibility(View.VISIBLE);
						}

						// Runs in both branches, so the loader is hidden after every reply.
						setLoading(false);
					}

				});
			}
		};

		return handler;
	}

	private void showResults() {
		// Skipped when the fragment has no context or the list view was not found; otherwise a new
		// adapter and layout manager are set on each call.
		if (recyclerView != null && playlists != null && this.getContext() != null) {
			adapter = new SearchPlaylistAdapter2(this.getActivity(), playlists, SearchPlaylistAdapter2.SearchType.SEARCH_PLAYLISTS, this);
			LinearLayoutManager horizontalLayoutManagaer
					= new LinearLayoutManager(EnvironmentUtils.getApplicationContext());
			recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL));
			recyclerView.setLayoutManager(horizontalLayoutManagaer);
			recyclerView.setItemAnimator(new DefaultItemAnimator());
			recyclerView.setAdapter(adapter);
		}
	}
	
	private void setLoading(boolean isLoading) {
		
		// A null progress bar means the views were not found, and nothing changes. Showing the
		// loader also hides the no-results text; hiding it leaves that text as the handler set it.
		if (progressBar != null) {
			
			if (isLoading) {
				noResultsText.setVisibility(View.GONE);
				progressBar.setVisibility(View.VISIBLE);
			} else {
				progressBar.setVisibility(View.GONE);
			}
		}
	}
	
	public void notifyPlayerUpdate() {
		
		// Refreshes the inner playlist screen only while it is shown.
		if (GuiManager.getInstance().searchInnerPlaylistShown &&
				GuiManager.getInstance().getSearchInnerFragment() != null)
			GuiManager.getInstance().getSearchInnerFragment().refresh();
	}

	@Override
	public void onItemClick(YouTubeFile file, int position) {

		// Opens the tapped playlist in the inner playlist screen; the position is not used.
		GuiManager.getInstance().openSearchInnerPlaylist(file);
	}
}
