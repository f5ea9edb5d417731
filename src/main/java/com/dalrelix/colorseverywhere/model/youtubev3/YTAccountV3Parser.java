/*
 * Turns YouTube Data API v3 responses into the app's playlist and video models through independent
 * static methods. User playlists become Playlist entries; the channel's related playlists add
 * Favorites, Subscriptions and Uploads at the front and store their tokens; a playlist page yields
 * a next-page token and video ids; getVideoIdString joins such ids for a detail request whose
 * response becomes YouTubeFile items. Each method catches exceptions per item and for the whole
 * response, so malformed input yields a shorter or empty result instead of throwing.
 */
package com.dalrelix.colorseverywhere.model.youtubev3;

import android.text.TextUtils;

import com.dalrelix.colorseverywhere.login.PlaylistDatabase;
import com.dalrelix.colorseverywhere.login.PreferenceStore;
import com.dalrelix.colorseverywhere.login.YouTubeAccountManager;
import com.dalrelix.colorseverywhere.model.Playlist;
import com.dalrelix.colorseverywhere.model.YouTubeFile;
import com.dalrelix.colorseverywhere.model.YouTubeVideo;
import com.dalrelix.colorseverywhere.networking.response.ChannelListResponse;
import com.dalrelix.colorseverywhere.networking.response.ChannelListResponse.Channel.ChannelContentDetails.RelatedPlaylists;
import com.dalrelix.colorseverywhere.networking.response.DetailedVideoListResponse;
import com.dalrelix.colorseverywhere.networking.response.DetailedVideoListResponse.DetailedVideo;
import com.dalrelix.colorseverywhere.networking.response.DetailedVideoListResponse.DetailedVideo.DetailedVideoSnippet;
import com.dalrelix.colorseverywhere.networking.response.PlaylistPageResponse;
import com.dalrelix.colorseverywhere.networking.response.PlaylistPageResponse.PlaylistPageEntry;
import com.dalrelix.colorseverywhere.networking.response.TitleListResponse;
import com.dalrelix.colorseverywhere.networking.response.TitleListResponse.TitledItem;
import com.dalrelix.colorseverywhere.util.AndroidUtils;
import com.dalrelix.colorseverywhere.util.ErrorLogger;
import com.dalrelix.colorseverywhere.util.TimeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class YTAccountV3Parser {
    /**
     * Any exception, including a null response or items list, ends parsing and returns what was
     * built so far; a bad item is skipped without logging.
     */
    public static ArrayList<Playlist> parseUserPlaylists(TitleListResponse titleListResponse) {
        ArrayList<Playlist> playlists = new ArrayList<Playlist>();
        try {
            List<TitledItem> titleList = titleListResponse.getItems();
            for (TitledItem titled : titleList) {
                try {
                    String playlistToken = titled.getId();
                    String playlistName = titled.getSnippet().getTitle();
                    // A playlist titled Favorites is dropped here; parseUserNativePlaylists adds
                    // Favorites under its own tag.
                    if (playlistName.equals("Favorites")) {
                        continue;
                    }
                    Playlist playlist = new Playlist(playlistToken, playlistName, Playlist.TYPE_YOUTUBE);
                    playlists.add(playlist);
                } catch (Exception ex) {
                }
            }
        } catch (Exception ex) {
        }
        return playlists;
    }

    /**
     * Mutates the given list in place; with no channel item, get(0) throws before anything is
     * added and the exception is only logged.
     */
    public static void parseUserNativePlaylists(ChannelListResponse apiResponse, ArrayList<Playlist> playlists) {
        try {
            RelatedPlaylists relatedPlaylists = apiResponse.getItems().get(0).getContentDetails().getRelatedPlaylists();
            String uploadToken = relatedPlaylists.getUploads();
            YouTubeAccountManager.getInstance().setUploadToken(uploadToken);
            // Each insert at index 0 pushes earlier ones down, so the final order is Favorites,
            // Subscriptions, Uploads, then the user's playlists.
            Playlist uploads = new Playlist(YouTubeAccountManager.uploadPlaylistTag, "Uploads", Playlist.TYPE_YOUTUBE);
            playlists.add(0, uploads);

            Playlist subscriptions = new Playlist(YouTubeAccountManager.subscriptionsPlaylistTag, "Subscriptions", Playlist.TYPE_YOUTUBE);
            playlists.add(0, subscriptions);

            String favoritesToken = relatedPlaylists.getFavorites();
            YouTubeAccountManager.getInstance().setFavoritesToken(favoritesToken);
            Playlist favorites = new Playlist(YouTubeAccountManager.favoritesPlaylistTag, "Favorites", Playlist.TYPE_YOUTUBE);
            playlists.add(0, favorites);

            // Tokens are persisted only after all three entries were added; an earlier failure
            // skips this while tokens already set on the account manager stay set.
            PreferenceStore.getInstance().putString2("favorites_token_key", favoritesToken);
            PreferenceStore.getInstance().putString2("upload_token_key", uploadToken);
        } catch (Exception ex) {
            ErrorLogger.logError(ex);
        }
    }

    /**
     * Returns a map whose nextPageToken is an empty string when none is given and whose
     * videoIdsArray is always present, possibly empty.
     */
    public static HashMap<String, Object> parseUserPlaylistsResponse(PlaylistPageResponse apiResponse) {
        ArrayList<String> videoIdsArray = new ArrayList<String>();
        HashMap<String, Object> infoToReturn = new HashMap<String, Object>();
        try {
            String nextPageToken = apiResponse.getNextPageToken();
            if (!TextUtils.isEmpty(nextPageToken)) {
                infoToReturn.put("nextPageToken", nextPageToken);
            } else {
                infoToReturn.put("nextPageToken", "");
            }
            List<PlaylistPageEntry> items = apiResponse.getItems();
            for (PlaylistPageEntry item : items) {
                try {
                    String videoId = item.getSnippet().getResourceId().getVideoId();
                    // Entries without a video id are skipped; entries that throw are logged and
                    // skipped.
                    if (TextUtils.isEmpty(videoId)) {
                        continue;
                    }

                    videoIdsArray.add(videoId);
                } catch (Exception ex) {
                    ErrorLogger.logError(ex);
                }
            }
        } catch (Exception ex) {
            ErrorLogger.logError(ex);
        }
        infoToReturn.put("videoIdsArray", videoIdsArray);
        return infoToReturn;
    }

    /**
     * Private videos are skipped; a video already in the playlist database is reused as it is,
     * otherwise a YouTubeVideo is built from the snippet, with the ISO duration converted to
     * seconds text and a watch URL built from the id.
     */
    public static ArrayList<YouTubeFile> parseUserPlaylistsVideoResponse(DetailedVideoListResponse apiResponse) {
        ArrayList<YouTubeFile> videos = new ArrayList<YouTubeFile>();
        try {
            List<DetailedVideo> items = apiResponse.getItems();
            for (DetailedVideo item : items) {
                try {
                    DetailedVideoSnippet snippet = item.getSnippet();
                    String videoId = item.getId();
                    String title = snippet.getTitle();
                    if (title.equals("Private video")) {
                        continue;
                    }
                    YouTubeFile video = PlaylistDatabase.getInstance().getVideoById(videoId);
                    if (video == null) {
                        String author = snippet.getChannelTitle();
                        String thumbnail = snippet.getThumbnails().getDefaultThumbnail().getUrl();
                        String duration = item.getContentDetails().getDuration();
                        String viewCount = item.getStatistics().getViewCount();
                        // This id check runs after the other fields are read, so a missing
                        // thumbnail or statistics throws first and the item is logged and skipped.
                        if (AndroidUtils.isNullOrEmpty(videoId)) {
                            continue;
                        }

                        duration = TimeUtils.isoDurationToSecondsText(duration);
                        video = new YouTubeVideo(videoId, title, duration, author, thumbnail, viewCount, String.format("https://www.youtube.com/watch?v=%s", videoId), 0, "");
                    }
                    videos.add(video);
                } catch (Exception ex) {
                    ErrorLogger.logError(ex);
                }
            }
        } catch (Exception ex) {
            ErrorLogger.logError(ex);
        }
        return videos;
    }

    /**
     * Joins ids with commas, e.g. [a, b, c] gives "a,b,c"; an empty list, or a null one whose
     * iteration throws, gives "".
     */
    public static String getVideoIdString(ArrayList<String> ids) {
        String retVal = "";
        try {
            for (String id : ids) {
                try {
                    // Tests the built string rather than the position, so the first id, or any id
                    // after only empty ones, gets no leading comma.
                    if (AndroidUtils.isNullOrEmpty(retVal)) {
                        retVal += id;
                    } else {
                        retVal += String.format(",%s", id);
                    }
                } catch (Exception ex) {
                    ErrorLogger.logError(ex);
                }
            }
        } catch (Exception ex) {
            ErrorLogger.logError(ex);
        }
        return retVal;
    }
}
