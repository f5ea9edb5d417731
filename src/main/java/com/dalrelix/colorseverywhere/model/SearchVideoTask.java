/*
 * Looks up one video by id, builds a YouTubeVideo from the reply, and when one is found plays it
 * as a one-item queue. doInBackground formats the search URL from the API key, the field list and
 * the id. It cuts title, channel, duration and view count out of the raw JSON text by string
 * offsets, and sets the favorite flag when PlaylistDatabase has the video cached. onPostExecute
 * hides the progress shown in onPreExecute. When found is set it adds the item to history,
 * switches to the player tab and starts playback.
 */
package com.dalrelix.colorseverywhere.model;

import com.dalrelix.colorseverywhere.login.GuiManager;
import com.dalrelix.colorseverywhere.login.PlayerManager;
import com.dalrelix.colorseverywhere.login.PlaylistDatabase;
import com.dalrelix.colorseverywhere.login.PlaylistQueue;
import com.dalrelix.colorseverywhere.login.SearchManager2;
import com.dalrelix.colorseverywhere.ui.list.HistoryFragment;
import com.dalrelix.colorseverywhere.model.youtubev3.YouTubeSearchV3;
import com.dalrelix.colorseverywhere.networking.HttpClient;
import com.dalrelix.colorseverywhere.networking.NetworkExecutors;
import com.dalrelix.colorseverywhere.util.ErrorLogger;
import com.dalrelix.colorseverywhere.util.TimeUtils;

import java.util.ArrayList;

public class SearchVideoTask extends NetworkExecutors<Void, Void, Void> {
    private String videoId;
    private ArrayList<YouTubeFile> results;
    private boolean found = false;

    public SearchVideoTask(String videoId){
        this.videoId = videoId;
    }

    @Override
    protected void onPreExecute() {
        GuiManager.getInstance().showProgress();
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            results = new ArrayList<>();

            String url = String.format(YouTubeSearchV3.YOU_TUBE_SEARCH_VIDEO, SearchManager2.getInstance().getSearchApiKey(),
                    YouTubeSearchV3.YOU_TUBE_SEARCH_VIDEO_Fields, videoId);
            String searchResult = HttpClient.getInstance().fetchText(url);
            // Each field stays null if its own extraction throws, and the remaining fields are
            // still tried.
            String title=null, author=null, duration=null, viewCount=null;
            String baseUrl = "http://www.youtube.com/watch?v=%s&amp;feature=youtube_gdata";
            try {
                // 10 is the length of "title": " so the cut starts at the value. The value ends at
                // the next ", and escape backslashes are then removed.
                title = searchResult.substring(searchResult.indexOf("\"title\": \"") + 10);
                title = title.substring(0, title.indexOf("\","));
                title = title.replace("\\", "");
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            try {
                // 17 is the length of "channelTitle": " and the value ends at the next quote.
                author = searchResult.substring(searchResult.indexOf("\"channelTitle\": \"") + 17);
                author = author.substring(0, author.indexOf("\""));
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            try {
                // 13 skips "duration": " and the ISO duration text found there is converted by
                // TimeUtils.
                duration = searchResult.substring(searchResult.indexOf("\"duration\": \"") + 13);
                duration = duration.substring(0, duration.indexOf("\""));
                duration = TimeUtils.isoDurationToSecondsText(duration);
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            try {
                // 14 skips "viewCount": " and the number is kept as text.
                viewCount = searchResult.substring(searchResult.indexOf("\"viewCount\": \"") + 14);
                viewCount = viewCount.substring(0, viewCount.indexOf("\""));
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }

            String feedUrl = String.format(baseUrl, videoId);
            try {
                YouTubeFile yf = new YouTubeVideo(videoId, title, feedUrl, author,
                        duration, viewCount);
                if (PlaylistDatabase.getInstance().isVideoCached(yf)) {
                    // Sets the favorite flag to 1 for a video that PlaylistDatabase reports as
                    // cached.
                    yf.setIsInFavorite(1);
                }
                results.add(yf);
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            // An unknown or deleted id answers without a title: nothing is queued.
            found = title != null;
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
        return null;
    }

    @Override
    protected void onCancelled() {
        GuiManager.getInstance().hideProgress();
    }

    @Override
    protected void onPostExecute(Void result) {
        try {
            GuiManager.getInstance().hideProgress();
            if(found) {
                YouTubeFile item = results.get(0);
                HistoryFragment.getInstance().addFile(item);
                // The steps run in order: history, repeat flag, tab, an unshuffled queue holding
                // the single result at index 0, then playback of that same item.
                PlayerManager.getInstance().setRepeatFlag(true);
                GuiManager.getInstance().setTabState(GuiManager.PLAYER_TAB);
                PlaylistQueue.getInstance().setShuffled(false);
                PlaylistQueue.getInstance().setQueue(results, 0);
                PlayerManager.getInstance().playFile(item);
            }
        }catch (Exception ignored){}
    }
}
