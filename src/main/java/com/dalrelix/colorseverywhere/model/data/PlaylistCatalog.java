package com.dalrelix.colorseverywhere.model.data;

import java.util.ArrayList;

/**
 * The trending catalog as Gson reads it: the playlists in display order and the countries with
 * their top 100 playlists.
 */
public class PlaylistCatalog {

    private ArrayList<PlaylistInfo> playlists;
    private ArrayList<CountryInfo> countries;

    public ArrayList<PlaylistInfo> getPlaylists() {
        return playlists;
    }

    public ArrayList<CountryInfo> getCountries() {
        return countries;
    }
}
