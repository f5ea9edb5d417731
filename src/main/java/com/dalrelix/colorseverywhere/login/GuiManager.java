/*
 * Runs the main screen's shared interface: the toolbar, the tab pager, the search view, the delete
 * bar, the progress spinner, the options menu and the app's dialogs. The constructor stores the
 * activity in a static field, reads saved flags back from the Bundle, copies stored preferences
 * into static fields of other managers, and only then finds the views and builds the tabs. Tab
 * changes arrive through onTabChanged, which calls selectTab to update the active-tab flags, tab
 * theme, action bar and tab slide, and then shows or hides the search view. The same boolean flags
 * record which tab and which overlay is open: handleBack checks them in a fixed priority order,
 * and saveState and restoreState keep them paired with their fragments. Menu actions flip static
 * settings held by other managers and write them to PreferenceStore so initPreferences can load
 * them on the next start.
 */
package com.dalrelix.colorseverywhere.login;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.dalrelix.colorseverywhere.R;
import com.dalrelix.colorseverywhere.activities.MainActivity;
import com.dalrelix.colorseverywhere.activities.PrivacyPolicyActivity;
import com.dalrelix.colorseverywhere.adapter.TabPagerAdapter;
import com.dalrelix.colorseverywhere.ui.list.HistoryFragment;
import com.dalrelix.colorseverywhere.model.MySearchView;
import com.dalrelix.colorseverywhere.model.MyViewPager;
import com.dalrelix.colorseverywhere.model.PlaylistConstants;
import com.dalrelix.colorseverywhere.model.YouTubeChannel;
import com.dalrelix.colorseverywhere.model.YouTubeFile;
import com.dalrelix.colorseverywhere.model.YouTubePlaylist;
import com.dalrelix.colorseverywhere.notification.NotificationService;
import com.dalrelix.colorseverywhere.playlistmanager.PlaylistManager2;
import com.dalrelix.colorseverywhere.search.AddToPlaylistDialogFragment;
import com.dalrelix.colorseverywhere.search.DownloadDialogFragment;
import com.dalrelix.colorseverywhere.search.ImportVideosDialogFragment;
import com.dalrelix.colorseverywhere.search.InnerPlaylistFragment;
import com.dalrelix.colorseverywhere.search.PlayerFragment;
import com.dalrelix.colorseverywhere.search.PlaylistFragment;
import com.dalrelix.colorseverywhere.search.SearchFragment;
import com.dalrelix.colorseverywhere.search.TopVideosDialogFragment;
import com.dalrelix.colorseverywhere.search.TrendingFragment;
import com.dalrelix.colorseverywhere.util.AndroidUtils;
import com.dalrelix.colorseverywhere.util.AppUtils;
import com.dalrelix.colorseverywhere.util.ErrorLogger;
import com.dalrelix.colorseverywhere.view.BadgeTabLayout;
import com.google.android.ump.UserMessagingPlatform;
import com.tuyenmonkey.mkloader.MKLoader;

import java.util.ArrayList;

/**
 * Implements TabSelectListener so the TabPagerAdapter built in initTabs can report tab changes
 * through onTabChanged. The public constructor stores itself in the static instance, and the rest
 * of the app reaches it through getInstance.
 */
public class GuiManager implements TabPagerAdapter.TabSelectListener {
    /**
     * Bundle keys for the state flags. FAVORITES_FRAGMENT_FLAG stores trendingTabActive, so
     * saveState and restoreState must keep using this same key for that flag.
     */
    private static final String PLAYER_FRAGMENT_FLAG = "PLAYER_FRAGMENT_FLAG";
    private static final String HISTORY_FRAGMENT_FLAG = "HISTORY_FRAGMENT_FLAG";
    private static final String FAVORITES_FRAGMENT_FLAG = "FAVORITES_FRAGMENT_FLAG";
    private static final String PLAYLIST_FRAGMENT_FLAG = "PLAYLIST_FRAGMENT_FLAG";
    private static final String SEARCH_FRAGMENT_FLAG = "SEARCH_FRAGMENT_FLAG";
    private static final String EXPANDED_FULL_SCREEN_FLAG = "EXPANDED_FULL_SCREEN_FLAG";
    private static final String SHOW_TOP_VIDEO_FRAGMENT_FLAG = "SHOW_TOP_VIDEO_FRAGMENT_FLAG";
    private static final String INNER_PLAYLIST_FRAGMENT_FLAG = "INNER_PLAYLIST_FRAGMENT_FLAG";
    private static final String SEARCH_INNER_PLAYLIST_FRAGMENT_FLAG = "SEARCH_INNER_PLAYLIST_FRAGMENT_FLAG";
    private static final String IS_PLAYING_FLAG = "IS_PLAYING_FLAG";
    private static final String ADD_PLAYLIST_FLAG = "ADD_PLAYLIST_FLAG";
    private static final String ADD_PLAYLIST_NOW_PLAYING_FLAG = "ADD_PLAYLIST_NOW_PLAYING_FLAG";
    private static final String IS_UPDATING_FLAG = "IS_UPDATING_FLAG";
    private static final String IS_IMPORTING_FLAG = "IS_IMPORTING_FLAG";
    private static final String CURRENT_STYLE_FLAG = "CURRENT_STYLE_FLAG";
    /**
     * Log tag used by showSearchView.
     */
    private static final String TAG = "GuiManager";
    /**
     * Fragment tag passed to all three add-to-playlist show calls, including the now-playing one,
     * so each of those dialogs shares one tag in the fragment manager.
     */
    private static final String ADD_TO_PLAYLIST_FRAGMENT_TAG = "add_to_playlist";
    /**
     * Tab positions. They must match the order of the addTab calls in initTabs. The player tab at
     * position 4 is added only outside Play Store mode, so in that mode getTabAt(PLAYER_TAB) has
     * no tab to return.
     */
    public static final int SEARCH_TAB = 0;
    public static final int TRENDING_TAB = 1;
    public static final int HISTORY_TAB = 2;
    public static final int PLAYLISTS_TAB = 3;
    public static final int PLAYER_TAB = 4;
    /**
     * Bundle keys under which saveState stores fragment references with putFragment and
     * restoreState reads them back with getFragment.
     */
    private static final String SEARCH_INNER_PLAYLIST_FRAGMENT = "SEARCH_INNER_PLAYLIST_FRAGMENT";
    private static final String TOP_VIDEO_FRAGMENT = "TOP_VIDEO_FRAGMENT";
    private static final String ADD_TO_PLAYLIST_FRAGMENT = "ADD_TO_PLAYLIST_FRAGMENT";
    private static final String ADD_TO_PLAYLIST_NOW_PLAYING_FRAGMENT = "ADD_TO_PLAYLIST_NOW_PLAYING_FRAGMENT";
    /**
     * Values for currentStyle. Black is used for the player tab and white for every other tab; the
     * two values pick the tab background colour and icon set in applyTabTheme.
     */
    private static final int THEME_STYLE_BLACK = 0;
    private static final int THEME_STYLE_WHITE = 1;
    private Toolbar toolbar;
    private MyViewPager viewPager;
    private BadgeTabLayout tabLayout;
    private FrameLayout searchFragmentContainer;
    private FrameLayout adContainer;
    private TabPagerAdapter tabAdapter;
    /**
     * Active-tab flags. selectTab sets exactly one of the five to true for a known position; until
     * the first selectTab or a restore, all five are false.
     */
    private boolean searchTabActive = false;
    private boolean trendingTabActive = false;
    private boolean historyTabActive = false;
    private boolean playlistTabActive = false;
    private boolean playerTabActive = false;
    /**
     * Starts true and is set back to true on every switch to portrait; handleTabSideEffects
     * reapplies full screen on the landscape player tab only while it is true.
     */
    private boolean expandedFullScreen = true;
    private boolean topVideoShown = false;
    /**
     * Public so other classes can read and set it directly; openSearchInnerPlaylist and
     * closeSearchInnerPlaylist use it to guard against opening twice or closing when nothing is
     * open.
     */
    public boolean searchInnerPlaylistShown = false;
    private boolean playing = false;
    private boolean innerPlaylistShown = false;
    private boolean addPlaylistShown = false;
    private boolean addPlaylistNowPlayingShown = false;
    /**
     * Set to true when the blocking message or import dialog opens, and cleared only through
     * setUpdating and setImporting. While either is true, handleBack returns false at once.
     */
    private boolean updating = false;
    private boolean importing = false;
    private MKLoader progressBar;
    /**
     * Static, so the latest activity given to the constructor stays reachable from any instance,
     * including one created by getInstance; getActivity falls back to MainActivity.instance when
     * this is null.
     */
    private static MainActivity activity;
    private static GuiManager instance;
    /**
     * Starts as white, matching the white-theme icons that initTabs puts on the tabs.
     */
    private int currentStyle = THEME_STYLE_WHITE;
    private MySearchView searchView;
    private RelativeLayout deleteLayout;
    private TextView deleteText;
    private TextView deleteAddToPlaylistText;
    private TextView selectAllText;
    private InnerPlaylistFragment searchInnerFragment;
    private TopVideosDialogFragment topVideoFragment;
    private AddToPlaylistDialogFragment addToPlaylistFragment;
    private AddToPlaylistDialogFragment addToPlaylistNowPlayingFragment;
    /**
     * Package-private, unlike the other menu items; set in setupMenu and used by
     * setMenuItemsVisible and setMenuItemsVisibleChecked.
     */
    MenuItem sdcardItem;
    private TimePickerDialog timePickerDialog;
    private Menu menu;
    private MenuItem settingsItem;
    private MenuItem hdItem;
    private MenuItem cacheModeItem;
    private MenuItem importItem;
    private MenuItem disableAdsItem;
    private MenuItem alternativePlayerItem;
    private MenuItem aboutItem;

