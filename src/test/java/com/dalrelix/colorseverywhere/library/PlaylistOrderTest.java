/*
 * Checks, without the UI, that a local playlist made through PlaylistManager is stored by
 * PlaylistDatabase in list order after adds, after a swap saved with updatePlaylist, and after a
 * remove followed by an add. The last assertion also holds the in-memory file list equal to the
 * stored one.
 */
package com.dalrelix.colorseverywhere.library;

import static org.junit.Assert.assertEquals;

import com.dalrelix.colorseverywhere.AppTestCase;
import com.dalrelix.colorseverywhere.login.PlaylistDatabase;
import com.dalrelix.colorseverywhere.model.Playlist;
import com.dalrelix.colorseverywhere.model.YouTubeFile;
import com.dalrelix.colorseverywhere.model.YouTubeVideo;
import com.dalrelix.colorseverywhere.playlistmanager.PlaylistManager;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class PlaylistOrderTest extends AppTestCase {

    @Test
    public void localPlaylistReadsBackItsVideosInOrderAfterReorderAndRemove() throws Exception {
        startApp();
        PlaylistManager manager = PlaylistManager.getInstance();
        Playlist playlist = manager.createAndGetPlaylist("Evening");
        manager.addFileToPlaylist(playlist, video("Tz3Lw8NcV1e"));
        manager.addFileToPlaylist(playlist, video("wE9aZ5tKc0P"));
        assertEquals(Arrays.asList("Tz3Lw8NcV1e", "wE9aZ5tKc0P"), stored(playlist));

        // The swap changes only the in-memory list; updatePlaylist is what must write the new
        // order.
        Collections.swap(playlist.getFiles(), 0, 1);
        manager.updatePlaylist(playlist);
        assertEquals(Arrays.asList("wE9aZ5tKc0P", "Tz3Lw8NcV1e"), stored(playlist));

        // After the second video is removed, a newly added one is stored after the one that
        // remains.
        manager.removeFileFromPlaylist(playlist, video("wE9aZ5tKc0P"));
        manager.addFileToPlaylist(playlist, video("Nw2iS6lGa7E"));
        assertEquals(Arrays.asList("Tz3Lw8NcV1e", "Nw2iS6lGa7E"), stored(playlist));
        assertEquals(stored(playlist), ids(playlist.getFiles()));
    }

    /**
     * Builds a video whose title is made from its id.
     */
    private static YouTubeVideo video(String id) {
        return new YouTubeVideo(id, "Video " + id, "200", "Artist", "", "100", "https://www.youtube.com/watch?v=" + id, 0, "");
    }

    private static List<String> stored(Playlist playlist) {
        return ids(PlaylistDatabase.getInstance().getPlaylistFiles(playlist));
    }

    private static List<String> ids(List<YouTubeFile> files) {
        List<String> ids = new ArrayList<>();
        for (YouTubeFile file : files) {
            ids.add(file.getId());
        }
        return ids;
    }
}
