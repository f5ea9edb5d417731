/*
 * Backs a list view with Playlist objects, one row each showing the title and video count. getView
 * inflates row_playlist only when no recycled view is passed in. getItem and getItemId map a
 * position straight into the list, and the id is the position itself.
 */
package com.dalrelix.colorseverywhere.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalrelix.colorseverywhere.R;
import com.dalrelix.colorseverywhere.model.Playlist;

import java.util.ArrayList;

public class PlaylistListAdapter extends BaseAdapter {

    /**
     * Held by reference, so the caller's edits to the list appear only once notifyDataSetChanged
     * runs.
     */
    private ArrayList<Playlist> playlists;
    private Context context;

    public PlaylistListAdapter(Context applicationContext, ArrayList<Playlist> objects) {

        playlists = objects;
        context = applicationContext;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = vi.inflate(R.layout.row_playlist, null);
        }

        Playlist playlist = playlists.get(position);

        if (playlist != null) {
            TextView label = view.findViewById(R.id.label);
            TextView counter = view.findViewById(R.id.playlist_counter);
            if (label != null) {
                label.setText(playlist.getTitle());
            }

            if (counter != null) {
                // A count of 0 leaves the counter blank instead of hiding it. For example, 7 shows
                // "7" and 0 shows "".
                if (playlist.getVideoCount() != 0) {
                    counter.setText(String.valueOf(playlist.getVideoCount()));
                } else {
                    counter.setText("");
                }
            }
        }
        return view;
    }


    @Override
    public Object getItem(int position) {
        return playlists.get(position);
    }


    @Override
    public int getCount() {
        // A null list reports 0 rows, so getView and getItem are never called against it.
        int returnValue = 0;
        try {
            if (playlists != null) {
                returnValue = playlists.size();
            }
        } catch (Exception e) {

        }
        return returnValue;
    }


    @Override
    public long getItemId(int position) {
        return position;
    }
}