    /**
     * Used only by getInstance when no activity has built an instance yet. Every view and menu
     * field then stays null, so methods that use them without a null check cannot work on that
     * instance.
     */
    private GuiManager() { }

    /**
     * The order matters. restoreState runs before the views exist and calls
     * applyTabTheme(currentStyle). Because the theme passed in equals the style just restored, the
     * block that touches tabLayout is skipped, so the still-null tabLayout is never used.
     * initViews then builds the tabs with white-theme icons and reapplies the restored style.
     */
    public GuiManager(MainActivity mainActivity, Bundle savedInstanceState) {
        activity = mainActivity;
        instance = this;
        restoreState(savedInstanceState);
        initPreferences();
        initViews();
    }

    /**
     * Returns the instance registered by the most recent public constructor call. If there is
     * none, it creates and stores one with the private constructor, which has no activity views.
     */
    public static GuiManager getInstance() {
        if (instance == null) {
            instance = new GuiManager();
        }
        return instance;
    }

    /**
     * Writes every flag and the current style into the Bundle so restoreState can rebuild the same
     * tab, theme and overlays. A null Bundle writes nothing.
     */
    public void saveState(Bundle state) {
        if (state == null) {
            return;
        }
        state.putBoolean(SEARCH_FRAGMENT_FLAG, searchTabActive);
        state.putBoolean(FAVORITES_FRAGMENT_FLAG, trendingTabActive);
        state.putBoolean(HISTORY_FRAGMENT_FLAG, historyTabActive);
        state.putBoolean(PLAYLIST_FRAGMENT_FLAG, playlistTabActive);
        state.putBoolean(PLAYER_FRAGMENT_FLAG, playerTabActive);
        state.putBoolean(EXPANDED_FULL_SCREEN_FLAG, expandedFullScreen);
        state.putBoolean(SHOW_TOP_VIDEO_FRAGMENT_FLAG, topVideoShown);
        state.putBoolean(INNER_PLAYLIST_FRAGMENT_FLAG, innerPlaylistShown);
        state.putBoolean(SEARCH_INNER_PLAYLIST_FRAGMENT_FLAG, searchInnerPlaylistShown);
        state.putBoolean(IS_PLAYING_FLAG, playing);
        state.putBoolean(ADD_PLAYLIST_FLAG, addPlaylistShown);
        state.putBoolean(ADD_PLAYLIST_NOW_PLAYING_FLAG, addPlaylistNowPlayingShown);
        state.putBoolean(IS_UPDATING_FLAG, updating);
        state.putBoolean(IS_IMPORTING_FLAG, importing);
        state.putInt(CURRENT_STYLE_FLAG, currentStyle);

        if (searchInnerFragment != null) {
            // A fragment is written only when isAdded() holds and its shown flag is set. restoreState
            // looks a fragment up by its flag alone, so the flag and its fragment have to be saved
            // as a pair.
            if (searchInnerFragment.isAdded() && searchInnerPlaylistShown) {
                activity.getSupportFragmentManager().putFragment(state, SEARCH_INNER_PLAYLIST_FRAGMENT, searchInnerFragment);
            }
        }

        // The top-videos and both add-to-playlist dialogs follow the same rule: a reference is
        // saved only when the fragment is attached and its shown flag is true.
        if (topVideoFragment != null) {
            if (topVideoFragment.isAdded() && topVideoShown) {
                activity.getSupportFragmentManager().putFragment(state, TOP_VIDEO_FRAGMENT, topVideoFragment);
            }
        }

        if (addToPlaylistFragment != null) {
            if (addToPlaylistFragment.isAdded() && addPlaylistShown) {
                activity.getSupportFragmentManager().putFragment(state, ADD_TO_PLAYLIST_FRAGMENT, addToPlaylistFragment);
            }
        }

        if (addToPlaylistNowPlayingFragment != null) {
            if (addToPlaylistNowPlayingFragment.isAdded() && addPlaylistNowPlayingShown) {
                activity.getSupportFragmentManager().putFragment(state, ADD_TO_PLAYLIST_NOW_PLAYING_FRAGMENT, addToPlaylistNowPlayingFragment);
            }
        }
    }

    /**
     * Runs from the constructor before any view exists. Each key is read only if present, so a
     * Bundle missing a key keeps the field's default, such as true for expandedFullScreen or white
     * for currentStyle. A null Bundle changes nothing.
     */
    private void restoreState(Bundle state) {
        if (state == null) {
            return;
        }
        if (state.containsKey(SEARCH_FRAGMENT_FLAG)) {
            searchTabActive = state.getBoolean(SEARCH_FRAGMENT_FLAG);
        }
        if (state.containsKey(FAVORITES_FRAGMENT_FLAG)) {
            trendingTabActive = state.getBoolean(FAVORITES_FRAGMENT_FLAG);
        }
        if (state.containsKey(HISTORY_FRAGMENT_FLAG)) {
            historyTabActive = state.getBoolean(HISTORY_FRAGMENT_FLAG);
        }
        if (state.containsKey(PLAYLIST_FRAGMENT_FLAG)) {
            playlistTabActive = state.getBoolean(PLAYLIST_FRAGMENT_FLAG);
        }
        if (state.containsKey(PLAYER_FRAGMENT_FLAG)) {
            playerTabActive = state.getBoolean(PLAYER_FRAGMENT_FLAG);
        }
        if (state.containsKey(EXPANDED_FULL_SCREEN_FLAG)) {
            expandedFullScreen = state.getBoolean(EXPANDED_FULL_SCREEN_FLAG, true);
        }
        if (state.containsKey(SHOW_TOP_VIDEO_FRAGMENT_FLAG)) {
            topVideoShown = state.getBoolean(SHOW_TOP_VIDEO_FRAGMENT_FLAG);
        }
        if (state.containsKey(INNER_PLAYLIST_FRAGMENT_FLAG)) {
            innerPlaylistShown = state.getBoolean(INNER_PLAYLIST_FRAGMENT_FLAG);
        }
        if (state.containsKey(SEARCH_INNER_PLAYLIST_FRAGMENT_FLAG)) {
            searchInnerPlaylistShown = state.getBoolean(SEARCH_INNER_PLAYLIST_FRAGMENT_FLAG);
        }
        if (state.containsKey(IS_PLAYING_FLAG)) {
            playing = state.getBoolean(IS_PLAYING_FLAG);
        }
        if (state.containsKey(ADD_PLAYLIST_FLAG)) {
            addPlaylistShown = state.getBoolean(ADD_PLAYLIST_FLAG);
        }
        if (state.containsKey(ADD_PLAYLIST_NOW_PLAYING_FLAG)) {
            addPlaylistNowPlayingShown = state.getBoolean(ADD_PLAYLIST_NOW_PLAYING_FLAG);
        }
        if (state.containsKey(IS_UPDATING_FLAG)) {
            updating = state.getBoolean(IS_UPDATING_FLAG);
        }
        if (state.containsKey(IS_IMPORTING_FLAG)) {
            importing = state.getBoolean(IS_IMPORTING_FLAG);
        }
        if (state.containsKey(CURRENT_STYLE_FLAG)) {
            currentStyle = state.getInt(CURRENT_STYLE_FLAG);
        }

        // Fragment references are read back only for overlays whose restored flag is true. If
        // saveState stored nothing under that key, getFragment returns null and the field stays
        // null even though the flag is true.
        if (searchInnerPlaylistShown) {
            searchInnerFragment = (InnerPlaylistFragment) activity.getSupportFragmentManager().getFragment(state, SEARCH_INNER_PLAYLIST_FRAGMENT);
        }

        if (topVideoShown) {
            topVideoFragment = (TopVideosDialogFragment) activity.getSupportFragmentManager().getFragment(state, TOP_VIDEO_FRAGMENT);
        }

        if (addPlaylistShown) {
            addToPlaylistFragment = (AddToPlaylistDialogFragment) activity.getSupportFragmentManager().getFragment(state, ADD_TO_PLAYLIST_FRAGMENT);
        }

        if (addPlaylistNowPlayingShown) {
            addToPlaylistNowPlayingFragment = (AddToPlaylistDialogFragment) activity.getSupportFragmentManager().getFragment(state, ADD_TO_PLAYLIST_NOW_PLAYING_FRAGMENT);
        }

        applyTabTheme(currentStyle);
    }

