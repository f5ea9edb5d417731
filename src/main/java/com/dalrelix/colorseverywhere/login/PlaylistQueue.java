package com.dalrelix.colorseverywhere.login;

import com.dalrelix.colorseverywhere.model.Top100Video;
import com.dalrelix.colorseverywhere.model.YouTubeFile;
import com.dalrelix.colorseverywhere.util.AndroidUtils;
import com.dalrelix.colorseverywhere.util.ErrorLogger;
import com.dalrelix.colorseverywhere.util.AppConstants.RepeatMode;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Single shared play queue. playlist and shuffledList are static, while index, repeat mode and
 * shuffle state live on the one instance from getInstance.
 */
public class PlaylistQueue {

	private static PlaylistQueue instance = null;
	// the global playlist tracker
	private static ArrayList<YouTubeFile> playlist = new ArrayList<YouTubeFile>();
	private static ArrayList<YouTubeFile> shuffledList;
	private YouTubeFile currentFile;
	private RepeatMode repeatMode = RepeatMode.REPEAT_OFF;
	private boolean shuffled = false;
	private int index = 0;

	public static PlaylistQueue getInstance() {
		if (instance == null) {
			instance = new PlaylistQueue();
		}
		return instance;
	}
	
	

	

	/**
	 * At the end of each song, we need to know what the next song is so we can start it
	 */
	public YouTubeFile next() {
		// index always points into the list in use: shuffledList when shuffled, otherwise
		// playlist.
		ArrayList<YouTubeFile> playlistInUse = shuffled ? shuffledList : playlist;

		// next() moves index as a side effect; REPEAT_ONE returns the same item without moving.
		if(repeatMode==RepeatMode.REPEAT_OFF){
			// advance only while we are not at the last item; at the end there is no next song
			if((index+1) < playlistInUse.size()){
				return playlistInUse.get(++index);
			} else {
				return null;
			}
		} else if(repeatMode==RepeatMode.REPEAT_ONE && playlistInUse.size()!=0){
			return playlistInUse.get(index);
		} else if(repeatMode==RepeatMode.REPEAT_ALL && playlistInUse.size()!=0){
			// we just adjust our position up by one, wrapping to the start
			if((index+1) == playlistInUse.size()){
				index = 0;
				return playlistInUse.get(index);
			} else {
				return playlistInUse.get(++index);
			}  
		}
		return null;
	}
	
	/**
	 * REPEAT_ONE and REPEAT_ALL report true even for an empty list, where next() returns null.
	 */
	public boolean hasNext(){
		ArrayList<YouTubeFile> playlistInUse = shuffled ? shuffledList : playlist;

		if(repeatMode==RepeatMode.REPEAT_OFF){
			// there is a next song only while we are not at the last item
			if((index+1) < playlistInUse.size()){
				return true;
			} else {
				return false;
			}
		} else if(repeatMode==RepeatMode.REPEAT_ONE){
			return true;
		} else if(repeatMode==RepeatMode.REPEAT_ALL){
			// the list wraps around, so there is always a next song
			if((index+1) == playlistInUse.size()){
				return true;
			} else {
				return true;
			}  
		}
		return false;
	}

    /**
     * Steps back to the song before the current one.
     */
    public YouTubeFile previous() {
        ArrayList<YouTubeFile> playlistInUse = shuffled ? shuffledList : playlist;

        if(repeatMode==RepeatMode.REPEAT_OFF){
            // go back only while we are not at the first item; at the start there is no previous song
            if((index-1) >= 0){
                return playlistInUse.get(--index);
            } else {
                return null;
            }
        } else if(repeatMode==RepeatMode.REPEAT_ONE && playlistInUse.size()!=0){
            return playlistInUse.get(index);
        } else if(repeatMode==RepeatMode.REPEAT_ALL && playlistInUse.size()!=0){
            // we just adjust our position down by one, wrapping to the end
            if((index-1) < 0){
                index = playlistInUse.size()-1;
                return playlistInUse.get(index);
            } else {
                return playlistInUse.get(--index);
            }
        }
        return null;
    }

	/**
	 * Does the global queue contain this file
	 */
	private boolean contains(YouTubeFile file) {
		for (YouTubeFile f : playlist) {
			if (file.equals(f)) {
				return true;
			}
		}
		return false;
	}

	public YouTubeFile getCurrentFile() {
		return currentFile;
	}

	public void setCurrentFile(YouTubeFile currentFile) {
		this.currentFile = currentFile;
	}

	/**
     * Gets the queue of YouTubeFile items in play order.
     * @return the shuffled list when shuffled and the playlist has more than one item, otherwise the playlist
     */
    public ArrayList<YouTubeFile> getQueue() {
        // With one item or fewer, playlist is returned even when shuffled.
        if (shuffled && playlist.size() > 1) {
            return shuffledList;
        } else {
            return playlist;
        }
    }

    /**
     * Sets a Queue of YouTubeFile items which are to play at some point in the future.
     */
    public void setQueue(ArrayList<YouTubeFile> queue, int newIndex) {
        // Both lists are fresh copies, so later changes to queue do not reach them. shuffledList
        // starts in playlist order. newIndex is not range-checked.
        playlist = new ArrayList<>(queue);
        index = newIndex;
        shuffledList = new ArrayList<>(queue);

        PlayerManager.getInstance().addToPlaylistQueue();
        PlayerManager.getInstance().setLikedSongId("");
    }

