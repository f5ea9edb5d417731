/*
 * Keeps the app's playlists in one shared in-memory list and mirrors changes into
 * PlaylistDatabase. Most methods match a caller's Playlist by id through findById, so edits reach
 * the shared instance even when the caller holds a separate copy. Creating, adding or removing a
 * playlist, and removing a file, sends a local "REFRESH_PLAYLISTS" broadcast through GuiManager's
 * activity so screens can redraw. The playlist with id 999999999 gets special handling: refresh
 * moves it to the front and reloadFavorites reloads it.
 */
package com.dalrelix.colorseverywhere.playlistmanager;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dalrelix.colorseverywhere.login.GuiManager;
import com.dalrelix.colorseverywhere.login.PlaylistDatabase;
import com.dalrelix.colorseverywhere.model.Playlist;
import com.dalrelix.colorseverywhere.model.YouTubeFile;

import java.util.ArrayList;

public class PlaylistManager {
    private static PlaylistManager instance;
    private ArrayList<Playlist> playlists = new ArrayList<Playlist>();

    /**
     * Created lazily on the first call and shared afterwards.
     */
    public static PlaylistManager getInstance() {
        if (instance == null) {
            instance = new PlaylistManager();
        }
        return instance;
    }

    public void refresh() {
        // The list contents are replaced in place, not the reference, so a list obtained earlier
        // from getPlaylists sees the new entries.
        ArrayList<Playlist> tempList = PlaylistDatabase.getInstance().getDefaultPlaylists();

        playlists.clear();
        playlists.addAll(tempList);

        int pos = 0;
        int fav = 0;
        for (Playlist list : playlists) {
            if (list.getId() == 999999999) {
                fav = pos;
            }

            // An empty result leaves whatever files the Playlist object already carried.
            ArrayList<YouTubeFile> files = PlaylistDatabase.getInstance().getPlaylistFiles(list);
            if (files.size() != 0)
                list.setFiles(files);
            pos++;
        }

        // The playlist with the reserved id 999999999 is moved to the top
        Playlist fave = playlists.get(fav);
        // Example: ids [5, 999999999, 7] give fav 1 and end as [999999999, 5, 7]. With no such id,
        // fav stays 0 and the first entry is removed and put back unchanged; if several share the
        // id, the last one wins. An empty list fails at the get above, so at least one default
        // playlist is expected.
        playlists.remove(fav);
        playlists.add(0, fave);

    }



    /**
     * Sets isInFavorite to 1 or 0 on every in-memory file whose id equals the given id, in every
     * playlist; only memory changes, nothing is written to the database.
     */
    public void updateFileFlag(String id, boolean isCached){
        if(playlists != null && playlists.size()>0)
        {
            for(Playlist p: playlists){
                ArrayList<YouTubeFile> files = p.getFiles();

                for(YouTubeFile file: files){
                    if(file.getId().equals(id)){
                        file.setIsInFavorite(isCached ? 1: 0);
                    }
                }
            }
        }
    }

    public void refreshPlaylist(Playlist list) {
        // The argument only supplies the id: files are reloaded into the shared instance, an empty
        // database result keeps its current files, and unknown ids are ignored.
        Playlist original = findById(list.getId());
        if (original != null) {
            ArrayList<YouTubeFile> files = PlaylistDatabase.getInstance().getPlaylistFiles(original);
            if (files.size() != 0)
                original.setFiles(files);
        }
    }

    public void createPlaylist(String name) {
        // Passes id 0, and the Playlist returned by insertPlaylist, not the one built here, is
        // what gets added to memory.
        Playlist pl = PlaylistDatabase.getInstance().insertPlaylist(new Playlist(0, name, Playlist.DEFAULT_TYPE));
        playlists.add(pl);

        Intent intent = new Intent("REFRESH_PLAYLISTS");
        // The broadcast takes GuiManager's current activity as its context, so an activity must be
        // set when this runs.
        LocalBroadcastManager.getInstance(GuiManager.getInstance().getActivity()).sendBroadcast(intent);
    }

