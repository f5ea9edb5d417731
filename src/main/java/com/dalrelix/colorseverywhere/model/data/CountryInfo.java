package com.dalrelix.colorseverywhere.model.data;

/**
 * One country of the trending catalog: its ISO code, the title shown and its top 100 playlist.
 */
public class CountryInfo {

    private String code;
    private String title;
    private String playlistId;

    public String getCode() {
        return code;
    }

    public String getTitle() {
        return title;
    }

    public String getPlaylistId() {
        return playlistId;
    }
}
