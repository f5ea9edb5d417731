/*
 * Holds one item's data in string and int fields and serves them through the YouTubeFile interface
 * and Parcelable. Equality and hashing use only videoId. The interface accessors mostly read and
 * write a field other than the one their name suggests, for example getThumbnail returns
 * description, so changes must follow the field each one touches. Eighteen fields go through the
 * parcel, while playlistTitle and sortIndex do not.
 */
package com.dalrelix.colorseverywhere.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable model of a YouTube item, with constructors for the different
 * sets of data it can be built from.
 */
public class YouTubeVideo implements YouTubeFile {
	/**
	 * String fields start as ""; the constructors other than the parcel one, and the setters other
	 * than setSubtitle, also turn null into "".
	 */
	private String videoId = "";
	private int duration = 0;
	private int viewCount = 0;
	private String title = "";
	private String channelTitle = "";
	private String description = "";
	private String thumbnailUrl = "";
	private String durationText = "";
	private String channelId = "";
	/**
	 * favorite, hd, live and embeddable are flags where only the value 1 reads as true in the
	 * boolean accessors.
	 */
	private int favorite = 0;
	private String subtitle = "";
	private int hd = 0;
	private int live = 0;
	private int embeddable = 0;
	/**
	 * "0" stands for an empty list in setUrl and setPlayListId.
	 */
	private String playlistIds = "0";// playlist ids separated by comma
	private String quality = "";
	private String language = "";
	private String region = "";

	/**
	 * Neither field is written to the parcel, so both are lost when an item passes through one.
	 */
	private String playlistTitle;
	private int sortIndex;

	public YouTubeVideo() {
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This write order must match the parcel constructor exactly; a new field needs to be
		// added in both places.
		dest.writeString(videoId);
		dest.writeInt(duration);
		dest.writeInt(viewCount);
		dest.writeString(title);
		dest.writeString(channelTitle);
		dest.writeString(description);
		dest.writeString(thumbnailUrl);
		dest.writeString(durationText);
		dest.writeString(channelId);
		dest.writeInt(favorite);
		dest.writeString(subtitle);
		dest.writeInt(hd);
		dest.writeInt(live);
		dest.writeInt(embeddable);
		dest.writeString(playlistIds);
		dest.writeString(quality);
		dest.writeString(language);
		dest.writeString(region);
	}

	/**
	 * Two items are equal if their ids match.
	 */
	@Override
	public boolean equals(Object obj) {
		// Comparing classes means a subclass instance never equals this one; the other item's id
		// comes from getId(), which returns videoId.
		if (obj != null && obj.getClass() == this.getClass()) {
			YouTubeVideo other = (YouTubeVideo) obj;
			return this.videoId.equals(other.getId());
		}
		return false;
	}

	@Override
	public int hashCode() {
		return videoId.hashCode();
	}

	/**
	 * Restores an item from a parcel, in the order of
	 * {@link #writeToParcel(Parcel, int)}.
	 */
	private YouTubeVideo(Parcel in) {
		videoId = in.readString();
		duration = in.readInt();
		viewCount = in.readInt();
		title = in.readString();
		channelTitle = in.readString();
		description = in.readString();
		thumbnailUrl = in.readString();
		durationText = in.readString();
		channelId = in.readString();
		favorite = in.readInt();
		subtitle = in.readString();
		hd = in.readInt();
		live = in.readInt();
		embeddable = in.readInt();
		playlistIds = in.readString();
		quality = in.readString();
		language = in.readString();
		region = in.readString();
	}

	/**
	 * A null playlistIds becomes "" here, not the default "0", and quality, language and region
	 * keep "".
	 */
	public YouTubeVideo(String videoId, int duration, int viewCount,
			String title, String channelTitle, String description,
			String thumbnailUrl, String durationText, String idChannel,
			int favorite, String subtitle, int hd, int live,
			int embeddable, String playlistIds) {
		super();
		this.videoId = videoId == null ? "" : videoId;
		this.duration = duration;
		this.viewCount = viewCount;
		this.title = title == null ? "" : title;
		this.channelTitle = channelTitle == null ? "" : channelTitle;
		this.description = description == null ? "" : description;
		this.thumbnailUrl = thumbnailUrl == null ? "" : thumbnailUrl;
		this.durationText = durationText == null ? "" : durationText;
		this.channelId = idChannel == null ? "" : idChannel;
		this.favorite = favorite;
		this.subtitle = subtitle == null ? "" : subtitle;
		this.hd = hd;
		this.live = live;
		this.embeddable = embeddable;
		this.playlistIds = playlistIds == null ? "" : playlistIds;
	}

