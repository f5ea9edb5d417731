package com.dalrelix.colorseverywhere.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dalrelix.colorseverywhere.AppTestCase;
import com.dalrelix.colorseverywhere.login.PreferenceStore;
import com.dalrelix.colorseverywhere.login.SearchManager2;
import com.dalrelix.colorseverywhere.login.SearchManager3;
import com.dalrelix.colorseverywhere.model.YouTubeFile;

import org.junit.Test;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import standin.StandInServer;

public class StandInSearchTest extends AppTestCase {

    @Test
    public void apiSearchReturnsTheMatchingCatalogVideos() throws Exception {
        startApp();
        // Waits until the key from the app config is stored, so the search source is checked only
        // after that config has been read.
        waitUntil(() -> "standin-search-key".equals(PreferenceStore.getInstance()
                .getStringWithDefault("YOUTUBE_V3_SEARCH_DEV_API_KEY", "")));
        assertEquals(SearchManager2.SearchSource.V3, SearchManager2.getInstance().getSearchSource());

        TreeSet<String> rain = search("rain");
        TreeSet<String> neon = search("neon");
        assertEquals(catalogMatches("rain"), rain);
        assertEquals(catalogMatches("neon"), neon);
        // Catches a search that ignores its query: two different queries must not give the same
        // set.
        assertNotEquals(rain, neon);
    }

    private static TreeSet<String> search(String query) throws Exception {
        List<Message> answers = new ArrayList<>();
        SearchManager2.getInstance().search(query, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Message.obtain(msg) copies the message, because the looper recycles msg after
                // handleMessage returns, which clears obj before the test thread could read it.
                answers.add(Message.obtain(msg));
            }
        }, SearchManager3.SearchOrder.RELEVANCE, "");
        waitUntil(() -> !answers.isEmpty());
        TreeSet<String> ids = new TreeSet<>();
        // Only the first answer is read, and its obj must be a List of YouTubeFile, or the cast
        // fails the test.
        for (Object file : (List<?>) answers.get(0).obj) {
            ids.add(((YouTubeFile) file).getId());
        }
        return ids;
    }

    /** The ids of the catalog videos that the stand-in's own search filter matches. */
    private static TreeSet<String> catalogMatches(String query) throws Exception {
        Method searchVideos = StandInServer.catalog().getClass().getDeclaredMethod("searchVideos", String.class, String.class);
        searchVideos.setAccessible(true);
        TreeSet<String> ids = new TreeSet<>();
        // The "relevance" order matches SearchOrder.RELEVANCE in the app call, but only the set of
        // ids is compared.
        for (Object video : (List<?>) searchVideos.invoke(StandInServer.catalog(), query, "relevance")) {
            Field id = video.getClass().getDeclaredField("id");
            id.setAccessible(true);
            ids.add((String) id.get(video));
        }
        return ids;
    }
}
