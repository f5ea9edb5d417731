/*
 * Feeds a RecyclerView with YouTubeFile rows of four kinds: videos, playlists, an update row
 * marked by the UPDATE_CELL_ID id, and an optional shuffle header at adapter position 0. When the
 * header is on, every adapter position is one above its index in items, and getItem,
 * toDataPosition, canSwap and the context menu all subtract that offset. Clicks go to the
 * ItemClickListener except in selection mode, where video clicks toggle ids in selectedIds. A
 * touch on a drag handle hands the holder to the VideoListListener, and canSwap then reorders
 * items in place. refreshCachedState runs at construction to record each plain video's cached
 * state.
 */
package com.dalrelix.colorseverywhere.adapter;

import android.app.Activity;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.MotionEventCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dalrelix.colorseverywhere.R;
import com.dalrelix.colorseverywhere.listener.PositionListener;
import com.dalrelix.colorseverywhere.listener.VideoListListener;
import com.dalrelix.colorseverywhere.login.ImageLoaderConfig;
import com.dalrelix.colorseverywhere.login.PlaylistDatabase;
import com.dalrelix.colorseverywhere.login.ServerManager;
import com.dalrelix.colorseverywhere.ui.list.HistoryFragment;
import com.dalrelix.colorseverywhere.model.InertCheckBox;
import com.dalrelix.colorseverywhere.model.Top100Video;
import com.dalrelix.colorseverywhere.model.YouTubeFile;
import com.dalrelix.colorseverywhere.model.YouTubePlaylist;
import com.dalrelix.colorseverywhere.model.YouTubeVideo;
import com.dalrelix.colorseverywhere.util.ErrorLogger;
import com.dalrelix.colorseverywhere.util.TimeUtils;