    /**
     * Appends a Queue of YouTubeFile items which are to play at some point in the future.
     */
    public void appendToQueue(ArrayList<YouTubeFile> queue) {
        playlist.addAll(queue);
        // Rebuilding from playlist discards any shuffled order.
        shuffledList = new ArrayList<>(playlist);

        PlayerManager.getInstance().addToPlaylistQueue();
    }

    /**
     * Inserts a Queue of YouTubeFile items after the currently playing item.
     * No Duplicates.
     */
    public int insertAfterCurrent(ArrayList<YouTubeFile> queue) {
        ArrayList<YouTubeFile> toInsert = new ArrayList<>();

        // Loop through the files to determine if there are any already in the queue.
        for (YouTubeFile file : queue) {
            try {
                // Files with a null or empty id are skipped. An id or title match counts as a
                // duplicate. A file whose check throws is logged and left out.
                if (!AndroidUtils.isNullOrEmpty(file.getId())) {
                    boolean exists = false;
                    for (YouTubeFile youTubeFile : playlist) {
                        if (youTubeFile.getId().equals(file.getId()) || youTubeFile.getTitle().equals(file.getTitle())) {
                            exists = true;
                            break;
                        }
                    }

                    if (!exists) {
                        toInsert.add(file);
                    }
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }

        try {
            // Add the remaining files into the queue after the currently playing item. While
            // shuffled, index points into shuffledList, which keeps its order; playlist gets them
            // after the current file.
            if (shuffled) {
                shuffledList.addAll(getIndex() + 1, toInsert);
                playlist.addAll(playlist.indexOf(currentFile) + 1, toInsert);
            } else {
                playlist.addAll(getIndex() + 1, toInsert);
                shuffledList = new ArrayList<>(playlist);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }

        // Return number of inserted files.
        return toInsert.size();
    }

    /**
     * Appends to the youtubefile item which are to play at some point in the future.
     * No Duplicates.
     * No Top 100 in Queue.
     */
    public void addToQueue(YouTubeFile youtubefile) {
        // Nothing is added to an empty queue or to one whose first item is a Top100Video.
        if (playlist == null || playlist.size() == 0) {
            return;
        }

        if (playlist.get(0) instanceof Top100Video) return;

        if (!contains(youtubefile)) {
            playlist.add(youtubefile);

            if (shuffled && shuffledList != null) {
                shuffledList.add(youtubefile);
            }
        }
    }

    /**
     * Removes the youtubefile item at the specified position in the Queue.
     */
    public void removeAt(int position) {

        if (playlist == null || playlist.size() == 0) return;

        if (position >= 0) {
            // Removing before the current position shifts index back so it stays on the same item,
            // e.g. index 3 with position 1 removed gives 2. Only the list in use changes; negative
            // positions are ignored.
            if (position < index) {
                if (shuffled) {
                    shuffledList.remove(position);
                    --index;
                } else {
                    playlist.remove(position);
                    --index;
                }
            } else {
                if (shuffled) {
                    shuffledList.remove(position);
                } else {
                    playlist.remove(position);
                }
                ArrayList<YouTubeFile> playlistInUse = shuffled ? shuffledList : playlist;
                if (index >= playlistInUse.size() && index > 0) {
                    index = playlistInUse.size() - 1;
                }
            }
        }
    }

    public ArrayList<YouTubeFile> getShuffledList() {
        return shuffledList;
    }

    public void setShuffledList(ArrayList<YouTubeFile> shuffledList) {
        PlaylistQueue.shuffledList = shuffledList;
    }

    public void shuffleKeepCurrent(){
        shuffledList = new ArrayList<>(playlist);

        if (shuffledList != null && shuffledList.size() > index) {
            // Grab the current track and remove it from the list.
            YouTubeFile currentTrack = shuffledList.remove(index);
            // Shuffle the remaining tracks.
            Collections.shuffle(shuffledList);
            // Re-add the current track at the beginning of the list.
            shuffledList.add(0, currentTrack);
            // Since the current track will be played first, we go back to position 0.
            index = 0;
        }
    }

    public void shuffle(){
        // index resets to 0 regardless of what was playing.
        shuffledList = new ArrayList<>(playlist);
        Collections.shuffle(shuffledList);
        index = 0;
    }

    public void syncIndexWithCurrent(){
        try {
            // The loop does not stop early, so the last match wins. Top100 entries are matched by
            // the title of shuffledList's first item, not by currentFile. Failures are logged and
            // leave index at the last match found.
            for(int i = 0; i <playlist.size(); i++){
                if(playlist.get(i) instanceof Top100Video){
                    if(shuffledList.get(0).getTitle().equals(playlist.get(i).getTitle())){
                        index=i;
                    }
                } else {
                    if(playlist.get(i).getId().equals(currentFile.getId())){
                        index = i;
                    }
                }
            }
        } catch (Exception e){
            ErrorLogger.log(e);
        }
    }

	public RepeatMode getRepeatMode() {
		return repeatMode;
	}

	public void setRepeatMode(RepeatMode repeatMode) {
		this.repeatMode = repeatMode;
	}

	public boolean isShuffled() {
		return shuffled;
	}

	public void setShuffled(boolean shuffled) {
		this.shuffled = shuffled;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}
}
