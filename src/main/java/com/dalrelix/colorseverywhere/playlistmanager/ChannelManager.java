/*
 * Holds one shared list of ChannelItem objects built from a playlist-items response, and starts
 * background fetches of a channel's videos. parseChannels turns each response entry into a
 * ChannelItem, storing the channel id through setDuration, and appends the batch to the shared
 * list. fetchChannelVideos later reads that id back through getDuration to request the channel's
 * videos, and getChannelNameById matches on it too. Every caller of getInstance sees the same
 * list, which only clearChannels empties and only setChannels replaces.
 */
package com.dalrelix.colorseverywhere.playlistmanager;

import android.os.Handler;
import android.os.Message;

import com.dalrelix.colorseverywhere.login.SearchManager2;
import com.dalrelix.colorseverywhere.login.YouTubeAccountManager;
import com.dalrelix.colorseverywhere.model.YouTubeFile;
import com.dalrelix.colorseverywhere.model.youtubev3.StartFetchPlaylistListV3;
import com.dalrelix.colorseverywhere.networking.NetworkExecutors;
import com.dalrelix.colorseverywhere.networking.response.PlaylistItemsResponse;
import com.dalrelix.colorseverywhere.util.ErrorLogger;

import java.util.ArrayList;

public class ChannelManager {

    private static ChannelManager instance;

    private ArrayList<ChannelItem> channels = new ArrayList<ChannelItem>();

    /**
     * Creates the manager on the first call; later calls return that same object with the channels
     * it has gathered so far.
     */
    public static ChannelManager getInstance() {
        if (instance == null) {
            instance = new ChannelManager();
        }
        return instance;
    }

    /**
     * The returned count equals the number of items appended. An entry that throws while being
     * read, for instance one with no contentDetails, is logged and skipped, so 5 entries with one
     * such gap give 4.
     */
    public int parseChannels(PlaylistItemsResponse playlistItemsResponse) {
        int itemsFound = 0;
        ArrayList<ChannelItem> cs = new ArrayList<ChannelItem>();
        try {
            for (final PlaylistItemsResponse.PlaylistEntry item : playlistItemsResponse.getItems()) {
                try {
                    // Each setter receives a differently named value: the channel id goes to
                    // duration, the publish date to author, the total item count to thumbnail, the
                    // default thumbnail URL to description and the entry id to date. Other methods
                    // read them back under those names.
                    String vid = item.getSnippet().getResourceId().getChannelId();
                    String title = item.getSnippet().getTitle();
                    String data = item.getSnippet().getPublishedAt();
                    String video = item.getContentDetails().getTotalItemCount();
                    String descr = item.getSnippet().getThumbnails().getDefaultThumbnail().getUrl();

                    ChannelItem channelItem = new ChannelItem();
                    channelItem.setTitle(title);
                    channelItem.setDescription(descr);
                    channelItem.setDuration(vid);
                    channelItem.setAuthor(data);
                    channelItem.setThumbnail(video);
                    channelItem.setDate(item.getId());
                    cs.add(channelItem);
                    itemsFound++;
                }
                catch (Exception e) {
                    ErrorLogger.logException(e);
                }
            }
        }
        catch (Exception e) {
            ErrorLogger.logException(e);
        }
        // Runs even when iterating the items failed part way, so entries built before the failure
        // are kept; there is no duplicate check, so parsing the same response twice lists each
        // channel twice.
        addChannels(cs);
        return itemsFound;
    }

    public void addChannels(ArrayList<ChannelItem> chs) {
        getChannels().addAll(chs);
    }

    public void clearChannels() {
        getChannels().clear();
    }

    /**
     * Appends the fetched videos to the channel, so repeated calls add the same videos again. A
     * null result sends an empty message.
     */
    public void fetchChannelVideos(final ChannelItem channel, final Handler handler) {
        // Both branches send msgComplete, so the receiver must check obj for null to tell an empty
        // fetch from a filled one.
        StartFetchPlaylistListV3.FinishFetchPlaylistListV3 fetchCallback = new StartFetchPlaylistListV3.FinishFetchPlaylistListV3() {
            @Override
            public void callback(ArrayList<YouTubeFile> obj) {
                if (obj != null) {
                    channel.getVideos().addAll(obj);
                    Message msg = new Message();
                    msg.what = YouTubeAccountManager.msgComplete;
                    msg.obj = obj;
                    handler.sendMessage(msg);
                } else {
                    handler.sendEmptyMessage(YouTubeAccountManager.msgComplete);
                }
            }
        };
        StartFetchPlaylistListV3 downloader = new StartFetchPlaylistListV3(StartFetchPlaylistListV3.FetchType.CHANNEL, channel.getDuration(), SearchManager2.getInstance().getSearchApiKey(), 300,
                fetchCallback);
        // The fetch runs on the shared network executor and this method does not wait for it; the
        // callback above delivers the result later.
        downloader.executeOnExecutor(NetworkExecutors.THREAD_POOL_EXECUTOR);
    }

    public ArrayList<ChannelItem> getChannels() {
        return channels;
    }

    /**
     * Replaces the list object itself, so later adds and clears act on the caller's list.
     */
    public void setChannels(ArrayList<ChannelItem> channels) {
        this.channels = channels;
    }

    /**
     * Compares the id case-insensitively with each item's duration, which holds the channel id
     * from parseChannels, and returns the first match's date, which parseChannels filled with the
     * entry id. Gives null when nothing matches or when id is null; an item whose duration is null
     * throws.
     */
    public String getChannelNameById(String id) {
        String name = null;
        for (ChannelItem channelItem : channels) {
            if (channelItem.getDuration().equalsIgnoreCase(id)) {
                name = channelItem.getDate();
                break;
            }
        }
        return name;
    }
}
