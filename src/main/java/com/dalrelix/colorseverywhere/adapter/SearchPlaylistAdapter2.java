/*
 * Shows YouTubeFile search results as row_search_playlists rows, each with a title, a counter line
 * and a thumbnail. Every bind attaches a tap listener that hands the bound file and position to
 * SearchItemClickListener. The thumbnail's tag remembers the loaded image source so an unchanged
 * source is not reloaded.
 */
package com.dalrelix.colorseverywhere.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalrelix.colorseverywhere.R;
import com.dalrelix.colorseverywhere.login.ImageLoaderConfig;
import com.dalrelix.colorseverywhere.model.YouTubeFile;

import com.nostra13.universalimageloader.core.ImageLoader;
import java.util.ArrayList;

public class SearchPlaylistAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Activity activity;
    private ArrayList<YouTubeFile> items;
    SearchType searchType;
    private SearchItemClickListener clickListener;

    public enum SearchType{
        SEARCH_PLAYLISTS,
        SEARCH_CHANNELS,
    }

    public interface SearchItemClickListener {
        void onItemClick(YouTubeFile file, int position);
    }

    /**
     * The listener is called on every tap without a null check, so a null listener throws on the
     * first tap.
     */
    public SearchPlaylistAdapter2(Activity activity, ArrayList<YouTubeFile> items, SearchType type, SearchItemClickListener clickListener) {
        this.activity = activity;
        this.items = items;
        this.searchType = type;
        this.clickListener = clickListener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_search_playlists, parent, false);

        return new SearchPlaylistViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // A null entry skips binding entirely, so the holder keeps the previous file's content and
        // tap listener.
        YouTubeFile file = items.get(position);

        if(file != null) {

            setItemClick(holder, file, position);

            bindPlaylistRow((SearchPlaylistViewHolder)holder, file, position);
        }
    }

    /**
     * Captures the file and position at bind time; a tap reports them even if the list has changed
     * since.
     */
    public void setItemClick(RecyclerView.ViewHolder holder, YouTubeFile file, int position){

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickListener.onItemClick(file, position);
            }
        });
    }

    private void bindPlaylistRow(SearchPlaylistViewHolder holder, YouTubeFile file, int position){

        if(file != null) {

            holder.titleText.setText(file.getTitle());

            // The counter text is the string resource's format filled with the file's getChannelId
            // value.
            holder.counterText.setText(String.format(activity.getString(R.string.search_playlist_videos_counter), file.getChannelId()));

           // The description string is the image source, and placeholder options are used while it
           // loads.
           if (holder.thumbnail.getTag() == null || !holder.thumbnail.getTag().equals(file.getDescription())) {
               ImageLoader.getInstance().displayImage(file.getDescription(), holder.thumbnail, ImageLoaderConfig.placeholderImageOptions);
               holder.thumbnail.setTag(file.getDescription());
           }
        }
    }

    public class SearchPlaylistViewHolder extends RecyclerView.ViewHolder {
        private TextView titleText;
        private TextView counterText;
        private ImageView thumbnail;

        public SearchPlaylistViewHolder(View itemView) {
            super(itemView);

            titleText = itemView.findViewById(R.id.search_playlist_title);
            counterText = itemView.findViewById(R.id.search_playlist_video_counter_text);
            thumbnail = itemView.findViewById(R.id.search_playlist_image);
        }
    }

    /**
     * Returns the live list the adapter displays, not a copy.
     */
    public ArrayList<YouTubeFile> getItems() {
        return items;
    }
}
