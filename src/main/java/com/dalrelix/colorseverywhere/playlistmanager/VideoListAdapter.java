/*
 * Feeds a ListView with rows for a list of YouTubeFile items, reusing rows through a ViewHolder
 * kept in each row's tag. Only YouTubeVideo items get their texts, counter and image filled in. An
 * optional header, set with setHeaderView, shows the item count and summed duration. A
 * DataSetObserver registered in the constructor refreshes that header on every
 * notifyDataSetChanged. In list mode each row reads the parent DragSortListView's choice mode to
 * choose between a checkbox with a drag handle and an info button, and most steps catch exceptions
 * and log them through ErrorLogger instead of throwing.
 */
package com.dalrelix.colorseverywhere.playlistmanager;

import android.app.Activity;
import android.content.Context;
import android.database.DataSetObserver;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrelix.colorseverywhere.R;
import com.dalrelix.colorseverywhere.login.ImageLoaderConfig;
import com.dalrelix.colorseverywhere.model.InertCheckBox;
import com.dalrelix.colorseverywhere.model.YouTubeFile;
import com.dalrelix.colorseverywhere.model.YouTubeVideo;
import com.dalrelix.colorseverywhere.util.AndroidUtils;
import com.dalrelix.colorseverywhere.util.ErrorLogger;
import com.dalrelix.colorseverywhere.util.TimeUtils;
import com.mobeta.android.dslv.DragSortListView;

import com.nostra13.universalimageloader.core.ImageLoader;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;

class VideoListAdapter extends BaseAdapter {

    /**
     * Caches the child views of one row so that recycled rows skip findViewById.
     */
    static class ViewHolder {
        TextView titleView;

        TextView subtitleView;

        TextView durationView;

        ImageView dragHandle;

        TextView countView;

        TextView viewsView;

        TextView viewsLabel;

        ImageView favIcon;

        InertCheckBox checkBox;

        /**
         * Set only in list mode: the parent list whose choice mode decides which row controls
         * show.
         */
        DragSortListView listView;

        ImageView infoButton;
    }


    private LayoutInflater inflater = null;

    private Activity activity;

    /**
     * The caller's list itself, not a copy, so edits made through this adapter change it.
     */
    private ArrayList<YouTubeFile> files;

    private TextView countView;

    private TextView durationView;

    private View headerView;
    /**
     * Reassigned on every getView call to the current row's holder, which is then passed to
     * bindVideo explicitly.
     */
    private ViewHolder holder;
    /**
     * Groups digits in threes with at most two decimals, using the default locale's symbols; e.g.
     * 1500000 becomes "1,500,000" and 1234.5 becomes "1,234.5" in an English locale.
     */
    private NumberFormat numberFormat = new DecimalFormat("###,###,###,###,###,###.##");

    private boolean shuffleOn = false;

    public boolean isShuffleOn() {
        return shuffleOn;
    }

    public void setShuffleOn(boolean shuffleOn) {
        this.shuffleOn = shuffleOn;
    }


    public boolean isDragEnabled() {
        return dragEnabled;
    }

    public void setDragEnabled(boolean dragEnabled) {
        this.dragEnabled = dragEnabled;
    }

    private boolean dragEnabled = false;


    public boolean isHandleHidden() {
        return handleHidden;
    }

    public void setHandleHidden(boolean handleHidden) {
        this.handleHidden = handleHidden;
    }

    private boolean editing = false;

    /**
     * When true, the drag handle stays hidden even in multiple-choice mode.
     */
    private boolean handleHidden = false;

    /**
     * Fixed at construction; when true, the parent passed to getView is cast to DragSortListView.
     */
    private boolean listMode = false;

