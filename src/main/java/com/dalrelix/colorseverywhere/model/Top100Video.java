/*
 * Represents one chart entry built from a raw video title, split at a hyphen into artist and song;
 * the URL-taking constructor also extracts the video id from a watch URL. It implements
 * YouTubeFile so it can be handled like other videos, channels and playlists. Data lives only in
 * the fields that the constructors and the class's own setters assign, while many interface
 * members ignore their argument or return fixed values.
 */
package com.dalrelix.colorseverywhere.model;

import android.os.Parcel;

public class Top100Video implements YouTubeFile {


	/**
	 * Unsplit title as received; getTitle returns it, while artist and song hold the parts split
	 * from it.
	 */
	private String rawTitle;
	private String url;
	private String thumbnailUrl;
	private String description;
	private String channelName;
	private String song;
	private String artist;
	private String localPath;
	private String videoId;
	/**
	 * Place of the entry in the chart; only the first constructor and setPosition assign it,
	 * otherwise it stays 0.
	 */
	public int position;
	public String publishedDate;
	public String viewCount;
	public String rating;
	private boolean checked = false;
	
	
	public Top100Video(String title,String channelName,String description,int position){
		this.rawTitle = title;
		this.channelName = channelName;
		this.position = position;
		
		// title is expected as "artist - song"
		try{
			// Prefers the spaced separator so hyphens inside names survive: "X-Y - Tune" splits
			// into "X-Y" and "Tune", whereas a title without " - " such as "A-b" falls back to the
			// first bare hyphen and gives "A" and "b".
			String artistAndSong[] = title.contains(" - ") ? title.split(" - ", 2) : title.split("-", 2);
			artist = artistAndSong[0].trim();
			song = artistAndSong[1].trim();
		}
		catch (Exception e){
			artist = title;
			song = "";
		}

		this.description = description;
	}
	
	public Top100Video(String title,String url,String channelName,String description){
		this.rawTitle = title;
		
		try{
			String [] artistAndSong = rawTitle.contains(" - ") ? rawTitle.split(" - ", 2) : rawTitle.split("-", 2);
			artist = artistAndSong[0].trim();
			song = artistAndSong[1].trim();
		}
		catch (Exception e){
			artist = rawTitle;
			song = "";
		}
		
		this.url = url;
		// This call sits outside the try, so a null URL, or one with fewer than four
		// slash-separated parts or no '=' in the fourth, throws out of this constructor.
		videoId = parseVideoId(url);
		this.description = description;
		this.channelName = channelName;
	}
	
	
	
	/**
	 * Sets only the raw title; artist, song, id and description stay null.
	 */
	public Top100Video(String title){
		
		this.rawTitle = title;
		
	}
	
	private String parseVideoId(String url)
	{
		// url is expected as ".../watch?v=<id>&amp;feature=..."
		return url.split("/")[3].split("=")[1].replace("&amp;feature", "");
	}

	@Override
	public String getId() {	
		return videoId;
	}
	

	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}
	
	@Override
	public String getTitle() {
		return rawTitle;
	}

	@Override
	public String getThumbnail() {
		return thumbnailUrl;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public int describeContents() {
		return 0;
		
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
	}
	
	public static final Creator<Top100Video> CREATOR = new Creator<Top100Video>() {

	@Override
	public Top100Video createFromParcel(Parcel source) {
	    return new Top100Video(source);
	}

	@Override
	public Top100Video[] newArray(int size) {
	    return new Top100Video[size];
	}
	};
	
	private Top100Video(Parcel in)
	{
	}

	@Override
	public void setTitle(String title) {
	}

	@Override
	public void setThumbnail(String thumbnailUrl) {
	}

	@Override
	public void setDescription(String description) {
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	@Override
	public boolean isChecked() {
		return checked;
	}

	public String getSong() {
		return song;
	}

	public String getArtist() {
		return artist;
	}

	public void setSong(String song) {
		this.song = song;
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
	public String getDuration() {
		return null;
	}

	@Override
	public void setIsInHistory(int isInHistory) {
	}

	@Override
	public void setIsInPlayList(int isInPlayList) {
	}

	@Override
	public String getChannelId() {
		return null;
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

	public String getChannelName() {
		return channelName;
	}

	public void setChannelName(String channelName) {
		this.channelName = channelName;
	}

	@Override
	public void setUpdated(String updated) {
	}

	@Override
	public String getUpdated() {
		return null;
	}

	@Override
	public String getCounter() {
		return null;
	}

	@Override
	public void setCounter(String counter) {
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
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
	public boolean isFavorite() {
		return false;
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
