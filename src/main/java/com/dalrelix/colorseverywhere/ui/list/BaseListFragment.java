/*
 * Shared behaviour for the app's scrollable song lists. Subclasses supply the views, the data
 * source and how changes are stored, while this class builds the RecyclerView adapter with
 * drag-to-reorder, runs the sort and edit buttons and the empty text, and starts playback on a
 * tap. initialize must run once after the layout exists; it calls the subclass hooks in a fixed
 * order and then syncs the UI with the current files. The sort order is a static field, so every
 * list shares it and a restored Bundle sets it for all of them. Edit mode is a selection mode on
 * the adapter plus a delete bar held by GuiManager; entering it rewires that bar's buttons to this
 * list, and leaving it may save the list.
 */
package com.dalrelix.colorseverywhere.ui.list;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.dalrelix.colorseverywhere.R;
import com.dalrelix.colorseverywhere.adapter.ReorderCallback;
import com.dalrelix.colorseverywhere.adapter.VideoListAdapter2;
import com.dalrelix.colorseverywhere.listener.VideoListListener;
import com.dalrelix.colorseverywhere.login.GuiManager;
import com.dalrelix.colorseverywhere.login.PlayerManager;
import com.dalrelix.colorseverywhere.login.PlaylistDatabase;
import com.dalrelix.colorseverywhere.login.PlaylistQueue;
import com.dalrelix.colorseverywhere.login.StoragePaths;
import com.dalrelix.colorseverywhere.model.YouTubeFile;

import com.dalrelix.colorseverywhere.model.YouTubeVideo;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own item-click, shuffle and list listener, so the adapter built in setupAdapter
 * reports straight back to this object.
 */
