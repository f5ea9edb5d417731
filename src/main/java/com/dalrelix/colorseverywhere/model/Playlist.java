package com.dalrelix.colorseverywhere.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * A local playlist (type 0) or an account playlist (type 1). The id is the row id of the playlists
 * table; the YouTube id is the account playlist's id or an account feed tag, and "" for a local
 * playlist.
 */
public class Playlist implements Parcelable {

	/**
	 * The values stored in the playlist_type column, under the names the callers use.
	 */
	public static final int LOCAL_TYPE = 0;
	public static final int DEFAULT_TYPE = 0;
	public static final int TYPE_LOCAL = 0;
	public static final int LOCAL = 0;
	public static final int MANUAL = 0;
	public static final int YOUTUBE_TYPE = 1;
	public static final int TYPE_YOUTUBE = 1;
	public static final int TYPE_ONLINE = 1;
	public static final int CLOUD = 1;
	public static final int SERVICE = 1;

	private int id;
	private String youtubeId;
	private String title;
	private int type;
	private ArrayList<YouTubeFile> files = new ArrayList<>();

	public Playlist(int id, String youtubeId, String title, int type) {
		this.id = id;
		// A local row has no YouTube id; "" keeps the tag comparisons of the callers working.
		this.youtubeId = youtubeId == null ? "" : youtubeId;
		this.title = title;
		this.type = type;
	}

	public Playlist(int id, String title, int type) {
		this(id, "", title, type);
	}

	public Playlist(String youtubeId, String title, int type) {
		this(0, youtubeId, title, type);
	}

	private Playlist(Parcel in) {
		id = in.readInt();
		youtubeId = in.readString();
		title = in.readString();
		type = in.readInt();
		in.readList(files, YouTubeFile.class.getClassLoader());
	}

	public static final Parcelable.Creator<Playlist> CREATOR = new Parcelable.Creator<Playlist>() {
		@Override
		public Playlist createFromParcel(Parcel source) {
			return new Playlist(source);
		}

		@Override
		public Playlist[] newArray(int size) {
			return new Playlist[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(youtubeId);
		dest.writeString(title);
		dest.writeInt(type);
		dest.writeList(files);
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getYoutubeId() {
		return youtubeId;
	}

	public String getTag() {
		return youtubeId;
	}

	public String getPlaylistId() {
		return youtubeId;
	}

	public String getLocalId() {
		return youtubeId;
	}

	public String getTitle() {
		return title;
	}

	public String getName() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getType() {
		return type;
	}

	public int getVideoCount() {
		return files.size();
	}

	public ArrayList<YouTubeFile> getFiles() {
		return files;
	}

	public ArrayList<YouTubeFile> getVideos() {
		return files;
	}

	public void setFiles(ArrayList<YouTubeFile> files) {
		this.files = files;
	}

	public void clearFiles() {
		files.clear();
	}

	/**
	 * Uses YouTubeFile.equals, which compares ids.
	 */
	public boolean contains(YouTubeFile file) {
		return files.contains(file);
	}

	public boolean containsFile(YouTubeFile file) {
		return files.contains(file);
	}
}