    /**
     * Copies three stored booleans into static fields of other managers, with cache off, SD card
     * off and ads on as defaults. It must run before setupMenu, which reads these same fields to
     * set the menu checkmarks.
     */
    private void initPreferences() {
        PlayerManager.forceProgressReset = PreferenceStore.getInstance().getBooleanWithDefault("cache", false);
        StoragePaths.useSecondaryStorage = PreferenceStore.getInstance().getBooleanWithDefault("sdcard", false);
        AdsManager.adsEnabled = PreferenceStore.getInstance().getBooleanWithDefault("ads", true);
    }

    /**
     * Needs the activity's content view to be set already, because every lookup here uses
     * findViewById. The notification service is started each time a GuiManager is constructed.
     */
    private void initViews() {
        progressBar = activity.findViewById(R.id.main_progress_bar);
        searchFragmentContainer = activity.findViewById(R.id.search_fragment);
        adContainer = activity.findViewById(R.id.adFrame);
        initTabs();
        initDeleteViews();
        startNotificationService();
    }

    /**
     * Connects the toolbar, pager and tab layout, then adds the tabs in the order of the position
     * constants. In Play Store mode only four tabs exist, so the player tab icon is skipped both
     * here and further down.
     */
    private void initTabs() {
        toolbar = activity.findViewById(R.id.toolbar);
        viewPager = activity.findViewById(R.id.pager);
        tabLayout = activity.findViewById(R.id.tabs);
        activity.setSupportActionBar(toolbar);
        // A null title keeps the action bar from showing any title text above the tabs.
        activity.getSupportActionBar().setTitle((CharSequence) null);
        tabAdapter = new TabPagerAdapter(activity, viewPager, tabLayout, this);
        tabLayout.setupWithViewPager(viewPager);
        tabAdapter.addTab(tabLayout.newTab(), SearchFragment.class);
        tabAdapter.addTab(tabLayout.newTab(), TrendingFragment.class);
        tabAdapter.addTab(tabLayout.newTab(), com.dalrelix.colorseverywhere.search.HistoryFragment.class);
        tabAdapter.addTab(tabLayout.newTab(), PlaylistFragment.class);
        if (!ServerManager.isPlayStoreMode()) {
            tabAdapter.addTab(tabLayout.newTab(), PlayerFragment.class);
        }
        // Icons start in the white theme so they match the currentStyle value forced just below.
        tabLayout.getTabAt(SEARCH_TAB).setIcon(R.drawable.ic_tab_search_white_theme);
        tabLayout.getTabAt(TRENDING_TAB).setIcon(R.drawable.ic_tab_trending_white_theme);
        tabLayout.getTabAt(HISTORY_TAB).setIcon(R.drawable.ic_tab_history_white_theme);
        tabLayout.getBadge(PLAYLISTS_TAB)
                .setVisible(false)
                .setIcon(R.drawable.ic_tab_playlist_white_theme)
                .apply();
        if (!ServerManager.isPlayStoreMode()) {
            tabLayout.getTabAt(PLAYER_TAB).setIcon(R.drawable.ic_tab_now_playing_white_theme);
        }
        // Example: if restoreState left currentStyle at 0 (black), it becomes 1 here, and
        // applyTabTheme(0) sees a difference and repaints black. If the restored style was already
        // white, nothing is repainted and only the search view visibility is refreshed.
        int restoredStyle = currentStyle;
        currentStyle = THEME_STYLE_WHITE;
        applyTabTheme(restoredStyle);
    }

    /**
     * Caches the views of the delete bar, which other classes reach through the getters further
     * down.
     */
    private void initDeleteViews() {
        deleteLayout = activity.findViewById(R.id.delete_layout);
        deleteText = activity.findViewById(R.id.delete_text);
        deleteAddToPlaylistText = activity.findViewById(R.id.delete_add_to_playlist);
        selectAllText = activity.findViewById(R.id.delete_select_all_text);
    }

    /**
     * Shows the ad frame only when the caller asks for it and the ad manager's mode equals its
     * enabled value; otherwise the frame is GONE and takes no space. In landscape, outside Play
     * Store mode, the player is told to refresh its landscape layout after the frame changes.
     */
    void updateAdVisibility(boolean visible) {
        if (visible && AdsManager.getInstance().getMode().equals(AdsManager.enabledValue)) {
            adContainer.setVisibility(View.VISIBLE);
        } else {
            adContainer.setVisibility(View.GONE);
        }
        if (GuiManager.getInstance().getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (!ServerManager.isPlayStoreMode()) {
                PlayerManager.getInstance().refreshLandscapeLayout();
            }
        }
    }

