/*
 * Drives MainActivity's start-up and menu jobs. Each test edits the JSON config served by
 * StandInServer and then starts the app. startAndWaitForConfig waits until the stored
 * YOUTUBE_V3_SEARCH_DEV_API_KEY matches the configured key and GuiManager's options menu exists.
 * The tests then work through the server info dialog, tab rules, back and exit handling, settings
 * toggles, cache deletion, the about item, the privacy policy and the consent reset. Menu actions
 * go through onOptionsItemSelected with items taken from GuiManager's menu, not through clicks.
 */
package com.dalrelix.colorseverywhere.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Process;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.dalrelix.colorseverywhere.AppTestCase;
import com.dalrelix.colorseverywhere.R;
import com.dalrelix.colorseverywhere.activities.MainActivity;
import com.dalrelix.colorseverywhere.activities.PrivacyPolicyActivity;
import com.dalrelix.colorseverywhere.login.GuiManager;
import com.dalrelix.colorseverywhere.login.PlaylistDatabase;
import com.dalrelix.colorseverywhere.login.PreferenceStore;
import com.dalrelix.colorseverywhere.model.YouTubeVideo;
import com.dalrelix.colorseverywhere.notification.NotificationService;
import com.google.android.ump.UserMessagingPlatform;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import standin.StandInServer;

public class MainScreenJobsTest extends AppTestCase {

    /**
     * Both waits are needed. The stored key shows the config was applied, and select() looks up
     * items in the menu, which must not be null.
     */
    private MainActivity startAndWaitForConfig() throws Exception {
        MainActivity activity = startApp();
        waitUntil(() -> "standin-search-key".equals(PreferenceStore.getInstance()
                .getStringWithDefault("YOUTUBE_V3_SEARCH_DEV_API_KEY", "")));
        waitUntil(() -> GuiManager.getInstance().getMenu() != null);
        return activity;
    }

    private void select(MainActivity activity, int menuItemId) {
        // findItem returns null if the id is not in this menu.
        activity.onOptionsItemSelected(GuiManager.getInstance().getMenu().findItem(menuItemId));
    }

    @Test
    public void startAppliesTheServerConfigAndShowsItsInfoDialog() throws Exception {
        JsonObject config = StandInServer.appConfig();
        // playStoreFlag and cacheFlag are read together with valueOne to valueFive, which fill the
        // info dialog.
        config.addProperty("playStoreFlag", "0");
        config.addProperty("cacheFlag", "1");
        // valueOne to valueFive become the dialog's title, its message, the negative and positive
        // button texts, and the URL the positive button opens.
        config.addProperty("valueOne", "Stand-in news");
        config.addProperty("valueTwo", "A message from the server");
        config.addProperty("valueThree", "Later");
        config.addProperty("valueFour", "Read");
        config.addProperty("valueFive", "http://app-home.example/news");
        MainActivity activity = startAndWaitForConfig();

        // The dialog is shown after the config arrives, so the test waits for it rather than
        // expecting it at start.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Stand-in news", shadowOf(info).getTitle().toString());
        assertEquals("A message from the server", shadowOf(info).getMessage().toString());
        assertEquals("Later", info.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // The positive button opens the configured URL, which shows up as the data of the next
        // started activity.
        info.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Uri.parse("http://app-home.example/news"), shadowOf(activity).getNextStartedActivity().getData());
        // With cacheFlag "1", the cache mode item is visible.
        assertTrue(GuiManager.getInstance().getMenu().findItem(R.id.settings_action_cachemode).isVisible());

        // After the config has been applied once, a restart builds five tabs.
        controller.pause().stop().destroy();
        startApp();
        assertEquals(5, GuiManager.getInstance().getTabLayout().getTabCount());
    }

    @Test
    public void selectingATabShowsItsPageAndAppliesTheTabRules() throws Exception {
        MainActivity activity = startAndWaitForConfig();
        ViewPager pager = activity.findViewById(R.id.pager);
        View searchBox = activity.findViewById(R.id.search_view);

        // The tab's own view is clicked, as a user would. Trending shows the action bar and hides
        // the search box; Search does the reverse.
        GuiManager.getInstance().getTabLayout().getTabAt(GuiManager.TRENDING_TAB).view.performClick();
        idle();
        assertEquals(GuiManager.TRENDING_TAB, pager.getCurrentItem());
        assertTrue(activity.getSupportActionBar().isShowing());
        assertEquals(View.GONE, searchBox.getVisibility());

        GuiManager.getInstance().getTabLayout().getTabAt(GuiManager.SEARCH_TAB).view.performClick();
        idle();
        assertEquals(GuiManager.SEARCH_TAB, pager.getCurrentItem());
        assertFalse(activity.getSupportActionBar().isShowing());
        assertEquals(View.VISIBLE, searchBox.getVisibility());
    }

    @Test
    public void backClosesTheInnerPageThenTheExitDialogGoesHomeOrExits() throws Exception {
        JsonObject config = StandInServer.appConfig();
        config.addProperty("playStoreFlag", "0");
        // These config changes, made before start, shape the back and exit handling below.
        config.addProperty("adsOrderL", 1);
        config.getAsJsonArray("adsOrderList").get(0).getAsJsonObject().addProperty("flag", "1");
        MainActivity activity = startAndWaitForConfig();
        GuiManager.getInstance().getTabLayout().getTabAt(GuiManager.PLAYLISTS_TAB).view.performClick();
        idle();
        RecyclerView playlists = activity.findViewById(R.id.playlist_recyclerview);
        playlists.getChildAt(0).performClick();
        idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentById(R.id.local_playlist_fragment));

