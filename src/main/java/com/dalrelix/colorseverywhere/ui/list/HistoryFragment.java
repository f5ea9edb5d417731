/*
 * Shows the play history stored in PlaylistDatabase, fetched in the shared sort order. One lazily
 * created instance is used throughout, so BaseListFragment can add each played file through
 * getInstance. New files go to the top of the list on the UI thread and the list is written back.
 * Removing a file deletes its database row unless the stored row is also a favorite or in the
 * library; in that case its flags are cleared and the row is kept. Single removals and checked
 * deletions follow the same rule.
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
import com.dalrelix.colorseverywhere.model.RingtoneDialog;
import com.dalrelix.colorseverywhere.model.YouTubeFile;
import com.dalrelix.colorseverywhere.model.YouTubeVideo;
import com.dalrelix.colorseverywhere.util.AppUtils;
import com.dalrelix.colorseverywhere.util.ErrorLogger;
import com.millennialmedia.internal.utils.EnvironmentUtils;

import java.util.ArrayList;

public class HistoryFragment extends BaseListFragment {

    private static HistoryFragment instance;

    /**
     * Created on first use and reused afterwards; the private constructor keeps this the only
     * instance.
     */
    public static HistoryFragment getInstance() {
        if (instance == null) {
            instance = new HistoryFragment();
        }
        return instance;
    }

    private HistoryFragment() {
    }

    @Override
    VideoListAdapter2.ListType getListType() {
        return VideoListAdapter2.ListType.HISTORY;
    }

    @Override
    void bindViews(FragmentActivity activity) {
        emptyText = activity.findViewById(R.id.history_empty_text);
        sortButton = activity.findViewById(R.id.history_sort_button);
        editButton = activity.findViewById(R.id.history_edit_button);
        recyclerView = activity.findViewById(R.id.history_recyclerview);
    }

    @Override
    void setupList() {
        // Loads the history already ordered by the shared sortOrder.
        files = PlaylistDatabase.getInstance().getHistoryVideos(sortOrder);
        setupAdapter();
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(EnvironmentUtils.getApplicationContext());
        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL));
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Re-queries the database rather than sorting in memory, then builds a fresh adapter;
     * alphabetical order also turns drag on.
     */
    @Override
    public void reloadData() {
        files = PlaylistDatabase.getInstance().getHistoryVideos(sortOrder);
        setupAdapter();
        if (sortOrder == PlaylistDatabase.ORDER_ALPHABETICALLY) {
            adapter.setDragEnabled(true);
        }
        recyclerView.setAdapter(adapter);
        updateEmptyState();
    }

    @Override
    void saveFile(YouTubeFile file) {
        PlaylistDatabase.getInstance().updateVideo(file);
    }

    @Override
    void saveFileList() {
        // Writes the whole in-memory list as the history.
        PlaylistDatabase.getInstance().saveHistory(files);
    }

    /**
     * Only YouTubeVideo entries are handled; others are ignored. A file whose stored row is also a
     * favorite or in the library keeps its database row, with history and cached flags set to 0.
     * Any other file is deleted. The history list is saved unless dragging is on.
     */
    @Override
    void removeFile(YouTubeFile file) {
        if (!(file instanceof YouTubeVideo)) {
            return;
        }

        files.remove(file);
        // The stored row decides: a playlist add made through another copy of the video leaves
        // this list's copy behind.
        YouTubeFile stored = PlaylistDatabase.getInstance().getVideoById(file.getId());
        if (!stored.isFavorite() && !stored.isInLibrary()) {
            PlaylistDatabase.getInstance().deleteVideo(file);
        } else {
            file.setIsInHistory(0);
            file.setCached(0);
            PlaylistDatabase.getInstance().updateVideo(file);
        }
        if (adapter != null && !adapter.isDragEnabled()) {
            saveFileList();
        }
        // These refreshes follow the shrunken list: the empty text, the shuffle flag and the sort
        // buttons.
        updateEmptyState();
        updateAdapterState();
        updateSortButtons();
    }

    /**
     * Posted to the UI thread so callers off it can add files. A file already present by equals
     * stays where it is; a new one goes to index 0, so the newest play is on top, and the whole
     * list is then saved.
     */
    public void addFile(final YouTubeFile file) {
        GuiManager.getInstance().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!containsFile(file)) {
                    files.add(0, file);
                    file.setIsInHistory(0);
                    file.setCached(1);
                    saveFileList();
                    updateEmptyState();
                    updateAdapterState();
                    updateSortButtons();
                }
            }
        });
    }

    /**
     * Each new file is inserted at index 0 in turn, so the batch ends up reversed: files [X] plus
     * [A, B] becomes [B, A, X]. Only positions are written afterwards, through
     * saveHistoryPositions.
     */
    public void addFiles(final ArrayList<YouTubeFile> newFiles) {
        GuiManager.getInstance().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (YouTubeFile f : newFiles) {
                    if (!containsFile(f)) {
                        f.setIsInHistory(0);
                        f.setCached(1);
                        files.add(0, f);
                    }
                }
                PlaylistDatabase.getInstance().saveHistoryPositions(files);
                updateEmptyState();
                updateAdapterState();
                updateSortButtons();
            }
        });
    }

    /**
     * Matches by equals; a null list contains nothing.
     */
    private boolean containsFile(YouTubeFile newFile) {
        if (files != null) {
            for (YouTubeFile file : files) {
                if (file.equals(newFile)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Dispatches on the menu item's title text, so titles must match these strings exactly.
        // Unknown titles do nothing, and true is always returned.
        switch (item.getTitle().toString()) {
            case "Add to Playlist":
                GuiManager.getInstance().openAddToPlaylist(getSelectedFile());
                break;
            case "Share":
                AppUtils.shareSong(GuiManager.getInstance().getActivity(), getSelectedFile());
                break;
            case "Delete from History":
                HistoryFragment.getInstance().removeFile(getSelectedFile());
                break;
            case "Add to Now Playing":
                // Queue additions are skipped while the player reports a top-100 video.
                if (!PlayerManager.getInstance().isTop100Video()) {
                    PlaylistQueue.getInstance().addToQueue(getSelectedFile());
                }
                break;
            case "Get this Ringtone":
                new RingtoneDialog(getSelectedFile());
                break;
            case "Delete Cached file":
                YouTubeFile file = getSelectedFile();
                // Only a checked file has its cached copy deleted.
                if (file.isChecked()) {
                    deleteCachedFile(file);
                }
                break;
        }
        return true;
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
                YouTubeFile stored = PlaylistDatabase.getInstance().getVideoById(file.getId());
                if (!stored.isFavorite() && !stored.isInLibrary()) {
                    PlaylistDatabase.getInstance().deleteVideo(file);
                } else {
                    file.setIsInHistory(0);
                    file.setCached(0);
                    PlaylistDatabase.getInstance().updateVideo(file);
                }
            }
            if (adapter != null && !adapter.isDragEnabled()) {
                PlaylistDatabase.getInstance().saveHistory(files);
            }
            updateAdapterState();
            updateSortButtons();
            exitEditMode();
            updateEmptyState();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }
}