    public VideoListAdapter(Activity a, ArrayList<YouTubeFile> files, boolean listMode) {
        try {
            this.listMode = listMode;
            this.files = files;
            activity = a;
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Every notifyDataSetChanged reaches this observer, which keeps the header's count and
            // duration current.
            registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    super.onChanged();
                    updateHeader();
                }
            });
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    public int getCount() {
        // A null list gives 0 rows.
        int ret = 0;
        try {
            if (files != null) {
                ret = files.size();
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }

        return ret;
    }

    /**
     * Notifying redraws the rows and, through the observer, the header.
     */
    public void setEditing(boolean editing) {
        this.editing = editing;
        notifyDataSetChanged();
    }

    @Override
    public Object getItem(int position) {
        return getFile(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids shift when items are inserted or removed.
        return position;
    }

    public YouTubeFile getFile(int index) {
        // Throws IndexOutOfBoundsException for an index outside 0..getCount()-1.
        return files.get(index);
    }



    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View ret = null;
        try {
            if (convertView == null) {
                // Inflated with a null root, so the row is not attached to the parent here; the
                // ListView attaches it.
                convertView = inflater.inflate(R.layout.row_video_light, null);

                holder = new ViewHolder();
                holder.titleView = convertView.findViewById(R.id.toptext);
                holder.subtitleView = convertView.findViewById(R.id.bottmtext);
                holder.durationView = convertView.findViewById(R.id.durationtext);
                holder.dragHandle = convertView.findViewById(R.id.drag_handle);
                holder.countView = convertView.findViewById(R.id.textViewViewCounter);
                holder.viewsLabel = convertView.findViewById(R.id.textViewView);
                holder.favIcon = convertView.findViewById(R.id.icon_fav);
                holder.viewsView = convertView.findViewById(R.id.textViewCached);
                holder.infoButton = convertView.findViewById(R.id.info_action_button);
                holder.checkBox = convertView.findViewById(R.id.checkbox);

                // If the cast fails, the exception is dropped and listView stays null.
                try {
                    if (listMode)
                    holder.listView = (DragSortListView) parent;
                }catch (Exception e){}

                try {
                    // The listener is set once per inflated row, because it does not depend on the
                    // item.
                    bindInfoButton(holder.infoButton);
                } catch (Exception ex) {
                    ErrorLogger.log(ex);
                }

                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            try {
                YouTubeFile file = files.get(position);
                // Items that are not YouTubeVideo are not bound.
                if (file instanceof YouTubeVideo) {
                    bindVideo((YouTubeVideo) file, holder, position);
                }

            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }

            ret = convertView;


        } catch (Exception e) {
            ErrorLogger.log(e);

            // If inflation failed, an empty View is returned so the list never receives null.
            if (convertView == null) {
                ret = new View(activity);
            } else {
                ret = convertView;
            }
        }

        return ret;
    }

    private void bindInfoButton(ImageView infoButton) {
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap becomes a long click on the button, reusing whatever long-press handling
                // is attached, such as a context menu.
                view.performLongClick();
            }
        });
    }

    /**
     * Does nothing until setHeaderView supplies a header. Example: 12 files fill the count format
     * with 12 and the duration format with TimeUtils.sumVideoDurations over the same list.
     */
    private void updateHeader() {
        if (headerView != null) {
            int count = 0;
            try {
                if (files != null)
                    count = files.size();
            } catch (Exception e) {

            }
            try {
                String countText = String.format(activity.getString(R.string.shuffle_count_songs_format), count);
                countView.setText(countText);
                String durationArg = TimeUtils.sumVideoDurations(files);
                String durationText = String.format(activity.getString(R.string.shuffle_time_songs_format), durationArg);
                durationView.setText(durationText);

            } catch (Exception e) {
                ErrorLogger.log(e);
            }


        }
    }

    /**
     * Rows whose file or id is null are skipped. Fields are filled as the code maps them: subtitle
     * from getThumbnail, duration from getFilePath through TimeUtils.formatSeconds, the counter
     * from getCounter and the icon from an image at getDescription.
     */
    private void bindVideo(YouTubeVideo file, final ViewHolder holder, int position) {
        try {
            if (file != null) {
                if (file.getId() != null) {

                    updateRowVisibility(holder);

                    holder.titleView.setText(file.getTitle());
                    holder.subtitleView.setText(file.getThumbnail());
                    holder.durationView.setText(TimeUtils.formatSeconds(file.getFilePath()));
                    String durationcheck = holder.durationView.getText().toString();
                    // A zero duration is hidden with INVISIBLE, which keeps its space so the row
                    // layout does not shift.
                    if (durationcheck.equalsIgnoreCase("00:00")) {
                        holder.durationView.setVisibility(View.INVISIBLE);
                    } else {
                        holder.durationView.setVisibility(View.VISIBLE);
                    }
                    try {
                        // Numeric counters are grouped, e.g. "1500000" shows as "1,500,000"; text
                        // that Double.valueOf rejects, such as "", is shown as it is.
                        holder.countView.setText(numberFormat.format(Double.valueOf(file.getCounter())));
                    } catch (Exception e) {
                        holder.countView.setText(file.getCounter());
                    }


                    holder.subtitleView.setVisibility(View.VISIBLE);
                    holder.countView.setVisibility(View.VISIBLE);
                    // Made visible here; the empty-counter check below sets its final state.
                    holder.viewsLabel.setVisibility(View.VISIBLE);

                    // The viewsView text shows only for checked files.
                    if (file.isChecked()) {
                        holder.viewsView.setVisibility(View.VISIBLE);
                    } else {
                        holder.viewsView.setVisibility(View.GONE);
                    }

                    if (file.getCounter().equals("")) {
                        holder.viewsLabel.setVisibility(View.INVISIBLE);
                    } else {
                        holder.viewsLabel.setVisibility(View.VISIBLE);
                    }
                    // The image loader fetches the image asynchronously with placeholder options;
                    // an empty value skips loading.
                    if (AndroidUtils.isNotEmpty(file.getDescription())) {
                        ImageLoader.getInstance().displayImage(file.getDescription(), holder.favIcon, ImageLoaderConfig.placeholderImageOptions);
                    }
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Three cases: in list mode with multiple choice, the checkbox shows, the info button hides
     * and the drag handle shows unless handleHidden. List mode with any other choice mode, and
     * non-list mode, show only the info button.
     */
    private void updateRowVisibility(ViewHolder holder) {
        if (listMode) {
            if (holder.listView.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE) {
                holder.checkBox.setVisibility(View.VISIBLE);
                holder.infoButton.setVisibility(View.GONE);
                if (handleHidden) {
                    holder.dragHandle.setVisibility(View.GONE);
                } else {
                    holder.dragHandle.setVisibility(View.VISIBLE);
                }
            } else {
                holder.dragHandle.setVisibility(View.GONE);
                holder.infoButton.setVisibility(View.VISIBLE);
                holder.checkBox.setVisibility(View.GONE);
            }
        } else {
            holder.dragHandle.setVisibility(View.GONE);
            holder.infoButton.setVisibility(View.VISIBLE);
            holder.checkBox.setVisibility(View.GONE);
        }
    }

    /**
     * Removes by equals and notifies, which redraws the rows and refreshes the header.
     */
    public void removeFile(YouTubeFile file) {
        files.remove(file);
        notifyDataSetChanged();
    }

    /**
     * to must lie in 0..size, or add throws IndexOutOfBoundsException.
     */
    public void insertFile(YouTubeFile file, int to) {
        files.add(to, file);
        notifyDataSetChanged();
    }

    public int dpToPx(int dp) {
        // Uses the physical horizontal dpi over 160 rather than the scaled density; e.g. xdpi 320
        // gives factor 2, so 10 dp becomes 20 px, and Math.round rounds 10.5 up to 11.
        float density = activity.getResources().getDisplayMetrics().xdpi / (float) DisplayMetrics.DENSITY_DEFAULT;
        int result = Math.round(dp * density);
        return result;
    }


    /**
     * Unlike removeFile and insertFile, neither add method notifies; callers must call
     * notifyDataSetChanged for the rows and header to update.
     */
    public void addFile(YouTubeFile file) {
        files.add(file);

    }

    /**
     * The parameter shadows the field; its elements are appended to this.files one by one, in
     * order.
     */
    public void addFiles(ArrayList<YouTubeFile> files) {
        for (YouTubeFile file : files) {
            this.files.add(file);
        }
    }



    /**
     * Looks up the count and duration views in the new header and fills them at once; passing null
     * turns header updates off.
     */
    public void setHeaderView(View headerView) {
        this.headerView = headerView;
        if (headerView != null) {
            countView = this.headerView.findViewById(R.id.shuffle_songs_count);
            durationView = this.headerView.findViewById(R.id.shuffle_songs_time);
            updateHeader();
        }
    }
}