    /**
     * Opens at most one inner list, guarded by searchInnerPlaylistShown. The item's channel id
     * field is parsed as the video count: "25" gives 25, while a non-numeric or null value throws,
     * the exception is logged, and -1 is passed instead.
     */
    public void openSearchInnerPlaylist(YouTubeFile item) {
        if (!searchInnerPlaylistShown) {
            FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
            int numberOfVideos = -1;
            try {
                numberOfVideos = Integer.valueOf(item.getChannelId());
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
            searchInnerFragment = InnerPlaylistFragment.newInstance();
            Bundle args = new Bundle();
            args.putString(InnerPlaylistFragment.PLAYLIST_ID_KEY, item.getId());
            args.putString(InnerPlaylistFragment.PLAYLIST_TITLE_KEY, item.getTitle());
            args.putInt(InnerPlaylistFragment.PLAYLIST_VIDEO_NUMBER_KEY, numberOfVideos);
            // Channel items are also handed over whole as a parcelable. Playlist items add their
            // first-video key and the PLAYLISTS view; every other item type opens in the CHANNELS
            // view.
            if (item instanceof YouTubeChannel) {
                args.putParcelable(InnerPlaylistFragment.CHANNEL_ITEM_KEY, item);
            }
            if (item instanceof YouTubePlaylist) {
                YouTubePlaylist playlist = (YouTubePlaylist) item;
                args.putString(InnerPlaylistFragment.PLAYLIST_FIRST_VIDEO_KEY, playlist.playlistKey);
                args.putSerializable(InnerPlaylistFragment.CURRENT_VIEW_KEY, SearchManager3.SearchOrder.PLAYLISTS);
            } else {
                args.putSerializable(InnerPlaylistFragment.CURRENT_VIEW_KEY, SearchManager3.SearchOrder.CHANNELS);
            }
            searchInnerFragment.setArguments(args);
            // The flag is set right after commit, even though the commit runs asynchronously, so a
            // second call in the same frame is already blocked by the guard.
            transaction.replace(R.id.search_inner_list_fragment, searchInnerFragment).commit();
            searchInnerPlaylistShown = true;
        }
    }

    /**
     * Hides the keyboard with a delay, then removes the fragment stored by openSearchInnerPlaylist
     * or restored by restoreState, and clears the flag so the next open can proceed.
     */
    public void closeSearchInnerPlaylist() {
        if (searchInnerPlaylistShown) {
            AppUtils.hideKeyboardDelayed(searchView);
            activity.getSupportFragmentManager().beginTransaction().remove(searchInnerFragment).commit();
            searchInnerPlaylistShown = false;
        }
    }

    public void closeTopVideo() {
        // The flag is cleared only after dismiss() returns. If it throws, topVideoShown stays true and
        // the next back press tries again.
        try {
            // A null fragment still clears the flag, because the assignment is outside the inner
            // null check.
            if (topVideoShown) {
                if (topVideoFragment != null) {
                    topVideoFragment.dismiss();
                }
                topVideoShown = false;
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    /**
     * Any open add-to-playlist dialog is dismissed first, and only one dialog is closed per call.
     * An unknown position leaves all tab flags unchanged.
     */
    public void selectTab(int position) {
        dismissAddToPlaylist();
        handleTabSideEffects(position);
        switch (position) {
            case SEARCH_TAB:
                trendingTabActive = false;
                historyTabActive = false;
                playlistTabActive = false;
                playerTabActive = false;
                searchTabActive = true;
                break;
            case TRENDING_TAB:
                trendingTabActive = true;
                historyTabActive = false;
                playlistTabActive = false;
                playerTabActive = false;
                searchTabActive = false;
                break;
            case HISTORY_TAB:
                trendingTabActive = false;
                historyTabActive = true;
                playlistTabActive = false;
                playerTabActive = false;
                searchTabActive = false;
                break;
            case PLAYLISTS_TAB:
                trendingTabActive = false;
                historyTabActive = false;
                playlistTabActive = true;
                playerTabActive = false;
                searchTabActive = false;
                break;
            case PLAYER_TAB:
                trendingTabActive = false;
                historyTabActive = false;
                playlistTabActive = false;
                playerTabActive = true;
                searchTabActive = false;
                break;
        }
        // In Play Store mode, position PLAYER_TAB falls into the else branch, where no case
        // matches, so neither the theme nor the action bar changes.
        if (position == PLAYER_TAB && !ServerManager.isPlayStoreMode()) {
            PlayerManager.getInstance().resetVolumeUi();
            applyTabTheme(THEME_STYLE_BLACK);
            updateActionBarForTab(PLAYER_TAB);
        } else {
            if (position == TRENDING_TAB) {
                applyTabTheme(THEME_STYLE_WHITE);
                updateActionBarForTab(TRENDING_TAB);
            }
            if (position == HISTORY_TAB) {
                applyTabTheme(THEME_STYLE_WHITE);
                updateActionBarForTab(HISTORY_TAB);
            }
            if (position == PLAYLISTS_TAB) {
                // Opening the playlists tab hides the badge count set by updatePlaylistTabIcon and
                // puts back the white icon.
                tabLayout.getBadge(PLAYLISTS_TAB)
                        .setVisible(false)
                        .setIcon(R.drawable.ic_tab_playlist_white_theme)
                        .apply();
                applyTabTheme(THEME_STYLE_WHITE);
                updateActionBarForTab(PLAYLISTS_TAB);
            }
            if (position == SEARCH_TAB) {
                // Search gets focus before the theme and action bar change, and the action bar is
                // hidden for this tab by updateActionBarForTab.
                SearchManager3.getInstance().requestSearchFocus();
                applyTabTheme(THEME_STYLE_WHITE);
                updateActionBarForTab(SEARCH_TAB);
            }
        }
    }

    /**
     * Selects the tab at pos. An index with no tab makes getTabAt return null, and the resulting
     * exception is logged rather than thrown.
     */
    public void refreshTabBadge(int pos) {
        try {
            tabLayout.getTabAt(pos).select();
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    /**
     * Repaints only when the requested theme differs from currentStyle, and stores the new style
     * before touching any view. The player-tab icon is set last inside each try, so in Play Store
     * mode, where that tab is missing, the other icons are already applied before the null tab
     * throws and the exception is logged. refreshSearchVisibility runs on every call, including
     * when no repaint happens.
     */
    private void applyTabTheme(int theme) {
        if (theme != currentStyle) {
            if (theme == THEME_STYLE_BLACK) {
                currentStyle = THEME_STYLE_BLACK;
                try {
                    tabLayout.setBackgroundColor(Color.BLACK);
                    tabLayout.getTabAt(SEARCH_TAB).setIcon(R.drawable.ic_tab_search);
                    tabLayout.getTabAt(TRENDING_TAB).setIcon(R.drawable.ic_tab_trending);
                    tabLayout.getTabAt(HISTORY_TAB).setIcon(R.drawable.ic_tab_history);
                    tabLayout.getBadge(PLAYLISTS_TAB)
                            .setIcon(R.drawable.ic_tab_playlist)
                            .apply();
                    tabLayout.getTabAt(PLAYER_TAB).setIcon(R.drawable.ic_tab_now_playing);
                } catch (Exception e) {
                    ErrorLogger.logException(e);
                }
            } else {
                currentStyle = THEME_STYLE_WHITE;
                try {
                    // The white theme takes its background from the app's primary colour resource
                    // instead of a fixed colour.
                    tabLayout.setBackgroundColor(ContextCompat.getColor(activity, R.color.primary));
                    tabLayout.getTabAt(SEARCH_TAB).setIcon(R.drawable.ic_tab_search_white_theme);
                    tabLayout.getTabAt(TRENDING_TAB).setIcon(R.drawable.ic_tab_trending_white_theme);
                    tabLayout.getTabAt(HISTORY_TAB).setIcon(R.drawable.ic_tab_history_white_theme);
                    tabLayout.getBadge(PLAYLISTS_TAB)
                            .setIcon(R.drawable.ic_tab_playlist_white_theme)
                            .apply();
                    tabLayout.getTabAt(PLAYER_TAB).setIcon(R.drawable.ic_tab_now_playing_white_theme);
                } catch (Exception e) {
                    ErrorLogger.logException(e);
                }
            }
        }
        refreshSearchVisibility();
    }

    /**
     * Chooses from the searchTabActive flag, while showSearchForTab chooses from a position
     * argument. Both show the view at once but hide it through a posted runnable.
     */
    void refreshSearchVisibility() {
        if (searchTabActive && searchView != null) {
            showSearchView();
        } else {
            hideSearchViewDelayed(0);
        }
    }

    public void showSearchForTab(int position) {
        if (position == SEARCH_TAB && searchView != null) {
            showSearchView();
        } else {
            hideSearchViewDelayed(0);
        }
    }

    /**
     * Nothing happens until setupSearchView has stored a view that already has layout params.
     * Width MATCH_PARENT restores the width that the hide path sets to zero.
     */
    private void showSearchView() {
        Log.e(TAG, "switchToSearchView() called");
        if (searchView != null) {
            if (searchView.getLayoutParams() != null) {
                searchView.setVisibility(View.VISIBLE);
                searchView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            }
        }
    }

    /**
     * new Handler() binds to the calling thread's looper, so this must be called from a thread
     * with one, such as the main thread. Even with a delay of 0 the hide runs later, so it also
     * undoes a show made synchronously after it in the same pass.
     */
    private void hideSearchViewDelayed(long delayMillis) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (searchView != null) {
                    if (searchView.getLayoutParams() != null) {
                        searchView.setVisibility(View.GONE);
                        // Zero width together with GONE keeps the collapsed view from taking
                        // toolbar space; showSearchView reverses both.
                        searchView.getLayoutParams().width = 0;
                    }
                }
            }
        }, delayMillis);
    }

    public RelativeLayout getDeleteLayout() {
        return deleteLayout;
    }

    /**
     * Runs before the tab flags change. On the playlists tab, it hides the action bar when the
     * toolbar is not on screen. On the player tab in landscape with expandedFullScreen true, it
     * reapplies full screen.
     */
    private void handleTabSideEffects(int position) {
        if (position == PLAYLISTS_TAB && !toolbar.isShown()) {
            hideActionBar();
        } else if (position == PLAYER_TAB && expandedFullScreen && activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setExpandedFullScreen(true);
        }
    }

    private void hideActionBar() {
        activity.getSupportActionBar().hide();
    }

    private void showActionBar() {
        activity.getSupportActionBar().show();
    }

    /**
     * Slides the tabs back down by animating topMargin from minus the height to 0. Example, height
     * 120: values 0..119 give margins -120..-1, and the final 120 maps to 0. It runs only when the
     * margin is not already 0, so a visible tab bar is left as it is.
     */
    void slideTabLayoutIn() {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tabLayout.getLayoutParams();
        if (params.topMargin != 0) {
            ValueAnimator slide = ValueAnimator.ofInt(0, tabLayout.getHeight());
            slide.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tabLayout.getLayoutParams();
                    params.topMargin = ((Integer) animation.getAnimatedValue()).intValue() == tabLayout.getHeight() ?
                            0 : -tabLayout.getHeight() + ((Integer) animation.getAnimatedValue()).intValue();
                    tabLayout.setLayoutParams(params);
                }
            });
            slide.start();
        }
    }

    /**
     * Hides the tabs above the top edge only in landscape, on the player tab, outside Play Store
     * mode. Example, height 120: the margin goes from 0 to -120. It starts only from margin 0, so
     * a tab bar that is already moved is not animated again.
     */
    void slideTabLayoutOut() {
        if (GuiManager.getInstance().getActivity().getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE ||
                !playerTabActive || ServerManager.isPlayStoreMode()) {
            return;
        }
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tabLayout.getLayoutParams();
        if (params.topMargin == 0) {
            ValueAnimator slide = ValueAnimator.ofInt(0, tabLayout.getHeight());
            slide.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tabLayout.getLayoutParams();
                    params.topMargin = ((Integer) animation.getAnimatedValue()).intValue() * -1;
                    tabLayout.setLayoutParams(params);
                }
            });
            slide.start();
        }
    }

    /**
     * The search tab hides the action bar and every other tab shows it. Only the player tab slides
     * the tab bar out; the rest slide it in.
     */
    private void updateActionBarForTab(int position) {
        switch (position) {
            case SEARCH_TAB:
                hideActionBar();
                slideTabLayoutIn();
                break;
            case TRENDING_TAB:
                showActionBar();
                slideTabLayoutIn();
                break;
            case HISTORY_TAB:
                showActionBar();
                slideTabLayoutIn();
                break;
            case PLAYLISTS_TAB:
                showActionBar();
                slideTabLayoutIn();
                break;
            case PLAYER_TAB:
                showActionBar();
                slideTabLayoutOut();
                break;
        }
    }

    /**
     * Returns false when the press was used here or must be ignored, and true when nothing here
     * handled it. Checks run in priority order: blocking dialogs, the search inner list, search
     * history, the add-to-playlist dialogs, top videos, then the active tab. History and playlist
     * tabs pass back their own result, and the player returns whether it is ready.
     */
    public boolean handleBack() {
        if (updating) {
            return false;
        }
        if (importing) {
            return false;
        }
        if (searchInnerPlaylistShown && searchTabActive) {
            closeSearchInnerPlaylist();
            return false;
        }
        // On the search tab with results showing, the first back press switches back to the
        // history view and clears focus instead of leaving.
        if (searchTabActive && !SearchManager3.getInstance().isHistoryShowing()) {
            SearchManager3.getInstance().setHistoryShowing(true);
            SearchManager3.getInstance().setHistoryVisible(false);
            clearSearchFocus();
            return false;
        }
        if (addPlaylistShown) {
            // A set flag is not enough. The dialog returned by getDialog() must exist and be showing, or
            // the press falls through to the next check.
            if (addToPlaylistFragment != null && addToPlaylistFragment.getDialog() != null) {
                if (addToPlaylistFragment.getDialog().isShowing()) {
                    dismissAddToPlaylist();
                    return false;
                }
            }
        }
        if (addPlaylistNowPlayingShown) {
            if (addToPlaylistNowPlayingFragment != null && addToPlaylistNowPlayingFragment.getDialog() != null) {
                if (addToPlaylistNowPlayingFragment.getDialog().isShowing()) {
                    dismissAddToPlaylistNowPlaying();
                    return false;
                }
            }
        }
        // No dialog check is made here; the flag alone sends the press to closeTopVideo.
        if (topVideoShown) {
            closeTopVideo();
            return false;
        }
        if (historyTabActive) {
            return HistoryFragment.getInstance().handleBack();
        }
        if (playlistTabActive) {
            return PlaylistManager2.getInstance().dismissFragment();
        }
        if (playerTabActive || PlayerManager.getInstance().isActive()) {
            return PlayerManager.getInstance().isReady();
        }
        return true;
    }

    /**
     * Item 0 sends the app to the home screen and item 1 exits it; the indices follow the order of
     * dialogTitles. Nothing is shown when there is no activity or it is finishing, and any
     * exception is logged.
     */
    public void showExitDialog() {
        try {
            if (activity == null || activity.isFinishing()) {
                return;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            String dialogTitles[] = {
                    activity.getString(R.string.dialog_exit_background),
                    activity.getString(R.string.dialog_exit_finish)
            };

            builder.setTitle(R.string.dialog_exit_title);
            builder.setIcon(R.drawable.ic_launcher);
            builder.setItems(dialogTitles, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == 0) {
                        goToHomeScreen();
                    }
                    if (which == 1) {
                        exitApp();
                    }
                }
            });

            AlertDialog dialog = builder.create();
            dialog.show();
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    /**
     * Starts the launcher with the home intent, so the app stays alive in the background instead
     * of finishing.
     */
    public void goToHomeScreen() {
        Intent startMain = new Intent().setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        activity.startActivity(startMain);
    }

    /**
     * Menu checkmarks come from the static fields that initPreferences loaded. In Play Store mode
     * the about, cache, SD card, alternative player and delete-all items are hidden; otherwise
     * cache and SD card are shown only when signatureCacheEnabled is true.
     */
    public void setupMenu(Menu menu) {
        activity.getMenuInflater().inflate(R.menu.main_activity_actions, menu);
        this.menu = menu;
        cacheModeItem = this.menu.findItem(R.id.settings_action_cachemode);
        cacheModeItem.setChecked(PlayerManager.forceProgressReset);
        sdcardItem = this.menu.findItem(R.id.settings_action_sdcard);
        sdcardItem.setChecked(StoragePaths.useSecondaryStorage);
        disableAdsItem = this.menu.findItem(R.id.settings_action_disable_ads);
        disableAdsItem.setChecked(AdsManager.adsEnabled);
        alternativePlayerItem = this.menu.findItem(R.id.settings_action_alternative_player);
        alternativePlayerItem.setChecked(PreferenceStore.getInstance().getBooleanWithDefault("NEW_SERVER_ON_KEY", false));

        settingsItem = menu.findItem(R.id.action_settings);
        aboutItem = menu.findItem(R.id.settings_action_about);
        // Only a true result changes anything: the settings icon and about item then show that an
        // update exists. A false result leaves the menu as set below.
        UpdateChecker uc = new UpdateChecker(new UpdateChecker.UpdateListener() {
            @Override
            public void onResult(boolean updateAvailable) {
                if (updateAvailable) {
                    settingsItem.setIcon(R.drawable.ic_settings_icon_update);
                    aboutItem.setTitle(R.string.about_update_available);
                    aboutItem.setIcon(R.drawable.ic_notification_red);
                    aboutItem.setVisible(true);
                }
            }
        });
        uc.checkForUpdate();

        importItem = menu.findItem(R.id.settings_action_import_from_red_tube);
        if (ServerManager.isPlayStoreMode()) {
            aboutItem.setVisible(false);
            setMenuItemsVisible(false);
            alternativePlayerItem.setVisible(false);
            this.menu.findItem(R.id.settings_action_delete_all_cached_files).setVisible(false);
        } else {
            setMenuItemsVisible(ServerManager.signatureCacheEnabled);
        }
        hideImportIfNoPlaytube();
        hdItem = menu.findItem(R.id.settings_action_hd);
        // On Lollipop and later, the HD item is checked whenever the stored resolution differs
        // from "18", which is also the default. Older versions store "18" and hide the item, so HD
        // cannot be switched on there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (PreferenceStore.getInstance().getStringWithDefault("RESOLUTION_KEY", "18").equals("18")) {
                hdItem.setChecked(false);
            } else {
                hdItem.setChecked(true);
            }
        } else {
            PreferenceStore.getInstance().putString("RESOLUTION_KEY", "18");
            hdItem.setVisible(false);
        }
        // currentStyle is passed unchanged, so no repaint happens; the call only refreshes the
        // search view visibility now that the menu exists.
        StoragePaths.getInstance().initSecondaryDirectory();
        applyTabTheme(currentStyle);
    }

    /**
     * The import item stays visible if at least one of the three listed packages is installed, and
     * is hidden only when all three are missing.
     */
    private void hideImportIfNoPlaytube() {
        if (!AppUtils.isAppInstalled(activity, "com.tfsapps.playtube2") &&
                !AppUtils.isAppInstalled(activity, "com.tfsapps.playtube3") &&
                !AppUtils.isAppInstalled(activity, "com.tfsapps.playtube4")) {
            importItem.setVisible(false);
        }
    }

    /**
     * The view is shown expanded instead of as an icon, and is linked to the searchable
     * configuration of this activity's component through the system search service.
     */
    public void setupSearchView(MySearchView searchView) {
        this.searchView = searchView;
        this.searchView.setIconifiedByDefault(false);
        SearchManager searchManager = (SearchManager) activity.getSystemService(Context.SEARCH_SERVICE);
        this.searchView.setSearchableInfo(searchManager.getSearchableInfo(activity.getComponentName()));
        setupSearchListeners(this.searchView);
    }

    /**
     * The if blocks are independent, so at most one matches a given id. Import first asks for
     * confirmation and opens the import dialog only on a true result; that dialog then sets
     * importing, which blocks back presses.
     */
    public void handleMenuItem(MenuItem item) {
        final int id = item.getItemId();
        if (id == R.id.settings_action_import_from_red_tube) {
            AppDialogs.showImportDialog(getActivity(), new AppDialogs.BooleanCallback() {
                @Override
                public void onResult(boolean result) {
                    if (!result) {
                        return;
                    }
                    try {
                        showImportDialog();
                    } catch (Exception e) {
                        ErrorLogger.logException(e);
                    }
                }
            });
        }
        if (id == R.id.settings_action_disable_ads) {
            // inverse the value
            AdsManager.adsEnabled = !AdsManager.adsEnabled;
            // The item's checked state equals adsEnabled, so checked means ads are on. Both
            // branches call deactivateHistory before the ad display changes.
            item.setChecked(AdsManager.adsEnabled);
            PreferenceStore.getInstance().putBoolean("ads", AdsManager.adsEnabled);
            if (!AdsManager.adsEnabled) {
                deactivateHistory();
                updateAdVisibility(false);
                Toast.makeText(activity, "Ads disabled", Toast.LENGTH_SHORT).show();
            } else {
                deactivateHistory();
                AdsManager.getInstance().showNextAd();
                Toast.makeText(activity, "Ads enabled", Toast.LENGTH_SHORT).show();
            }
        }
        // Flips the static flag, mirrors it into the checkmark, stores it under "cache" so
        // initPreferences reloads it, and confirms with a toast. The SD card block below follows
        // the same steps with "sdcard".
        if (id == R.id.settings_action_cachemode) {
            PlayerManager.forceProgressReset = !PlayerManager.forceProgressReset;
            item.setChecked(PlayerManager.forceProgressReset);
            PreferenceStore.getInstance().putBoolean("cache", PlayerManager.forceProgressReset);
            if (PlayerManager.forceProgressReset) {
                Toast.makeText(activity, "Cache mode On", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(activity, "Cache mode Off", Toast.LENGTH_SHORT).show();
            }
        }
        if (id == R.id.settings_action_sdcard) {
            StoragePaths.useSecondaryStorage = !StoragePaths.useSecondaryStorage;
            item.setChecked(StoragePaths.useSecondaryStorage);
            PreferenceStore.getInstance().putBoolean("sdcard", StoragePaths.useSecondaryStorage);
            if (StoragePaths.useSecondaryStorage) {
                Toast.makeText(activity, "SD card On", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(activity, "SD card Off", Toast.LENGTH_SHORT).show();
            }
        }
        // The new value is the opposite of what ServerSwitchManager reports, not of the item's
        // checkmark. Turning it off also resets that manager.
        if (id == R.id.settings_action_alternative_player) {
            boolean value = !ServerSwitchManager.getInstance().isNewServerOn();
            item.setChecked(value);
            PreferenceStore.getInstance().putBoolean("NEW_SERVER_ON_KEY", value);
            if (value) {
                AnalyticsManager.instance.eventCustom("alternative_player_on");
                showToastRes(R.string.settings_alternative_player_on);
            } else {
                ServerSwitchManager.getInstance().reset();
                AnalyticsManager.instance.eventCustom("alternative_player_off");
                showToastRes(R.string.settings_alternative_player_off);
            }
        }
        if (id == R.id.settings_action_delete_all_cached_files) {
            deleteCachedFiles();
        }
        if (id == R.id.settings_action_about) {
            openAboutPage();
        }
        // Switches the stored resolution between "18" and "22". Example: stored "18" becomes "22",
        // the item is checked, and outside Play Store mode the resolution dialog opens. In Play
        // Store mode the value just written is read back, and the player gets true only for "22".
        if (id == R.id.settings_action_hd) {
            if (PreferenceStore.getInstance().getStringWithDefault("RESOLUTION_KEY", "18").equals("18")) {
                PreferenceStore.getInstance().putString("RESOLUTION_KEY", "22");
                item.setChecked(true);
                if (!ServerManager.isPlayStoreMode()) {
                    AppDialogs.showResolutionDialog();
                }
                AnalyticsManager.instance.eventCustom("hd_on");
                showToastRes(R.string.settings_hd_mode_on);
            } else {
                PreferenceStore.getInstance().putString("RESOLUTION_KEY", "18");
                item.setChecked(false);
                AnalyticsManager.instance.eventCustom("hd_off");
                showToastRes(R.string.settings_hd_mode_off);
            }
            if (ServerManager.isPlayStoreMode()) {
                String res = PreferenceStore.getInstance().getStringWithDefault("RESOLUTION_KEY", "18");
                PlayerManager.getInstance().setHdQuality(res.equals("22"));
            }
        }
        // Resets the consent library's stored information, removes the local consent key, and asks
        // ServerManager to run the consent flow again.
        if (id == R.id.settings_action_reset_gdpr_v2) {
            resetGdpr();
        }
        if (id == R.id.settings_action_privacy_policy) {
            openPrivacyPolicy();
        }
    }

    /**
     * Acts only after setupMenu has created the menu item. Before that, neither the checkmark nor
     * the stored preference changes.
     */
    public void enableAlternativePlayerAuto(boolean showToast) {
        if (alternativePlayerItem != null) {
            try {
                alternativePlayerItem.setChecked(true);
                PreferenceStore.getInstance().putBoolean("NEW_SERVER_ON_KEY", true);
                if (showToast) {
                    AnalyticsManager.instance.eventCustom("alternative_player_auto_change");
                    showToastRes(R.string.settings_alternative_player_on);
                }
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
        }
    }

    private void deleteCachedFiles() {
        AppDialogs.showDeleteAllCachedDialog();
    }

    /**
     * Turns on all full-mode static flags and turns off all three ad modes at once, then shows the
     * cache and SD card items. The checked cache item matches forceProgressReset, which is set to
     * true here.
     */
    public void enableFullMode() {
        // Enable full mode
        ServerManager.fullDalrelixMode = true;
        PlayerManager.forceProgressReset = true;
        PlayerManager.allowPlayback = true;
        ServerManager.signatureCacheEnabled = true;
        // Disable ads
        AdsManager.getInstance().setMode(AdsManager.disabledValue);
        AdsManager.getInstance().setSecondaryMode(AdsManager.disabledValue);
        AdsManager.getInstance().setTertiaryMode(AdsManager.disabledValue);
        AdsManager.adsEnabled = false;
        // Menu items
        setMenuItemsVisibleChecked(true);
        // Save preferences
        PreferenceStore.getInstance().putBoolean("full_dalrelix_mode_key", true);
        // This key is written twice in a row. The second write uses fullDalrelixMode, which was set
        // to true above.
        PreferenceStore.getInstance().putBoolean("full_dalrelix_mode_key", ServerManager.fullDalrelixMode);
        PreferenceStore.getInstance().putBoolean("cache", PlayerManager.forceProgressReset);
        PreferenceStore.getInstance().putBoolean("cache_key", true);
        PreferenceStore.getInstance().putBoolean("background_play", PlayerManager.allowPlayback);
        PreferenceStore.getInstance().putBoolean("ads", AdsManager.adsEnabled);
        PreferenceStore.getInstance().putString("ads_banner_flag", AdsManager.disabledValue);
        PreferenceStore.getInstance().putString("ads_exit_flag", AdsManager.disabledValue);
        PreferenceStore.getInstance().putString("ads_banner_flag", AdsManager.disabledValue);
        AdsManager.getInstance().showNextAd();
        Toast.makeText(activity, activity.getString(R.string.full_mode_message), Toast.LENGTH_SHORT).show();
    }

    /**
     * Does nothing while top videos are shown. Otherwise the search tab forwards to its fragment
     * from the adapter, and history and playlists forward to their managers; the trending and
     * player tabs ignore the item.
     */
    public void forwardMenuItem(MenuItem item) {
        if (!topVideoShown) {
            if (searchTabActive) {
                SearchFragment fragment = (SearchFragment) getFragment(SEARCH_TAB);
                fragment.dispatchMenuItem(item);
            } else {
                if (historyTabActive) {
                    HistoryFragment.getInstance().onContextItemSelected(item);
                }
                if (playlistTabActive) {
                    PlaylistManager2.getInstance().onMenuItemSelected(item);
                }
            }
        }
    }

    /**
     * Focus gained on the search tab hides the fragment's clear button, and every other focus
     * change shows it. Returning true from onClose tells SearchView the close was handled, so its
     * default clearing and collapsing are skipped.
     */
    private void setupSearchListeners(MySearchView searchView) {
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (searchTabActive && hasFocus) {
                    SearchFragment searchFragment = (SearchFragment) getFragment(SEARCH_TAB);
                    searchFragment.getClearButton().setVisibility(View.GONE);
                } else {
                    SearchFragment searchFragment = (SearchFragment) getFragment(SEARCH_TAB);
                    searchFragment.getClearButton().setVisibility(View.VISIBLE);
                }
            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                return true;
            }
        });
    }

    /**
     * Runs after 200 ms. It empties the query without submitting it, collapses the view to its
     * icon and hides the soft keyboard using the search view's window.
     */
    void clearSearchQuery() {
        searchView.postDelayed(new Runnable() {
            @Override
            public void run() {
                searchView.setQuery("", false);
                searchView.setIconified(true);
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                }
            }
        }, 200);
    }

    /**
     * Opens the about page through a VIEW intent with a custom scheme that carries the page
     * address as a query parameter. If no installed app handles that scheme, the exception is
     * caught and nothing opens.
     */
    private void openAboutPage() {
        try {
            String url = "http://app-home.example";
            Uri uri = Uri.parse("googlechrome://navigate?url=" + url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getActivity().startActivity(intent);
        } catch (ActivityNotFoundException ex) {
        }
    }

    private void resetGdpr() {
        UserMessagingPlatform.getConsentInformation(getActivity()).reset();
        PreferenceStore.getInstance().remove2("gdpr_tcf_v2");
        ServerManager.getInstance().initConsent();
    }

    private void openPrivacyPolicy() {
        Intent privacyActivity = new Intent(getActivity(), PrivacyPolicyActivity.class);
        getActivity().startActivity(privacyActivity);
    }

    /**
     * The flag is set before show, so handleBack and saveState treat the dialog as open right
     * away. Each call creates a new fragment and replaces the stored reference; show commits the
     * transaction that carries the slide animations.
     */
    public void openAddToPlaylist(YouTubeFile item) {
        addPlaylistShown = true;
        // open dialog box here
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_up, R.anim.slide_down);
        addToPlaylistFragment = AddToPlaylistDialogFragment.newInstance();
        Bundle args = new Bundle();
        args.putParcelable(AddToPlaylistDialogFragment.bundleFileKey, item);
        addToPlaylistFragment.setArguments(args);
        addToPlaylistFragment.show(transaction, ADD_TO_PLAYLIST_FRAGMENT_TAG);
    }

    /**
     * Same as the single-item version, but passes a list under the playlist key. It shares the
     * addPlaylistShown flag and the stored fragment with that version.
     */
    public void openAddToPlaylistForList(ArrayList<YouTubeFile> list) {
        addPlaylistShown = true;
        // open dialog box here
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_up, R.anim.slide_down);
        addToPlaylistFragment = AddToPlaylistDialogFragment.newInstance();
        Bundle args = new Bundle();
        args.putParcelableArrayList(AddToPlaylistDialogFragment.bundlePlaylistKey, list);
        addToPlaylistFragment.setArguments(args);
        addToPlaylistFragment.show(transaction, ADD_TO_PLAYLIST_FRAGMENT_TAG);
    }

    /**
     * Uses its own flag and field, so back handling and state saving track it apart from the
     * general dialog. The three extra booleans mark it as opened from the player.
     */
    void openAddToPlaylistNowPlaying(YouTubeFile item, boolean showCreateFullPlaylist) {
        addPlaylistNowPlayingShown = true;
        // open dialog box here
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_up, R.anim.slide_down);
        addToPlaylistNowPlayingFragment = AddToPlaylistDialogFragment.newInstance();
        Bundle args = new Bundle();
        args.putParcelable(AddToPlaylistDialogFragment.bundleFileKey, item);
        args.putBoolean(AddToPlaylistDialogFragment.bundleFavoritesKey, true);
        args.putBoolean(AddToPlaylistDialogFragment.bundleShowCreateFullPlaylistKey, showCreateFullPlaylist);
        args.putBoolean(AddToPlaylistDialogFragment.bundleAddedFromPlayerKey, true);
        addToPlaylistNowPlayingFragment.setArguments(args);
        addToPlaylistNowPlayingFragment.show(transaction, ADD_TO_PLAYLIST_FRAGMENT_TAG);
    }

    public void dismissAddToPlaylist() {
        // Only one dialog is closed per call, the general one first. Each flag is cleared before
        // dismiss() runs, so a null or failed fragment still leaves the flag false and the exception is
        // logged.
        try {
            if (addPlaylistShown) {
                addPlaylistShown = false;
                addToPlaylistFragment.dismiss();
            } else if (addPlaylistNowPlayingShown) {
                addPlaylistNowPlayingShown = false;
                addToPlaylistNowPlayingFragment.dismiss();
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    /**
     * Closes only the now-playing dialog, with the flag cleared before dismiss in the same way.
     */
    public void dismissAddToPlaylistNowPlaying() {
        try {
            if (addPlaylistNowPlayingShown) {
                addPlaylistNowPlayingShown = false;
                addToPlaylistNowPlayingFragment.dismiss();
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    /**
     * Selects the search tab, or the player tab outside Play Store mode, hiding the keyboard first
     * when leaving the search tab. Any other position selects nothing and only sets the white
     * theme.
     */
    public void setTabState(int position) {
        switch (position) {
            case SEARCH_TAB:
                tabLayout.getTabAt(SEARCH_TAB).select();
                break;
            case PLAYER_TAB:
                if (searchTabActive) {
                    AppUtils.hideKeyboard(searchView);
                }
                if (!ServerManager.isPlayStoreMode()) {
                    tabLayout.getTabAt(position).select();
                }
                break;
        }
        if (position == PLAYER_TAB && !ServerManager.isPlayStoreMode()) {
            applyTabTheme(THEME_STYLE_BLACK);
        } else {
            applyTabTheme(THEME_STYLE_WHITE);
        }
    }

    /**
     * Title, message and the two buttons are added only for PlaylistConstants values that are not
     * empty. The positive button opens valueFive as a VIEW link, logs any failure and dismisses
     * the dialog either way.
     */
    void showInfoDialog() {
        try {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
            if (!AndroidUtils.isNullOrEmpty(PlaylistConstants.valueOne)) {
                dialogBuilder.setTitle(PlaylistConstants.valueOne);
            }
            if (!AndroidUtils.isNullOrEmpty(PlaylistConstants.valueTwo)) {
                dialogBuilder.setMessage(PlaylistConstants.valueTwo);
            }
            dialogBuilder.setIcon(R.drawable.ic_launcher);
            if (!AndroidUtils.isNullOrEmpty(PlaylistConstants.valueThree)) {
                dialogBuilder.setNegativeButton(PlaylistConstants.valueThree, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
            }
            if (!AndroidUtils.isNullOrEmpty(PlaylistConstants.valueFour)) {
                dialogBuilder.setPositiveButton(PlaylistConstants.valueFour, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        try {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(PlaylistConstants.valueFive)));
                        } catch (Exception e) {
                            ErrorLogger.logException(e);
                        }
                        dialogInterface.dismiss();
                    }
                });
            }
            dialogBuilder.show();
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    /**
     * Cannot be cancelled by tapping outside or pressing back; the OK button, with no listener, is
     * the only way to close it.
     */
    public void showNotSignedInDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        dialog.setIcon(R.drawable.ic_launcher);
        dialog.setTitle(R.string.yt_not_sign_title);
        dialog.setCancelable(false);
        dialog.setMessage(R.string.yt_not_sign_text);
        dialog.setNeutralButton(R.string.button_ok, null);
        dialog.show();
    }

    /**
     * Sets updating, which makes handleBack ignore every press until someone calls
     * setUpdating(false). The dialog is also not cancellable, and it is shown through
     * MainActivity.instance instead of the stored activity.
     */
    public void showMessageDialog(String title, String message) {
        updating = true;
        DownloadDialogFragment fragment = new DownloadDialogFragment();
        fragment.setCancelable(false);
        fragment.setContent(title, message);
        fragment.show(MainActivity.instance.getSupportFragmentManager(), "dialog");
    }

    /**
     * Sets importing, which blocks back presses in handleBack until setImporting(false) is called.
     */
    private void showImportDialog() {
        importing = true;
        ImportVideosDialogFragment fragment = new ImportVideosDialogFragment();
        fragment.setCancelable(false);
        fragment.show(activity.getSupportFragmentManager(), "importdialog");
    }

    /**
     * Needs initViews to have found the progress bar first. hideProgress checks for null, so
     * calling it on an instance without views does nothing.
     */
    public void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
    }

    public void hideProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Prefers the activity given to the constructor and falls back to the static
     * MainActivity.instance when none was stored.
     */
    public MainActivity getActivity() {
        if (activity != null) {
            return activity;
        } else {
            return MainActivity.instance;
        }
    }

    public TextView getDeleteText() {
        return deleteText;
    }

    public TextView getSelectAllText() {
        return selectAllText;
    }

    public void setSelectAllText(TextView textView) {
        selectAllText = textView;
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    public TabLayout getTabLayout() {
        return tabLayout;
    }

    public Menu getMenu() {
        return menu;
    }

    /**
     * Posts the toast to the UI thread, so it can be called from a background thread.
     */
    public void showNoSpaceToast() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, activity.getString(R.string.not_enough_space_in_disk), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Turns history off, tells the playlist manager which playlist changed, and then refreshes the
     * history view and the player's playlist.
     */
    public void openPlaylist(String playlistName) {
        HistoryFragment.getInstance().setActive(false);
        PlaylistManager2.getInstance().onPlaylistUpdated(true, playlistName, false);
        SearchManager3.getInstance().refreshHistoryView();
        PlayerManager.getInstance().refreshPlaylist();
    }

    private void deactivateHistory() {
        HistoryFragment.getInstance().setActive(false);
    }

    /**
     * Same refresh chain as openPlaylist, but turns history on and rebuilds the playlist list
     * without naming a playlist.
     */
    public void openPlayerControls() {
        HistoryFragment.getInstance().setActive(true);
        PlaylistManager2.getInstance().updateList();
        SearchManager3.getInstance().refreshHistoryView();
        PlayerManager.getInstance().refreshPlaylist();
    }

    /**
     * ContextCompat.startForegroundService uses startForegroundService on API 26 and later, where
     * the service must then call startForeground promptly.
     */
    void startNotificationService() {
        // Start notification
        Intent notificationIntent = new Intent("com.tfsapps.generic.FOREGROUND").setClass(activity, NotificationService.class);
        ContextCompat.startForegroundService(activity, notificationIntent);
    }

    /**
     * Cancels the notification by its id and then stops the service; any exception is logged.
     */
    public void stopNotificationService(Context context) {
        try {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.cancel(NotificationService.NOTIFICATION_ID);
            context.stopService(new Intent(context, NotificationService.class));     // Stop notification
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    /**
     * Landscape enters full screen and portrait leaves it. In both cases the player and the
     * trending grid's span count are updated. Portrait also slides the tabs back in and resets
     * expandedFullScreen to true. Other orientation values are ignored.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            try {
                AppUtils.setFullScreen(activity, true);
                PlayerManager.getInstance().onOrientationChanged(Configuration.ORIENTATION_LANDSCAPE);
                TrendingFragment fragment = (TrendingFragment) getFragment(TRENDING_TAB);
                if (fragment != null) {
                    fragment.updateSpanCount(Configuration.ORIENTATION_LANDSCAPE);
                }
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            try {
                AppUtils.setFullScreen(activity, false);
                PlayerManager.getInstance().onOrientationChanged(Configuration.ORIENTATION_PORTRAIT);
                slideTabLayoutIn();
                expandedFullScreen = true;
                TrendingFragment fragment = (TrendingFragment) getFragment(TRENDING_TAB);
                if (fragment != null) {
                    fragment.updateSpanCount(Configuration.ORIENTATION_PORTRAIT);
                }
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
        }
    }

    /**
     * Turning it off also gives the player its portrait layout, even while the device is in
     * landscape.
     */
    public void setExpandedFullScreen(boolean expandedFullScreen) {
        this.expandedFullScreen = expandedFullScreen;
        if (this.expandedFullScreen) {
            AppUtils.setFullScreen(activity, true);
        } else {
            AppUtils.setFullScreen(activity, false);
            PlayerManager.getInstance().onOrientationChanged(Configuration.ORIENTATION_PORTRAIT);
        }
    }

    /**
     * The cache item's checkmark follows the visible argument, while the SD card item's checkmark
     * keeps the stored flag. Before setupMenu both items are null and nothing changes.
     */
    void setMenuItemsVisibleChecked(boolean visible) {
        try {
            if (cacheModeItem != null) {
                cacheModeItem.setVisible(visible);
                cacheModeItem.setChecked(visible);
            }
            if (sdcardItem != null) {
                sdcardItem.setVisible(visible);
                sdcardItem.setChecked(StoragePaths.useSecondaryStorage);
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    /**
     * Changes visibility only and leaves checkmarks as they are; also does nothing before
     * setupMenu has run.
     */
    void setMenuItemsVisible(boolean visible) {
        try {
            if (cacheModeItem != null) {
                cacheModeItem.setVisible(visible);
            }
            if (sdcardItem != null) {
                sdcardItem.setVisible(visible);
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    public boolean isExpandedFullScreen() {
        return expandedFullScreen;
    }

    public TextView getDeleteAddToPlaylistText() {
        return deleteAddToPlaylistText;
    }

    /**
     * The only way to clear the flag set by showMessageDialog; until it is cleared, back presses
     * are ignored.
     */
    public void setUpdating(boolean updating) {
        this.updating = updating;
    }

    public void setImporting(boolean importing) {
        this.importing = importing;
    }

    public boolean isTopVideoShown() {
        return topVideoShown;
    }

    public InnerPlaylistFragment getSearchInnerFragment() {
        return searchInnerFragment;
    }

    public MySearchView getSearchView() {
        return searchView;
    }

    /**
     * Posted to the view's queue, so focus is cleared after the UI work already pending, such as a
     * tab switch, has run.
     */
    public void clearSearchFocus() {
        if (searchView != null) {
            searchView.post(new Runnable() {
                @Override
                public void run() {
                    searchView.clearFocus();
                }
            });
        }
    }

    /**
     * Lets the dialogs report their own closing, so the flag does not stay true after the user
     * closes them.
     */
    public void setAddPlaylistShown(boolean addPlaylistShown) {
        this.addPlaylistShown = addPlaylistShown;
    }

    public void setAddPlaylistNowPlayingShown(boolean addPlaylistNowPlayingShown) {
        this.addPlaylistNowPlayingShown = addPlaylistNowPlayingShown;
    }

    void exitAppNow() {
        AppUtils.exitApp(activity);
    }

    /**
     * Stops the notification service first, then shows the exit ad. The process is killed only
     * when the ad callback reports exit.
     */
    void exitApp() {
        stopNotificationService(activity);
        AdsExitManager.getInstance().showAd(activity, new AdsExitManager.ExitCallback() {
            @Override
            public void onExit() {
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });
    }

    public void showShareDialog() {
        AppUtils.showShareDialog(activity);
    }

    /**
     * Example: switching to search with the query "cats" clears focus, while an empty query or a
     * missing search view returns early and keeps focus for typing. Every other tab always clears
     * focus.
     */
    @Override
    public void onTabChanged(int position) {
        selectTab(position);
        showSearchForTab(position);
        if (position == SEARCH_TAB) {
            if (searchView == null || TextUtils.isEmpty(searchView.getQuery())) {
                return;
            }
        }
        clearSearchFocus();
    }

    public boolean isPlayerTabActive() {
        return playerTabActive;
    }

    /**
     * Returns the fragment the adapter has created for that position. Callers cast it to the tab's
     * own fragment class.
     */
    public Fragment getFragment(int position) {
        return tabAdapter.getInstantiatedFragment(position);
    }

    /**
     * Hides only the soft keyboard, using the toolbar's window, and only while the player tab is
     * active.
     */
    public void hideToolbar() {
        if (playerTabActive) {
            AppUtils.hideKeyboard(toolbar);
        }
    }

    /**
     * Anchors each snackbar to the content view of the current activity as returned by
     * getActivity. The other three snackbar methods below do the same.
     */
    public void showShortSnackbar(String text) {
        Snackbar.make(getInstance().getActivity().findViewById(android.R.id.content), text, Snackbar.LENGTH_SHORT).show();
    }

    public void showShortSnackbarRes(int res) {
        Snackbar.make(getInstance().getActivity().findViewById(android.R.id.content), res, Snackbar.LENGTH_SHORT).show();
    }

    public void showLongSnackbar(String text) {
        Snackbar.make(getInstance().getActivity().findViewById(android.R.id.content), text, Snackbar.LENGTH_LONG).show();
    }

    public void showLongSnackbarRes(int res) {
        Snackbar.make(getInstance().getActivity().findViewById(android.R.id.content), res, Snackbar.LENGTH_LONG).show();
    }

    public void showToastRes(int res) {
        Toast.makeText(activity, res, Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows the badge with a count of 1 and the icon that matches the current theme. Selecting the
     * playlists tab hides it again.
     */
    public void updatePlaylistTabIcon() {
        if (currentStyle == GuiManager.THEME_STYLE_WHITE) {
            tabLayout.getBadge(PLAYLISTS_TAB)
                    .setVisible(true)
                    .setCount(1)
                    .setIcon(R.drawable.ic_tab_playlist_white_theme)
                    .apply();
        } else if (currentStyle == GuiManager.THEME_STYLE_BLACK) {
            tabLayout.getBadge(PLAYLISTS_TAB)
                    .setVisible(true)
                    .setCount(1)
                    .setIcon(R.drawable.ic_tab_playlist)
                    .apply();
        }
    }

}