	public YouTubeVideo(String videoId, int duration, int viewCount,
			String title, String channelTitle, String description,
			String thumbnailUrl, String durationText, String idChannel,
			int favorite, String subtitle, int hd, int live,
			int embeddable, String playlistIds, String quality,
			String language, String region) {
		super();
		this.videoId = videoId == null ? "" : videoId;
		this.duration = duration;
		this.viewCount = viewCount;
		this.title = title == null ? "" : title;
		this.channelTitle = channelTitle == null ? "" : channelTitle;
		this.description = description == null ? "" : description;
		this.thumbnailUrl = thumbnailUrl == null ? "" : thumbnailUrl;
		this.durationText = durationText == null ? "" : durationText;
		this.channelId = idChannel == null ? "" : idChannel;
		this.favorite = favorite;
		this.subtitle = subtitle == null ? "" : subtitle;
		this.hd = hd;
		this.live = live;
		this.embeddable = embeddable;
		this.playlistIds = playlistIds == null ? "" : playlistIds;
		this.quality = quality == null ? "" : quality;
		this.language = language == null ? "" : language;
		this.region = region == null ? "" : region;
	}

	/**
	 * viewCount stays 0 and playlistIds keeps its default of "0".
	 */
	public YouTubeVideo(String videoId, int duration, String title,
			String channelTitle, String description, String thumbnailUrl,
			String durationText, String idChannel, int favorite,
			String subtitle, int hd, int live, int embeddable) {
		super();
		this.videoId = videoId == null ? "" : videoId;
		this.duration = duration;
		this.title = title == null ? "" : title;
		this.channelTitle = channelTitle == null ? "" : channelTitle;
		this.description = description == null ? "" : description;
		this.thumbnailUrl = thumbnailUrl == null ? "" : thumbnailUrl;
		this.durationText = durationText == null ? "" : durationText;
		this.channelId = idChannel == null ? "" : idChannel;
		this.favorite = favorite;
		this.subtitle = subtitle == null ? "" : subtitle;
		this.hd = hd;
		this.live = live;
		this.embeddable = embeddable;
	}

	/**
	 * The id is taken from the last argument; the sixth argument is not used.
	 */
	public YouTubeVideo(String name, String pid, String description,
			String quality, String language, String idThumb, String video,
			String region) {
		// durationText also takes the quality argument; the video argument is never read, and
		// videoId comes from region.
		this.title = name == null ? "" : name;
		this.channelId = pid == null ? "" : pid;
		this.description = description == null ? "" : description;
		this.quality = quality == null ? "" : quality;
		this.region = region == null ? "" : region;
		this.language = language == null ? "" : language;
		this.thumbnailUrl = idThumb == null ? "" : idThumb;
		this.durationText = quality == null ? "" : quality;
		String vid = region == null ? "" : region;
		try {
			this.videoId = vid;
		} catch (Exception e) {
			this.videoId = name == null ? "" : name;
		}
	}

	/**
	 * videoId stays "", so all items built this way are equal to each other and share a hash code.
	 */
	public YouTubeVideo(String title, String channelId, String description,
			String channelTitle, String durationText) {
		super();
		this.title = title == null ? "" : title;
		this.channelId = channelId == null ? "" : channelId;
		this.description = description == null ? "" : description;
		this.channelTitle = channelTitle == null ? "" : channelTitle;
		this.durationText = durationText == null ? "" : durationText;
	}

	/**
	 * The thumbnail url is built from the video id.
	 */
	public YouTubeVideo(String videoId, String title, String vid,
			String description, String channel, String durationText) {
		super();
		this.videoId = videoId == null ? "" : videoId;
		this.title = title == null ? "" : title;
		this.channelId = vid == null ? "" : vid;
		this.description = description == null ? "" : description;
		this.channelTitle = channel == null ? "" : channel;
		this.durationText = durationText == null ? "" : durationText;
		this.thumbnailUrl = String.format("http://i.ytimg.com/vi/%s/default.jpg",
				videoId);
	}

