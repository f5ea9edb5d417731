/*
 * Hosts the player screen and hands its view and saved state to the PlayerManager singleton.
 */
package com.dalrelix.colorseverywhere.search;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.dalrelix.colorseverywhere.R;
import com.dalrelix.colorseverywhere.login.PlayerManager;

public class PlayerFragment extends Fragment {

    public static PlayerFragment newInstance() {
        return new PlayerFragment();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            // The player's state is written into this fragment's bundle by PlayerManager.
            PlayerManager.getInstance().saveState(outState);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, and the view is bound to PlayerManager before it is returned.
        View view = inflater.inflate(R.layout.player_fragment, null);
        PlayerManager.getInstance().bindViews(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Also called on first creation, when the bundle is null.
        PlayerManager.getInstance().restoreState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resets the volume controls on each resume.
        PlayerManager.getInstance().resetVolumeUi();
    }

}
