/*
 * Hosts a LocalPlaylistFragment, used as a presenter, inside a fragment that inflates
 * local_playlist_fragment, and forwards selection, edit, back and context-menu calls to it. The
 * presenter is only created in onActivityCreated, so each forwarding method checks for null and
 * does nothing, or returns a default, before then. The presenter's playlist is saved as a
 * Parcelable under playlistKey. It is read back from the saved state or, on first creation, from
 * the fragment arguments, before initialize is called with GuiManager's activity.
 */
package com.dalrelix.colorseverywhere.playlistmanager;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.dalrelix.colorseverywhere.R;
import com.dalrelix.colorseverywhere.login.GuiManager;
import com.dalrelix.colorseverywhere.ui.list.LocalPlaylistFragment;

public class PlaylistFragment extends Fragment {
    LocalPlaylistFragment presenter;
    /**
     * Bundle key shared by the arguments and the saved state; code that builds this fragment's
     * arguments must use the same key.
     */
    public static String playlistKey = "PLAYLIST_KEY";

    public static PlaylistFragment newInstance() {
        PlaylistFragment fragment = new PlaylistFragment();
        return fragment;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The playlist is stored only when a presenter exists and has a playlist; otherwise the
        // restored bundle lacks the key and onActivityCreated skips setPlaylist.
        if (outState != null) {
            if (presenter != null) {
                if (presenter.getPlaylist() != null) {
                    outState.putParcelable(playlistKey, presenter.getPlaylist());
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null root, so the view is not attached to container here.
        return inflater.inflate(R.layout.local_playlist_fragment, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        presenter = new LocalPlaylistFragment();
        // With no saved state the playlist is read from getArguments(). Otherwise it comes from the saved
        // bundle, and the presenter also restores its own state.
        if (savedInstanceState == null) {
            if (getArguments().containsKey(playlistKey)) {
                presenter.setPlaylist(getArguments().getParcelable(playlistKey));
            }
        } else {
            if (savedInstanceState.containsKey(playlistKey)) {
                presenter.setPlaylist(savedInstanceState.getParcelable(playlistKey));
            }
            presenter.restoreState(savedInstanceState);

        }
        // initialize runs last, once the playlist and any saved state are in place.
        presenter.initialize(GuiManager.getInstance().getActivity());
    }

    public void finishSelectionIfDone() {
        if (presenter != null)
            presenter.finishSelectionIfDone();

    }

    public void deactivate() {
        if (presenter != null)
            presenter.setActive(false);
    }

    public void setPlaying(boolean isPlaying) {
        if (presenter != null) {
            if (isPlaying) {
                // While playing, the PlaylistManager copy with the same id first reloads its files
                // from the database; in both branches the presenter is then made inactive.
                PlaylistManager.getInstance().refreshPlaylist(presenter.getPlaylist());

                presenter.setActive(false);
            } else {
                presenter.setActive(false);
            }
        }
    }

    /**
     * Returns whatever presenter.handleBack reports, and true while no presenter exists.
     */
    public boolean isSelectionMode() {
        if (presenter != null) {
            return presenter.handleBack();
        } else {
            return true;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (presenter != null) {
            presenter.onContextItemSelected(item);
        }
        // Always reports the item as handled, even when there is no presenter.
        return true;
    }

    public void exitEditMode() {
        if (presenter != null) {
            presenter.exitEditMode();
        }
    }
}