	/**
	 * Arguments land in fields by position: vid goes to channelTitle, channel to thumbnailUrl and
	 * thumbnailUrl to channelId; the two constructors below use the same mapping.
	 */
	public YouTubeVideo(String videoId, String title, String vid,
			String description, String channel, String durationText,
			String thumbnailUrl) {
		super();
		this.videoId = videoId == null ? "" : videoId;
		this.title = title == null ? "" : title;
		this.channelTitle = vid == null ? "" : vid;
		this.description = description == null ? "" : description;
		this.thumbnailUrl = channel == null ? "" : channel;
		this.durationText = durationText == null ? "" : durationText;
		this.channelId = thumbnailUrl == null ? "" : thumbnailUrl;
		this.hd = 0;
		this.live = 0;
		this.embeddable = 0;
	}

	public YouTubeVideo(String videoId, String title, String vid,
			String description, String channel, String durationText,
			String thumbnailUrl, int favorite, String subtitle) {
		super();
		this.videoId = videoId == null ? "" : videoId;
		this.title = title == null ? "" : title;
		this.channelTitle = vid == null ? "" : vid;
		this.description = description == null ? "" : description;
		this.thumbnailUrl = channel == null ? "" : channel;
		this.durationText = durationText == null ? "" : durationText;
		this.channelId = thumbnailUrl == null ? "" : thumbnailUrl;
		this.favorite = favorite;
		this.subtitle = subtitle == null ? "" : subtitle;
	}

	public YouTubeVideo(String videoId, String title, String vid,
			String description, String channel, String durationText,
			String thumbnailUrl, int favorite, String subtitle, int hd,
			int live, int embeddable) {
		super();
		this.videoId = videoId == null ? "" : videoId;
		this.title = title == null ? "" : title;
		this.channelTitle = vid == null ? "" : vid;
		this.description = description == null ? "" : description;
		this.thumbnailUrl = channel == null ? "" : channel;
		this.durationText = durationText == null ? "" : durationText;
		this.channelId = thumbnailUrl == null ? "" : thumbnailUrl;
		this.favorite = favorite;
		this.subtitle = subtitle == null ? "" : subtitle;
		this.hd = hd;
		this.live = live;
		this.embeddable = embeddable;
	}

	// from parcelable
	public static final Parcelable.Creator<YouTubeVideo> CREATOR = new Parcelable.Creator<YouTubeVideo>() {

		@Override
		public YouTubeVideo createFromParcel(Parcel source) {
			return new YouTubeVideo(source);
		}

		@Override
		public YouTubeVideo[] newArray(int size) {

			return new YouTubeVideo[size];
		}
	};

	// interface YouTubeFile
	@Override
	public String getId() {
		return this.videoId;
	}

