/*
 * Holds a channel's id, name, owner id, bio and creation date, turning null inputs into empty
 * strings and reformatting the date for display. It implements YouTubeFile so a channel can be
 * handled beside videos and playlists. It survives Parcel round trips by writing and reading its
 * six string fields in a fixed order, and interface members with no channel meaning are left empty
 * or return fixed values.
 */
package com.dalrelix.colorseverywhere.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.dalrelix.colorseverywhere.util.ErrorLogger;

import java.text.SimpleDateFormat;
import java.util.Date;

public class YouTubeChannel implements YouTubeFile {

	/**
	 * Channel id returned by getId; never null after the public constructor.
	 */
	private String key;
	/**
	 * Only ever set from a Parcel, so it is null for channels built by the public constructor.
	 */
	private String thumb;
	private String name;
	private String channelOwnerId;
	private String bio;
	private String publishedDate;

	/**
	 * publishedDate ends up empty for null or empty input. Otherwise it holds formatDate's result,
	 * which is the input itself when the input cannot be parsed.
	 */
	public YouTubeChannel(String key, String channelName, String channelOwnerName, String publishedDate, String channelBio) {
		this.key = key == null ? "" : key;
		this.name = channelName == null ? "" : channelName;
		this.channelOwnerId = channelOwnerName == null ? "" : channelOwnerName;
		this.publishedDate = publishedDate == null ? "" : publishedDate;
		this.bio = channelBio == null ? "" : channelBio;
		try {
			if (publishedDate == null || publishedDate.equals("")) {
				this.publishedDate = "";
			} else {
				this.publishedDate = formatDate(publishedDate);
			}
		} catch (Exception exc) {
			this.publishedDate = "";
		}
	}

	/**
	 * Keeps only the part of a timestamp before 'T', parses it with the year-first pattern and
	 * prints it with the day-first one. When parsing fails, the error is logged and date stays
	 * null, so format throws and the outer catch returns the input unchanged.
	 */
	private String formatDate(String toFormat) {
		String formattedDate = toFormat;
		try {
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
		} catch (Exception exc) {
			formattedDate = toFormat;
		}
		return formattedDate;

	}

	@Override
	public String getId() {
		return key;
	}

	@Override
	public void setTitle(String key) {
		this.key = key == null ? "" : key;
	}

	@Override
	public String getTitle() {
		return name;
	}

	@Override
	public String getDuration() {
		return thumb;
	}

	@Override
	public String getDescription() {
		return bio;
	}

	@Override
	public String getChannelId() {
		return channelOwnerId;
	}

	@Override
	public String getUpdated() {
		return publishedDate;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Field order here must match the reads in the Parcel constructor exactly, because Parcel
	 * strings are read back by position; a new field has to be added at the same place in both.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(key);
		out.writeString(name);
		out.writeString(thumb);
		out.writeString(channelOwnerId);
		out.writeString(publishedDate);
		out.writeString(bio);
	}

	public static final Parcelable.Creator<YouTubeChannel> CREATOR = new Parcelable.Creator<YouTubeChannel>() {
		@Override
		public YouTubeChannel createFromParcel(Parcel in) {
			return new YouTubeChannel(in);
		}

		@Override
		public YouTubeChannel[] newArray(int size) {
			return new YouTubeChannel[size];
		}
	};

	/**
	 * Restores fields exactly as written and bypasses the public constructor, so the date is not
	 * formatted a second time and null fields stay null.
	 */
	private YouTubeChannel(Parcel in) {
		key = in.readString();
		name = in.readString();
		thumb = in.readString();
		channelOwnerId = in.readString();
		publishedDate = in.readString();
		bio = in.readString();
	}

	@Override
	public void setThumbnail(String thumbnail) {
	}

	@Override
	public void setDescription(String description) {
	}

	@Override
	public String getThumbnail() {
		return "";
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
	public void setDuration(String duration) {
	}

	@Override
	public boolean isFavorite() {
		return false;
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
	public void setViewCounter(String viewCounter) {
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
	public String getPlayListId() {
		return null;
	}

	@Override
	public void setPlayListId(String playListId) {
	}

	@Override
	public String getImageUrl() {
		return null;
	}

	@Override
	public void setImageUrl(String imageUrl) {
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

}