    /**
     * Same steps as createPlaylist, but also returns the Playlist produced by insertPlaylist.
     */
    public Playlist createAndGetPlaylist(String name) {
        Playlist pl = PlaylistDatabase.getInstance().insertPlaylist(new Playlist(0, name, Playlist.DEFAULT_TYPE));
        playlists.add(pl);

        Intent intent = new Intent("REFRESH_PLAYLISTS");
        LocalBroadcastManager.getInstance(GuiManager.getInstance().getActivity()).sendBroadcast(intent);
        return pl;
    }

    /**
     * Adds to memory and broadcasts without any database write.
     */
    public void addPlaylist(Playlist pl) {
        playlists.add(pl);
        Intent intent = new Intent("REFRESH_PLAYLISTS");
        LocalBroadcastManager.getInstance(GuiManager.getInstance().getActivity()).sendBroadcast(intent);
    }

    /**
     * Works by list index, not id: the row is deleted and its table dropped before the in-memory
     * entry is removed.
     */
    public void removePlaylist(int i) {
        Playlist pl = playlists.get(i);
        PlaylistDatabase.getInstance().deletePlaylist(pl);
        PlaylistDatabase.getInstance().dropPlaylistTable(pl);

        playlists.remove(i);
        Intent intent = new Intent("REFRESH_PLAYLISTS");
        LocalBroadcastManager.getInstance(GuiManager.getInstance().getActivity()).sendBroadcast(intent);
    }

    /**
     * Matches by id, so the argument may be a separate copy; when no id matches, nothing is
     * deleted and no broadcast is sent.
     */
    public void deletePlaylist(Playlist playlist) {
        int i = 0;
        boolean found = false;

        for (Playlist list : playlists) {
            if (list.getId() == playlist.getId()) {
                found = true;
                break;
            }
            i++;
        }
        if (found) {
            PlaylistDatabase.getInstance().deletePlaylist(playlists.get(i));
            PlaylistDatabase.getInstance().dropPlaylistTable(playlist);

            playlists.remove(i);
            Intent intent = new Intent("REFRESH_PLAYLISTS");
            LocalBroadcastManager.getInstance(GuiManager.getInstance().getActivity()).sendBroadcast(intent);
        }

    }


    /**
     * Does nothing if the id is unknown or the shared playlist already contains the file, so
     * duplicates are skipped. Otherwise the video row is updated and, if the update reports 0,
     * inserted. The file is then appended in memory and linked in the database, the tab icon is
     * refreshed and PlaylistManager2's loading flag is cleared.
     */
    public void addFileToPlaylist(Playlist list, YouTubeFile file) {
        Playlist original = findById(list.getId());
        if (original != null) {
            if (!original.contains(file)) {
                // 1 marks the video as held by at least one playlist, the same rule
                // removeFileFromPlaylist uses when it recomputes this flag.
                file.setDbPositionFav(1);
                int ret = PlaylistDatabase.getInstance().updateVideoWithCounter(file);
                if (ret == 0) {
                    PlaylistDatabase.getInstance().insertVideo(file);
                }
                original.getFiles().add(file);
                PlaylistDatabase.getInstance().addVideoToPlaylist(original, file);
                GuiManager.getInstance().updatePlaylistTabIcon();
                PlaylistManager2.getInstance().setLoading(false);
            }
        }
    }

    /**
     * Same steps as addFileToPlaylist, but works on the given object directly with no id lookup
     * and does not refresh the tab icon; a null list is ignored.
     */
    public void addFileTo(Playlist list, YouTubeFile file) {
        if (list != null && !list.contains(file)) {
            file.setDbPositionFav(1);
            final int counter = PlaylistDatabase.getInstance().updateVideoWithCounter(file);
            if (counter == 0) {
                PlaylistDatabase.getInstance().insertVideo(file);
            }
            list.getFiles().add(file);
            PlaylistDatabase.getInstance().addVideoToPlaylist(list, file);
            PlaylistManager2.getInstance().setLoading(false);
        }
    }