	@Override
	public void setTitle(String title) {
		// setTitle writes videoId, so it changes equals and hashCode; an item already stored in a
		// hash-based collection can no longer be found there afterwards.
		this.videoId = title == null ? "" : title;

	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public void setThumbnail(String path) {
		// setThumbnail writes title, which getTitle returns.
		this.title = path == null ? "" : path;

	}

	@Override
	public String getFilePath() {
		// getFilePath and setDescription share channelTitle, getThumbnail and setDuration share
		// description, and getDescription and setFilePath share thumbnailUrl.
		return channelTitle;
	}

	@Override
	public void setDescription(String size) {
		this.channelTitle = size == null ? "" : size;

	}

	@Override
	public String getThumbnail() {
		return description;
	}

	@Override
	public void setDuration(String offset) {
		this.description = offset == null ? "" : offset;
	}

	@Override
	public String getDescription() {
		return thumbnailUrl;
	}

	@Override
	public void setFilePath(String url) {
		this.thumbnailUrl = url == null ? "" : url;
	}

	@Override
	public String getCounter() {
		// getCounter and setCounter share durationText, getDuration and setAuthor share channelId,
		// and getImageUrl and setImageUrl share subtitle.
		return durationText;
	}

	@Override
	public void setCounter(String counter) {
		this.durationText = counter == null ? "" : counter;
	}

	@Override
	public String getDuration() {
		return channelId;
	}

	@Override
	public void setAuthor(String video) {
		this.channelId = video == null ? "" : video;
	}

	@Override
	public String getImageUrl() {
		return subtitle;
	}

	@Override
	public void setImageUrl(String imageUrl) {
		this.subtitle = imageUrl == null ? "" : imageUrl;
	}

	@Override
	public boolean isChecked() {
		// The flag accessors pair up by field: isChecked with setIsInFavorite (favorite),
		// isDownloaded with setCached (hd), isFavorite with setDbPosition (live), and isInLibrary
		// with setDbPositionFav (embeddable).
		return this.favorite == 1;
	}

	@Override
	public void setIsInFavorite(int i) {
		this.favorite = i;
	}

	@Override
	public boolean isDownloaded() {
		return this.hd == 1;
	}

	@Override
	public void setCached(int i) {
		this.hd = i;
	}

	@Override
	public boolean isFavorite() {
		return this.live == 1;
	}

	@Override
	public void setDbPosition(int i) {
		this.live = i;
	}

	@Override
	public boolean isInLibrary() {
		return this.embeddable == 1;
	}

	@Override
	public void setDbPositionFav(int i) {
		this.embeddable = i;

	}

	@Override
	public int getViewCount() {
		// getViewCount returns duration, which setIsInHistory sets; getWidth returns viewCount,
		// which setPlaylistPosition sets.
		return this.duration;
	}

	@Override
	public void setIsInHistory(int i) {
		this.duration = i;
	}

	@Override
	public String getUrl() {
		return this.playlistIds;
	}

	/**
	 * Removes the given id from the comma separated playlist ids; "0" is left
	 * when the only id is removed.
	 */
	@Override
	public void setUrl(String playlistId) {
		String old = this.playlistIds;
		String viewstringId = "";
		// Example: "3,5,7" minus "5" gives "3,7". If every entry of a comma list matches, the
		// result is "" rather than "0"; removing "4" from "0,4" leaves "0".
		if (old.contains(",")) {
			String[] oldArray = old.split(",");
			for (String idd : oldArray) {
				if (!idd.equals(String.valueOf(playlistId))
						&& viewstringId.equals("")) {
					viewstringId = idd;
				} else if (!idd.equals(String.valueOf(playlistId))) {
					viewstringId = viewstringId + "," + idd;
				}
			}
		} else {
			if (this.playlistIds.equals(String.valueOf(playlistId))) {
				viewstringId = "0";
			} else {
				viewstringId = this.playlistIds;
			}
		}
		this.playlistIds = viewstringId;
	}

	/**
	 * Appends the given id to the comma separated playlist ids unless it is
	 * already there; "0" replaces the whole list.
	 */
	@Override
	public void setPlayListId(String playlistId) {
		String newid = this.playlistIds;
		String viewstringId = playlistId;
		// Example: starting from "0", adding "5" gives "0,5", then "7" gives "0,5,7", and "5"
		// again leaves it unchanged. A single-entry list is appended to without a duplicate check,
		// so "5" plus "5" gives "5,5". Adding "0" resets the list to "0".
		if (!viewstringId.equals("0")) {
			if (newid.contains(",")) {
				String[] array = newid.split(",");
				int flag = 0;
				for (String idd : array) {
					if (idd.equals(String.valueOf(viewstringId))) {
						flag = 1;
						break;
					}
				}
				if (flag == 0) {
					newid = newid + "," + viewstringId;
				} else {
					viewstringId = newid;
				}
			} else {
				newid = newid + "," + viewstringId;
			}
		} else {
			newid = viewstringId;
		}
		this.playlistIds = newid;
	}

	@Override
	public void setIsInPlayList(int i) {
		// setIsInPlayList stores sortIndex, which getRank returns; setSubtitle stores
		// playlistTitle without turning null into "", and getCounterText returns it.
		this.sortIndex = i;
	}

	@Override
	public void setSubtitle(String count) {
		this.playlistTitle = count;
	}

	@Override
	public int getRank() {
		return this.sortIndex;
	}

	@Override
	public String getCounterText() {
		return playlistTitle;
	}

	@Override
	public String getChannelId() {
		// getChannelId and setChannelId share quality, getUpdated and setViewCounter share
		// language, and getPlayListId and setUpdated share region.
		return quality;
	}

	@Override
	public void setChannelId(String string) {
		this.quality = string == null ? "" : string;
	}

	@Override
	public String getUpdated() {
		return language;
	}

	@Override
	public void setViewCounter(String viewCount) {
		this.language = viewCount == null ? "" : viewCount;
	}

	@Override
	public String getPlayListId() {
		return region;
	}

	@Override
	public void setUpdated(String index) {
		this.region = index == null ? "" : index;
	}

	@Override
	public int getWidth() {
		return this.viewCount;
	}

	@Override
	public void setPlaylistPosition(int width) {
		this.viewCount = width;
	}
}
