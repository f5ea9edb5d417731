/*
 * Keeps the list of trending playlists built from a catalog JSON. The JSON is cached in
 * PreferenceStore, replaced by a download when a newer version is announced, and falls back to
 * built-in JSON. The constructor parses the cached or default JSON, and updateIfNewVersion
 * triggers a Volley download whose body is checked, applied and then saved with its version. Each
 * successful parse rebuilds the same list object in place and notifies the listener if one is set.
 */
package com.dalrelix.colorseverywhere.login;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dalrelix.colorseverywhere.model.CountryManager;
import com.dalrelix.colorseverywhere.model.data.CountryInfo;
import com.dalrelix.colorseverywhere.model.data.PlaylistCatalog;
import com.dalrelix.colorseverywhere.model.data.PlaylistInfo;
import com.dalrelix.colorseverywhere.util.AndroidUtils;
import com.dalrelix.colorseverywhere.util.ErrorLogger;

import java.util.ArrayList;

public class TrendingManager{
    public static final String SEARCH_PLAYLIST_Name = "Search";
    public static final String SEARCH_PLAYLIST_ID = "search_playlist_id";
    private static final String DEFAULT_LOCAL_PLAYLIST_IMAGE = "https://i.ytimg.com/vi/3tmd-ClpJxA/hqdefault.jpg";

    private static TrendingManager instance;

    private int version=0;
    private String defaultTrendingJson = AndroidUtils.defaultPlaylistsJson;

    public interface TrendingListener {
        void onPlaylistsLoaded(ArrayList<PlaylistInfo> playlists);
    }
    /**
     * This list object is never replaced, only cleared and refilled, so a reference obtained from
     * getPlaylists sees later updates.
     */
    private ArrayList<PlaylistInfo> playlists = new ArrayList<>();
    private TrendingListener listener;

    public TrendingManager(){
        this.version = PreferenceStore.getInstance().getIntWithDefault(PrefKeys.TRENDING_VERSION_KEY, 0);
        parseTrendingData(PreferenceStore.getInstance().getStringWithDefault(PrefKeys.TRENDING_DATA_KEY,""));
    }

    public static TrendingManager getInstance(){
        if(instance==null)
            instance = new TrendingManager();
        return instance;
    }

    /**
     * Empty, null and malformed input all end up parsed from the built-in JSON.
     */
    private void parseTrendingData(String json) {
        if (AndroidUtils.isNullOrEmpty(json))
            json=defaultTrendingJson;

        PlaylistCatalog playlistCatalog = null;
        try {
            Gson gson = new Gson();
            playlistCatalog = gson.fromJson(json, new TypeToken<PlaylistCatalog>() {
            }.getType());
        } catch (Exception e) {
            ErrorLogger.logException(e);
            Gson gson = new Gson();
            playlistCatalog = gson.fromJson(defaultTrendingJson, new TypeToken<PlaylistCatalog>() {
            }.getType());
        }

        ArrayList<PlaylistInfo> fetchedPlaylists = null;
        ArrayList<CountryInfo> countryInfos = null;
        if (playlistCatalog != null) {
            fetchedPlaylists = playlistCatalog.getPlaylists();
            countryInfos = playlistCatalog.getCountries();
        }
        // When the catalog has no playlists, the previous list is kept unchanged, yet the listener
        // is still called with it.
        if (fetchedPlaylists != null && fetchedPlaylists.size() != 0) {
            PlaylistInfo searchPlaylistInfo = new PlaylistInfo();
            searchPlaylistInfo.setPlaylistId(SEARCH_PLAYLIST_ID);
            searchPlaylistInfo.setTitle(SEARCH_PLAYLIST_Name);

            PlaylistInfo countryPlaylist = buildRegionPlaylist(countryInfos);
            playlists.clear();

            // Fixed order: the search entry at index 0, the regional top playlist at index 1, then
            // the catalog's playlists in their own order.
            playlists.add(searchPlaylistInfo);
            playlists.add(countryPlaylist);

            playlists.addAll(fetchedPlaylists);
        }

        // No listener can be set during construction, so the first parse notifies nobody, and
        // setListener does not replay the current list.
        if(listener!=null)
            listener.onPlaylistsLoaded(playlists);
    }

    /**
     * Only a strictly higher version triggers a download: with 3 stored, an announced 3 does
     * nothing and an announced 4 downloads.
     */
    public void updateIfNewVersion(int newVersion){
        if(newVersion>this.version)
            fetchTrendingData(newVersion);
    }
    /**
     * Skips the request when no network is available and ignores request errors, so the stored
     * version stays old and a later announcement retries.
     */
    private void fetchTrendingData(final int newVersion){
        String url = UrlBuilder.getTrendingDataUrl();
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String stringResponse) {
                try {
                    cacheTrendingData(stringResponse, newVersion);
                } catch (Exception e) {
                    ErrorLogger.logException(e);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        if(AndroidUtils.isNetworkAvailable(GuiManager.getInstance().getActivity()))
            RequestQueueHolder.requestQueue.add(stringRequest);
    }
    private void cacheTrendingData(String json,int newVersion){
        try {
            if(AndroidUtils.isNullOrEmpty(json))
                return;
            // Parses once only to reject JSON that yields no catalog, before anything in memory or
            // storage changes; a parse exception is logged and also leaves both unchanged.
            PlaylistCatalog checkedCatalog = new Gson().fromJson(json, new TypeToken<PlaylistCatalog>() {
            }.getType());
            if(checkedCatalog==null)
                return;
            parseTrendingData(json);
            // Stored only after the in-memory list is rebuilt, with the version written last, so a
            // failure before these writes keeps the old version and a later announcement downloads
            // again.
            PreferenceStore.getInstance().putString2( PrefKeys.TRENDING_DATA_KEY, json);
            PreferenceStore.getInstance().putInt2( PrefKeys.TRENDING_VERSION_KEY, newVersion);
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    /**
     * Builds the top 100 playlist of the current country, or a default one when no country matches.
     * @param regions countries with their top 100 playlists
     * @return top 100 PlaylistInfo
     */
    private PlaylistInfo buildRegionPlaylist(ArrayList<CountryInfo> regions){
        // The loop does not stop at a match, so when country codes repeat, the last matching entry
        // wins.
        PlaylistInfo playlistInfo = null;
        try {
            String regionIso = CountryManager.getInstance().getCountry();
            //iterates over all regions and searches only the current region
            if (regionIso != null) {
                for (CountryInfo countryInfo : regions) {
                    // Country codes are compared ignoring case. A null regions list or a null code
                    // throws, is logged and ends the search, which keeps any earlier match or
                    // leaves the default below.
                    if (regionIso.equalsIgnoreCase(countryInfo.getCode().toLowerCase())){
                        playlistInfo = new PlaylistInfo();
                        playlistInfo.setTitle(countryInfo.getTitle());
                        playlistInfo.setPlaylistId(countryInfo.getPlaylistId());
                        playlistInfo.setImageUrl(DEFAULT_LOCAL_PLAYLIST_IMAGE);
                    }
                }
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
        if(playlistInfo==null) {
            //Default playlist when no country matched
            playlistInfo = new PlaylistInfo();
            playlistInfo.setTitle("TOP 100");
            playlistInfo.setPlaylistId("");
            playlistInfo.setImageUrl(DEFAULT_LOCAL_PLAYLIST_IMAGE);
        }
        return playlistInfo;
    }

    public ArrayList<PlaylistInfo> getPlaylists() {
        return playlists;
    }

    public void setListener(TrendingListener listener) {
        this.listener = listener;
    }
}
