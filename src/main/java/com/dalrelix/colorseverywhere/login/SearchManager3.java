/*
 * Keeps the state behind the search screen: the saved search history, the chosen result order, the
 * current query and the dropdown suggestions under the search view. A single instance, made by
 * getInstance, loads the history from an XML file in the app directory and rewrites that file on
 * each change. saveState and restoreState carry the lists, the query and the order flags across
 * Bundle state saves. Suggestion lists arrive as Messages on the static handler, which builds a
 * cursor adapter for the search view. Clicks on a suggestion lead either to a new search plus a
 * history entry or to direct playback.
 */
package com.dalrelix.colorseverywhere.login;

import android.database.MatrixCursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;

import com.dalrelix.colorseverywhere.R;
import com.dalrelix.colorseverywhere.adapter.SuggestCursorAdapter;
import com.dalrelix.colorseverywhere.ui.list.HistoryFragment;
import com.dalrelix.colorseverywhere.model.MySearchView;
import com.dalrelix.colorseverywhere.model.YouTubeFile;
import com.dalrelix.colorseverywhere.search.SearchFragment;
import com.dalrelix.colorseverywhere.util.AndroidUtils;
import com.dalrelix.colorseverywhere.util.AppUtils;
import com.dalrelix.colorseverywhere.util.ErrorLogger;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;

import java.util.ArrayList;
import java.util.List;

public class SearchManager3 {
    /**
     * These integer indexes are returned by getSearchOrderIndex, one per order flag. The
     * SearchOrder enum also has a PUBLISHED value, which has no index here.
     */
    public static final int RELEVANCE = 0;
    public static final int PLAYLISTS = 1;
    public static final int CHANNELS = 2;
    public static final int VIEWCOUNT = 3;
    public static final int RELATED = 4;
    public final String localSource = "NO_LOCAL";
    private static final String TAG = "SearchManager";

    /**
     * Static and set only by initHandler; while it is null, notifyHistoryChanged drops its
     * message.
     */
    public static Handler handler;

    private static SearchManager3 instance;
    /**
     * Shared by every read and write of the history file, and created together with the instance
     * in getInstance.
     */
    private static XStream xstream;

    /**
     * Newest search first. addToHistory moves a repeated query to the front instead of adding a
     * second copy, and caps the list at 300 entries.
     */
    private ArrayList<String> historyItems;
    /**
     * Sent by notifyHistoryChanged as the suggestion list; in this class only the constructor and
     * restoreState assign it.
     */
    private ArrayList<String> tempSearchItems;
    private ArrayList<YouTubeFile> historyFiles;
    private ArrayList<YouTubeFile> suggestedFiles;

    private String query;

    /**
     * Bundle keys used by saveState and restoreState; each value is written and read under the
     * same key.
     */
    private static String historyKey = "ARRAY_LIST_SEARCH_HISTORY_KEY";
    private static String tempSearchKey = "ARRAY_LIST_TEMP_SEARCH_KEY";
    private static String totalSearchTextKey = "TOTAL_SEARCH_TEXT_KEY";
    private static String filesArrayKey = "FILES_ARRAY_KEY";
    private static String youTubeFilesListKey = "YOUTUBE_FILES_LIST_KEY";
    private static String historyShowingKey = "IS_HISTORY_SHOWING_KEY";

    private static String relevanceButtonKey = "IS_RELEVANCE_BUTTON_KEY";
    private static String playlistsButtonKey = "IS_PLAYLISTS_ABLE_BUTTON_KEY";
    private static String channelsButtonKey = "IS_CHANNELS_BUTTON_KEY";
    private static String viewCountButtonKey = "IS_VIEW_COUNT_BUTTON_KEY";

    /**
     * Four order flags. setSearchOrder sets exactly one of them, but the individual setters can
     * leave none or several set. The getters then report the first true flag in the order
     * relevance, playlists, channels, view count.
     */
    private boolean historyShowing;
    public boolean restored;

    private boolean relevanceSelected;
    private boolean playlistsSelected;
    private boolean channelsSelected;
    private boolean viewCountSelected;

