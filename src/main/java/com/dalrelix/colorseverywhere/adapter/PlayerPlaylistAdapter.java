/*
 * Drives the player's RecyclerView of YouTubeFile rows, each showing a title, a formatted
 * duration, a circular thumbnail and an MKLoader. selectedPosition marks the row in playback, and
 * each bind compares the row's position against it: updateRowState sets the layout's selected
 * state, the thumbnail border and the text style, and updateSelection sets the title's selected
 * state. On the playing row, showThumbnails decides whether the thumbnail or the loader is
 * visible. The constructor calls refreshCacheStatus, which sets the flag on every non-Top100Video
 * entry from PlaylistDatabase and then redraws the list. setSelectedPosition and setShowThumbnails
 * do not notify, so they take effect only on a later rebind, and row taps reach ItemClickListener
 * with the file at the tapped position.
 */
package com.dalrelix.colorseverywhere.adapter;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dalrelix.colorseverywhere.R;
import com.dalrelix.colorseverywhere.login.ServerManager;
import com.dalrelix.colorseverywhere.login.ImageLoaderConfig;
import com.dalrelix.colorseverywhere.login.PlaylistDatabase;
import com.dalrelix.colorseverywhere.model.Top100Video;
import com.dalrelix.colorseverywhere.model.YouTubeFile;
import com.dalrelix.colorseverywhere.util.ErrorLogger;
import com.dalrelix.colorseverywhere.util.TimeUtils;
import com.mikhaellopez.circularimageview.CircularImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tuyenmonkey.mkloader.MKLoader;

import java.util.ArrayList;

public class PlayerPlaylistAdapter extends RecyclerView.Adapter<PlayerPlaylistAdapter.PlayerRowViewHolder>{

    /**
     * Context for every resource lookup in styling: the border dimension, font family strings and
     * colors.
     */
    private Activity activity;
    private ItemClickListener listener;
    /**
     * The caller's list is kept by reference, so insertItem, addItem and addAll change the
     * caller's list too.
     */
    private ArrayList<YouTubeFile> files;
    /**
     * Index of the row in playback; each bind compares its position with this value.
     */
    private int selectedPosition;

    /**
     * Read only for the selected row: true shows its thumbnail, false hides the thumbnail and
     * shows the loader in the same place.
     */
    private boolean showThumbnails = false;

    public interface ItemClickListener {
        void onItemClick(YouTubeFile youTubeFile, int position);
    }

    public PlayerPlaylistAdapter(Activity activity, ArrayList<YouTubeFile> files, int selectedPosition) {
        this.files = files;
        this.activity = activity;
        this.selectedPosition = selectedPosition;
        refreshCacheStatus();
    }

    /**
     * Walks the whole list, asks PlaylistDatabase about each non-Top100Video entry, stores 1 or 0
     * on it, then redraws once. If any call throws, the exception is logged and the loop stops, so
     * later entries keep their old flag and no redraw happens.
     */
    public void refreshCacheStatus(){
        try {
            for (YouTubeFile youTubeFile : files) {
                if (!(youTubeFile instanceof Top100Video)) {
                    // 1 when the video is cached, 0 otherwise
                    youTubeFile.setIsInFavorite(PlaylistDatabase.getInstance().isVideoCached(youTubeFile) ? 1 : 0);
                }
            }

            // One full redraw after the loop, rather than one per entry, because any number of
            // flags may have changed.
            notifyDataSetChanged();
        }catch (Exception e){
            ErrorLogger.log(e);
        }
    }


