/*
 * Renders search results as rows showing a title, a count line, an update text and a thumbnail,
 * all read from YouTubeFile entries. The first inflation of a row stores a PlaylistViewHolder in
 * the view's tag, and recycled views read it back instead of searching again. Exceptions during
 * construction, counting and binding are logged through ErrorLogger and not thrown. A row that
 * fails to bind is returned partly filled, or null if inflation itself failed. addFile and
 * addFiles append to the list passed to the constructor without redrawing.
 */
package com.dalrelix.colorseverywhere.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrelix.colorseverywhere.R;
import com.dalrelix.colorseverywhere.login.ImageLoaderConfig;
import com.dalrelix.colorseverywhere.model.YouTubeFile;
import com.dalrelix.colorseverywhere.util.AndroidUtils;
import com.dalrelix.colorseverywhere.util.ErrorLogger;

import com.nostra13.universalimageloader.core.ImageLoader;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;

public class SearchPlaylistAdapter extends BaseAdapter {

    private ArrayList<YouTubeFile> files;
    private LayoutInflater inflater = null;
    /**
     * Groups digits in threes and keeps at most two decimals. For example, 1234567.891 formats as
     * 1,234,567.89 using the default locale's separators.
     */
    NumberFormat numberFormat = new DecimalFormat(
            "###,###,###,###,###,###.##");

    private Activity activity;
    private ListView listView;


    @Override
    public Object getItem(int position) {
        return getFile(position);
    }

    /**
     * If the activity is null, the exception is logged and inflater stays null. Every getView then
     * fails inside its try block and returns the convertView it was given, which is null for a
     * fresh row.
     */
    public SearchPlaylistAdapter(Activity a, ArrayList<YouTubeFile> f) {
        try {
            files = f;
            activity = a;
            inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        } catch (Exception e) {
            ErrorLogger.log(e);
        }

    }

    @Override
    public int getCount() {
        int returnValue = 0;
        try {
            if (files != null) {
                returnValue = files.size();
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        return returnValue;
    }


    public YouTubeFile getFile(int position) {
        return files.get(position);
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        PlaylistViewHolder holder;
        try {
            if (convertView == null) {

                // Inflated with no parent, so the root layout parameters from the XML are not
                // applied.
                convertView = inflater.inflate(R.layout.row_search_playlists,
                        null);
                holder = new PlaylistViewHolder();
                holder.titleText = convertView
                        .findViewById(R.id.toptext);
                // viewCountText and bottomText are both looked up from R.id.bottmtext, so they
                // refer to the same TextView.
                holder.viewCountText = convertView
                        .findViewById(R.id.bottmtext);
                holder.updatedText = convertView
                        .findViewById(R.id.updatedtext);
                holder.bottomText = convertView
                        .findViewById(R.id.bottmtext);
                holder.iconView = convertView
                        .findViewById(R.id.icon_fav);

                convertView.setTag(holder);

            } else {

                // The tag is always a PlaylistViewHolder, because this adapter only ever sets that
                // type on views it inflates.
                holder = (PlaylistViewHolder) convertView.getTag();
            }

            try {
                YouTubeFile file = files.get(position);
                if (file != null) {
                    holder.titleText.setText(files.get(position).getTitle());
                    // The count line joins getChannelId with " Videos", so "25" becomes "25
                    // Videos".
                    holder.viewCountText.setText(files.get(position).getChannelId() + " Videos");
                    holder.updatedText.setText(files.get(position).getUpdated());
                    // The description holds the thumbnail URL. When it is empty, the pending load
                    // is cancelled so that a recycled view cannot later receive the image of the
                    // row it showed before.
                    if (AndroidUtils.isNotEmpty(file.getDescription())) {
                        ImageLoader.getInstance().displayImage(file.getDescription(), holder.iconView,
                                ImageLoaderConfig.thumbnailOptions);
                    } else {
                        ImageLoader.getInstance().cancelDisplayTask(holder.iconView);
                        holder.iconView.setImageDrawable(null);
                    }
                }

            } catch (Exception e) {
                ErrorLogger.log(e);
            }

        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        return convertView;
    }


    public static class PlaylistViewHolder {
        private TextView titleText;
        private TextView subtitleText;
        private TextView durationText;
        private TextView viewCountText;
        private TextView updatedText;
        private TextView bottomText;
        private ImageView iconView;
    }


    public void addFile(YouTubeFile file) {
        // Appends without notifyDataSetChanged. The list view sees the new row only after the
        // caller calls it.
        files.add(file);
    }


    public void addFiles(ArrayList<YouTubeFile> mediaFiles) {
        // Appends in the given order. A null argument throws NullPointerException, and the adapter
        // is not notified.
        for (YouTubeFile file : mediaFiles) {
            files.add(file);
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