    /**
     * Null lists and an empty query are left out of the Bundle, so restoreState keeps its current
     * fields for those keys. The five booleans are written every time.
     */
    public void saveState(final Bundle outState) {

        if (outState != null) {

            if (this.historyItems != null) outState.putStringArrayList(historyKey, historyItems);
            if (this.tempSearchItems != null) {
                outState.putStringArrayList(tempSearchKey, tempSearchItems);
            }
            if (!AndroidUtils.isNullOrEmpty(query)) {
                outState.putString(totalSearchTextKey, query);
            }
            if (this.historyFiles != null) {
                outState.putParcelableArrayList(filesArrayKey, historyFiles);
            }
            if (this.suggestedFiles != null) {
                outState.putParcelableArrayList(youTubeFilesListKey, suggestedFiles);
            }
            outState.putBoolean(historyShowingKey, historyShowing);
            outState.putBoolean(relevanceButtonKey, relevanceSelected);
            outState.putBoolean(playlistsButtonKey, playlistsSelected);
            outState.putBoolean(channelsButtonKey, channelsSelected);
            outState.putBoolean(viewCountButtonKey, viewCountSelected);
        }
    }

    /**
     * Only keys present in the Bundle overwrite fields, and missing booleans read as false.
     * restored is set only for a non-null Bundle, but the listener is stored either way.
     */
    public void restoreState(final Bundle savedInstanceState, SearchHistoryListener historyListener) {

        if (savedInstanceState != null) {

            if (savedInstanceState.containsKey(historyKey)) {
                this.historyItems = savedInstanceState.getStringArrayList(historyKey);
            }
            if (savedInstanceState.containsKey(tempSearchKey)) {
                this.tempSearchItems = savedInstanceState.getStringArrayList(tempSearchKey);
            }
            if (savedInstanceState.containsKey(totalSearchTextKey)) {
                this.query = savedInstanceState.getString(totalSearchTextKey);
            }
            if (savedInstanceState.containsKey(filesArrayKey)) {
                this.historyFiles = savedInstanceState.getParcelableArrayList(filesArrayKey);
            }
            if (savedInstanceState.containsKey(youTubeFilesListKey)) {
                this.suggestedFiles = savedInstanceState.getParcelableArrayList(youTubeFilesListKey);
            }
            this.historyShowing = savedInstanceState.getBoolean(historyShowingKey, false);
            this.relevanceSelected = savedInstanceState.getBoolean(relevanceButtonKey, false);
            this.playlistsSelected = savedInstanceState.getBoolean(playlistsButtonKey, false);
            this.channelsSelected = savedInstanceState.getBoolean(channelsButtonKey, false);
            this.viewCountSelected = savedInstanceState.getBoolean(viewCountButtonKey, false);

            this.restored = true;
        }

        this.historyListener = historyListener;

    }

    private AdapterView.OnItemClickListener itemClickListener;
    private SearchHistoryListener historyListener;

    public enum SearchOrder {
        RELEVANCE, PUBLISHED, VIEW_COUNT, PLAYLISTS, CHANNELS
    }

    /**
     * Starts with empty lists, an empty query and relevance as the only selected order, so
     * getSearchOrder reports RELEVANCE before any restore.
     */
    public SearchManager3() {
        this.historyItems = new ArrayList<String>();
        this.tempSearchItems = new ArrayList<String>();
        this.historyFiles = new ArrayList<YouTubeFile>();
        this.suggestedFiles = new ArrayList<YouTubeFile>();
        this.query = "";
        this.historyShowing = false;
        this.restored = false;

        relevanceSelected = true;
        playlistsSelected = false;
        channelsSelected = false;
        viewCountSelected = false;
    }