    public void setOnItemClickListener(ItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public PlayerRowViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createRowHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(PlayerRowViewHolder holder, int position) {
        bind(holder, position);
    }

    /**
     * The adapter has one row type, so row_nowplaying is inflated whatever viewType is;
     * attachToRoot is false because RecyclerView attaches the view itself.
     */
    public PlayerRowViewHolder createRowHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_nowplaying, parent, false);
        return new PlayerRowViewHolder(view);
    }

    /**
     * An out-of-range position or a failure while binding is logged instead of thrown, so the
     * holder keeps whatever it showed before.
     */
    public void bind(PlayerRowViewHolder holder, int position) {

        try {
            YouTubeFile file = files.get(position);

            bindFileToRow(file, holder, position);

        }catch (Exception e){
            ErrorLogger.log(e);
        }
    }

    @Override
    public int getItemCount() {
        return files.size();
    }

    /**
     * A null entry leaves the recycled holder unchanged, so it still shows the previous file's
     * content.
     */
    private void bindFileToRow(YouTubeFile file, PlayerRowViewHolder holder, int position) {
        if (file != null) {

            holder.titleText.setText(file.getTitle());


            // Top100Video rows never show a duration.
            if (file instanceof Top100Video){
                holder.durationText.setVisibility(View.INVISIBLE);
            }else {
                // A result of "00:00" hides the duration; any other result shows it. INVISIBLE
                // keeps the space in the layout, so titles stay aligned whether or not a duration
                // is shown.
                holder.durationText.setText(TimeUtils.formatSeconds(file.getFilePath()));

                if (holder.durationText.getText().toString().equalsIgnoreCase("00:00")) {
                    holder.durationText.setVisibility(View.INVISIBLE);
                } else {
                    holder.durationText.setVisibility(View.VISIBLE);
                }
            }

            // Both branches of updateRowState reset every view they touch, so a holder recycled
            // from the playing row does not keep its border, loader or colors.
            updateRowState(holder, file, position);
            updateSelection(holder, position);

            // The thumbnail's tag holds the image source last sent to this view. The load is
            // started only when the source changes, so rebinding the same file does not restart
            // the load. The file's description string is the source passed to the loader.
            if (holder.thumbnail.getTag() == null || !holder.thumbnail.getTag().equals(file.getDescription())) {
                ImageLoader.getInstance().displayImage(file.getDescription(), holder.thumbnail, ImageLoaderConfig.transparentImageOptions);
                holder.thumbnail.setTag(file.getDescription());
            }
        }
    }

    private void updateSelection(PlayerRowViewHolder holder, int position){
        if (position == selectedPosition){
            holder.titleText.setSelected(true);
        }else{
            holder.titleText.setSelected(false);
        }
    }

    /**
     * For the playing row, sets the selected layout, a border from the dimen resource, the loader
     * or the thumbnail according to showThumbnails, and the playback text style. For every other
     * row, it clears the selection, hides the loader, shows the thumbnail with no border and
     * applies the normal style.
     */
    public void updateRowState(PlayerRowViewHolder holder, YouTubeFile file, int position){

        if (position == selectedPosition) {

            if (showThumbnails) {
                holder.progressBar.setVisibility(View.INVISIBLE);
                holder.thumbnail.setVisibility(View.VISIBLE);
            }else{
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.thumbnail.setVisibility(View.INVISIBLE);
            }

            holder.rowLayout.setSelected(true);

            holder.thumbnail.setBorderWidth(activity.getResources().getDimension(R.dimen.player_playlist_thumbnail_border_size));

            applyTextStyle(holder, file, true);

        }else{

            holder.rowLayout.setSelected(false);

            holder.progressBar.setVisibility(View.INVISIBLE);
            holder.thumbnail.setVisibility(View.VISIBLE);

            holder.thumbnail.setBorderWidth(0);

            applyTextStyle(holder, file, false);

        }
    }

    /**
     * Picks a font and one color, and applies both to the title and the duration. In Play Store
     * mode, isChecked is ignored: the font is always thin and the colors come from the not_cached
     * playstore pair. Otherwise isChecked chooses the light font with the cached colors, or the
     * thin font with the not_cached colors. isInPlayback then picks the current_playing variant of
     * the chosen pair.
     */
    public void applyTextStyle(PlayerRowViewHolder holder, YouTubeFile file, boolean isInPlayback){

        if (ServerManager.isPlayStoreMode()){

            // The typeface is created from a family name stored as a string resource, not from a
            // font file.
            holder.titleText.setTypeface(Typeface.create(activity.getString(R.string.font_family_thin), Typeface.NORMAL));
            holder.durationText.setTypeface(Typeface.create(activity.getString(R.string.font_family_thin), Typeface.NORMAL));

            if (isInPlayback){

                holder.titleText.setTextColor(ContextCompat.getColor(activity, R.color.player_row_text_not_cached_current_playing_playstore));
                holder.durationText.setTextColor(ContextCompat.getColor(activity, R.color.player_row_text_not_cached_current_playing_playstore));

            }else{

                holder.titleText.setTextColor(ContextCompat.getColor(activity, R.color.player_row_text_not_cached_playstore));
                holder.durationText.setTextColor(ContextCompat.getColor(activity, R.color.player_row_text_not_cached_playstore));
            }

        }else{

            if (file.isChecked()){

                holder.titleText.setTypeface(Typeface.create(activity.getString(R.string.font_family_light), Typeface.NORMAL));
                holder.durationText.setTypeface(Typeface.create(activity.getString(R.string.font_family_light), Typeface.NORMAL));

                if (isInPlayback){

                    holder.titleText.setTextColor(ContextCompat.getColor(activity, R.color.player_row_text_cached_current_playing));
                    holder.durationText.setTextColor(ContextCompat.getColor(activity, R.color.player_row_text_cached_current_playing));

                }else{

                    holder.titleText.setTextColor(ContextCompat.getColor(activity, R.color.player_row_text_cached));
                    holder.durationText.setTextColor(ContextCompat.getColor(activity, R.color.player_row_text_cached));
                }

            } else {

                holder.titleText.setTypeface(Typeface.create(activity.getString(R.string.font_family_thin), Typeface.NORMAL));
                holder.durationText.setTypeface(Typeface.create(activity.getString(R.string.font_family_thin), Typeface.NORMAL));

                if (isInPlayback) {

                    holder.titleText.setTextColor(ContextCompat.getColor(activity, R.color.player_row_text_not_cached_current_playing));
                    holder.durationText.setTextColor(ContextCompat.getColor(activity, R.color.player_row_text_not_cached_current_playing));

                } else {

                    holder.titleText.setTextColor(ContextCompat.getColor(activity, R.color.player_row_text_not_cached));
                    holder.durationText.setTextColor(ContextCompat.getColor(activity, R.color.player_row_text_not_cached));
                }
            }
        }
    }


    /**
     * Only notifies. The entry must already have been removed from the shared list, or
     * RecyclerView's count and the data disagree.
     */
    public void notifyRowRemoved(int position){
        notifyItemRemoved(position);
    }

    /**
     * A full redraw rebinds every row at its new index. selectedPosition is not shifted, so
     * inserting at or before it moves the highlight to another file until setSelectedPosition is
     * called. For example, with selectedPosition 3, inserting at 1 highlights the entry that used
     * to sit at 2.
     */
    public void insertItem(YouTubeFile file, int position){
        files.add(position, file);
        notifyDataSetChanged();
    }

    /**
     * Appends without notifying, so the new row appears only after a later notify call.
     */
    public void addItem(YouTubeFile file){
        files.add(file);
    }

    /**
     * Appends in the given order without notifying; a null argument throws NullPointerException.
     */
    public void addAll(ArrayList<YouTubeFile> moreFiles){
        for (YouTubeFile file : moreFiles){
            files.add(file);
        }
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setShowThumbnails(boolean showThumbnails){
        this.showThumbnails = showThumbnails;
    }

    /**
     * Caches the row's views and attaches the click listener once per holder, not on every bind.
     */
    class PlayerRowViewHolder extends RecyclerView.ViewHolder  {
        private TextView titleText;
        private TextView durationText;
        private MKLoader progressBar;
        private CircularImageView thumbnail;
        ConstraintLayout rowLayout;

        PlayerRowViewHolder(View view) {

            super(view);

            rowLayout = view.findViewById(R.id.player_playlist_row_layout);
            titleText = view.findViewById(R.id.player_playlist_row_title);
            durationText = view.findViewById(R.id.player_playlist_row_duration);
            progressBar = view.findViewById(R.id.player_playlist_row_progressbar);
            thumbnail =  view.findViewById(R.id.player_playlist_row_thumbnail);

            rowLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // position reported by this view holder
                    int position = PlayerRowViewHolder.this.getAdapterPosition();

                    // getAdapterPosition returns -1 when the holder has no valid position, for
                    // example while it is being removed, so those taps and taps with no listener
                    // set are dropped. The file is read from the list at tap time.
                    if (listener != null && position != -1 && position >= 0) {
                        listener.onItemClick(files.get(position), position);
                    }
                }
            });
        }
    }
}
