/*
 * Common contract for videos, channels and playlists, so any of them can be handled through one
 * type and passed between components as a Parcelable.
 */
package com.dalrelix.colorseverywhere.model;

import android.os.Parcelable;

public interface YouTubeFile extends Parcelable {

	/**
	 * Fields declared in an interface are implicitly public static final, so these are shared
	 * constants, not per-object state. Implementations cannot assign them and must keep their own
	 * fields instead.
	 */
	String channelId = "";
	String id = "";
	String playListId = "0";
	String title = "";
	String author = "";
	String imageUrl = "";
	String duration = "";
	String url = "";
	String viewCounter = "";
	String updated = "";
	String counter = "";
	String filePath = "";
	
	/**
	 * Like the string constants above, these int values are fixed at 0 and cannot be changed
	 * through the setters declared below.
	 */
	int dbPosition = 0;
	int dbPositionFav = 0;
	
	int isInFavorite = 0;
	int isInHistory = 0;
	int isInPlayList = 0;
	
	int cached = 0;
	
	public String getId();
	
	public void setTitle(String title);
	public String getTitle();
	
	public void setThumbnail(String thumbnail);
	public String getThumbnail();
	
	public void setDescription(String description);
	public String getDescription();
	
	public boolean isChecked();
	
	public void setAuthor(String author);
	
	/**
	 * Redeclaring equals adds no obligation, because every class already inherits it from Object;
	 * implementations are not forced to override it.
	 */
	public boolean equals(Object obj);
	
	public String getFilePath();
	
	public void setFilePath(String filePath);

	public void setIsInHistory(int isInHistory);
	
	public void setIsInPlayList(int isInPlayList);
	
	public void setIsInFavorite(int isInFavorite);
	
	public String getChannelId();
	
	public void setChannelId(String channelId);
	
	public String getDuration();

	public void setDuration(String duration);
	
	public String getCounter();
	
	public void setCounter(String counter);

	public void setPlaylistPosition(int playlistPosition);
	
	public String getImageUrl();
	
	public void setImageUrl(String imageUrl);
	
	public boolean isDownloaded();
	
	public void setViewCounter(String viewCounter);
	
	public boolean isFavorite();
	
	public void setUpdated(String updated);
	
	public boolean isInLibrary();
	
	public int getViewCount();
	
	public void setPlayListId(String playlistId);
	
	public String getUrl();
	
	public void setUrl(String url);
	
	public int getWidth();
	
	public void setSubtitle(String subtitle);
	
	public String getUpdated();
	
	public String getPlayListId();
	
	public int getRank();
	
	public String getCounterText();
	
	public void setCached(int toCache);
	
	public void setDbPosition(int position);
	
	public void setDbPositionFav(int position);
}