import com.nostra13.universalimageloader.core.ImageLoader;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class VideoListAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements
        PositionListener {

    /**
     * Sentinel id: any item carrying it renders as an update row and is skipped by
     * refreshCachedState.
     */
    public static final String UPDATE_CELL_ID = "updatecell";

    private static final int TYPE_SHUFFLE_HEADER = 0;
    private static final int TYPE_VIDEO_ITEM = 1;
    private static final int TYPE_PLAYLIST = 2;
    private static final int TYPE_UPDATE = 3;
    
	/**
	 * Shared with the caller; canSwap reorders this list in place and getItems hands the same list
	 * back.
	 */
	private ArrayList<YouTubeFile> items;
	private  Activity activity;
	ListType listType;
	private ItemClickListener itemClickListener;
	
	/**
	 * Data index of the row whose context menu was last built; the menu item handler reads it
	 * through getContextPosition.
	 */
	private int contextPosition;
	/**
	 * Ids chosen in selection mode; emptied whenever selection mode is switched.
	 */
	private Set<String> selectedIds = new HashSet<String>();
	
	private NumberFormat viewCountFormat = new DecimalFormat(
			"###,###,###,###,###,###.##");
	private boolean showShuffleHeader = false;
	private boolean dragEnabled = false;
	boolean selectionMode = false;
	
	private ShuffleListener shuffleListener;
	
	private VideoListListener dragListener;
	
	public enum ListType {
		HISTORY,
		SEARCH, 
		LOCAL_PLAYLIST, 
		YOUTUBE_PLAYLIST
	};
	
	public VideoListAdapter2(Activity activity, ArrayList<YouTubeFile> items, 
			ListType listType, boolean showShuffle, ItemClickListener itemClickListener
			) {
		this.items = items;
		this.activity = activity;
		this.listType = listType;
		this.showShuffleHeader = showShuffle;
		this.itemClickListener = itemClickListener;
		shuffleListener = null;
		refreshCachedState();
	}
	
	public VideoListAdapter2(Activity activity, ArrayList<YouTubeFile> items, 
			ListType listType, boolean showShuffle, ItemClickListener itemClickListener, 
			ShuffleListener shuffleListener, VideoListListener dragListener
			) {
		this.items = items;
		this.activity = activity;
		this.listType = listType;
		this.showShuffleHeader = showShuffle;
		this.itemClickListener = itemClickListener;
		this.shuffleListener = shuffleListener;
		this.dragListener = dragListener;
		refreshCachedState();
	}
	
	  @Override
	    public int getItemViewType(int position) {
	        // The header test must come first, because with the header on getItem(0) would read
	        // index -1.
	        if (showShuffleHeader && position == 0) {
	            return TYPE_SHUFFLE_HEADER;
	        } else if (getItem(position) instanceof YouTubePlaylist) {
	            return TYPE_PLAYLIST;
	        }else if(getItem(position).getId().equals(UPDATE_CELL_ID)){
	        	return  TYPE_UPDATE;
	        } else {
	            return TYPE_VIDEO_ITEM;
	        }
	    }

	    @Override
	    public int getItemCount() {
	        if (showShuffleHeader) {
	            // One extra slot for the header row.
	            return items.size() + 1;
	        } else {
	            return items.size();
	        }
	    }

	    @Override
	    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
	        // Every type getItemViewType can return has a branch below, each with its own layout
	        // and holder.
	        if (type == TYPE_VIDEO_ITEM) {
	        	View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_video_light, viewGroup, false);
	            return new VideoViewHolder(view);
	        } else if(type == TYPE_PLAYLIST){
	        	   View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_search_playlists, viewGroup, false);
	               return new PlaylistViewHolder(view);
	        }
	        else if(type == TYPE_UPDATE){
	        	   View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_update, viewGroup, false);
	               return new UpdateViewHolder(view);
	        }else if (type == TYPE_SHUFFLE_HEADER) {
	            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_shuffle, viewGroup, false);
	            return new ShuffleViewHolder(view);
	        }
	        return null;
	    }

	    @Override
	    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
	        if (viewHolder instanceof ShuffleViewHolder) {
	            bindShuffleRow((ShuffleViewHolder) viewHolder);

	        } else if (viewHolder instanceof VideoViewHolder) {
	            final VideoViewHolder videoViewHolder = (VideoViewHolder) viewHolder;
	            // Listener setup and binding sit in separate try blocks, so a failure while wiring
	            // listeners is logged and the row is still filled.
	            try {
	                setClickListener(videoViewHolder, position);
	                setLongPressListener(videoViewHolder.infoButton);
	                setupDragTouch(videoViewHolder);
	        		
	            } catch (Exception e2) {
	                ErrorLogger.log(e2);
	            }

	            try {
	                YouTubeFile item = getItem(position);
	                // Only YouTubeVideo items are filled into a video row.
	                if (item instanceof YouTubeVideo) {
	                	bindVideo((YouTubeVideo) item, videoViewHolder);
	                }

	            } catch (Exception e) {
	                ErrorLogger.log(e);
	            }
	        }
	        else if(viewHolder instanceof PlaylistViewHolder){
	        	bindPlaylistRow((PlaylistViewHolder) viewHolder, position);
	        }
	        else if(viewHolder instanceof UpdateViewHolder){
	           bindUpdateRow((UpdateViewHolder) viewHolder, position);	
	        }
	    }
	    
	    private void bindUpdateRow(UpdateViewHolder updateViewHolder, int position) {
	    	setClickListener(updateViewHolder, position);
	    	YouTubeFile item = getItem(position);
	    	updateViewHolder.titleText.setText(item.getTitle());
	    	updateViewHolder.subtitleText.setText(item.getCounter());
	    	// The tag records the image URL last requested for this recycled view, so rebinding
	    	// the same item skips a repeat load.
	    	if (updateViewHolder.iconView.getTag() == null || !updateViewHolder.iconView.getTag().equals(item.getDescription())) {
	            ImageLoader.getInstance().displayImage(item.getDescription(),
	            		updateViewHolder.iconView, ImageLoaderConfig.placeholderImageOptions);
	            updateViewHolder.iconView.setTag(item.getDescription());
	        }
	    	
		}

		private void bindPlaylistRow(PlaylistViewHolder playlistViewHolder, int position) {
	    	setClickListener(playlistViewHolder, position);
	    	YouTubeFile item = getItem(position);
	    	// Playlist rows always show the cached label and hide the counter.
	    	playlistViewHolder.cachedText.setVisibility(View.VISIBLE);
	    	playlistViewHolder.counterText.setVisibility(View.INVISIBLE);
	    	playlistViewHolder.titleText.setText(item.getTitle());
	    	if (playlistViewHolder.thumbnailView.getTag() == null || !playlistViewHolder.thumbnailView.getTag().equals(item.getDescription())) {
	            ImageLoader.getInstance().displayImage(item.getDescription(),
	            		playlistViewHolder.thumbnailView, ImageLoaderConfig.placeholderImageOptions);
	            playlistViewHolder.thumbnailView.setTag(item.getDescription());
	        }
	    	
		}

		private void setupDragTouch(final VideoViewHolder videoViewHolder) {
			videoViewHolder.dragHandle.setOnTouchListener(new View.OnTouchListener() {
	            @Override
	            public boolean onTouch(View v, MotionEvent event) {
	                // Only the touch-down reports the holder; returning false leaves the event
	                // unconsumed, so the handle's own touch handling continues.
	                if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN) {
	                	dragListener.onViewHolderBound(videoViewHolder);
	                }
	                return false;
	            }
	        });
		}
		
		/**
		 * Maps an adapter position to items: with the header on, position 3 reads items.get(2).
		 */
		private YouTubeFile getItem(int position) {
	        if (showShuffleHeader) {
	            return items.get(position - 1);
	        } else {
	            return items.get(position);
	        }
	    }

	    /**
	     * Same offset as getItem, used when reporting positions to the ItemClickListener.
	     */
	    private int toDataPosition(int position) {
	        if (showShuffleHeader) {
	            return position - 1;
	        } else {
	            return position;
	        }
	    }
	    
	    /**
	     * The position and the item are looked up at click time.
	     * In selection mode a video click toggles its id and checkbox instead of reporting a
	     * click. Playlist and update rows always report the click.
	     */
	    public void setClickListener(final RecyclerView.ViewHolder viewHolder, final int position) {

	    	viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	                // The position is read at click time because rows may have moved since
	                // binding; NO_POSITION means the row is being removed, so the click is
	                // dropped.
	                int currentPosition = viewHolder.getAdapterPosition();
	                if (currentPosition == RecyclerView.NO_POSITION) {
	                    return;
	                }
	                YouTubeFile youTubeFile = getItem(currentPosition);
	                if (selectionMode && viewHolder instanceof VideoViewHolder) {
	                    VideoViewHolder videoViewHolder = (VideoViewHolder) viewHolder;
	                    // Toggling sets the checkbox directly, and bindVideoSelection restores the
	                    // same state from selectedIds when the row is rebound.
	                    if (selectedIds.contains(youTubeFile.getId())) {
	                        selectedIds.remove(youTubeFile.getId());
	                        videoViewHolder.checkBox.setChecked(false);
	                    } else {
	                        selectedIds.add(youTubeFile.getId());
	                        videoViewHolder.checkBox.setChecked(true);
	                    }
	                } else {
	                    itemClickListener.onItemClick(youTubeFile, toDataPosition(currentPosition));
	                }
	            }
	        });
	    }
	    
	    private void setLongPressListener(ImageView image) {
	        // In selection mode bindVideoSelection hides the info button, and its click handler is
	        // removed here.
	        if (isSelectionMode()) {
	        	image.setOnClickListener(null);
	        } else {
	        	image.setOnClickListener(new View.OnClickListener() {
	                @Override
	                public void onClick(View v) {
	                    // A tap on the info button runs the long-press path, which can open the
	                    // menu built in VideoViewHolder.onCreateContextMenu.
	                    v.performLongClick();
	                }
	            });
	        }
	    }
	    
	    private void bindVideo(YouTubeVideo youTubeVideo, VideoViewHolder videoViewHolder) {
	       // A video without an id is left showing whatever the holder last showed.
	       if(youTubeVideo == null || youTubeVideo.getId() == null)
	    	   return;	
	       bindVideoSelection(videoViewHolder, youTubeVideo);

	        videoViewHolder.titleText.setText(youTubeVideo.getTitle());
	        videoViewHolder.subtitleText.setText(youTubeVideo.getThumbnail());
	        videoViewHolder.durationText.setText(TimeUtils.formatSeconds(youTubeVideo.getFilePath()));
	        // A zero duration formats as 00:00 and is hidden; INVISIBLE keeps its space in the
	        // layout.
	        if (!videoViewHolder.durationText.getText().toString().equalsIgnoreCase("00:00")) {
	                videoViewHolder.durationText.setVisibility(View.VISIBLE);
	            }
	            else {
	                videoViewHolder.durationText.setVisibility(View.INVISIBLE);
	            }

	            // A non-numeric counter makes Double.valueOf throw, so the raw counter text is
	            // shown; 1234567 shows as 1,234,567 with the default locale's separators.
	            try {
	            	videoViewHolder.viewCountText
	                        .setText(viewCountFormat.format(Double.valueOf(youTubeVideo.getCounter())));
	            } catch (Exception e) {
	            	videoViewHolder.viewCountText
	                        .setText(youTubeVideo.getCounter());
	            }

	     videoViewHolder.subtitleText.setVisibility(View.VISIBLE);
	     videoViewHolder.viewCountText.setVisibility(View.VISIBLE);
	     videoViewHolder.viewText.setVisibility(View.VISIBLE);

	            // Play Store mode hides the cached label whatever the item reports.
	            if (ServerManager.isPlayStoreMode()) {
	            	videoViewHolder.cachedLabel.setVisibility(View.GONE);
	            } else if (youTubeVideo.isChecked()) {
	            	videoViewHolder.cachedLabel.setVisibility(View.VISIBLE);
	            } else {
	            	videoViewHolder.cachedLabel.setVisibility(View.GONE);
	            }

	            // This decides viewText's final visibility and overrides the VISIBLE set above
	            // when the counter is empty.
	            if (youTubeVideo.getCounter().equals("")) {
	            	videoViewHolder.viewText.setVisibility(View.INVISIBLE);
	            }
	            else {
	            	videoViewHolder.viewText.setVisibility(View.VISIBLE);
	            }

	            // Same URL tag check as the other row kinds, loaded with the transparent image
	            // options.
	            if (videoViewHolder.favIcon.getTag() == null || !videoViewHolder.favIcon.getTag().equals(youTubeVideo.getDescription())) {
	                ImageLoader.getInstance().displayImage(youTubeVideo.getDescription(),
	                		videoViewHolder.favIcon, ImageLoaderConfig.transparentImageOptions);
	                videoViewHolder.favIcon.setTag(youTubeVideo.getDescription());
	            }
	    }

	    private void bindVideoSelection(VideoViewHolder videoViewHolder, YouTubeVideo youTubeVideo) {
	        // Selection mode swaps the info button for the checkbox, whose state comes from
	        // selectedIds so recycled holders show the right mark.
	        if (selectionMode) {
	        	videoViewHolder.checkBox.setVisibility(View.VISIBLE);
	        	videoViewHolder.infoButton.setVisibility(View.GONE);
	            if(!dragEnabled)
	            	videoViewHolder.dragHandle.setVisibility(View.VISIBLE);
	            else
	            	videoViewHolder.dragHandle.setVisibility(View.GONE);
	            if (selectedIds.contains(youTubeVideo.getId())) {
	            	videoViewHolder.checkBox.setChecked(true);
	            } else {
	            	videoViewHolder.checkBox.setChecked(false);
	            }
	        } else {
	        	// Outside selection mode neither the checkbox nor the drag handle is shown.
	        	videoViewHolder.dragHandle.setVisibility(View.GONE);
	        	videoViewHolder.infoButton.setVisibility(View.VISIBLE);
	        	videoViewHolder.checkBox.setVisibility(View.GONE);
	        }
	    }

	    private void bindShuffleRow(ShuffleViewHolder shuffleViewHolder) {
	        try {
	            int songCount = 0;
	            try {
	                // The count is the full list size, or 0 when there is no list.
	                songCount = items != null ? items.size() : 0;
	            } catch (Exception e1) {
	            }

	            shuffleViewHolder.songsCountText.setText(String.format(activity.getString(R.string.shuffle_count_songs_format), songCount));
	            // Total duration of all items as a formatted string, inserted into the shuffle
	            // time text.
	            String totalTime = TimeUtils.sumVideoDurations(items);
	            shuffleViewHolder.songsTimeText.setText(String.format(activity.getString(R.string.shuffle_time_songs_format), totalTime));

	            // With no ShuffleListener this binding sets no click handler on the row.
	            if (shuffleListener != null) {
	            	shuffleViewHolder.layoutRoot.setOnClickListener(new View.OnClickListener() {
	                    @Override
	                    public void onClick(View v) {
	                        shuffleListener.onShuffleClick(); 
	                    }
	                });
	            }
	        } catch (Exception e) {
	            ErrorLogger.log(e);
	        }
	    }

	    @Override
	    public boolean canSwap(int i, int i1) {
	        if (showShuffleHeader && i1 == 0) {
	            return true; //move to shuffle cell
	        }
	        int from = i;
	        int to = i1;
	        if (showShuffleHeader) {
	            from = i - 1;
	            to = i1 - 1;
	        }
	        // Adjacent swaps shift the range by one: moving data index 1 to 4 in [A,B,C,D,E] gives
	        // [A,C,D,E,B].
	        if (from < items.size() && to < items.size()) {
	            if (from < to) {
	                for (int index = from; index < to; index++) {
	                    Collections.swap(items, index, index + 1);
	                }
	            } else {
	                for (int index = from; index > to; index--) {
	                    Collections.swap(items, index, index - 1);
	                }
	            }
	            // The move is reported in adapter positions, not data indices.
	            notifyItemMoved(i, i1);
	        }
	        // True is returned whether or not a move happened.
	        return true;
	    }

		@Override
	    public void onPositionSelected(int position) {

	    }

	public interface ShuffleListener {
		public void onShuffleClick();
	}
	
	/**
	 * Changing the header flag shifts every position by one; this setter does not notify the
	 * RecyclerView.
	 */
	public void setShuffle(boolean shuffle) {
        this.showShuffleHeader = shuffle;
    }

	public boolean isShuffle() {
        return showShuffleHeader;
    }
	
	public boolean isDragEnabled() {
        return dragEnabled;
    }

    public void setDragEnabled(boolean dragEnabled) {
        this.dragEnabled = dragEnabled;
    }

	public interface ItemClickListener{
		void onItemClick(YouTubeFile file, int position);
	}
	
	public boolean isSelectionMode() {
		return selectionMode;
	}

	public void setSelectionMode(boolean selectionMode) {
		// Switching mode in either direction drops the current selection and rebinds all rows so
		// that checkboxes and info buttons swap.
		if(selectedIds != null)
			selectedIds.clear();
		this.selectionMode = selectionMode;
		notifyDataSetChanged();
	}
	
	public void selectAll(boolean select) {
		if(select) {
			// Adds the id of every item, including playlist and update rows.
			for(YouTubeFile youTubeFile : items)
				selectedIds.add(youTubeFile.getId());
		} else
			selectedIds.clear();
		notifyDataSetChanged();
	}
	
	public int getContextPosition() {
		return contextPosition;
	}

	public ArrayList<YouTubeFile> getItems() {
		return items;
	}

	public Set<String> getSelectedIds() {
		return selectedIds;
	}
	
	/**
	 * Writes each plain video's cached state into it through setIsInFavorite, 1 when
	 * PlaylistDatabase reports it cached and 0 otherwise, then rebinds every row. Top100Video
	 * items, playlists and the update row are left untouched. An exception ends the pass, is
	 * logged and skips the rebind.
	 */
	public void refreshCachedState() {
        try {
            for (YouTubeFile youTubeFile : items) {
                if (youTubeFile instanceof Top100Video) {
                    continue;
                }
                if (youTubeFile instanceof YouTubePlaylist) {
                    continue;
                }
                if(youTubeFile.getId().equals(UPDATE_CELL_ID))
                	continue;
                boolean cached = PlaylistDatabase.getInstance().isVideoCached(youTubeFile);
                youTubeFile.setIsInFavorite(cached ? 1 : 0);
            }
            notifyDataSetChanged();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

     /**
      * Holds the views of one video row and builds that row's context menu.
      */
     public class VideoViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {
    	
    	 RelativeLayout dragLayout;
    	 TextView titleText;
    	 TextView subtitleText;
    	 TextView durationText;
    	ImageView dragHandle;
    	TextView viewCountText;
    	TextView viewText;
    	ImageView favIcon;
    	TextView cachedLabel;
    	ImageView infoButton;
    	InertCheckBox checkBox;
    	
        public VideoViewHolder(View view) {
            super(view);
            dragLayout = view.findViewById(R.id.drag);
    		titleText = view.findViewById(R.id.toptext);
    		subtitleText = view.findViewById(R.id.bottmtext);
    		durationText = view.findViewById(R.id.durationtext);
    		 dragHandle = view.findViewById(R.id.drag_handle);
    		viewCountText = view
                    .findViewById(R.id.textViewViewCounter);
    		viewText = view.findViewById(R.id.textViewView);
    		favIcon = view.findViewById(R.id.icon_fav);
            cachedLabel = view.findViewById(R.id.textViewCached);
            infoButton = view.findViewById(R.id.info_action_button);
            checkBox = view.findViewById(R.id.checkbox);

            // Registering here lets a long press on the row, or a tap on the info button, build
            // the menu below.
            view.setOnCreateContextMenuListener(this);
            
        }

    	@Override
    	public void onCreateContextMenu(ContextMenu menu, View v,
    			ContextMenu.ContextMenuInfo menuInfo) {
    		// Layout position minus the header offset gives the data index, saved for the menu
    		// item handler.
    		contextPosition = showShuffleHeader ? getLayoutPosition()-1 : getLayoutPosition();
    		menu.setHeaderTitle(items.get(contextPosition).getTitle());
    		// Menu items use their array index as id and order, so handlers pick the action by
    		// index within whichever array is chosen. Play Store mode always uses the no_cache
    		// arrays; otherwise the cached arrays apply when the video is cached.
    		String[] longPressArray = null;
    		if (listType == ListType.SEARCH) {
    			if(ServerManager.isPlayStoreMode()) {
    				longPressArray = activity.getResources()
    					.getStringArray(R.array.search_long_press_array_no_cache);
    			}
    			else if (PlaylistDatabase.getInstance().isVideoCached(
    					items.get(contextPosition))) {
    				longPressArray = activity.getResources().getStringArray(
    						R.array.search_long_press_array);
    			} else {
    				longPressArray = activity.getResources().getStringArray(
    						R.array.search_long_press_array_no_cache);
    			}
    		} else if (listType == ListType.HISTORY) {
    			if(ServerManager.isPlayStoreMode())
    				longPressArray = activity.getResources().getStringArray(
							R.array.history_long_press_array_no_cache);
    			else if (PlaylistDatabase.getInstance().isVideoCached(
    					HistoryFragment.getInstance().getSelectedFile())) {
    				longPressArray = activity.getResources().getStringArray(
    						R.array.history_long_press_array);
    			} else {
    				longPressArray = activity.getResources().getStringArray(
    						R.array.history_long_press_array_no_cache);
    			}
    		} else if (listType == ListType.LOCAL_PLAYLIST) {
    			if(ServerManager.isPlayStoreMode())
    				longPressArray = activity.getResources().getStringArray(
							R.array.playlists_local_long_press_array_no_cache);
    			else if (PlaylistDatabase.getInstance().isVideoCached(
    					items.get(contextPosition))) {
    				longPressArray = activity.getResources().getStringArray(
    						R.array.playlists_local_long_press_array);
    			} else {
    				longPressArray = activity.getResources().getStringArray(
    						R.array.playlists_local_long_press_array_no_cache);
    			}
    		} else if (listType == ListType.YOUTUBE_PLAYLIST) {
    			if(ServerManager.isPlayStoreMode())
    				longPressArray = activity.getResources().getStringArray(
							R.array.playlists_youtube_long_press_array_no_cache);
    			else if (PlaylistDatabase.getInstance().isVideoCached(
    					items.get(contextPosition))) {
    				longPressArray = activity.getResources().getStringArray(
    						R.array.playlists_youtube_long_press_array);
    			} else {
    				longPressArray = activity.getResources().getStringArray(
    						R.array.playlists_youtube_long_press_array_no_cache);
    			}
    		}
    		if(longPressArray != null)
	    		for( int i = 0; i < longPressArray.length; i++){
	    			menu.add(Menu.NONE, i, i, longPressArray[i]);
	    		}
    	}

    }
     /**
      * Holds the title, counter, thumbnail and cached label of a playlist row.
      */
     public class PlaylistViewHolder extends RecyclerView.ViewHolder{
    	 
    	 TextView titleText;
    	 TextView counterText;
    	 ImageView thumbnailView;
    	 TextView cachedText;

        public PlaylistViewHolder(View view) {
            super(view);
            titleText = view.findViewById(R.id.search_playlist_title);
            counterText = view.findViewById(R.id.search_playlist_video_counter_text);
            thumbnailView = view.findViewById(R.id.search_playlist_image);
            cachedText =view.findViewById(R.id.search_playlist_cached);
        }
    }
     
    /**
     * Holds the title, subtitle and icon of the update row.
     */
    public class UpdateViewHolder extends RecyclerView.ViewHolder{
    	
    	 TextView titleText;
    	 TextView subtitleText;
    	 ImageView iconView;

         public UpdateViewHolder(View view) {
             super(view);
             titleText = view.findViewById(R.id.toptext);
             subtitleText = view.findViewById(R.id.bottmtext);
             iconView = view.findViewById(R.id.icon_fav);
         }
     }
     
    /**
     * Holds the count and time texts of the shuffle header and the layout that takes its click.
     */
    public class ShuffleViewHolder extends RecyclerView.ViewHolder {
	   TextView songsCountText;
	   TextView songsTimeText;
	   RelativeLayout layoutRoot;
	  

        ShuffleViewHolder(View view) {
            super(view);

            layoutRoot = view.findViewById(R.id.shuffle_row_layout);  
            songsCountText = view.findViewById(R.id.shuffle_songs_count);
            songsTimeText = view.findViewById(R.id.shuffle_songs_time);
        }
	}

}
