/*
 * Binds a list of top-chart videos to row_top100 rows in a ListView, reusing each row's child
 * views through a ViewHolder stored as the row tag. Each row shows the entry's rating as its
 * title, along with channel name, artist, thumbnail and rank. An entry whose position is 0 shows a
 * star and no subtitle. The list is held by reference, so later changes to it appear on the next
 * redraw.
 */
package com.dalrelix.colorseverywhere.playlistmanager;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrelix.colorseverywhere.R;
import com.dalrelix.colorseverywhere.login.ImageLoaderConfig;
import com.dalrelix.colorseverywhere.model.Top100Video;
import com.dalrelix.colorseverywhere.model.YouTubeFile;
import com.dalrelix.colorseverywhere.util.AndroidUtils;
import com.dalrelix.colorseverywhere.util.ErrorLogger;

import com.nostra13.universalimageloader.core.ImageLoader;
import java.util.ArrayList;

class Top100Adapter extends BaseAdapter {

    private LayoutInflater inflater = null;

    private Activity activity;
    private ArrayList<YouTubeFile> videos;

    /**
     * If getting the inflater fails it stays null; getView's inflate call then throws into its
     * catch and returns a null row.
     */
    public Top100Adapter(Activity activity, ArrayList<YouTubeFile> ch) {
        try {
            this.videos = ch;
            this.activity = activity;
            inflater = (LayoutInflater) this.activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    @Override
    public int getCount() {
        try {
            return videos != null ? videos.size() : 0;
        }
        catch (Exception e) {
            return 0;
        }
    }

    @Override
    public Object getItem(int position) {
        // Gives back the position itself, not the video; Top100Fragment reads its own list to find
        // the video.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        try {
            ViewHolder holder;
            // New rows cache their child views in the tag so that recycled rows skip findViewById.
            if (convertView == null) {
                vi = inflater.inflate(R.layout.row_top100, null);
                holder = new ViewHolder();
                holder.titleText = vi.findViewById(R.id.toptext);
                holder.subtitleText = vi.findViewById(R.id.bottmtext);
                holder.artistText = vi.findViewById(R.id.textViewViewArtist);
                holder.rankText = vi.findViewById(R.id.textViewRank);
                holder.iconView = vi.findViewById(R.id.icon_fav);
                vi.setTag(holder);
            }
            else {
                holder = (ViewHolder) convertView.getTag();
            }
            try {
                // The cast requires every element to be a Top100Video; any other YouTubeFile
                // throws, is logged and leaves a recycled row showing its earlier contents.
                Top100Video ch = (Top100Video) (videos.get(position));
                if (ch == null) return vi;
                holder.titleText.setText(ch.rating);
                holder.subtitleText.setText(ch.getChannelName());
                holder.artistText.setText(ch.getArtist());
                // With no thumbnail URL, any pending load into this recycled ImageView is
                // cancelled before clearing it, so an earlier row's image cannot arrive late.
                if (AndroidUtils.isNotEmpty(ch.getDescription()))
                    ImageLoader.getInstance().displayImage(ch.getDescription(), holder.iconView,
                        ImageLoaderConfig.placeholderImageOptions);
                else {
                    ImageLoader.getInstance().cancelDisplayTask(holder.iconView);
                    holder.iconView.setImageDrawable(null);
                }


                try {
                    // Position 0 shows a star and a blank subtitle; parseTop100Feed numbers its
                    // entries from 1, so its entries never take this branch.
                    if( ch.getPosition() == 0 ){
                        holder.titleText.setText(ch.rating);
                        holder.rankText.setText("*");
                        holder.subtitleText.setText("");
                        return vi;
                    }
                    // Other rows always get their rank text, which overwrites a star left by a
                    // recycled row.
                    holder.rankText.setText(String.valueOf(ch.position));
                }
                catch (Exception e) {
                    ErrorLogger.logException(e);
                }
            }
            catch (Exception e) {
                ErrorLogger.logException(e);
            }
        }
        catch (Exception e) {
            ErrorLogger.logException(e);
        }
        return vi;
    }

    public static class ViewHolder {

        TextView titleText, subtitleText,rankText,artistText, countText,detailText;
        ImageView iconView;

    }

}