    /**
     * Unlinks the file in the database and in memory, recomputes its flag, may delete the video
     * row, rewrites positions and reloads the files before broadcasting; unknown ids are ignored.
     */
    public void removeFileFromPlaylist(Playlist list, YouTubeFile file) {
        Playlist original = findById(list.getId());
        if (original != null) {
            PlaylistDatabase.getInstance().removeVideoFromPlaylist(original, file);
            // Removing it first keeps this playlist out of containsFile, so the flag is 1 only if
            // another playlist still holds the video.
            original.getFiles().remove(file);

            final boolean contains = containsFile(file);
            if (contains) {
                file.setDbPositionFav(1);
            } else {
                file.setDbPositionFav(0);
            }
            PlaylistDatabase.getInstance().updateVideoWithCounter(file);
            // The video row is deleted only when its stored row is not a favorite, not downloaded
            // and not in the library; this copy may predate a play added to the history.
            YouTubeFile stored = PlaylistDatabase.getInstance().getVideoById(file.getId());
            if (!stored.isFavorite() && !stored.isDownloaded() && !stored.isInLibrary()) {
                PlaylistDatabase.getInstance().deleteVideo(file);
            }
            // Positions are written from the shared instance's list, which no longer holds the
            // removed file.
            PlaylistDatabase.getInstance().updatePlaylistPositions(original);
            ArrayList<YouTubeFile> files = PlaylistDatabase.getInstance().getPlaylistFiles(original);
            // If the reload is empty, the playlist keeps the files left after the removal.
            if (files.size() != 0)
                original.setFiles(files);
            Intent intent = new Intent("REFRESH_PLAYLISTS");
            LocalBroadcastManager.getInstance(GuiManager.getInstance().getActivity()).sendBroadcast(intent);
        }
    }

    /**
     * Linear scan that returns the first playlist with the id, or null when there is none.
     */
    private Playlist findById(int id) {

        int i = 0;
        boolean found = false;
        for (Playlist pl : playlists) {
            if (pl.getId() == id) {
                found = true;
                break;
            }
            i++;
        }

        if (found) {
            return playlists.get(i);
        } else {
            return null;
        }
    }

    /**
     * Case-insensitive: "Rock" matches an existing "rock"; returns false when nothing matches.
     */
    public boolean containsPlaylistNamed(String name) {
        boolean contains = false;

        for (Playlist p : playlists) {
            if (p.getName().equalsIgnoreCase(name)) {
                return true;
            }
        }
        return contains;
    }

    /**
     * True if any shared playlist contains the file, as decided by Playlist.contains.
     */
    private boolean containsFile(YouTubeFile file) {
        boolean contains = false;

        for (Playlist p : playlists) {
            if (p.contains(file)) {
                return true;
            }
        }
        return contains;
    }

    /**
     * Writes the positions of the shared instance with the same id; the argument's own file order
     * is never read, so reordering must be done on the shared instance.
     */
    public void updatePlaylist(Playlist playlist) {
        Playlist original = findById(playlist.getId());
        if (original != null) {
            PlaylistDatabase.getInstance().updatePlaylistPositions(original);
        }
    }

    /**
     * Returns the live list, so changes made by the caller change the manager's state.
     */
    public ArrayList<Playlist> getPlaylists() {
        return playlists;
    }

    /**
     * Replaces the reference, so lists returned earlier by getPlaylists no longer follow the
     * manager.
     */
    public void setPlaylists(ArrayList<Playlist> playlists) {
        this.playlists = playlists;
    }

    /**
     * Clears the favorites playlist and reloads it; unlike the other reloads, an empty result
     * leaves it empty. The playlist with id 999999999 must exist, because the result of findById
     * is used without a null check.
     */
    public void reloadFavorites() {
        Playlist pl = findById(999999999);
        pl.clearFiles();
        ArrayList<YouTubeFile> files = PlaylistDatabase.getInstance().getPlaylistFiles(pl);
        if (files.size() != 0)
            pl.setFiles(files);
    }
}
