/*
 * Hosts the history screen as a thin fragment. It inflates the layout and forwards bundle saving
 * and restoring to the singleton ui.list.HistoryFragment. It then initializes that singleton with
 * the GuiManager activity and builds the long-press menu for its selected file.
 */
package com.dalrelix.colorseverywhere.search;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.dalrelix.colorseverywhere.R;
import com.dalrelix.colorseverywhere.login.GuiManager;
import com.dalrelix.colorseverywhere.login.PlaylistDatabase;

/**
 * The screen's state lives in ui.list.HistoryFragment; this fragment only forwards saving and restoring.
 */
public class HistoryFragment extends Fragment {


    public static HistoryFragment newInstance() {

        HistoryFragment fragment = new HistoryFragment();
        return fragment;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // ui.list.HistoryFragment writes its own keys into the same bundle.
        super.onSaveInstanceState(outState);
        if (outState != null) {

            com.dalrelix.colorseverywhere.ui.list.HistoryFragment.getInstance().saveState(outState);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.history_fragment, null);

        return v;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Restoring runs before initialize, so restored values are already in place when
        // initialize reads them.
        if (savedInstanceState != null) {
            com.dalrelix.colorseverywhere.ui.list.HistoryFragment.getInstance().restoreState(savedInstanceState);
        }

        com.dalrelix.colorseverywhere.ui.list.HistoryFragment.getInstance().initialize(GuiManager.getInstance().getActivity());
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // This requires the singleton to have a selected file before the menu opens.
        menu.setHeaderTitle(com.dalrelix.colorseverywhere.ui.list.HistoryFragment.getInstance().getSelectedFile().getTitle());
        String[] stringArray = null;

        // A cached video gets the full long-press array; otherwise the no-cache array is used.
        if (PlaylistDatabase.getInstance().isVideoCached(com.dalrelix.colorseverywhere.ui.list.HistoryFragment.getInstance().getSelectedFile())) {
            stringArray = getResources().getStringArray(R.array.history_long_press_array);
        } else {
            stringArray = getResources().getStringArray(R.array.history_long_press_array_no_cache);
        }


        for (int i = 0; i < stringArray.length; i++) {
            // Each item's id and order equal its index in the chosen array, so the meaning of an
            // id depends on which array was picked above.
            menu.add(Menu.NONE, i, i, stringArray[i]);
        }
    }


}
