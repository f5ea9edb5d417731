package com.dalrelix.colorseverywhere;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.dalrelix.colorseverywhere.activities.MainActivity;
import com.dalrelix.colorseverywhere.login.GuiManager;
import com.dalrelix.colorseverywhere.login.PreferenceStore;
import com.dalrelix.colorseverywhere.login.ServerManager;

import org.junit.Test;

/**
 * The README's start command: starts the app in its host, Robolectric, with the stand-in server
 * answering, and prints what the first screen shows. Run on demand (mvn -B test -Dtest=StartApp);
 * it is not one of the tests.
 */
public class StartApp extends AppTestCase {

    @Test
    public void start() throws Exception {
        MainActivity activity = startApp();
        waitUntil(() -> !PreferenceStore.getInstance()
                .getStringWithDefault("YOUTUBE_V3_SEARCH_DEV_API_KEY", "").isEmpty());

        ViewPager pager = activity.findViewById(R.id.pager);
        System.out.println("== " + activity.getString(R.string.app_name) + " started");
        System.out.println("tabs: " + GuiManager.getInstance().getTabLayout().getTabCount());
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            System.out.println("  page: " + fragment.getClass().getSimpleName()
                    + (fragment.isVisible() ? " (shown)" : ""));
        }
        System.out.println("selected tab: " + pager.getCurrentItem());
        System.out.println("play store mode (server config): " + ServerManager.isPlayStoreMode());
        System.out.println("search key (server config): " + PreferenceStore.getInstance()
                .getStringWithDefault("YOUTUBE_V3_SEARCH_DEV_API_KEY", ""));
        View toolbar = activity.findViewById(R.id.toolbar);
        System.out.println("toolbar shown: " + toolbar.isShown());
    }
}
