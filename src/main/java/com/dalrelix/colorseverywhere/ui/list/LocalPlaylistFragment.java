/*
 * Shows the files of one playlist, which must be set through setPlaylist before initialize, since
 * setupList reads getPlaylist().getFiles(). Each reload asks PlaylistManager to refresh the
 * playlist and, in alphabetical order, sorts its files in memory by title. Removals and whole-list
 * saves go through PlaylistManager, while single-file saves use PlaylistDatabase.
 */
package com.dalrelix.colorseverywhere.ui.list;

import android.view.MenuItem;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.dalrelix.colorseverywhere.R;
import com.dalrelix.colorseverywhere.adapter.VideoListAdapter2;
import com.dalrelix.colorseverywhere.login.GuiManager;
import com.dalrelix.colorseverywhere.login.PlayerManager;
import com.dalrelix.colorseverywhere.login.PlaylistDatabase;
import com.dalrelix.colorseverywhere.login.PlaylistQueue;
import com.dalrelix.colorseverywhere.model.Playlist;
import com.dalrelix.colorseverywhere.model.RingtoneDialog;
import com.dalrelix.colorseverywhere.model.YouTubeFile;
import com.dalrelix.colorseverywhere.model.YouTubeVideo;
import com.dalrelix.colorseverywhere.playlistmanager.PlaylistManager;
import com.dalrelix.colorseverywhere.util.AppUtils;
import com.dalrelix.colorseverywhere.util.ErrorLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class LocalPlaylistFragment extends BaseListFragment {

    /**
     * Must be non-null before setupList or reloadData runs.
     */
    Playlist playlist;

    @Override
    VideoListAdapter2.ListType getListType() {
        return VideoListAdapter2.ListType.LOCAL_PLAYLIST;
    }

    @Override
    void bindViews(FragmentActivity activity) {
        emptyText = activity.findViewById(R.id.inner_local_playlist_empty_text);
        sortButton = activity.findViewById(R.id.playlists_sort_button);
        editButton = activity.findViewById(R.id.playlists_edit_button);
        recyclerView = activity.findViewById(R.id.inner_local_playlist_recyclerview);
    }

    @Override
    void setupList() {
        files = getPlaylist().getFiles();
        setupAdapter();
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(GuiManager.getInstance().getActivity());
        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL));
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void reloadData() {
        // Refreshes the playlist before reading its files so the list reflects stored changes;
        // alphabetical order also enables drag and sorts the list the playlist returned.
        PlaylistManager.getInstance().refreshPlaylist(playlist);
        files = playlist.getFiles();
        setupAdapter();
        if (sortOrder == PlaylistDatabase.ORDER_ALPHABETICALLY) {
            adapter.setDragEnabled(true);
            sortFiles();
        }
        recyclerView.setAdapter(adapter);
        updateEmptyState();
    }

    /**
     * Sorts in place by title with String.compareTo, which is case-sensitive, so 'Zed' comes
     * before 'apple'.
     */
    private void sortFiles() {
        Collections.sort(files, new FileComparator());
    }

    @Override
    public boolean handleBack() {
        // In the shown code drag is turned on only in alphabetical order, so after a back press
        // that closed nothing, this flips the shared order back to position and reloads.
        boolean isFinished = super.handleBack();
        if (adapter.isDragEnabled() && isFinished) {
            toggleSortOrder();
        }
        return isFinished;
    }

    @Override
    void saveFile(YouTubeFile file) {
        PlaylistDatabase.getInstance().updateVideoFull(file);
    }

    @Override
    void saveFileList() {
        // Saves the whole playlist through PlaylistManager.
        PlaylistManager.getInstance().updatePlaylist(playlist);
    }

    @Override
    void removeFile(YouTubeFile file) {
        // Only the stored playlist is changed; files and the UI are not updated here.
        PlaylistManager.getInstance().removeFileFromPlaylist(playlist, file);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getTitle().toString()) {
            case "Share":
                AppUtils.shareSong(GuiManager.getInstance().getActivity(), getSelectedFile());
                break;
            case "Delete from Playlist":
                PlaylistManager.getInstance().removeFileFromPlaylist(playlist, getSelectedFile());
                // Refreshes rows, empty text and buttons after the removal.
                reload();
                break;
            case "Add to Now Playing":
                if (!PlayerManager.getInstance().isTop100Video()) {
                    PlaylistQueue.getInstance().addToQueue(getSelectedFile());
                }
                break;
            case "Get this Ringtone":
                new RingtoneDialog(getSelectedFile());
                break;
            case "Delete Cached file":
                YouTubeFile file = getSelectedFile();
                if (file.isChecked()) {
                    deleteCachedFile(file);
                }
                break;
        }
        return true;
    }

    /**
     * Raw Comparator; compare casts both arguments, so every element sorted must be a YouTubeFile.
     */
    private class FileComparator implements Comparator {
        @Override
        public int compare(Object o1, Object o2) {
            return compareFiles((YouTubeFile) o1, (YouTubeFile) o2);
        }
        public int compareFiles(YouTubeFile lhs, YouTubeFile rhs) {
            return lhs.getTitle().compareTo(rhs.getTitle());
        }
    }

    @Override
    void deleteChecked() {

        ArrayList<YouTubeFile> selectedFiles = new ArrayList<>();
        try {
            for (String id : adapter.getSelectedIds()) {
                for (YouTubeFile file : files) {
                    if (file.getId().equals(id)) {
                        selectedFiles.add(file);
                    }
                }
            }

            for (YouTubeFile file : selectedFiles) {
                if (!(file instanceof YouTubeVideo)) {
                    continue;
                }
                files.remove(file);
                PlaylistManager.getInstance().removeFileFromPlaylist(playlist, file);
            }
            adapter.selectAll(false);
            updateAdapterState();
            updateSortButtons();
            exitEditMode();
            updateEmptyState();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Leaves edit mode without saving, then refreshes the existing rows.
     */
    public void finishEditing() {
        exitEditMode();
        reload();
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public Playlist getPlaylist() {
        return playlist;
    }
}
