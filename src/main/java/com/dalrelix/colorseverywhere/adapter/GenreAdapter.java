/*
 * Fills a list view with one row per Genre, showing the genre's name and keeping the row's
 * progress loader hidden. getView reuses a recycled row when it gets one and inflates row_genre
 * otherwise, then looks up the label and loader on every call because no holder is cached.
 */
package com.dalrelix.colorseverywhere.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dalrelix.colorseverywhere.R;
import com.dalrelix.colorseverywhere.model.Genre;
import com.tuyenmonkey.mkloader.MKLoader;

import java.util.ArrayList;

class GenreAdapter extends ArrayAdapter<Genre> {

    private ArrayList<Genre> genres;
    private Context context;


    public GenreAdapter(Context context, int textViewResourceId, ArrayList<Genre> objects) {
        super(context, textViewResourceId, objects);
        // The same list is passed to ArrayAdapter, so changes made through either one are seen by
        // both.
        genres = objects;
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = vi.inflate(R.layout.row_genre, null);
        }

        Genre genre = genres.get(position);

        // For a null genre the recycled row keeps whatever it showed before.
        if (genre != null) {
            TextView label = view.findViewById(R.id.label);
            MKLoader progressBarGenre = view.findViewById(R.id.progressBarGenre);
            if (label != null) {
                label.setText(genre.name);
            }
            if (progressBarGenre != null) {
                // Set on every bind, so a recycled row never shows a spinning loader.
                progressBarGenre.setVisibility(View.INVISIBLE);
            }

        }
        return view;
    }
}
