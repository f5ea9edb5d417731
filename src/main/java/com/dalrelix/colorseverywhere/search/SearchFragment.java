/*
 * Hosts the search screen: the search bar, up to four result tabs, the query history list and a
 * content area that holds one result fragment at a time. Query text, search order, history and
 * restore flags live in the SearchManager3 singleton, which this fragment reads and updates; views
 * are found through GuiManager's activity. Submitting a query, tapping a history entry or
 * switching tabs stores the query in SearchManager3 and replaces the content area with a new
 * fragment for the current order. The contentVisible flag switches between the history list and
 * the content area and is saved across recreation. SearchManager3 state must be restored before
 * the views are bound so that history and order are available.
 */
package com.dalrelix.colorseverywhere.search;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import androidx.fragment.app.FragmentTransaction;
import com.dalrelix.colorseverywhere.R;
import com.dalrelix.colorseverywhere.login.GuiManager;
import com.dalrelix.colorseverywhere.login.RequestQueueHolder;
import com.dalrelix.colorseverywhere.login.ServerManager;
import com.dalrelix.colorseverywhere.login.SearchManager3;
import com.dalrelix.colorseverywhere.model.MySearchView;
import com.dalrelix.colorseverywhere.util.AppUtils;
import com.dalrelix.colorseverywhere.util.ErrorLogger;

public class SearchFragment extends Fragment implements View.OnClickListener, SearchManager3.SearchHistoryListener {

    /**
     * Bundle key for contentVisible; SearchManager3 writes its own entries into the same bundle.
     */
    private static String contentVisibilityKey = "CONTENT_LAYOUT_VISIBILITY_KEY";
    /**
     * True while search results are shown instead of the history list; it also decides what the
     * clear button does.
     */
    private boolean contentVisible = false;

    private LinearLayout tabsHeaderLayout;
    private RelativeLayout searchBarLayout;
    private Button relevanceButton;
    private Button viewCountButton;
    private Button playlistsButton;
    private Button channelsButton;
    private Button clearButton;
    private FrameLayout contentLayout;
    private ListView historyList;
    private MySearchView searchView;
    private TextView historyEmptyText;
    private ArrayAdapter<String> historyAdapter;

    public SearchFragment() {
    }

