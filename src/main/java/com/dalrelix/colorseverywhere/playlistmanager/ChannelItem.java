/*
 * Holds a title, author, thumbnail, url, description, date and duration string together with a
 * list of YouTubeFile videos, and makes them Parcelable so they can pass between Android
 * components. The setters turn null or empty text into "", but fields that are never set stay
 * null, so readers must handle both. Writing goes through writeToParcel, and reading goes through
 * CREATOR into the private Parcel constructor; both handle the fields in the same order.
 */
package com.dalrelix.colorseverywhere.playlistmanager;

import android.os.Parcel;
import android.os.Parcelable;

import com.dalrelix.colorseverywhere.model.YouTubeFile;
import com.dalrelix.colorseverywhere.util.AndroidUtils;

import java.util.ArrayList;

public class ChannelItem implements Parcelable {
    /**
     * Starts as an empty list, so getVideos returns non-null unless setVideos is given null.
     */
    private ArrayList<YouTubeFile> videos = new ArrayList<YouTubeFile>();
    private String title;
    private String author;
    private String thumbnail;
    private String url;
    private String description;
    private String date;
    private String duration;

    public ChannelItem() {
    }

    public ArrayList<YouTubeFile> getVideos() {
        return videos;
    }

    /**
     * Stores the given list itself, not a copy, so later changes made by the caller show up here.
     */
    public void setVideos(ArrayList<YouTubeFile> videos) {
        this.videos = videos;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        // Null and empty both become "", e.g. setTitle(null) leaves title equal to ""; every
        // string setter below keeps the same rule.
        this.title = AndroidUtils.isNullOrEmpty(title) ? "" : title;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = AndroidUtils.isNullOrEmpty(author) ? "" : author;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = AndroidUtils.isNullOrEmpty(thumbnail) ? "" : thumbnail;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = AndroidUtils.isNullOrEmpty(url) ? "" : url;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = AndroidUtils.isNullOrEmpty(description) ? "" : description;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = AndroidUtils.isNullOrEmpty(date) ? "" : date;
    }

    /**
     * Required by Parcelable; createFromParcel and newArray only delegate to the two helpers
     * declared above them, which wrap the constructor and the array allocation.
     */
    public static final Parcelable.Creator<ChannelItem> CREATOR = new Parcelable.Creator<ChannelItem>() {
        public ChannelItem parseChannelItem(Parcel in) {
            return new ChannelItem(in);
        }

        public ChannelItem[] newChannelItemArray(int size) {
            return new ChannelItem[size];
        }

        @Override
        public ChannelItem createFromParcel(Parcel source) {
            return parseChannelItem(source);
        }

        @Override
        public ChannelItem[] newArray(int size) {
            return newChannelItemArray(size);
        }
    };

    /**
     * Reads in exactly the order writeToParcel writes: the video list, then title, author,
     * thumbnail, url, description, date, duration. Adding or reordering a field means changing
     * both methods, or values land in the wrong fields. Strings come back as written, so a null
     * written out stays null and the setters' "" rule is not applied.
     */
    private ChannelItem(Parcel in) {
        videos = new ArrayList<YouTubeFile>();

        // readList fills the fresh list and rebuilds each element with YouTubeFile's class loader.
        in.readList(videos, YouTubeFile.class.getClassLoader());
        title = in.readString();
        author = in.readString();
        thumbnail = in.readString();
        url = in.readString();
        description = in.readString();
        date = in.readString();
        duration = in.readString();
    }

    @Override
    public int describeContents() {
        // 0 means no special objects such as file descriptors are flattened.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeList writes each element through Parcel's writeValue, so each YouTubeFile must be a
        // type Parcel can write.
        dest.writeList(videos);
        dest.writeString(title);
        dest.writeString(author);
        dest.writeString(thumbnail);
        dest.writeString(url);
        dest.writeString(description);
        dest.writeString(date);
        dest.writeString(duration);
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = AndroidUtils.isNullOrEmpty(duration) ? "" : duration;
    }
}