public abstract class BaseListFragment implements VideoListAdapter2.ItemClickListener,
        VideoListAdapter2.ShuffleListener, VideoListListener {

    RecyclerView recyclerView;
    VideoListAdapter2 adapter;
    /**
     * Starts empty, but subclasses replace it with the list from their data source; the adapter,
     * the play queue and the delete loops all work on this same list object.
     */
    ArrayList<YouTubeFile> files = new ArrayList<>();
    TextView sortButton;
    TextView editButton;
    TextView emptyText;

    /**
     * Kept so that a rebuilt adapter can detach the previous helper before a new one is attached.
     */
    private ItemTouchHelper itemTouchHelper;
    VideoListAdapter2.ListType listType;

    /**
     * Static, so HistoryFragment and every LocalPlaylistFragment read and flip one shared order;
     * position order is the default.
     */
    static int sortOrder = PlaylistDatabase.ORDER_POSITION;
    private static final String LIST_ORDER_TYPE_KEY = "list_order_key";

    /**
     * Writes the shared order only when a Bundle is given; a null Bundle is ignored.
     */
    public void saveState(Bundle savedState) {
        if (savedState != null) {
            savedState.putInt(LIST_ORDER_TYPE_KEY, sortOrder);
        }
    }

    /**
     * Leaves the current order in place unless the key is present, so a Bundle without it does not
     * reset the order.
     */
    public void restoreState(Bundle savedState) {
        if (savedState != null && savedState.containsKey(LIST_ORDER_TYPE_KEY)) {
            sortOrder = savedState.getInt(LIST_ORDER_TYPE_KEY, PlaylistDatabase.ORDER_POSITION);
        }
    }

    /**
     * Order matters: listType must be set before setupList builds the adapter, views must be bound
     * before the list is attached to recyclerView, and the adapter must exist before its shuffle
     * state and the empty text are updated, since updateEmptyState reads the adapter's item count.
     */
    public void initialize(FragmentActivity activity) {
        listType = getListType();
        bindViews(activity);
        setupList();
        updateAdapterState();
        setupClickListeners();
        updateSortButtons();
        updateSortButtonColor();
        updateEmptyState();
    }

    abstract VideoListAdapter2.ListType getListType();

    abstract void bindViews(FragmentActivity activity);

    abstract void setupList();

    /**
     * Flips between position and alphabetical order, colours the sort button blue while
     * alphabetical, and reloads through the subclass so the list is fetched or sorted in the new
     * order.
     */
    void toggleSortOrder() {
        if (sortOrder == PlaylistDatabase.ORDER_POSITION) {
            sortButton.setTextColor(GuiManager.getInstance().getActivity().getResources().getColor(R.color.app_blue));
            sortOrder = PlaylistDatabase.ORDER_ALPHABETICALLY;
            reloadData();
        } else {
            sortButton.setTextColor(GuiManager.getInstance().getActivity().getResources().getColor(R.color.cell_playlist));
            sortOrder = PlaylistDatabase.ORDER_POSITION;
            reloadData();
        }
    }

    /**
     * Sets each file's favorite flag to 1 when the database reports it cached and to 0 otherwise;
     * a null list is skipped.
     */
    void updateCachedStates() {
        if (files != null) {
            for (YouTubeFile file : files) {
                if (PlaylistDatabase.getInstance().isVideoCached(file)) {
                    file.setIsInFavorite(1);
                } else {
                    file.setIsInFavorite(0);
                }
            }
        }
    }

    /**
     * Builds a new adapter around the current files and carries over selection mode from the old
     * one, so a reload during editing keeps rows selectable. The old touch helper is detached
     * first so that only one drag helper is wired to the RecyclerView.
     */
    void setupAdapter() {
        boolean wasSelectionMode = adapter != null && adapter.isSelectionMode();
        adapter = new VideoListAdapter2(
                GuiManager.getInstance().getActivity(),
                files,
                listType,
                true, this, this, this);
        adapter.setSelectionMode(wasSelectionMode);
        ReorderCallback callback = new ReorderCallback(adapter);
        if (itemTouchHelper != null) {
            itemTouchHelper.attachToRecyclerView(null);
        }
        itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }

    /**
     * The edit button resets the select-all label before toggling, so a new edit session always
     * starts by offering Select all.
     */
    void setupClickListeners() {
        sortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSortOrder();
            }
        });
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GuiManager.getInstance().getSelectAllText().setText(R.string.delete_select_all_text);
                toggleEditing();
            }
        });
    }

    /**
     * Sort and edit buttons are hidden when fewer than two files are shown: one file gives GONE
     * and two give VISIBLE. A null list leaves both buttons visible.
     */
    void updateSortButtons() {
        int sortVisibility = View.VISIBLE;
        if (files != null && files.size() < 2) {
            sortVisibility = View.GONE;
        }
        if (sortButton != null) {
            sortButton.setVisibility(sortVisibility);
        }
        if (editButton != null) {
            editButton.setVisibility(sortVisibility);
        }
    }

    /**
     * Shuffle is offered only for two or more files. The full notify redraws every row, since both
     * the flag and the data may have changed. Nothing happens before the adapter exists.
     */
    void updateAdapterState() {
        if (adapter != null && files != null) {
            boolean shuffleEnabled;
            if (files.size() < 2) {
                shuffleEnabled = false;
            } else {
                shuffleEnabled = true;
            }
            adapter.setShuffle(shuffleEnabled);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Sets the colour from the current order without changing the order, using the same colours
     * toggleSortOrder applies.
     */
    void updateSortButtonColor() {
        if (sortOrder == PlaylistDatabase.ORDER_ALPHABETICALLY) {
            sortButton.setTextColor(GuiManager.getInstance().getActivity().getResources().getColor(R.color.app_blue));
        } else {
            sortButton.setTextColor(GuiManager.getInstance().getActivity().getResources().getColor(R.color.cell_playlist));
        }
    }

    /**
     * Records the file in the history singleton, then queues the whole list from the tapped
     * position so playback continues with the following rows, and switches to the player tab
     * before playing.
     */
    @Override
    public void onItemClick(YouTubeFile file, int position) {
        com.dalrelix.colorseverywhere.ui.list.HistoryFragment.getInstance().addFile(file);
        PlayerManager.getInstance().disableShuffle(false);
        PlayerManager.getInstance().setRepeatFlag(true);
        GuiManager.getInstance().setTabState(GuiManager.PLAYER_TAB);
        PlaylistQueue.getInstance().setQueue(files, position);
        PlayerManager.getInstance().playSelectedFile(file);
    }

    /**
     * Queues the list from its first entry, turns shuffle on, and then plays whatever file sits at
     * index 0 of the queue after shuffle is enabled, rather than files.get(0).
     */
    @Override
    public void onShuffleClick() {
        PlaylistQueue.getInstance().setQueue(files, 0);
        PlayerManager.getInstance().enableShuffle(1, false, true);
        PlayerManager.getInstance().setRepeatFlag(true);
        GuiManager.getInstance().setTabState(GuiManager.PLAYER_TAB);
        PlayerManager.getInstance().playSelectedFile(PlaylistQueue.getInstance().getQueue().get(0));
    }

    abstract void reloadData();

    public abstract boolean onContextItemSelected(MenuItem item);

    /**
     * Uses the row position the adapter recorded for the context menu; it must be a valid index
     * into files, or get throws.
     */
    public YouTubeFile getSelectedFile() {
        int position = adapter.getContextPosition();
        return files.get(position);
    }

    /**
     * An active list is always rebuilt from its source. An inactive one with an adapter only
     * refreshes its existing rows, and falls back to a full reload when no adapter exists yet.
     */
    public void setActive(boolean isActive) {
        if (isActive) {
            reloadData();
        } else {
            if (adapter != null) {
                reload();
            } else {
                reloadData();
            }
        }
        updateAdapterState();
        updateSortButtons();
    }

    /**
     * Returns false when the delete bar was open and this call closed edit mode, so the back press
     * is consumed; returns true when there was nothing to close.
     */
    public boolean handleBack() {
        if (GuiManager.getInstance().getDeleteLayout().getVisibility() == View.VISIBLE) {
            editButton.setTextColor(GuiManager.getInstance().getActivity().getResources()
                    .getColor(R.color.cell_playlist));
            adapter.setSelectionMode(false);
            finishSelectionIfDone();
            exitEditMode();
            return false;
        } else {
            return true;
        }
    }

    /**
     * While drag is enabled the list is not saved. Otherwise the snackbar is shown and the
     * subclass writes the whole list.
     */
    public void finishSelectionIfDone() {
        if (adapter != null && !adapter.isDragEnabled()) {
            GuiManager.getInstance().showShortSnackbar(GuiManager.getInstance().getActivity().getString(R.string.list_change_finished_text));
            saveFileList();
        }
    }

    abstract void saveFileList();

    /**
     * Lighter than reloadData: it keeps the adapter and files and only refreshes cached state and
     * the UI that depends on it. Nothing happens without an adapter.
     */
    void reload() {
        if (adapter != null) {
            adapter.refreshCachedState();
            if (sortOrder == PlaylistDatabase.ORDER_ALPHABETICALLY) {
                adapter.setDragEnabled(true);
            }
            updateEmptyState();
            updateAdapterState();
            updateSortButtons();
        }
    }

    /**
     * Changes visibility only on a transition. For example, 3 items with the text shown hides it,
     * and 0 items with it hidden shows it. A null text view is skipped, but the adapter must
     * exist.
     */
    void updateEmptyState() {
        if (adapter.getItemCount() > 0 && emptyText != null &&
                emptyText.getVisibility() == View.VISIBLE) {
            emptyText.setVisibility(View.GONE);
            return;
        }
        if (adapter.getItemCount() == 0 &&
                emptyText != null &&
                emptyText.getVisibility() == View.GONE) {
            emptyText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Deletes the stored file at the path held in the image URL, clears the favorite flag and the
     * URL, saves through the subclass, then opens the playlist by the file's id.
     */
    void deleteCachedFile(YouTubeFile file) {
        StoragePaths.getInstance().deleteFile(file.getImageUrl());
        file.setIsInFavorite(0);
        file.setImageUrl("");
        saveFile(file);
        GuiManager.getInstance().openPlaylist(file.getId());
    }

    abstract void saveFile(YouTubeFile file);

    @Override
    public void onViewHolderBound(RecyclerView.ViewHolder holder) {
        itemTouchHelper.startDrag(holder);
    }

    /**
     * Enters or leaves selection mode based on the adapter's current state; leaving may save the
     * list through finishSelectionIfDone.
     */
    void toggleEditing() {
        if (!adapter.isSelectionMode()) {
            editButton.setTextColor(GuiManager.getInstance().getActivity().getResources()
                    .getColor(R.color.app_blue));
            adapter.setSelectionMode(true);
            setEditControlsVisible(true);
            GuiManager.getInstance().showLongSnackbar(GuiManager.getInstance().getActivity().getString(R.string.list_change_started_text));
        } else {
            editButton.setTextColor(GuiManager.getInstance().getActivity().getResources()
                    .getColor(R.color.cell_playlist));
            adapter.setSelectionMode(false);
            setEditControlsVisible(false);
            finishSelectionIfDone();
        }
    }

    /**
     * The delete bar is shared through GuiManager, so its listeners are set again each time it
     * opens, which makes them act on this list.
     */
    void setEditControlsVisible(boolean isVisible) {
        if (isVisible) {
            GuiManager.getInstance().getDeleteLayout().setVisibility(View.VISIBLE);
            GuiManager.getInstance().getDeleteText().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteChecked();
                }
            });
            GuiManager.getInstance().getDeleteAddToPlaylistText().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteSelected();
                }
            });
            GuiManager.getInstance().getSelectAllText().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The label decides the action. While it reads Select all (compared ignoring
                    // case), every row is selected and the label flips to Deselect all; otherwise
                    // all rows are cleared and the label flips back.
                    String defaultText = GuiManager.getInstance().getActivity().getText(R.string.delete_select_all_text).toString();
                    if (GuiManager.getInstance().getSelectAllText().getText().toString().equalsIgnoreCase(defaultText)) {
                        adapter.selectAll(true);
                        GuiManager.getInstance().getSelectAllText().setText(R.string.delete_deselect_all_text);
                    } else {
                        adapter.selectAll(false);
                        GuiManager.getInstance().getSelectAllText().setText(R.string.delete_select_all_text);
                    }
                }
            });
        } else {
            GuiManager.getInstance().getDeleteLayout().setVisibility(View.GONE);
        }
    }

    abstract void deleteChecked();

    /**
     * Gathers the files whose ids are selected, in selection order, and hands them to the
     * add-to-playlist screen; nothing is removed from this list here. With no match it only shows
     * a snackbar and stays in edit mode.
     */
    void deleteSelected() {
        ArrayList<YouTubeFile> filesToAdd = new ArrayList<>();
        for (String id : adapter.getSelectedIds()) {
            for (YouTubeFile file : files) {
                if (file.getId().equals(id)) {
                    filesToAdd.add(file);
                }
            }
        }
        if (filesToAdd.size() < 1) {
            GuiManager.getInstance().showLongSnackbarRes(R.string.no_songs_selected);
        } else {
            GuiManager.getInstance().openAddToPlaylistForList(filesToAdd);
            exitEditMode();
        }
    }

    /**
     * Leaves edit mode without saving, unlike toggleEditing.
     */
    public void exitEditMode() {
        editButton.setTextColor(GuiManager.getInstance().getActivity()
                .getResources().getColor(R.color.cell_playlist));
        setEditControlsVisible(false);
        adapter.setSelectionMode(false);
    }

    abstract void removeFile(YouTubeFile file);

    /**
     * Loaded video results are ignored by these lists.
     */
    @Override
    public void onVideosLoaded(List<YouTubeVideo> videos) {
    }
}
