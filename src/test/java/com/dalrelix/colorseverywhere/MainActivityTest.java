/*
 * Checks a cold start: once the server config arrives, its search key lands in the preference
 * store, and the main screen then shows four tabs with the pager visible.
 */
package com.dalrelix.colorseverywhere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalrelix.colorseverywhere.activities.MainActivity;
import com.dalrelix.colorseverywhere.login.GuiManager;
import com.dalrelix.colorseverywhere.login.PreferenceStore;

import org.junit.Test;

public class MainActivityTest extends AppTestCase {

    @Test
    public void startShowsTheTabsAndAppliesTheServerConfig() throws Exception {
        MainActivity activity = startApp();

        // The config request answers in the background, so the test polls until the key is stored
        // before it checks the screen.
        waitUntil(() -> "standin-search-key".equals(PreferenceStore.getInstance()
                .getStringWithDefault("YOUTUBE_V3_SEARCH_DEV_API_KEY", "")));
        assertEquals(4, GuiManager.getInstance().getTabLayout().getTabCount());
        assertTrue(activity.findViewById(R.id.pager).isShown());
    }
}