        // Reset so that the null check below sees only dialogs raised by the first back press.
        ShadowAlertDialog.reset();
        activity.onBackPressed();
        idle();
        // The first back press only pops the inner playlist fragment, without showing a dialog.
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.local_playlist_fragment));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        activity.onBackPressed();
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        // The exit dialog has two items: item 0 sends a home-category intent, and item 1 finishes
        // the activity, stops NotificationService and kills the process.
        assertEquals(2, shadowOf(exit).getItems().length);
        shadowOf(exit).clickOnItem(0);
        assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));

        // A back press with no inner page shows the exit dialog again.
        activity.onBackPressed();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle();
        assertTrue(activity.isFinishing());
        assertEquals(NotificationService.class.getName(),
                shadowOf(activity.getApplication()).getNextStoppedService().getComponent().getClassName());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void settingsTogglesChangeTheirPreferenceAndShowTheirToast() throws Exception {
        MainActivity activity = startAndWaitForConfig();
        PreferenceStore prefs = PreferenceStore.getInstance();

        select(activity, R.id.settings_action_cachemode);
        // The read defaults to false, so true proves the toggle wrote the value.
        assertTrue(prefs.getBooleanWithDefault("cache", false));
        assertEquals("Cache mode On", ShadowToast.getTextOfLatestToast());
        select(activity, R.id.settings_action_sdcard);
        assertTrue(prefs.getBooleanWithDefault("sdcard", false));
        assertEquals("SD card On", ShadowToast.getTextOfLatestToast());
        select(activity, R.id.settings_action_disable_ads);
        assertTrue(prefs.getBooleanWithDefault("ads", false));
        assertEquals("Ads enabled", ShadowToast.getTextOfLatestToast());
        select(activity, R.id.settings_action_alternative_player);
        assertTrue(prefs.getBooleanWithDefault("NEW_SERVER_ON_KEY", false));
        assertEquals(activity.getString(R.string.settings_alternative_player_on), ShadowToast.getTextOfLatestToast());
        select(activity, R.id.settings_action_hd);
        // HD mode changes RESOLUTION_KEY from its default of "18" to "22".
        assertEquals("22", prefs.getStringWithDefault("RESOLUTION_KEY", "18"));
        assertEquals(activity.getString(R.string.settings_hd_mode_on), ShadowToast.getTextOfLatestToast());
        // A second toggle turns cache off; the read defaults to true, so false proves it was
        // written.
        select(activity, R.id.settings_action_cachemode);
        assertFalse(prefs.getBooleanWithDefault("cache", true));
        assertEquals("Cache mode Off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteAllCachedFilesAsksThenDeletesTheFilesAndClearsTheirFlags() throws Exception {
        MainActivity activity = startAndWaitForConfig();
        // An empty file named after the video id is created in the cache directory, and the
        // database row stores its absolute path.
        File cached = new File(activity.getCacheDir(), "kQ7rB2mXp4A.mp4");
        assertTrue(cached.createNewFile());
        YouTubeVideo video = new YouTubeVideo("kQ7rB2mXp4A", 0, 0, "Aurora Vale - Summer Rain", "3:41", "Aurora Vale",
                "", "", "", 1, cached.getAbsolutePath(), 0, 0, 0, "0");
        PlaylistDatabase.getInstance().insertVideo(video);

        select(activity, R.id.settings_action_delete_all_cached_files);
        // Nothing is deleted until the confirmation dialog is accepted.
        assertTrue(cached.exists());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(cached.exists());
        assertFalse(PlaylistDatabase.getInstance().isVideoCached(video));
    }

    @Test
    public void aboutShowsUpdateAvailableWhenTheServerHasANewerVersion() throws Exception {
        MainActivity activity = startAndWaitForConfig();
        Menu menu = GuiManager.getInstance().getMenu();
        // The about item becomes visible only after the version check, with the update-available
        // title.
        waitUntil(() -> menu.findItem(R.id.settings_action_about).isVisible());
        assertEquals(activity.getString(R.string.about_update_available), menu.findItem(R.id.settings_action_about).getTitle().toString());
        select(activity, R.id.settings_action_about);
        assertTrue(shadowOf(activity).getNextStartedActivity().getData().toString().contains("app-home.example"));
    }

    @Test
    public void privacyPolicyOpensItsActivity() throws Exception {
        MainActivity activity = startAndWaitForConfig();
        select(activity, R.id.settings_action_privacy_policy);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PrivacyPolicyActivity.class.getName(), intent.getComponent().getClassName());
        // The policy activity is built from the very intent the menu action started.
        PrivacyPolicyActivity policy = Robolectric.buildActivity(PrivacyPolicyActivity.class, intent).setup().get();
        // The content root's first child is a ScrollView, whose first child is the TextView
        // holding the policy text.
        ScrollView page = (ScrollView) ((ViewGroup) policy.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(policy.getString(R.string.privacy_policy_text), ((TextView) page.getChildAt(0)).getText().toString());
    }

    @Test
    public void resetConsentClearsTheStoredConsentAndAsksAgain() throws Exception {
        MainActivity activity = startAndWaitForConfig();
        // A stored consent string is written first so the test can show that the reset removes it.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("IABTCF_TCString", "stand-in").apply();
        select(activity, R.id.settings_action_reset_gdpr_v2);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).contains("IABTCF_TCString"));
        // After the reset, the consent status read back through UserMessagingPlatform must be 1.
        assertEquals(1, UserMessagingPlatform.getConsentInformation(activity).getConsentStatus());
    }
}
