/*
 * Backs a list of mixed YouTubeFile entries with three row kinds: videos, playlists, and an update
 * cell, which is a YouTubeVideo whose id is "updatecell". getItemViewType and getView apply the
 * same tests, so a recycled view's tag always holds the holder built for its kind. bindFileView
 * then touches only the fields that holder filled. selectionMode toggles drag handles for all
 * rows, and each icon's tag remembers the last image URL it requested. The adapter also works as a
 * scroll listener and records the visible range and scroll state. removeFile and insertFile redraw
 * the list. addFile and addFiles do not, and addFiles defers its appends to the UI thread.
 */
package com.dalrelix.colorseverywhere.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrelix.colorseverywhere.R;
import com.dalrelix.colorseverywhere.login.GuiManager;
import com.dalrelix.colorseverywhere.login.ImageLoaderConfig;
import com.dalrelix.colorseverywhere.login.PlaylistDatabase;
import com.dalrelix.colorseverywhere.model.InertCheckBox;
import com.dalrelix.colorseverywhere.model.YouTubeFile;
import com.dalrelix.colorseverywhere.model.YouTubePlaylist;
import com.dalrelix.colorseverywhere.model.YouTubeVideo;
import com.dalrelix.colorseverywhere.util.ErrorLogger;
import com.dalrelix.colorseverywhere.util.TimeUtils;

import com.nostra13.universalimageloader.core.ImageLoader;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;

public class VideoListAdapter extends BaseAdapter implements AbsListView.OnScrollListener {

    private ArrayList<YouTubeFile> files;
    private LayoutInflater inflater = null;
    private Activity activity;

    /**
     * The three types are numbered 0 to 2, so TYPE_MAX_COUNT, which is 3, from getViewTypeCount
     * covers each one. ListView requires every type to be below that count.
     */
    public static final int TYPE_VIDEO_CELL = 0;
    public static final int TYPE_PLAYLIST_CELL = 1;
    public static final int TYPE_UPDATE_CELL = 2;
    private static final int TYPE_MAX_COUNT = TYPE_UPDATE_CELL + 1;


    private NumberFormat numberFormat = new DecimalFormat(
            "###,###,###,###,###,###.##");

    public boolean hasMore = false;
    public boolean refreshing = false;
    /**
     * Starts false. setSelectionMode changes it and rebinds every row, so video rows show or hide
     * their drag handle.
     */
    private boolean selectionMode = false;


    @Override
    public Object getItem(int position) {
        return getFile(position);
    }


    /**
     * Written by onScroll and onScrollStateChanged.
     */
    private int firstVisibleItem;
    private int visibleItemCount;
    private int scrollState;


