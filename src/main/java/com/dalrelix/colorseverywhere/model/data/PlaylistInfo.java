/*
 * Plain data holder for one trending-catalog playlist (its id, title and image url), with a getter
 * and a setter for each field and no other logic.
 */
package com.dalrelix.colorseverywhere.model.data;

public class PlaylistInfo {

    private String playlistId;
    private String title;
    private String imageUrl;

    public String getPlaylistId() {
        return playlistId;
    }

    public void setPlaylistId(String playlistId) {
        this.playlistId = playlistId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }
}