    /**
     * xstream is configured before loadHistory runs because loading parses with it. Only
     * the list ("list" is XStream's alias of List), String and null may be deserialized.
     */
    public static SearchManager3 getInstance() {
        if (instance == null) {
            instance = new SearchManager3();
            xstream = new XStream(new DomDriver());
            xstream.addPermission(NoTypePermission.NONE);
            xstream.addPermission(NullPermission.NULL);
            xstream.allowTypes(new Class[]{List.class, ArrayList.class, String.class});
            // loadHistory may replace the constructor's empty list with the list parsed from the
            // file.
            instance.loadHistory();
            // The item click listener is created once here and handed out by getItemClickListener.
            instance.initItemClickListener();
        }
        return instance;
    }

    public void initHandler() {
        // The no-argument Handler is bound to the looper of the thread that calls initHandler, so
        // messages are handled on that thread.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Bundle bundle = msg.getData();
                // A message without this key yields null and shows nothing, but the progress
                // indicator is hidden in either case.
                ArrayList<String> items = bundle.getStringArrayList(RequestQueueHolder.suggestionCacheKey);
                if (items != null) {
                    showSuggestions(items);
                }
                GuiManager.getInstance().hideProgress();
            }

        };

    }

    /**
     * Choosing any order hides the history. PUBLISHED matches no branch, so it hides the history
     * but leaves every flag as it was.
     */
    public void setSearchOrder(SearchOrder searchOrder) {
        historyShowing = false;

        if (searchOrder == SearchOrder.RELEVANCE) {
            relevanceSelected = true;
            playlistsSelected = false;
            channelsSelected = false;
            viewCountSelected = false;
        }

        if (searchOrder == SearchOrder.PLAYLISTS) {
            relevanceSelected = false;
            playlistsSelected = true;
            channelsSelected = false;
            viewCountSelected = false;
        }

        if (searchOrder == SearchOrder.CHANNELS) {
            relevanceSelected = false;
            playlistsSelected = false;
            channelsSelected = true;
            viewCountSelected = false;
        }
        if (searchOrder == SearchOrder.VIEW_COUNT) {
            relevanceSelected = false;
            playlistsSelected = false;
            channelsSelected = false;
            viewCountSelected = true;
        }

    }

    public SearchOrder getSearchOrder() {

        if (relevanceSelected) return SearchOrder.RELEVANCE;
        if (playlistsSelected) return SearchOrder.PLAYLISTS;
        if (channelsSelected) return SearchOrder.CHANNELS;
        if (viewCountSelected) return SearchOrder.VIEW_COUNT;

        // Reached only when no flag is set, which only the individual setters can bring about.
        return null;
    }

    public int getSearchOrderIndex() {
        if (relevanceSelected) return RELEVANCE;
        if (playlistsSelected) return PLAYLISTS;
        if (channelsSelected) return CHANNELS;
        if (viewCountSelected) return VIEWCOUNT;
        // -1 is returned in the same case in which getSearchOrder returns null.
        return -1;
    }

    /**
     * Rebuilds the dropdown from scratch on each call. It makes a MatrixCursor with the _id and
     * text columns that a SearchView cursor adapter expects, plus a parallel list of the same
     * strings.
     */
    private void showSuggestions(ArrayList<String> items) {

        MySearchView searchView = GuiManager.getInstance().getSearchView();

        if (searchView == null) {
            return;
        }

        String[] suggestions = items.toArray(new String[items.size()]);

        String[] temp = new String[2];
        int i = 0;

        String[] columns = new String[]{"_id", "text"};
        MatrixCursor cursor = new MatrixCursor(columns);
        final ArrayList<String> dropDownItems = new ArrayList<String>();
        // Each row gets its position as _id, so items red and blue become the rows (0, red) and
        // (1, blue).
        for (String currentYear : suggestions) {
            temp[0] = Integer.toString(i);
            temp[1] = currentYear;
            cursor.addRow(temp);
            i++;

            dropDownItems.add(currentYear);
        }
        final SuggestCursorAdapter adapter =
                new SuggestCursorAdapter(GuiManager.getInstance().getActivity(), cursor,
                        false, dropDownItems);

        GuiManager.getInstance().getSearchView().setSuggestionsAdapter(adapter);

        // Once the adapter is set, the local database is searched by the text now in the search
        // view. The adapter then either shows that one video or clears its result.
        getInstance().loadSuggestionFile(adapter, GuiManager.getInstance().getSearchView().getQuery().toString());

        GuiManager.getInstance().getSearchView().setOnSuggestionListener(new SearchView.OnSuggestionListener() {

            @Override
            public boolean onSuggestionClick(int position) {

                // The adapter can return either a query string or a YouTubeFile: a string starts a
                // new search, and a file plays at once.
                Object item = adapter.getSuggestionItem(position);
                if (item != null && item instanceof String) {
                    // Pending suggestion requests tagged with the cache key are cancelled before
                    // the chosen query is submitted.
                    RequestQueueHolder.getRequestQueue().cancelAll(RequestQueueHolder.suggestionCacheKey);
                    String query = (String) item;

                    MySearchView.suggestionClicked = true;

                    // Passing false sets the text without submitting it; the search itself starts
                    // through showHistoryItem.
                    GuiManager.getInstance().getSearchView().setQuery(query, false);

                    getInstance().notifyHistoryChanged();

                    showHistoryItem(query);
                    addToHistory(query);

                    AppUtils.hideKeyboard(GuiManager.getInstance().getSearchView());

                    GuiManager.getInstance().closeSearchInnerPlaylist();
                    GuiManager.getInstance().clearSearchFocus();
                }
                else if (item != null && item instanceof YouTubeFile) {
                    YouTubeFile ytFile = (YouTubeFile) item;
                    playFile(ytFile);
                }
                // Both callbacks return true, which tells SearchView the event was handled, so it
                // skips its own default handling.
                return true;
            }

            @Override
            public boolean onSuggestionSelect(final int position) {

                return true;

            }
        });

    }

    /**
     * Plays one video as a queue of one, starting at index 0 with repeat on. First it adds the
     * video to the history fragment and switches to the player tab; the search text is cleared at
     * the end.
     */
    public void playFile(YouTubeFile ytFile) {
        HistoryFragment.getInstance().addFile(ytFile);
        PlayerManager.getInstance().setRepeatFlag(true);
        GuiManager.getInstance().setTabState(GuiManager.PLAYER_TAB);
        ArrayList<YouTubeFile> one = new ArrayList<YouTubeFile>();
        one.add(ytFile);
        PlaylistQueue.getInstance().setQueue(one, 0);
        PlayerManager.getInstance().playSelectedFile(ytFile);

        GuiManager.getInstance().clearSearchQuery();
    }

    /**
     * Expects a non-empty list, since get(0) throws on an empty one. After disableShuffle is
     * called, the first file is added to history and played, and the whole list becomes the queue
     * starting at index 0.
     */
    public void playFiles(ArrayList<YouTubeFile> ytFiles) {

        PlayerManager.getInstance().disableShuffle(false);

        HistoryFragment.getInstance().addFile(ytFiles.get(0));
        PlaylistQueue.getInstance().setQueue(ytFiles, 0);
        PlayerManager.getInstance().setRepeatFlag(true);
        GuiManager.getInstance().setTabState(GuiManager.PLAYER_TAB);
        PlayerManager.getInstance().playSelectedFile(ytFiles.get(0));
    }

    /**
     * Resets suggestedFiles to a new empty list and fills the adapter's single result from one
     * title lookup. An empty query, no match, or a match without an id clears the result instead.
     * Any exception from the adapter is logged rather than thrown.
     */
    private void loadSuggestionFile(SuggestCursorAdapter cursorAdapter, String query) {

        this.suggestedFiles = new ArrayList<YouTubeFile>();

        final YouTubeFile tubeFile = PlaylistDatabase.getInstance().searchVideoByTitle(query);

        try {
            if (tubeFile == null || tubeFile.getId() == null || query.equals("")) {
                cursorAdapter.clearResults();
            }
            else {
                cursorAdapter.showSingleResult(tubeFile);
            }
        }
        catch (Exception e) {
            ErrorLogger.logException(e);
        }

    }

    /**
     * Searches by title with the given string. It returns the match only when the match has an id
     * and the string is non-empty, and null otherwise. Like loadSuggestionFile, it also resets
     * suggestedFiles.
     */
    public YouTubeFile findTubeFile(String id) {
        this.suggestedFiles = new ArrayList<YouTubeFile>();
        YouTubeFile ytFile = PlaylistDatabase.getInstance().searchVideoByTitle(id);
        if (ytFile != null && ytFile.getId() != null && !id.equals("")) {
            return ytFile;
        }
        return null;
    }

    private void initItemClickListener() {
        itemClickListener = new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // The cast assumes that the list behind this listener holds YouTubeFile items.
                YouTubeFile item =
                        (YouTubeFile) parent.getItemAtPosition(pos);

                playFile(item);
            }

        };
    }

    /**
     * An empty file leaves the constructor's list in place. A read or parse failure is logged and
     * also keeps that list, so the history starts empty instead of failing.
     */
    private void loadHistory() {
        try {
            String temp = AndroidUtils.readFileToString(StoragePaths.appDirectory + StoragePaths.searchFileName);
            if (!temp.equals("")) {
                historyItems = (ArrayList<String>) xstream.fromXML(temp);
            }
        }
        catch (Exception e) {
            ErrorLogger.logException(TAG, e);
        }

    }

    /**
     * Puts a query at the front of the history, saves the whole list as XML and updates the search
     * tab. Example: with [b, a, c] and query a, indexOf gives 1, so a is removed and reinserted,
     * giving [a, b, c]. A query equal to the first entry changes nothing and writes nothing.
     */
    public void addToHistory(String query) {

        try {
            // An empty query is ignored; a null one throws here and is caught and logged below.
            if (query.equals("")) return;

            int size = historyItems.size();
            if (size == 0 || !historyItems.get(0).equals(query)) {

                int temp = historyItems.indexOf(query);
                // Index 0 cannot match here because the first entry was checked above, and -1
                // means the query is new.
                if (temp > 0) {
                    historyItems.remove(temp);
                }

                historyItems.add(0, query);
                size = historyItems.size();
                // A list that reaches 301 entries drops the oldest and returns to 300.
                if (size > 300) {
                    historyItems.remove(size - 1);
                }

                // The file is rewritten in full on every change, so it mirrors the in-memory list.
                String result = xstream.toXML(historyItems);
                AndroidUtils.writeStringToFile(result, StoragePaths.appDirectory + StoragePaths.searchFileName);
                // Hides the search tab's empty-history text only when that fragment and its text
                // view exist and the text is visible.
                if (GuiManager.getInstance().getFragment(GuiManager.SEARCH_TAB) != null && ((SearchFragment) GuiManager.getInstance().getFragment(GuiManager.SEARCH_TAB)).getHistoryEmptyText() != null && ((SearchFragment) GuiManager.getInstance().getFragment(GuiManager.SEARCH_TAB)).getHistoryEmptyText().getVisibility() == View.VISIBLE) {
                    ((SearchFragment) GuiManager.getInstance().getFragment(GuiManager.SEARCH_TAB)).getHistoryEmptyText().setVisibility(View.GONE);
                }
                if (historyListener != null) historyListener.onHistoryChanged();
            }

        }
        catch (Exception e) {
            ErrorLogger.logException(e);
        }

    }

    /**
     * Asks for confirmation first. Only a confirmed result clears the list, writes the empty list
     * to the file, redraws the fragment's history and notifies the listener.
     */
    public void clearHistory() {
        AppDialogs.BooleanCallback confirmCallback = new AppDialogs.BooleanCallback() {
            @Override
            public void onResult(boolean confirmed) {
                if (confirmed) {
                    try {
                        Toast.makeText(GuiManager.getInstance().getActivity(), "Search history cleared", Toast.LENGTH_SHORT).show();
                        historyItems.clear();
                        String result = xstream.toXML(historyItems);
                        AndroidUtils.writeStringToFile(result, StoragePaths.appDirectory + StoragePaths.searchFileName);

                        SearchFragment trackfragment = (SearchFragment) GuiManager.getInstance().getFragment(GuiManager.SEARCH_TAB);
                        if (trackfragment != null) {
                            trackfragment.updateHistory();
                        }
                        else ErrorLogger.logMessage("fragmentByPosition null in Search manager 371 Line");
                        if (historyListener != null) historyListener.onHistoryChanged();
                    }
                    catch (Exception e) {
                        ErrorLogger.logException(e);
                    }
                }
            }
        };
        AppDialogs.showConfirmDialog(R.string.dialog_clear_history_title, R.string.dialog_clear_history_discription, confirmCallback);
    }

    /**
     * Sends tempSearchItems through the static handler, which shows them as suggestions and hides
     * the progress indicator. Nothing happens until initHandler has set the handler.
     */
    public void notifyHistoryChanged() {

        Message msg = new Message();
        Bundle results = new Bundle();
        results.putStringArrayList(RequestQueueHolder.suggestionCacheKey, this.tempSearchItems);
        msg.setData(results);
        if (handler != null) {
            handler.sendMessage(msg);
        }
    }

    public void refreshHistoryView() {
        try {
            // This method and the two after it forward to the search tab's fragment only when it
            // exists, and they log any exception instead of throwing.
            SearchFragment cloudPlaylist = (SearchFragment) GuiManager.getInstance().getFragment(GuiManager.SEARCH_TAB);
            if (cloudPlaylist != null) {
                cloudPlaylist.refreshCurrentFragment();
            }
        }
        catch (Exception e) {
            ErrorLogger.logException(e);
        }

    }

    public void showHistoryItem(String query) {
        try {

            SearchFragment cloudPlaylist = (SearchFragment) GuiManager.getInstance().getFragment(GuiManager.SEARCH_TAB);
            if (cloudPlaylist != null) {

                // The fragment runs the search for this query.
                cloudPlaylist.submitQuery(query);
            }
        }
        catch (Exception e) {
            ErrorLogger.logException(e);
        }

    }

    public void setHistoryVisible(boolean visible) {
        try {

            SearchFragment cloudPlaylist = (SearchFragment) GuiManager.getInstance().getFragment(GuiManager.SEARCH_TAB);
            if (cloudPlaylist != null) {
                cloudPlaylist.setContentVisible(visible);
            }
        }
        catch (Exception e) {
            ErrorLogger.logException(e);
        }

    }

    public interface SearchHistoryListener {
        void onHistoryChanged();
    }

    public AdapterView.OnItemClickListener getItemClickListener() {
        return itemClickListener;
    }

    public ArrayList<String> getHistoryItems() {
        return historyItems;
    }

    public void setHistoryItems(ArrayList<String> historyItems) {
        this.historyItems = historyItems;
    }

    public ArrayList<YouTubeFile> getSuggestedFiles() {
        return suggestedFiles;
    }

    public void setSuggestedFiles(ArrayList<YouTubeFile> suggestedFiles) {
        this.suggestedFiles = suggestedFiles;
    }

    public boolean isHistoryShowing() {
        return historyShowing;
    }

    public void setHistoryShowing(boolean historyShowing) {
        this.historyShowing = historyShowing;
    }

    public boolean isPlaylistsSelected() {
        return playlistsSelected;
    }

    public void setPlaylistsSelected(boolean playlistsSelected) {
        this.playlistsSelected = playlistsSelected;
    }

    public boolean isChannelsSelected() {
        return channelsSelected;
    }

    public void setChannelsSelected(boolean channelsSelected) {
        this.channelsSelected = channelsSelected;
    }

    public boolean isViewCountSelected() {
        return viewCountSelected;
    }

    public void setViewCountSelected(boolean viewCountSelected) {
        this.viewCountSelected = viewCountSelected;
    }

    public String getQuery() {
        return this.query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    /**
     * Focuses the search view and shows the keyboard only while the history is showing.
     */
    public void requestSearchFocus() {
        if (historyShowing) {
            MySearchView view = GuiManager.getInstance().getSearchView();
            if (view != null) {
                view.requestFocus();
                AppUtils.showKeyboardDelayed(view.findFocus());
            }
        }
    }
}