    public static SearchFragment newInstance() {
        SearchFragment p = new SearchFragment();
        return p;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            outState.putBoolean(contentVisibilityKey, contentVisible);
        }
        SearchManager3.getInstance().saveState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.search_fragment, null);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        SearchManager3.getInstance().restoreState(savedInstanceState, this);
        if (savedInstanceState != null) {
            contentVisible = savedInstanceState.getBoolean(contentVisibilityKey, false);
        }

        bindViews();
        setContentVisible(contentVisible);

        if (SearchManager3.getInstance().getSearchOrder() != null) {
            updateTabHighlight(SearchManager3.getInstance().getSearchOrder());
        }
    }

    /**
     * When the server's segmented array is non-empty, all four tabs are hidden and each entry
     * re-shows one: "0" relevance, "1" playlists, "2" channels, "3" view count; other strings are
     * ignored. For example {"0","2"} leaves only the relevance and channels tabs. A null or empty
     * array leaves the tabs as laid out. Hidden tabs still get click listeners.
     */
    private void bindViews() {
        searchBarLayout = GuiManager.getInstance().getActivity().findViewById(R.id.search_bar_layout);
        clearButton = GuiManager.getInstance().getActivity().findViewById(R.id.search_header_clear_button);
        relevanceButton = GuiManager.getInstance().getActivity().findViewById(R.id.search_header_relevance_button);
        playlistsButton = GuiManager.getInstance().getActivity().findViewById(R.id.search_header_playlists_button);
        channelsButton = GuiManager.getInstance().getActivity().findViewById(R.id.search_header_channels_button);
        viewCountButton = GuiManager.getInstance().getActivity().findViewById(R.id.search_header_viewcount_button);
        if (ServerManager.getInstance().getSegmentedArray() != null && ServerManager.getInstance().getSegmentedArray().length != 0) {
            relevanceButton.setVisibility(View.GONE);
            playlistsButton.setVisibility(View.GONE);
            channelsButton.setVisibility(View.GONE);
            viewCountButton.setVisibility(View.GONE);
            for (String string: ServerManager.getInstance().getSegmentedArray()) {
                if (string.equalsIgnoreCase("0")) {
                    relevanceButton.setVisibility(View.VISIBLE);
                } else if (string.equalsIgnoreCase("1")) {
                    playlistsButton.setVisibility(View.VISIBLE);
                } else if (string.equalsIgnoreCase("2")) {
                    channelsButton.setVisibility(View.VISIBLE);
                } else if (string.equalsIgnoreCase("3")) {
                    viewCountButton.setVisibility(View.VISIBLE);
                }
            }
        }
        contentLayout = GuiManager.getInstance().getActivity().findViewById(R.id.search_content_layout);
        tabsHeaderLayout = GuiManager.getInstance().getActivity().findViewById(R.id.search_tabs_header_layout);
        historyEmptyText = GuiManager.getInstance().getActivity().findViewById(R.id.search_history_empty_text);
        searchView = GuiManager.getInstance().getActivity().findViewById(R.id.search_view);
        GuiManager.getInstance().setupSearchView(searchView);

        relevanceButton.setOnClickListener(this);
        playlistsButton.setOnClickListener(this);
        channelsButton.setOnClickListener(this);
        viewCountButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);

        historyList = GuiManager.getInstance().getActivity().findViewById(R.id.search_history_listview);
        // A tapped entry becomes the query and is searched at once.
        historyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View arg1, int pos,
                                    long arg3) {
                // The flag is raised before setQuery, and setQuery is passed false so it does not
                // submit; the search is then started directly through runSearch.
                MySearchView.programmaticQueryChange = true;
                searchView.setQuery(SearchManager3.getInstance().getHistoryItems().get(pos), false);
                SearchManager3.getInstance().notifyHistoryChanged();
                runSearch(SearchManager3.getInstance().getHistoryItems().get(pos));
                SearchManager3.getInstance().showHistoryItem(SearchManager3.getInstance().getHistoryItems().get(pos));
                AppUtils.hideKeyboard(searchView);
                GuiManager.getInstance().clearSearchFocus();
            }
        });

        updateHistory();
    }

    /**
     * The adapter wraps SearchManager3's history list itself, so later changes only need
     * notifyDataSetChanged in onHistoryChanged. A null or empty history shows the empty text
     * instead and leaves any old adapter in place. Any exception is logged and swallowed.
     */
    public void updateHistory() {
        try {
            if (SearchManager3.getInstance().getHistoryItems() != null && SearchManager3.getInstance().getHistoryItems().size() > 0) {
                historyEmptyText.setVisibility(View.GONE);
                // History is marked as showing only when SearchManager3 has not been restored from
                // state, so a restored results view is not switched back to history.
                if (!SearchManager3.getInstance().restored) SearchManager3.getInstance().setHistoryShowing(true);
                historyAdapter = new ArrayAdapter<String>(GuiManager.getInstance().getActivity(), android.R.layout.simple_list_item_1, android.R.id.text1, SearchManager3.getInstance().getHistoryItems());
                historyList.setAdapter(historyAdapter);
            } else {
                historyEmptyText.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    /**
     * May run before bindViews, so the button is looked up if the field is still null.
     * performClick goes through onClick, which switches tabs only when the order is not already
     * PLAYLISTS.
     */
    public void triggerPlaylistsTab() {
        if (playlistsButton == null) playlistsButton = GuiManager.getInstance().getActivity().findViewById(R.id.search_header_playlists_button);
        playlistsButton.performClick();
    }

    @Override
    public void onClick(View view) {
        SearchManager3.getInstance().notifyHistoryChanged();
        switch (view.getId()) {
            case R.id.search_header_clear_button:
                onClearClicked();
                break;
            case R.id.search_header_relevance_button:
                // Each tab acts only when its order differs from the current one, so tapping the
                // selected tab again does not reload. The order must be set before showResultsFor,
                // because that method picks the fragment from the stored order and reruns the
                // stored query.
                if (SearchManager3.getInstance().getSearchOrder() != SearchManager3.SearchOrder.RELEVANCE) {
                    updateTabHighlight(SearchManager3.SearchOrder.RELEVANCE);
                    SearchManager3.getInstance().setSearchOrder(SearchManager3.SearchOrder.RELEVANCE);
                    showResultsFor(SearchManager3.getInstance().getQuery());
                }
                break;
            case R.id.search_header_playlists_button:
                if (SearchManager3.getInstance().getSearchOrder() != SearchManager3.SearchOrder.PLAYLISTS) {
                    updateTabHighlight(SearchManager3.SearchOrder.PLAYLISTS);
                    SearchManager3.getInstance().setSearchOrder(SearchManager3.SearchOrder.PLAYLISTS);
                    showResultsFor(SearchManager3.getInstance().getQuery());
                }
                break;
            case R.id.search_header_channels_button:
                if (SearchManager3.getInstance().getSearchOrder() != SearchManager3.SearchOrder.CHANNELS) {
                    updateTabHighlight(SearchManager3.SearchOrder.CHANNELS);
                    SearchManager3.getInstance().setSearchOrder(SearchManager3.SearchOrder.CHANNELS);
                    showResultsFor(SearchManager3.getInstance().getQuery());
                }
                break;
            case R.id.search_header_viewcount_button:
                if (SearchManager3.getInstance().getSearchOrder() != SearchManager3.SearchOrder.VIEW_COUNT) {
                    updateTabHighlight(SearchManager3.SearchOrder.VIEW_COUNT);
                    SearchManager3.getInstance().setSearchOrder(SearchManager3.SearchOrder.VIEW_COUNT);
                    showResultsFor(SearchManager3.getInstance().getQuery());
                }
                break;
        }
    }

    /**
     * The same button does two jobs: with results shown it returns to history, otherwise it
     * empties the history.
     */
    private void onClearClicked() {
        if (contentVisible) {
            resetSearch();
        } else {
            clearHistory();
        }
    }

    private void clearHistory() {
        SearchManager3.getInstance().clearHistory();
    }

    /**
     * Marks history as showing so that the next submitQuery or runSearch passes its check even for
     * a repeated query.
     */
    private void resetSearch() {
        SearchManager3.getInstance().setHistoryShowing(true);
        SearchManager3.getInstance().setHistoryVisible(false);
        GuiManager.getInstance().clearSearchFocus();
    }

    /**
     * The selected tab gets the down drawable and app_blue text and the other three get the up
     * drawable and dark_grey text. At most one branch matches; a null order changes nothing.
     */
    private void updateTabHighlight(SearchManager3.SearchOrder type) {
        if (type == SearchManager3.SearchOrder.RELEVANCE) {
            relevanceButton.setBackgroundResource(R.drawable.border_button_down_flat);
            playlistsButton.setBackgroundResource(R.drawable.border_button_up_flat);
            channelsButton.setBackgroundResource(R.drawable.border_button_up_flat);
            viewCountButton.setBackgroundResource(R.drawable.border_button_up_flat);
            relevanceButton.setTextColor(GuiManager.getInstance().getActivity().getResources().getColor(R.color.app_blue));
            playlistsButton.setTextColor(GuiManager.getInstance().getActivity().getResources().getColor(R.color.dark_grey));
            channelsButton.setTextColor(GuiManager.getInstance().getActivity().getResources().getColor(R.color.dark_grey));
            viewCountButton.setTextColor(GuiManager.getInstance().getActivity().getResources().getColor(R.color.dark_grey));

        }
        if (type == SearchManager3.SearchOrder.PLAYLISTS) {
            relevanceButton.setBackgroundResource(R.drawable.border_button_up_flat);
            playlistsButton.setBackgroundResource(R.drawable.border_button_down_flat);
            channelsButton.setBackgroundResource(R.drawable.border_button_up_flat);
            viewCountButton.setBackgroundResource(R.drawable.border_button_up_flat);
            relevanceButton.setTextColor(GuiManager.getInstance().getActivity().getResources().getColor(R.color.dark_grey));
            playlistsButton.setTextColor(GuiManager.getInstance().getActivity().getResources().getColor(R.color.app_blue));
            channelsButton.setTextColor(GuiManager.getInstance().getActivity().getResources().getColor(R.color.dark_grey));
            viewCountButton.setTextColor(GuiManager.getInstance().getActivity().getResources().getColor(R.color.dark_grey));
        }
        if (type == SearchManager3.SearchOrder.CHANNELS) {
            relevanceButton.setBackgroundResource(R.drawable.border_button_up_flat);
            playlistsButton.setBackgroundResource(R.drawable.border_button_up_flat);
            channelsButton.setBackgroundResource(R.drawable.border_button_down_flat);
            viewCountButton.setBackgroundResource(R.drawable.border_button_up_flat);
            relevanceButton.setTextColor(GuiManager.getInstance().getActivity().getResources().getColor(R.color.dark_grey));
            playlistsButton.setTextColor(GuiManager.getInstance().getActivity().getResources().getColor(R.color.dark_grey));
            channelsButton.setTextColor(GuiManager.getInstance().getActivity().getResources().getColor(R.color.app_blue));
            viewCountButton.setTextColor(GuiManager.getInstance().getActivity().getResources().getColor(R.color.dark_grey));
        }
        if (type == SearchManager3.SearchOrder.VIEW_COUNT) {
            relevanceButton.setBackgroundResource(R.drawable.border_button_up_flat);
            playlistsButton.setBackgroundResource(R.drawable.border_button_up_flat);
            channelsButton.setBackgroundResource(R.drawable.border_button_up_flat);
            viewCountButton.setBackgroundResource(R.drawable.border_button_down_flat);
            relevanceButton.setTextColor(GuiManager.getInstance().getActivity().getResources().getColor(R.color.dark_grey));
            playlistsButton.setTextColor(GuiManager.getInstance().getActivity().getResources().getColor(R.color.dark_grey));
            channelsButton.setTextColor(GuiManager.getInstance().getActivity().getResources().getColor(R.color.dark_grey));
            viewCountButton.setTextColor(GuiManager.getInstance().getActivity().getResources().getColor(R.color.app_blue));
        }
    }

    /**
     * The field is updated even when the views are not bound yet, so the value saved in
     * onSaveInstanceState stays correct. The null checks allow a call before bindViews.
     */
    public void setContentVisible(boolean visible) {
        this.contentVisible = visible;
        if (visible) {
            if (contentLayout != null) contentLayout.setVisibility(View.VISIBLE);
            if (historyList != null) historyList.setVisibility(View.GONE);
        } else {
            if (contentLayout != null) contentLayout.setVisibility(View.GONE);
            if (historyList != null) historyList.setVisibility(View.VISIBLE);
        }
    }

    public void submitQuery(String query) {
        // Read as (non-empty and different from the stored query) or history showing. For example,
        // resubmitting "cats" while "cats" results are shown does nothing, but the same query
        // while history is showing searches again.
        if (!query.equals("") && !query.equals(SearchManager3.getInstance().getQuery()) || SearchManager3.getInstance().isHistoryShowing()) {
            SearchManager3.getInstance().setHistoryShowing(false);
            setContentVisible(true);
            // Show new results for the current tab
            showResultsFor(query);
        }
    }

    public void runSearch(String query) {
        // Unlike submitQuery, a non-empty query runs even when it equals the stored one, so a
        // tapped history entry always reloads. An empty query runs only while history is showing.
        if (!query.equals("") || SearchManager3.getInstance().isHistoryShowing()) {
            SearchManager3.getInstance().setHistoryShowing(false);
            setContentVisible(true);
            // Show new results for the current tab
            showResultsFor(query);
        }
    }

    /**
     * The query is stored before dispatch so that later tab switches reuse it. Only one order can
     * match, so only one fragment replaces the content.
     */
    private void showResultsFor(String query) {
        SearchManager3.getInstance().setQuery(query);
        // Show relevance results
        if (SearchManager3.getInstance().getSearchOrder() == SearchManager3.SearchOrder.RELEVANCE) {
            showRelevanceResults(query);
        }
        // Show playlists
        if (SearchManager3.getInstance().getSearchOrder() == SearchManager3.SearchOrder.PLAYLISTS) {
            showPlaylistResults(query);
        }
        // Show channels
        if (SearchManager3.getInstance().getSearchOrder() == SearchManager3.SearchOrder.CHANNELS) {
            showChannelResults(query);
        }
        // Show view count results
        if (SearchManager3.getInstance().getSearchOrder() == SearchManager3.SearchOrder.VIEW_COUNT) {
            showViewCountResults(query);
        }
    }

    /**
     * Each show method builds a new result fragment with the query in its arguments under that
     * fragment's own key. replace removes whatever result fragment was in the content area.
     */
    private void showRelevanceResults(String query) {
        FragmentTransaction transaction = GuiManager.getInstance().getActivity().getSupportFragmentManager().beginTransaction();
        SearchVideosFragment osf = SearchVideosFragment.newInstance();
        Bundle args = new Bundle();
        args.putString(SearchVideosFragment.SEARCH_TEXT_KEY, query);
        osf.setArguments(args);
        transaction.replace(R.id.search_content_layout, osf);
        transaction.commit();
    }

    private void showPlaylistResults(String query) {
        FragmentTransaction transaction = GuiManager.getInstance().getActivity().getSupportFragmentManager().beginTransaction();
        SearchPlaylistsFragment spf = SearchPlaylistsFragment.newInstance();
        Bundle args = new Bundle();
        args.putString(SearchPlaylistsFragment.SEARCH_TEXT_KEY, query);
        spf.setArguments(args);
        transaction.replace(R.id.search_content_layout, spf);
        transaction.commit();
    }

    private void showChannelResults(String query) {
        FragmentTransaction transaction = GuiManager.getInstance().getActivity().getSupportFragmentManager().beginTransaction();
        SearchChannelsFragment scf = SearchChannelsFragment.newInstance();
        Bundle args = new Bundle();
        args.putString(SearchChannelsFragment.searchTextKey, query);
        scf.setArguments(args);
        transaction.replace(R.id.search_content_layout, scf);
        transaction.commit();
    }

    private void showViewCountResults(String query) {
        FragmentTransaction transaction = GuiManager.getInstance().getActivity().getSupportFragmentManager().beginTransaction();
        SearchViewCountFragment scf = SearchViewCountFragment.newInstance();
        Bundle args = new Bundle();
        args.putString(SearchViewCountFragment.searchTextKey, query);
        scf.setArguments(args);
        transaction.replace(R.id.search_content_layout, scf);
        transaction.commit();
    }

    /**
     * Uses the integer order index, not the enum, and casts whatever fragment is in the content
     * area to the type for that index. The view count fragment takes the item through
     * handleContextItem. The method returns true for any item.
     */
    public boolean dispatchMenuItem(MenuItem item) {
        if (SearchManager3.getInstance().getSearchOrderIndex() == SearchManager3.RELEVANCE) {
            SearchVideosFragment svf = (SearchVideosFragment) getFragmentManager().findFragmentById(R.id.search_content_layout);
            svf.handleMenuItem(item);
        }
        if (SearchManager3.getInstance().getSearchOrderIndex() == SearchManager3.PLAYLISTS) {
            SearchPlaylistsFragment spf = (SearchPlaylistsFragment) getFragmentManager().findFragmentById(R.id.search_content_layout);
            spf.handleMenuItem(item);
        }
        if (SearchManager3.getInstance().getSearchOrderIndex() == SearchManager3.CHANNELS) {
            SearchChannelsFragment scf = (SearchChannelsFragment) getFragmentManager().findFragmentById(R.id.search_content_layout);
            scf.handleMenuItem(item);
        }
        if (SearchManager3.getInstance().getSearchOrderIndex() == SearchManager3.VIEWCOUNT) {
            SearchViewCountFragment svcf = (SearchViewCountFragment) getFragmentManager().findFragmentById(R.id.search_content_layout);
            svcf.handleContextItem(item);
        }
        return true;
    }

    @Override
    public void onStop() {
        super.onStop();
        RequestQueueHolder.getRequestQueue().cancelAll(RequestQueueHolder.suggestionCacheKey);
        RequestQueueHolder.getRequestQueue().cancelAll(RequestQueueHolder.videoSearchCacheKey);

        GuiManager.getInstance().hideProgress();
    }

    /**
     * Chooses by the fragment's actual class rather than by the stored order, and each result type
     * has its own refresh method.
     */
    public void refreshCurrentFragment() {
        if (getFragmentManager() != null) {
            Fragment currentFragment = getFragmentManager().findFragmentById(R.id.search_content_layout);
            if (currentFragment instanceof SearchVideosFragment) {
                SearchVideosFragment svf = (SearchVideosFragment) getFragmentManager().findFragmentById(R.id.search_content_layout);
                svf.refreshAdapter();
            }
            if (currentFragment instanceof SearchPlaylistsFragment) {
                SearchPlaylistsFragment spf = (SearchPlaylistsFragment) getFragmentManager().findFragmentById(R.id.search_content_layout);
                spf.notifyPlayerUpdate();
            }
            if (currentFragment instanceof SearchChannelsFragment) {
                SearchChannelsFragment scf = (SearchChannelsFragment) getFragmentManager().findFragmentById(R.id.search_content_layout);
                scf.refreshResults();
            }
            if (currentFragment instanceof SearchViewCountFragment) {
                SearchViewCountFragment svcf = (SearchViewCountFragment) getFragmentManager().findFragmentById(R.id.search_content_layout);
                svcf.refreshAdapter();
            }
        }
    }

    public Button getClearButton() {
        return clearButton;
    }

    public TextView getHistoryEmptyText() { return historyEmptyText; }

    @Override
    public void onHistoryChanged() {
        if (historyAdapter != null) {
            historyAdapter.notifyDataSetChanged();
        } else {
            updateHistory();
        }
    }
}