    /**
     * If the activity is null, inflater stays null and each new row fails to inflate. The
     * exception is logged and null is returned.
     */
    public VideoListAdapter(Activity a, ArrayList<YouTubeFile> f) {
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
        // A null list reports 0 rows.
        int returnValue = 0;
        try {
            if (files != null) {
                returnValue = files.size();
            }
        } catch (Exception e) {

        }
        return returnValue;
    }

    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
        notifyDataSetChanged();
    }


    public YouTubeFile getFile(int position) {
        return files.get(position);
    }



    /**
     * Fills only the fields of a video row. The playlist-only fields stay null, so a video holder
     * must never be bound as a playlist.
     */
    private ViewHolder createVideoHolder(View convertView) {
        ViewHolder holder = new ViewHolder();
        holder.titleText = convertView.findViewById(R.id.toptext);
        holder.subtitleText = convertView.findViewById(R.id.bottmtext);
        holder.durationText = convertView.findViewById(R.id.durationtext);
        holder.dragHandle = convertView.findViewById(R.id.drag_handle);

        holder.viewCountText = convertView.findViewById(R.id.textViewViewCounter);
        holder.viewsText = convertView.findViewById(R.id.textViewView);
        holder.favIcon = convertView.findViewById(R.id.icon_fav);
        holder.cachedText = convertView.findViewById(R.id.textViewCached);
        holder.checkBox = convertView.findViewById(R.id.checkbox);
        holder.infoButton = convertView.findViewById(R.id.info_action_button);
        return holder;
    }


    /**
     * Playlist rows have no subtitle, duration, views or drag handle. bindFileView's playlist
     * branch touches only the fields set here.
     */
    private ViewHolder createPlaylistHolder(View convertView) {
        ViewHolder holder = new ViewHolder();
        holder.titleText = convertView.findViewById(R.id.toptext);
        holder.playlistCounterText = convertView.findViewById(R.id.search_playlist_video_counter_text);
        holder.updatedText = convertView.findViewById(R.id.updatedtext);
        holder.bottomText = convertView.findViewById(R.id.bottmtext);

        holder.favIcon = convertView.findViewById(R.id.icon_fav);
        holder.cachedText = convertView.findViewById(R.id.textViewCached);
        return holder;
    }

    /**
     * An update cell has only title, bottom text and icon, which is all the update branch of
     * bindFileView uses.
     */
    private ViewHolder createUpdateHolder(View convertView) {
        ViewHolder holder = new ViewHolder();
        holder.titleText = convertView.findViewById(R.id.toptext);
        holder.bottomText = convertView.findViewById(R.id.bottmtext);
        holder.favIcon = convertView.findViewById(R.id.icon_fav);
        return holder;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        int rowType = getItemViewType(position);


        try {
            // The file is read before any view is built. A video with a null id throws here, the
            // exception is logged, and a fresh row is returned as null.
            final YouTubeFile file = files.get(position);

            if (convertView == null) {

                // The layout choice mirrors getItemViewType. A file that is neither a video nor a
                // playlist leaves holder null, and the view gets a null tag.
                if (file instanceof YouTubeVideo) {
                    if (file.getId().equals("updatecell")) {
                        convertView = inflater.inflate(R.layout.row_update, null);
                        holder = createUpdateHolder(convertView);

                    } else {
                        convertView = inflater.inflate(R.layout.row_search, null);
                        holder = createVideoHolder(convertView);
                        try {
                            // The info button gets a click listener that turns each tap into a
                            // long click on the button itself.
                            attachLongClickForwarder(holder.infoButton);

                        } catch (Exception e) {
                            ErrorLogger.log(e);
                        }

                    }
                } else if (file instanceof YouTubePlaylist) {
                    convertView = inflater.inflate(R.layout.row_search_playlists, null);
                    holder = createPlaylistHolder(convertView);
                }

                convertView.setTag(holder);
            } else {
                // ListView only passes back views of the same item type, so the stored holder
                // matches this row's kind.
                holder = (ViewHolder) convertView.getTag();
            }


            try {

                // Both branches call the same method, because bindFileView works out the row kind
                // again from the file.
                if (file instanceof YouTubeVideo) {
                    //important to use holder here!
                    bindFileView(file, holder, position);
                } else if (file instanceof YouTubePlaylist) {
                    bindFileView(file, holder, position);
                }
            } catch (
                    Exception e) {
                ErrorLogger.log(e);
            }


        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        return convertView;
    }

    private void attachLongClickForwarder(ImageView infoButton) {
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.performLongClick();
            }
        });
    }


    /**
     * A null file or null id skips all binding, and the recycled view keeps its old contents.
     */
    private void bindFileView(YouTubeFile file, ViewHolder holder, int position) {
        if (file != null && file.getId() != null) {

            if (file instanceof YouTubeVideo && file.getId().equals("updatecell")) {
                holder.titleText.setText(file.getTitle());
                holder.bottomText.setText(file.getCounter());
            } else if (file instanceof YouTubeVideo && !file.getId().equals("updatecell")) {
                if (selectionMode) {
                    holder.dragHandle.setVisibility(View.VISIBLE);

                } else {
                    holder.dragHandle.setVisibility(View.GONE);
                }
                holder.titleText.setText(files.get(position).getTitle());
                // The subtitle shows getThumbnail. The duration is getFilePath passed through
                // TimeUtils.formatSeconds.
                holder.subtitleText.setText(files.get(position).getThumbnail());
                String duration = TimeUtils
                        .formatSeconds(files.get(position).getFilePath());
                holder.durationText.setText(duration);
                // A zero duration, shown as "00:00", hides the label but keeps its space.
                if(holder.durationText.getText().toString().equalsIgnoreCase("00:00")){
                    holder.durationText.setVisibility(View.INVISIBLE);
                }else {
                    holder.durationText.setVisibility(View.VISIBLE);
                }

                try {
                    // Grouped digits, so "1234567" shows as "1,234,567". A counter that cannot be
                    // parsed as a number is shown as it is.
                    String text = numberFormat.format(Double
                            .valueOf(file.getCounter()));
                    holder.viewCountText.setText(text);
                } catch (Exception e) {
                    holder.viewCountText.setText(file.getCounter());
                }

                holder.subtitleText.setVisibility(View.VISIBLE);
                holder.viewCountText.setVisibility(View.VISIBLE);
                holder.viewsText.setVisibility(View.VISIBLE);
                // Shows the cached label only when PlaylistDatabase reports this video as cached.
                if (PlaylistDatabase.getInstance().isVideoCached(file)) {
                    holder.cachedText.setVisibility(View.VISIBLE);
                } else {
                    holder.cachedText.setVisibility(View.GONE);
                }

                // An empty counter hides the "views" label next to it. A null counter throws here,
                // and the exception is caught and logged in getView.
                if (file.getCounter().equals("")) {
                    holder.viewsText.setVisibility(View.INVISIBLE);
                } else {
                    holder.viewsText.setVisibility(View.VISIBLE);
                }
            } else if (file instanceof YouTubePlaylist) {
                // Playlist rows hide and blank the counter and updated text but always show the
                // cached label.
                holder.playlistCounterText.setVisibility(View.INVISIBLE);
                holder.updatedText.setVisibility(View.INVISIBLE);
                holder.cachedText.setVisibility(View.VISIBLE);

                holder.titleText.setText(file.getTitle());
                holder.playlistCounterText.setText("");
                holder.updatedText.setText("");

            }

            // only reload the image when the row shows a different one
            if (holder.favIcon.getTag() == null || !holder.favIcon.getTag().equals(file.getDescription())) {
                // Runs for all three row kinds. With a null description the tag stays null, so
                // that row requests the image again on every bind.
                ImageLoader.getInstance().displayImage(file.getDescription(), holder.favIcon,
                        ImageLoaderConfig.thumbnailOptions);
                holder.favIcon.setTag(file.getDescription());
            }

        }


    }


    /**
     * Removes the first entry equal to the argument, if any, then redraws.
     */
    public void removeFile(YouTubeFile file) {
        files.remove(file);
        notifyDataSetChanged();
    }


    public void insertFile(YouTubeFile file, int index) {
        // The index must be between 0 and the list size, or add throws IndexOutOfBoundsException
        // before the redraw.
        files.add(index, file);
        notifyDataSetChanged();
    }


    public int dpToPx(int dp) {
        // Scales by the screen's horizontal dpi against a 160 baseline. For example, with xdpi
        // 320, 10 dp gives round(10 × 2) = 20 px.
        float density = activity.getResources().getDisplayMetrics().xdpi;
        return Math.round(dp * (density / 160));
    }


    /**
     * One holder class serves all three row kinds, and each create method fills only the fields
     * its layout has.
     */
    public static class ViewHolder {
        private TextView titleText;
        private TextView subtitleText;
        private TextView durationText;
        private TextView viewCountText;
        private TextView cachedText;
        private TextView viewsText;
        private ImageView dragHandle;
        private ImageView infoButton;
        private InertCheckBox checkBox;
        private TextView playlistCounterText;
        private TextView updatedText;
        private TextView bottomText;
        private ImageView favIcon;

    }


    public void addFile(YouTubeFile file) {
        // Appends without notifyDataSetChanged.
        files.add(file);
    }

    public void addFiles(final ArrayList<YouTubeFile> mediaFiles) {

        // The appends run later on the UI thread of GuiManager's activity, so the list is
        // unchanged when this method returns. No redraw is triggered.
        GuiManager.getInstance().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < mediaFiles.size(); i++) {
                    files.add(mediaFiles.get(i));
                }
            }
        });


    }

    @Override
    public int getItemViewType(int position) {
        // Must stay in step with the layout choice in getView, or a recycled view's holder will
        // lack the fields its binder uses.
        YouTubeFile youTubeFile = files.get(position);

        if (youTubeFile instanceof YouTubeVideo) {
            if (youTubeFile.getId().equals("updatecell")) {
                return TYPE_UPDATE_CELL;
            }
            return TYPE_VIDEO_CELL;
        }
        return TYPE_PLAYLIST_CELL;
    }

    @Override
    public int getViewTypeCount() {
        return TYPE_MAX_COUNT;
    }


    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        // Only the first visible index and the visible count are kept. The total count is ignored.
        this.firstVisibleItem = firstVisibleItem;
        this.visibleItemCount = visibleItemCount;

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        this.scrollState = scrollState;
        refreshScrollState();
    }


    private void refreshScrollState() {
        switch (scrollState) {
            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                if (visibleItemCount > 0) {

                }
                break;
            case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                break;
            case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                break;
        }
    }




    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift whenever insertFile or removeFile changes the rows
        // before them.
        return position;
    }
}
