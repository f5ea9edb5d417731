/*
 * Feeds a RecyclerView grid of trending playlist tiles. Both the count and each bind read
 * TrendingManager's shared list directly, so the adapter keeps no copy of the data. Callers set a
 * click listener, switch highlighting on and pick a selected position. The setters only store
 * values, so refresh must be called before a change appears. A click reports the tile's position
 * at the moment of the click.
 */
package com.dalrelix.colorseverywhere.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dalrelix.colorseverywhere.R;
import com.dalrelix.colorseverywhere.login.ImageLoaderConfig;
import com.dalrelix.colorseverywhere.login.TrendingManager;
import com.dalrelix.colorseverywhere.model.data.PlaylistInfo;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * The trending grid: one tile per entry of TrendingManager's playlist list, read at bind time.
 * With highlighting on, the selected tile is framed in the app colour.
 */
public class TrendingAdapter extends RecyclerView.Adapter<TrendingAdapter.TileViewHolder> {

    public interface ItemClickListener {
        void onItemClick(View v, int position);
    }

    private final Context context;
    private ItemClickListener itemClickListener;
    /**
     * Off by default, so a stored selection shows nothing until this is enabled.
     */
    private boolean highlightEnabled = false;
    /**
     * -1 means no tile is selected.
     */
    private int selected = -1;

    /**
     * The context inflates the tiles and resolves the highlight colour.
     */
    public TrendingAdapter(Context context) {
        this.context = context;
    }

    /**
     * Keeps the tile's frame, thumbnail and title views so a bind does not search the view tree
     * again.
     */
    static class TileViewHolder extends RecyclerView.ViewHolder {
        final View layout;
        final ImageView image;
        final TextView title;

        TileViewHolder(View view) {
            super(view);
            layout = view.findViewById(R.id.trending_tile_layout);
            image = view.findViewById(R.id.trending_tile_image);
            title = view.findViewById(R.id.trending_tile_title);
        }
    }

    @Override
    public TileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.row_trending, parent, false);
        return new TileViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final TileViewHolder holder, int position) {
        // The position must fall inside the manager's list at bind time. Because the list is
        // shared, changes to it need refresh before the grid binds again.
        PlaylistInfo info = TrendingManager.getInstance().getPlaylists().get(position);
        holder.title.setText(info.getTitle());
        ImageLoader.getInstance().displayImage(info.getImageUrl(), holder.image, ImageLoaderConfig.playlistThumbnailOptions);
        // Both branches set the background, so a recycled tile that was highlighted is cleared
        // when it shows another position.
        if (highlightEnabled && position == selected) {
            holder.layout.setBackgroundColor(ContextCompat.getColor(context, R.color.app_blue));
        } else {
            holder.layout.setBackgroundColor(Color.TRANSPARENT);
        }
        // A new listener is set on each bind. It reads the holder's position when clicked instead
        // of capturing the bind position, so it stays correct after items move.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = holder.getAdapterPosition();
                // NO_POSITION means the tile was removed or the data changed before layout ran.
                // Such clicks are dropped, as are clicks when no listener is set.
                if (itemClickListener != null && pos != RecyclerView.NO_POSITION) {
                    itemClickListener.onItemClick(v, pos);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // Counted from the same shared list that onBindViewHolder indexes.
        return TrendingManager.getInstance().getPlaylists().size();
    }

    public void setHighlightEnabled(boolean highlightEnabled) {
        this.highlightEnabled = highlightEnabled;
    }

    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /**
     * Only stores the index. For example, setSelected(2) followed by refresh frames the third tile
     * when highlighting is on.
     */
    public void setSelected(int position) {
        selected = position;
    }

    /**
     * Rebinds every tile, which picks up list changes as well as a new selection or highlight
     * setting.
     */
    public void refresh() {
        notifyDataSetChanged();
    }
}
