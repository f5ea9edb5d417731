/*
 * Hosts the playlist screen as a bare layout that the PlaylistManager2 singleton sets up, saves
 * and restores.
 */
package com.dalrelix.colorseverywhere.search;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.dalrelix.colorseverywhere.R;
import com.dalrelix.colorseverywhere.playlistmanager.PlaylistManager2;

public class PlaylistFragment extends Fragment {

    public static PlaylistFragment newInstance() {
        return new PlaylistFragment();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The playlist screen's state is written into this bundle by PlaylistManager2.
        if (outState != null) PlaylistManager2.getInstance().saveState(outState);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent; PlaylistManager2 works with it later through init.
        View view = inflater.inflate(R.layout.playlist_fragment, null);
        return view;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // init must come before restoreState, which runs only after recreation, when a saved
        // bundle exists.
        PlaylistManager2.getInstance().init(this);
        if (savedInstanceState != null) PlaylistManager2.getInstance().restoreState(savedInstanceState);
    }
}
