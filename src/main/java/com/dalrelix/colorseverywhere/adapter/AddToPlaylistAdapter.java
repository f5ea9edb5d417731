/*
 * Shows a RecyclerView list that mixes playlist rows with section headers, and each item's class
 * decides its row type. Playlist objects become rows, EmptyModel objects become the
 * local-playlists header, and any other object becomes the YouTube-playlists header.
 * onBindViewHolder sends each position to bindPlaylist or bindHeader by that type, and both attach
 * click listeners that report to OnPlaylistActionListener. The items list is held by reference, so
 * setItems swaps it without a redraw and the caller has to trigger one. enableEditMode sets a flag
 * that bindHeader reads, then rebinds everything.
 */
package com.dalrelix.colorseverywhere.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalrelix.colorseverywhere.R;
import com.dalrelix.colorseverywhere.login.ImageLoaderConfig;
import com.dalrelix.colorseverywhere.login.YouTubeAccountManager;
import com.dalrelix.colorseverywhere.model.EmptyModel;
import com.dalrelix.colorseverywhere.model.Playlist;
import com.dalrelix.colorseverywhere.model.YouTubeFile;
import com.dalrelix.colorseverywhere.playlistmanager.ChannelManager;
import com.mikhaellopez.circularimageview.CircularImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tuyenmonkey.mkloader.MKLoader;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public class AddToPlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    // Item types
    public static final int TYPE_ITEM = 0;
    public static final int TYPE_LOCAL_PLAYLIST_HEADER = 1;
    public static final int TYPE_YOUTUBE_PLAYLIST_HEADER = 2;

    /**
     * The empty list is replaced in the constructor. Each position indexes this list to pick both
     * the row type and the object handed to click callbacks.
     */
    private ArrayList<Object> items = new ArrayList<>();
    private Context context;
    private AddToPlaylistAdapter.OnPlaylistActionListener listener;
    /**
     * Starts false and is set to true by enableEditMode. bindHeader reads it on every bind to
     * decide whether the header's progress loader is visible.
     */
    boolean editMode;

    public AddToPlaylistAdapter(Context context, final ArrayList<Object> items,
                                AddToPlaylistAdapter.OnPlaylistActionListener listener) {
        super();
        this.items = items;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        // For example, a list of [EmptyModel, Playlist, Playlist, other] yields types 1, 0, 0, 2.
        Object object = items.get(position);
        if (object instanceof Playlist) {
            return TYPE_ITEM;
        }
        if (object instanceof EmptyModel) {
            return TYPE_LOCAL_PLAYLIST_HEADER;
        }
        // Any item that is neither a Playlist nor an EmptyModel lands here, including null,
        // because instanceof is false for null.
        return TYPE_YOUTUBE_PLAYLIST_HEADER;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder holder;

        // Both header types inflate the same layout and holder class, and only bindHeader tells
        // them apart. A new type would need its own branch here and in onBindViewHolder.
        if (viewType == TYPE_ITEM) {
            View v1 = LayoutInflater.from(parent.getContext()).inflate(R.layout.playlist_row_view, parent, false);
            holder = new PlaylistRowHolder(v1);
        } else if (viewType == TYPE_YOUTUBE_PLAYLIST_HEADER) {
            View v1 = LayoutInflater.from(parent.getContext()).inflate(R.layout.add_to_playlist_header, parent, false);
            holder = new HeaderHolder(v1);
        } else {
            View v1 = LayoutInflater.from(parent.getContext()).inflate(R.layout.add_to_playlist_header, parent, false);
            holder = new HeaderHolder(v1);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // The type is recomputed from the item so the cast below matches the holder that
        // onCreateViewHolder built for that same type.
        switch (getItemViewType(position)) {
            case TYPE_ITEM:
                bindPlaylist((PlaylistRowHolder) holder, position);
                break;
            case TYPE_LOCAL_PLAYLIST_HEADER:
                bindHeader((HeaderHolder) holder, TYPE_LOCAL_PLAYLIST_HEADER);
                break;
            case TYPE_YOUTUBE_PLAYLIST_HEADER:
                bindHeader((HeaderHolder) holder, TYPE_YOUTUBE_PLAYLIST_HEADER);
                break;
        }
    }

    /**
     * The header text comes from headerType. A new click listener is attached on every bind, so a
     * recycled header reports the type of the position it now shows.
     */
    private void bindHeader(HeaderHolder holder, final int headerType) {
        if(headerType == TYPE_LOCAL_PLAYLIST_HEADER){
            holder.headerText.setText(context.getString(R.string.playlist_local_header_title_add));
        }else {
            holder.headerText.setText(context.getString(R.string.playlist_youtube_header_title_add));
        }

        // Edit mode shows the loader on both headers. INVISIBLE keeps its space, so the header
        // layout does not shift when the loader toggles.
        if(editMode){
            holder.progressLoader.setVisibility(View.VISIBLE);
        }else {
            holder.progressLoader.setVisibility(View.INVISIBLE);
        }
        holder.addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a null listener the add button does nothing.
                if(listener != null) {
                    listener.onAddPlaylistClicked(headerType);
                }
            }
        });
    }

    private void bindPlaylist(final PlaylistRowHolder holder, final int position) {
        // The cast holds only because onBindViewHolder calls this method for TYPE_ITEM positions,
        // which are Playlist instances.
        Playlist playlist = (Playlist) items.get(position);

        if (playlist != null) {
            bindPlaylistClicks(holder, position);
            holder.titleText.setText(playlist.getTitle());

            // Only a positive count is shown. For example, 12 gives "12 videos", and 0 hides the
            // counter and frees its space.
            if (playlist.getVideoCount() > 0) {
                holder.counterText.setVisibility(View.VISIBLE);
                holder.counterText.setText(String.valueOf(playlist.getVideoCount()) + " videos");
            } else {
                holder.counterText.setVisibility(View.GONE);
            }
            // getTag must be non-null for every playlist here. For the subscriptions playlist the
            // counter is hidden, and its text is set to the channel count, so 5 channels gives
            // "5".
            if (playlist.getTag().equalsIgnoreCase(YouTubeAccountManager.subscriptionsPlaylistTag)) {
                holder.counterText.setVisibility(View.GONE);
                int subscriptionsCount = ChannelManager.getInstance().getChannels().size();
                if (subscriptionsCount > 0) {
                    holder.counterText.setText(String.valueOf(subscriptionsCount));
                }
            }

            ArrayList<YouTubeFile> files = playlist.getVideos();
            // The thumbnail URL is taken from the first video's description. The view tag
            // remembers the URL last requested, so rebinding the same row skips a reload. The
            // placeholder branch clears the tag so the next real URL loads again.
            if (files != null && files.size() > 0 && !StringUtils.isEmpty(files.get(0).getDescription())) {
                if (holder.thumbnail.getTag() == null || !holder.thumbnail.getTag().equals(files.get(0).getDescription())) {
                    ImageLoader.getInstance().displayImage(files.get(0).getDescription(), holder.thumbnail, ImageLoaderConfig.playlistThumbnailOptions);
                    holder.thumbnail.setTag(files.get(0).getDescription());
                }
            } else {
                holder.thumbnail.setImageDrawable(context.getResources().getDrawable(R.drawable.youtube_playlist_thumbnail_placeholder));
                holder.thumbnail.setTag(null);
            }
        } else {
            holder.titleText.setText("");
            holder.counterText.setVisibility(View.GONE);
        }
    }


    /**
     * The listener captures the position at bind time and reads the item again when tapped. Local
     * playlists go to onPlaylistTapped and YouTube playlists go to onYouTubePlaylistTapped. Any
     * other playlist type, a non-Playlist item or a null listener is ignored.
     */
    public void bindPlaylistClicks(final PlaylistRowHolder holder, final int position) {
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //playlist clicked at this position
                Object o = items.get(position);
                if (o instanceof Playlist) {
                    if (listener != null) {
                        Playlist playlist = (Playlist) o;
                        if (playlist.getType() == Playlist.TYPE_LOCAL) {
                            listener.onPlaylistTapped(playlist, position);
                        } else if (playlist.getType() == Playlist.TYPE_YOUTUBE) {
                            listener.onYouTubePlaylistTapped(playlist, position);
                        }
                    }
                }


            }
        });
    }

    /**
     * Row showing a playlist's thumbnail, title and video count.
     */

    public class PlaylistRowHolder extends RecyclerView.ViewHolder {

        CircularImageView thumbnail;
        TextView titleText;
        TextView counterText;

        public PlaylistRowHolder(View view) {
            super(view);

            this.thumbnail = view.findViewById(R.id.playlists_row_thumbnail);
            this.titleText = view.findViewById(R.id.playlist_text);
            this.counterText = view.findViewById(R.id.playlist_counter);
        }
    }

    /**
     * Caches the header's title, add button and progress loader, so bindHeader does not search the
     * view tree on every bind.
     */
    public class HeaderHolder extends RecyclerView.ViewHolder {

        TextView headerText;
        TextView addButton;
        MKLoader progressLoader;
        public HeaderHolder(View view) {
            super(view);
            this.headerText = view.findViewById(R.id.add_to_playlist_header_text);
            this.addButton = view.findViewById(R.id.add_playlist_button);
            this.progressLoader = view.findViewById(R.id.add_playlist_youtube_progressbar);
        }
    }

    /**
     * Sets the flag and calls notifyDataSetChanged, so every header rebinds and shows its loader.
     */
    public void enableEditMode(){
        editMode = true;
        notifyDataSetChanged();
    }

    /**
     * onAddPlaylistClicked receives the header type constant, which is 1 for the local header and
     * 2 for the YouTube header.
     */
    public static interface OnPlaylistActionListener {
        public void onPlaylistTapped(Playlist playlistItem, int position);
        public void onYouTubePlaylistTapped(Playlist playlist, int position);
        public void onAddPlaylistClicked(int which);

    }

    /**
     * Only replaces the reference. The caller must call notifyDataSetChanged, or the RecyclerView
     * keeps using the old item count.
     */
    public void setItems(ArrayList<Object> items) {
        this.items = items;
    }


}
