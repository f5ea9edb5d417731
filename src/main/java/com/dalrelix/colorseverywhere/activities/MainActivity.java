package com.dalrelix.colorseverywhere.activities;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.dalrelix.colorseverywhere.R;
import com.dalrelix.colorseverywhere.login.GuiManager;
import com.dalrelix.colorseverywhere.login.ImageLoaderConfig;
import com.dalrelix.colorseverywhere.login.PlaylistDatabase;
import com.dalrelix.colorseverywhere.login.PowerPolicyManager;
import com.dalrelix.colorseverywhere.login.PreferenceStore;
import com.dalrelix.colorseverywhere.login.RequestQueueHolder;
import com.dalrelix.colorseverywhere.login.SearchManager3;
import com.dalrelix.colorseverywhere.login.ServerManager;
import com.dalrelix.colorseverywhere.login.ShareFileDownloader;
import com.dalrelix.colorseverywhere.login.StoragePaths;
import com.dalrelix.colorseverywhere.lyrics.SiteRepository;
import com.dalrelix.colorseverywhere.mediasession.PlaybackController;
import com.dalrelix.colorseverywhere.model.CountryManager;
import com.dalrelix.colorseverywhere.model.YouTubeFile;
import com.dalrelix.colorseverywhere.playlistmanager.PlaylistManager;
import com.dalrelix.colorseverywhere.playlistmanager.PlaylistManager3;
import com.dalrelix.colorseverywhere.services.BackgroundPlayerService;
import com.dalrelix.colorseverywhere.util.AppUtils;

/**
 * The app's start. It starts the managers in the order they depend on each other, then hands the
 * screen, the menu and the back key to GuiManager.
 */
public class MainActivity extends AppCompatActivity {
    public static MainActivity instance;
    /**
     * Set first in onCreate: AdsManager reads it in its static initializers.
     */
    public static Context appContext;
    /**
     * True between onResume and onPause.
     */
    public static boolean isActive = false;
    /**
     * True between onStart and onStop.
     */
    public static boolean isActivityVisible = false;
    /**
     * True while the player is BackgroundPlayerService's overlay window (Play Store mode), which
     * plays whether or not the activity is shown.
     */
    public static boolean backgroundMode = false;
    public static boolean vmActivated = false;

    private PlaybackController playbackController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        appContext = getApplicationContext();
        PreferenceStore.getInstance().initPreferences(this);
        // Read before GuiManager builds the tabs: the player tab exists only outside Play Store mode.
        ServerManager.getInstance().loadPlayStoreMode();
        ImageLoaderConfig.init(this);

        // The database file lives in the app directory, which StoragePaths creates on first use.
        StoragePaths.getInstance();
        PlaylistDatabase.initializeInstance(this);
        PlaylistDatabase.getInstance().addFavoritesQuickList();
        PlaylistManager.getInstance().refresh();
        PlaylistManager3.getInstance().reloadAll();

        setContentView(R.layout.activity_main);
        new GuiManager(this, savedInstanceState);
        playbackController = new PlaybackController();
        playbackController.setup(this);
        new RequestQueueHolder(this);
        SearchManager3.getInstance().initHandler();

        ServerManager.getInstance().loadSettings();
        // In Play Store mode the player is BackgroundPlayerService's overlay window (PlayerManagerWebView).
        if (ServerManager.isPlayStoreMode()) {
            backgroundMode = true;
            startService(new Intent(this, BackgroundPlayerService.class));
        }
        // Without a callback the whole config is applied, which also starts the HTML search
        // script and login script checks.
        ServerManager.getInstance().fetchServerConfig(0, null);
        CountryManager.getInstance().loadCountry(this, false);
        ShareFileDownloader.getInstance().downloadShareFileIfNeeded();
        AppUtils.checkDeviceWarning(this);
        SiteRepository.getInstance(appContext);
        SiteRepository.checkForUpdates();
        // Background playback needs the battery optimisation exemption; the user is asked once.
        PowerPolicyManager.INSTANCE.checkIfBatteryOptimizationIgnored(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // The search tab's box sends a submitted query here, as the searchable activity. The
        // trending tab's box sends one too, but runs its own search.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())
                && GuiManager.getInstance().getTabLayout().getSelectedTabPosition() == GuiManager.SEARCH_TAB) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            if (query != null) {
                SearchManager3.getInstance().addToHistory(query);
                SearchManager3.getInstance().showHistoryItem(query);
                GuiManager.getInstance().clearSearchFocus();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        isActivityVisible = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isActive = true;
    }

    @Override
    protected void onPause() {
        isActive = false;
        super.onPause();
    }

    @Override
    protected void onStop() {
        isActivityVisible = false;
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        playbackController.release();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        GuiManager.getInstance().saveState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        GuiManager.getInstance().setupMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        GuiManager.getInstance().handleMenuItem(item);
        return super.onOptionsItemSelected(item);
    }

    /**
     * GuiManager passes the item on to the fragment of the active tab, so it is reported as
     * handled and not dispatched to the fragments a second time.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        GuiManager.getInstance().forwardMenuItem(item);
        return true;
    }

    /**
     * GuiManager.handleBack returns true when nothing on screen took the press; the exit dialog
     * then decides between the background and exit.
     */
    @Override
    public void onBackPressed() {
        if (GuiManager.getInstance().handleBack()) {
            GuiManager.getInstance().showExitDialog();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        GuiManager.getInstance().onConfigurationChanged(newConfig);
    }

    public PlaybackController getPlaybackController() {
        return playbackController;
    }

    /**
     * Reports the player state to the media session (PlaybackController.handleCommand).
     */
    public void updatePlaybackState(long action, YouTubeFile file) {
        playbackController.handleCommand(action, file);
    }
}
