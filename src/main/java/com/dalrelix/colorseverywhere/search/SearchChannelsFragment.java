/*
 * Shows YouTube channel search results for a query and opens a channel's inner playlist when one
 * is tapped. On creation it takes the query and any earlier list from its arguments or saved
 * state, finds its views in the activity, and starts a channel search through SearchManager2. A
 * new Handler receives the result list, adds it to the shared channels list and builds the
 * RecyclerView adapter, or shows the no-results text. The query and the list are saved with the
 * instance state.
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
import com.dalrelix.colorseverywhere.login.SearchManager2;
import com.dalrelix.colorseverywhere.login.SearchManager3;
import com.dalrelix.colorseverywhere.login.GuiManager;
import com.dalrelix.colorseverywhere.model.YouTubeFile;
import com.millennialmedia.internal.utils.EnvironmentUtils;
import com.tuyenmonkey.mkloader.MKLoader;

import java.util.ArrayList;

public class SearchChannelsFragment extends Fragment implements SearchPlaylistAdapter2.SearchItemClickListener {

    /**
     * Public because SearchFragment uses it to put the query into this fragment's arguments; the
     * same key is used for the saved instance state.
     */
    public static String searchTextKey = "SEARCH_TEXT_KEY";
    private static String filesArrayKey = "FILES_ARRAY_KEY";

    private RecyclerView channelsList;
    private MKLoader progressLoader;
    private TextView noResultsText;
    private Handler channelsHandler;

    /**
     * Shared by the result handler, which appends to it, and by the adapter, which reads it; a
     * restore from arguments or saved state replaces the whole object.
     */
    private ArrayList<YouTubeFile> channels = new ArrayList<>();
    private SearchPlaylistAdapter2 channelsAdapter;
    /**
     * An empty string means loadChannels starts no search.
     */
    private String searchText = "";

    public static SearchChannelsFragment newInstance() {
        SearchChannelsFragment p = new SearchChannelsFragment();
        return p;
    }

    public SearchChannelsFragment() {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            if (searchText != null) {
                outState.putString(searchTextKey, searchText);
            }
            if (channels != null) {
                outState.putParcelableArrayList(filesArrayKey, channels);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.search_channels_layout, null);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Arguments are read only on first creation and saved state after that. Views are looked
        // up in the activity rather than in the inflated root. loadChannels then clears any
        // restored list and searches again whenever the query is non-empty.
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState == null) {
            // Only getting access to this data on first creation
            if (getArguments().containsKey(SearchChannelsFragment.searchTextKey)) {
                searchText = getArguments().getString(SearchChannelsFragment.searchTextKey);
            }
            if (getArguments().containsKey(filesArrayKey)) {
                channels = getArguments().getParcelableArrayList(filesArrayKey);
            }
        } else {
            if (savedInstanceState.containsKey(SearchChannelsFragment.searchTextKey)) {
                searchText = savedInstanceState.getString(SearchChannelsFragment.searchTextKey);
            }
            if (savedInstanceState.containsKey(filesArrayKey)) {
                channels = savedInstanceState.getParcelableArrayList(filesArrayKey);
            }
        }
        channelsList = GuiManager.getInstance().getActivity().findViewById(R.id.search_channels_listview);
        progressLoader = GuiManager.getInstance().getActivity().findViewById(R.id.search_channels_progress_bar);
        noResultsText = GuiManager.getInstance().getActivity().findViewById(R.id.search_channels_no_results_textview);
        loadChannels();
    }

    public void handleMenuItem(MenuItem item) {
        // Forwards the menu item only when an inner playlist fragment exists and GuiManager marks
        // it as shown; otherwise the item is ignored.
        if (GuiManager.getInstance().getSearchInnerFragment() != null && GuiManager.getInstance().searchInnerPlaylistShown) {
            GuiManager.getInstance().getSearchInnerFragment().onMenuItemSelected(item);
        }
    }

    /**
     * With an empty query nothing happens: the list stays as it is, the loader stays hidden and
     * the no-results text is untouched. Clearing before the search makes the handler's addAll
     * start from an empty list.
     */
    private void loadChannels() {
        if (!searchText.equals("")) {
            // Clear the current list, if any
            channels.clear();
            setLoading(true);
            SearchManager2.getInstance().search(searchText, createHandler(), SearchManager3.SearchOrder.CHANNELS, SearchManager2.searchQuery);
        }
    }

    private Handler createHandler() {
        // A new handler is made for every search and stored in the field, replacing the
        // previous one. A non-null msg.obj is treated as the result list. A null obj, or no
        // activity, shows the no-results text. The loader is hidden either way.
        channelsHandler = new Handler() {
            public void handleMessage(Message msg) {
                // process incoming messages here
                if (msg.obj != null && GuiManager.getInstance().getActivity() != null) {
                    channels.addAll((ArrayList<YouTubeFile>) msg.obj);
                    populateList();
                } else {
                    noResultsText.setVisibility(View.VISIBLE);
                }
                setLoading(false);
            }
        };

        return channelsHandler;
    }

    /**
     * Builds a fresh adapter over the shared channels list each time a result arrives. The null
     * checks skip the work when the list view was not found or the fragment is no longer attached
     * to a context.
     */
    private void populateList() {
        if (channelsList != null && channels != null && getContext() != null) {
            channelsAdapter = new SearchPlaylistAdapter2(getActivity(), channels, SearchPlaylistAdapter2.SearchType.SEARCH_CHANNELS, this);

            LinearLayoutManager llm = new LinearLayoutManager(EnvironmentUtils.getApplicationContext());
            channelsList.addItemDecoration(new DividerItemDecoration(channelsList.getContext(), DividerItemDecoration.VERTICAL));
            channelsList.setLayoutManager(llm);
            channelsList.setItemAnimator(new DefaultItemAnimator());
            channelsList.setAdapter(channelsAdapter);
        }
    }

    /**
     * Acts only when the loader view was found. Starting a load hides the no-results text so an
     * earlier empty result does not linger; ending a load leaves that text as the handler set it.
     */
    private void setLoading(boolean loading) {
        if (progressLoader != null) {
            if (loading) {
                noResultsText.setVisibility(View.GONE);
                progressLoader.setVisibility(View.VISIBLE);
            } else {
                progressLoader.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Only refreshes the inner playlist fragment when it is flagged as shown and exists; the
     * channel list itself is not reloaded.
     */
    public void refreshResults() {
        if (GuiManager.getInstance().searchInnerPlaylistShown && GuiManager.getInstance().getSearchInnerFragment() != null) GuiManager.getInstance().getSearchInnerFragment().refresh();
    }

    @Override
    public void onItemClick(YouTubeFile file, int pos) {
        GuiManager.getInstance().openSearchInnerPlaylist(file);
    }
}
