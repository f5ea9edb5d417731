/*
 * Keeps an in-memory cache of playlists in a lazily created singleton and aligns it with
 * PlaylistDatabase. Reload methods refill the list and each playlist's files from the database,
 * while the add, remove, clear and replace methods change the list and the database together.
 * Adding or removing a single playlist sends a REFRESH_PLAYLISTS local broadcast through the
 * activity held by GuiManager. Lookups walk the list in order, so the first match wins.
 */
package com.dalrelix.colorseverywhere.playlistmanager;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dalrelix.colorseverywhere.login.GuiManager;
import com.dalrelix.colorseverywhere.login.PlaylistDatabase;
import com.dalrelix.colorseverywhere.model.Playlist;
import com.dalrelix.colorseverywhere.model.YouTubeFile;
import com.dalrelix.colorseverywhere.util.ErrorLogger;

import java.util.ArrayList;

public class PlaylistManager3
{
    /* Singleton Object */

    private static PlaylistManager3 instance;

    /**
     * Not synchronized; the first caller creates the instance.
     */
    public static PlaylistManager3 getInstance()
    {
        if(instance == null) instance = new PlaylistManager3();
        return instance;
    }

    /* Member Variables */

    private ArrayList<Playlist> playlists = new ArrayList<>();

    /* Public Methods */

    public void loadFiles(Playlist playlist)
    {
        ArrayList<YouTubeFile> fList = PlaylistDatabase.getInstance().getPlaylistFiles(playlist);
        // An empty database result leaves the playlist's current files in place instead of
        // clearing them.
        if(fList.size() != 0) playlist.setFiles(fList);
    }

    public void reloadAll()
    {
        // Playlists

        ArrayList<Playlist> pList = PlaylistDatabase.getInstance().getYoutubePlaylists();
        // A null result keeps the current cache; either way every cached playlist then has its
        // files reloaded, again skipping empty results.
        if(pList != null)
        {
            playlists.clear();
            playlists.addAll(pList);
        }

        // Tracks

        for(Playlist p : playlists)
        {
            ArrayList<YouTubeFile> fList = PlaylistDatabase.getInstance().getPlaylistFiles(p);
            if(fList.size() != 0) p.setFiles(fList);
        }
    }

    public void updateFileState(String id, boolean isInPlaylists)
    {
        // Every copy of the file with this id is updated, across all playlists, since one video
        // can appear in several.
        if(playlists == null || playlists.size() <= 0) return;

        for(Playlist p : playlists)
        {
            for(YouTubeFile f : p.getFiles())
            {
                if(f.getId().equals(id))
                {
                    f.setIsInFavorite(isInPlaylists ? 1 : 0);
                }
            }
        }
    }

    public void addPlaylist(Playlist newPlaylist)
    {
        // Wrapped in a one-element list because insertPlaylists takes a list.
        ArrayList<Playlist> tempList = new ArrayList<>();
        tempList.add(newPlaylist);
        playlists.addAll(tempList);
        PlaylistDatabase.getInstance().insertPlaylists(tempList);

        // Notify that the playlists changed
        LocalBroadcastManager.getInstance(GuiManager.getInstance().getActivity()).sendBroadcast(new Intent("REFRESH_PLAYLISTS"));
    }

    public void addFileToPlaylist(Playlist newPlaylist, YouTubeFile newFile)
    {
        Playlist p = findPlaylistById(newPlaylist.getId());
        // The playlist is looked up by id in the cache; an unknown playlist or a file already in
        // it is ignored.
        if(p == null || p.containsFile(newFile)) return;

        // Set DB Position

        newFile.setDbPositionFav(1);

        // Insert File

        if(PlaylistDatabase.getInstance().updateVideoWithCounter(newFile) == 0){
            // Reached when updating the stored video reports zero changed rows, meaning it is not
            // stored yet.
            PlaylistDatabase.getInstance().insertVideo(newFile);
        }

        // Save

        p.getFiles().add(newFile);
        PlaylistDatabase.getInstance().addVideoToPlaylist(p, newFile);

        // Tab Icon

        GuiManager.getInstance().updatePlaylistTabIcon();
        PlaylistManager2.getInstance().setLoading(false);
    }

    /**
     * Matches by name, ignoring case, and removes only the first match. The row is deleted and the
     * table is dropped for the cached instance.
     */
    public void removePlaylist(Playlist p)
    {
        // index counts the entries skipped, so after the break it points at the match; for names
        // A, b, B and a target named B, the loop stops at index 1.
        int index = 0;
        boolean found = false;
        for(Playlist pTemp : playlists)
        {
            if(pTemp.getName().equalsIgnoreCase(p.getName()))
            {
                found = true;
                break;
            }
            index++;
        }
        if(found)
        {
            PlaylistDatabase.getInstance().deletePlaylist(playlists.get(index));
            PlaylistDatabase.getInstance().dropPlaylistTable(playlists.get(index));
            playlists.remove(index);
            LocalBroadcastManager.getInstance(GuiManager.getInstance().getActivity()).sendBroadcast(new Intent("REFRESH_PLAYLISTS"));
        }
    }

    public void clearPlaylists()
    {
        try
        {
            // Tables are dropped before the cache is cleared and the rows deleted; an exception
            // part way is logged and the steps after it do not run.
            for(Playlist p : playlists)
            {
                PlaylistDatabase.getInstance().dropPlaylistTable(p);
            }
            playlists.clear();
            PlaylistDatabase.getInstance().deleteYoutubePlaylists();
        }
        catch(Exception e)
        {
            ErrorLogger.log(e);
        }
    }

    /**
     * Clearing comes first, so a null or empty argument leaves no playlists at all; otherwise the
     * new ones are cached, inserted, and each given its table.
     */
    public void replacePlaylists(ArrayList<Playlist> newPlaylists)
    {
        clearPlaylists();
        if(newPlaylists == null || newPlaylists.size() == 0) return;
        playlists.addAll(newPlaylists);
        PlaylistDatabase.getInstance().insertPlaylists(playlists);
        for(Playlist p : playlists) PlaylistDatabase.getInstance().createPlaylistTable(p);
    }

    /* Private Methods */

    private Playlist findPlaylistById(int id)
    {
        // Same index scan as removePlaylist, but by id; returns null when no playlist matches.
        int index = 0;
        boolean found = false;
        for(Playlist p : playlists)
        {
            if(p.getId() == id)
            {
                found = true;
                break;
            }
            index++;
        }

        return found ? playlists.get(index) : null;
    }

    /* Public Accessors */

    public ArrayList<Playlist> getSavedPlaylists()
    {
        ArrayList<Playlist> localPlaylists = new ArrayList<>();

        for(Playlist p : playlists)
        {
            // Filters into a new list the playlists the database marks as user playlists.
            if(PlaylistDatabase.getInstance().isUserPlaylist(p)) localPlaylists.add(p);
        }

        return localPlaylists;
    }

    public ArrayList<Playlist> getPlaylists()
    {
        // Returns the cached list itself, so changes made by the caller change the cache.
        return playlists;
    }

    public void setPlaylists(ArrayList<Playlist> playlists)
    {
        // Replaces the list reference, so later operations act on the given list.
        this.playlists = playlists;
    }
}
