/*
 * Holds a playlist's name, thumb, owner id, info text, update date and a public key, and reformats
 * the date for display on construction. copyFrom lets one instance take over another's values in
 * place. The class implements YouTubeFile so playlists can be handled together with videos and
 * channels, and many interface members ignore their argument or return fixed values.
 */
package com.dalrelix.colorseverywhere.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.dalrelix.colorseverywhere.util.ErrorLogger;

import java.text.SimpleDateFormat;
import java.util.Date;

public class YouTubePlaylist implements YouTubeFile {

	private String name;
	/**
	 * Public and set by no constructor; only outside code or copyFrom assigns it.
	 */
	public String playlistKey;
	private String thumb;
	private String ownerId;
	private String updatedDate;
	private String info;

	/**
	 * Leaves every field null until copyFrom or setTitle fills them.
	 */
	public YouTubePlaylist() {
	}

	public YouTubePlaylist(String name, String thumb, String ownerId, String updatedDate, String info) {
		this.name = name;
		this.thumb = thumb;
		this.ownerId = ownerId;
		this.updatedDate = updatedDate;
		this.info = info;
		// "-1" clears the date, and a null date throws at the first equals so the catch stores an
		// empty string. An empty date keeps the empty string assigned above, and anything else
		// goes through formatDate.
		try {

			if (updatedDate.equals("-1")) {
				this.updatedDate = "";
			} else if (updatedDate == null || updatedDate.equals("")) {

			} else {
				this.updatedDate = formatDate(updatedDate);
			}

		} catch (Exception exc) {
			this.updatedDate = "";
		}
	}

	/**
	 * Copies all six fields, including playlistKey, straight from the other instance's private
	 * fields; the argument must not be null.
	 */
	public void copyFrom(YouTubePlaylist selectedFile){
		this.name = selectedFile.name;
		this.thumb = selectedFile.thumb;
		this.ownerId = selectedFile.ownerId;
		this.info = selectedFile.info;
		this.updatedDate = selectedFile.updatedDate;
		this.playlistKey = selectedFile.playlistKey;
	}
	

	/**
	 * Takes the text before 'T', parses it with the year-first pattern and prints it day-first. A
	 * failed parse is logged and leaves date null, so format throws, the empty catch swallows
	 * that, and the input is returned unchanged.
	 */
	private String formatDate(String toFormat) {
		
		String formattedDate = toFormat;
		
		try{
			String[] dates = toFormat.split("T");
			SimpleDateFormat df = new SimpleDateFormat("yyyy-mm-dd");
			Date date = null;
			try {
				date = df.parse(dates[0]);
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
			df = new SimpleDateFormat("dd/mm/yyyy");
			formattedDate = df.format(date);
		}
		catch (Exception e){
			
		}

		return formattedDate;
	}

	@Override
	public String getId() {
		// The playlist is identified by its name here, not by playlistKey.
		return name;
	}

	@Override
	public void setTitle(String title) {

		// Changes the value that getId returns.
		this.name = title;
	}

	@Override
	public String getTitle() {
		return thumb;
	}

	@Override
	public void setDescription(String description) {

	}

	@Override
	public String getDescription() {
		return info;
	}

	@Override
	public String getChannelId() {
		return ownerId;
	}

	@Override
	public String getUpdated() {
		return updatedDate;
	}
	
	@Override
	public String getDuration() {
		return "";
	}

	@Override
	public String getImageUrl() {
		return null;
	}

	@Override
	public void setImageUrl(String imageUrl) {
	}

	@Override
	public void setThumbnail(String thumbnailUrl) {
	}

	@Override
	public String getPlayListId() {
		return null;
	}

	@Override
	public String getThumbnail() {
		return null;
	}

	@Override
	public boolean isChecked() {
		return false;
	}

	@Override
	public void setAuthor(String author) {
	}

	@Override
	public String getFilePath() {
		return null;
	}

	@Override
	public void setFilePath(String filePath) {
	}

	@Override
	public void setIsInHistory(int isInHistory) {
	}

	@Override
	public void setIsInPlayList(int isInPlayList) {
		
	}

	@Override
	public void setChannelId(String channelId) {
		
	}

	@Override
	public void setDuration(String duration) {
		
	}

	@Override
	public void setViewCounter(String viewCounter) {
		
	}

	@Override
	public boolean isFavorite() {
		return false;
	}

	@Override
	public void setUpdated(String updated) {
		
	}

	@Override
	public String getCounter() {
		return null;
	}

	@Override
	public void setCounter(String counter) {
		
	}

	@Override
	public void setSubtitle(String subtitle) {
	}

	@Override
	public void setPlayListId(String playListId) {
		
	}

	@Override
	public void setIsInFavorite(int isInFavorite) {
		
	}
	

	@Override
	public int getWidth() {
		return 0;
	}

	@Override
	public String getCounterText() {
		return null;
	}

	@Override
	public int getViewCount() {
		return 0;
	}

	@Override
	public boolean isDownloaded() {
		return false;
	}

	@Override
	public boolean isInLibrary() {
		return false;
	}

	@Override
	public int getRank() {
		return 0;
	}

	@Override
	public String getUrl() {
		return null;
	}

	@Override
	public void setUrl(String url) {
	}

	@Override
	public void setPlaylistPosition(int position) {
		
	}

	@Override
	public void setCached(int toCache) {
		
	}

	@Override
	public void setDbPosition(int position) {
	}

	@Override
	public void setDbPositionFav(int position) {
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
	}

	public static final Parcelable.Creator<YouTubePlaylist> CREATOR = new Parcelable.Creator<YouTubePlaylist>() {
		@Override
		public YouTubePlaylist createFromParcel(Parcel in) {
			return new YouTubePlaylist(in);
		}

		@Override
		public YouTubePlaylist[] newArray(int size) {
			return new YouTubePlaylist[size];
		}
	};

	private YouTubePlaylist(Parcel in) {
	}

}
