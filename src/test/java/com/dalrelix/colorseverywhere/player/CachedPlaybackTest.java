/*
 * Checks that in MediaPlayer mode a video whose file is already in storage plays from that file,
 * and that its completion starts the next queue item. The first start takes the store flag "0" and
 * turns Play Store mode off. Two files and their history rows are then written, and the activity
 * is restarted so the new start reads them. Every source is reported as 5000 ms long, so idling
 * the looper past that point triggers completion. The player is read from PlayerManager's static
 * field by reflection.
 */
package com.dalrelix.colorseverywhere.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.dalrelix.colorseverywhere.AppTestCase;
import com.dalrelix.colorseverywhere.R;
import com.dalrelix.colorseverywhere.activities.MainActivity;
import com.dalrelix.colorseverywhere.login.GuiManager;
import com.dalrelix.colorseverywhere.login.PlayerManager;
import com.dalrelix.colorseverywhere.login.PlaylistDatabase;
import com.dalrelix.colorseverywhere.login.PlaylistQueue;
import com.dalrelix.colorseverywhere.login.ServerManager;
import com.dalrelix.colorseverywhere.login.StoragePaths;
import com.dalrelix.colorseverywhere.model.YouTubeVideo;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import standin.StandInServer;

/** PlayerManager (MediaPlayer mode) plays a cached file from storage and moves on when it completes. */
public class CachedPlaybackTest extends AppTestCase {

    /** A video cached by an earlier session: its file in the app directory and its history row marked cached. */
    private static DataSource cache(String id, String title) throws Exception {
        File file = new File(StoragePaths.getInstance().getVideoPath(id));
        file.getParentFile().mkdirs();
        // 4096 zero bytes; the shadow player does not decode them, because the media info provider
        // supplies the duration.
        Files.write(file.toPath(), new byte[4096]);
        YouTubeVideo video = new YouTubeVideo(id, title, "", "", "", "");
        video.setCached(1);
        video.setIsInFavorite(1);
        video.setImageUrl(file.getPath());
        PlaylistDatabase.getInstance().insertVideo(video);
        // The returned DataSource equals what the shadow records when the player is given this
        // path, so the assertions can compare them directly.
        return DataSource.toDataSource(file.getPath());
    }

    @Test
    public void aCachedFilePlaysFromStorageAndTheNextQueueItemPlaysWhenItCompletes() throws Exception {
        StandInServer.appConfig().addProperty("playStoreFlag", "0");
        startApp();
        // The restart below must begin with Play Store mode already off.
        waitUntil(() -> !ServerManager.isPlayStoreMode());
        Map<String, DataSource> files = new HashMap<>();
        files.put("kQ7rB2mXp4A", cache("kQ7rB2mXp4A", "Aurora Vale - Summer Rain"));
        files.put("Tz3Lw8NcV1e", cache("Tz3Lw8NcV1e", "Aurora Vale - Paper Moon"));
        controller.pause().stop().destroy();
        MainActivity activity = startApp();
        // Each source reports a 5000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        Field field = PlayerManager.class.getDeclaredField("mediaPlayer");
        field.setAccessible(true);
        // The field is static, so it is read with a null owner.
        MediaPlayer player = (MediaPlayer) field.get(null);

        GuiManager.getInstance().getTabLayout().getTabAt(GuiManager.HISTORY_TAB).select();
        RecyclerView history = activity.findViewById(R.id.history_recyclerview);
        // Three children are the shuffle row plus the two cached videos.
        waitUntil(() -> history.getChildCount() == 3);
        history.getChildAt(1).performClick(); // row 0 is the list's shuffle row
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        String next = PlaylistQueue.getInstance().getQueue().get(1).getId();
        // The expected file follows whichever video the queue reports as current, so the test does
        // not rely on the history's sort order.
        assertEquals(files.get(PlaylistQueue.getInstance().getCurrentFile().getId()), shadowOf(player).getDataSource());
        assertTrue(player.isPlaying());

        // 5200 ms passes the 5000 ms duration, with 200 ms for the next item to start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5200));
        assertEquals(next, PlaylistQueue.getInstance().getCurrentFile().getId());
        assertEquals(files.get(next), shadowOf(player).getDataSource());
        assertTrue(player.isPlaying());
    }
}
