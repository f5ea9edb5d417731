/*
 * Shows the videos of either one playlist or one channel in a list and starts playback from it. On
 * activity creation it restores the channel item and playlist from the saved state or, on first
 * creation, from the arguments, then picks the source type from whether a playlist is present. If
 * that source has no videos it creates a handler and starts a load; the handler hides the progress
 * loader, then builds the list on success or shows the no-results text otherwise. Item taps and
 * the shuffle button put the shown files into the shared queue and start the player.
 */
package com.dalrelix.colorseverywhere.playlistmanager;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalrelix.colorseverywhere.R;
import com.dalrelix.colorseverywhere.adapter.VideoListAdapter2;
import com.dalrelix.colorseverywhere.listener.VideoListListener;
import com.dalrelix.colorseverywhere.login.GoogleLoginManager;
import com.dalrelix.colorseverywhere.login.GuiManager;
import com.dalrelix.colorseverywhere.login.PlayerManager;
import com.dalrelix.colorseverywhere.login.PlaylistDatabase;
import com.dalrelix.colorseverywhere.login.PlaylistQueue;
import com.dalrelix.colorseverywhere.login.ServerManager;
import com.dalrelix.colorseverywhere.login.StoragePaths;
import com.dalrelix.colorseverywhere.login.YouTubeAccountManager;
import com.dalrelix.colorseverywhere.model.YouTubeVideo;
import com.dalrelix.colorseverywhere.ui.list.HistoryFragment;
import com.dalrelix.colorseverywhere.model.Playlist;
import com.dalrelix.colorseverywhere.model.RingtoneDialog;
import com.dalrelix.colorseverywhere.model.YouTubeFile;
import com.dalrelix.colorseverywhere.util.AppUtils;
import com.millennialmedia.internal.utils.EnvironmentUtils;
import com.tuyenmonkey.mkloader.MKLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * The fragment itself is passed three times to the adapter, as its click listener, shuffle
 * listener and list listener.
 */
public class PlaylistFragment2 extends Fragment implements VideoListListener, VideoListAdapter2.ItemClickListener, VideoListAdapter2.ShuffleListener {

    /* Member Variables */

    private RecyclerView playlistRecyclerView;
    private TextView noResultsTextView;
    private MKLoader progressBar;

    /**
     * Keys shared by the arguments bundle and the saved state; the channel and playlist keys are
     * public, so other classes can place those values in the arguments.
     */
    public static String channelItemKey = "CHANNEL_ITEM_KEY";
    private static String viewTypeKey = "VIEW_TYPE_KEY";
    public static String playlistItemKey = "PLAYLIST_ITEM_KEY";
    private VideoListAdapter2 adapter;

    private ChannelItem channelItem;
    private Playlist playlist;

    /**
     * Selects the source for getFiles and loadContent; onActivityCreated sets it to PLAYLIST
     * whenever a playlist is present and CHANNEL otherwise.
     */
    private SourceType viewType;
    private enum SourceType {
        CHANNEL,
        PLAYLIST
    }

    /**
     * Created only when content must be loaded, so it stays null when the source already has
     * videos; it receives the result of the load.
     */
    private Handler handler;

    /* Initialization */

    public static PlaylistFragment2 newInstance() {
        PlaylistFragment2 fragment = new PlaylistFragment2();
        return fragment;
    }

    /**
     * Only non-null fields are stored, so a fragment showing a channel restores with no playlist
     * and is treated as a channel again.
     */
    @Override public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);

        if(outState != null){
            if(channelItem != null) outState.putParcelable(channelItemKey, channelItem);
            if(playlist != null) outState.putParcelable(playlistItemKey, playlist);
            if(viewType != null) outState.putSerializable(viewTypeKey, viewType);
        }
    }

    @Override public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState){
        // Inflated without a parent, so layout parameters on the layout's root are not taken from
        // the container.
        return layoutInflater.inflate(R.layout.youtube_playlist_fragment, null);
    }

    @Override public void onActivityCreated(Bundle savedState){
        super.onActivityCreated(savedState);

        // On first creation the values come from the arguments, which the caller must set before
        // the fragment is attached, since getArguments is used without a null check.
        if(savedState == null){

            // Retrieve Playlist

            if(getArguments().containsKey(channelItemKey))
                channelItem = getArguments().getParcelable(channelItemKey);
            if(getArguments().containsKey(playlistItemKey))
                playlist = getArguments().getParcelable(playlistItemKey);
            if(getArguments().containsKey(viewTypeKey))
                viewType = (SourceType) getArguments().getSerializable(viewTypeKey);
        } else{
            if(savedState.containsKey(channelItemKey))
                channelItem = savedState.getParcelable(channelItemKey);
            if(savedState.containsKey(playlistItemKey))
                playlist = savedState.getParcelable(playlistItemKey);
            if(savedState.containsKey(viewTypeKey))
                viewType = (SourceType) savedState.getSerializable(viewTypeKey);
        }

        // Setup View Type

        viewType = (playlist == null) ? SourceType.CHANNEL : SourceType.PLAYLIST;

        // Setup GUI Elements

        playlistRecyclerView = GuiManager.getInstance().getActivity().findViewById(R.id.youtube_playlist_listview);
        // Views are looked up in the activity returned by GuiManager, not in this fragment's own
        // inflated view.
        noResultsTextView = GuiManager.getInstance().getActivity().findViewById(R.id.youtube_playlist_no_results_textview);
        progressBar = GuiManager.getInstance().getActivity().findViewById(R.id.youtube_playlist_progress_bar);

        // Any exception here dismisses the fragment; for example a CHANNEL type with a null
        // channel item reaches setupRecyclerView, getFiles throws on the null item, and
        // PlaylistManager2 dismisses the fragment.
        try{
            if(viewType == SourceType.PLAYLIST){
                // The count is read again after loadContent, so if the database load filled the
                // playlist before returning, the list is built at once instead of waiting for the
                // handler.
                if(playlist.getVideoCount() == 0 ){
                    createHandler();
                    loadContent();
                }
                if(playlist.getVideoCount() != 0) setupRecyclerView();
            } else{
                if(channelItem != null && channelItem.getVideos().size() == 0){
                    createHandler();
                    loadContent();
                } else{
                    setupRecyclerView();
                }
            }
        } catch(Exception e1){
            PlaylistManager2.getInstance().dismissFragment();
        }

    }

    /* Data Loading */

    private void createHandler(){
        // The handler runs on the looper of the thread that calls onActivityCreated. Every message
        // hides the loader; only msgComplete with a non-null obj builds the list, and any other
        // result shows the no-results text.
        handler = new Handler(){
            @Override public void handleMessage(Message msg){
                progressBar.setVisibility(View.GONE);
                if(msg.what == YouTubeAccountManager.msgComplete){
                    if(msg.obj != null) setupRecyclerView();
                    else noResultsTextView.setVisibility(View.VISIBLE);
                } else noResultsTextView.setVisibility(View.VISIBLE);
            }
        };
    }

    /**
     * The database is tried first. Only if the playlist is still empty is a remote loader chosen
     * by the server login key: adsFlagE selects the YouTube account loader, adsFlagF the Google
     * sync, and any other key uses whichever account is logged in or has an access token. With
     * neither, the no-results text is shown and the method returns without showing the loader or
     * updating the adapter.
     */
    private void loadContent(){
        if(viewType == SourceType.PLAYLIST){
            // Attempt to load files from the database
            PlaylistManager3.getInstance().loadFiles(playlist);
            if(playlist.getVideoCount() == 0 ){
                if(ServerManager.getYoutubeLoginKey().equals(ServerManager.adsFlagE))
                    YouTubeAccountManager.getInstance().loadPlaylistVideos(playlist, handler, null);
                else if(ServerManager.getYoutubeLoginKey().equals(ServerManager.adsFlagF)){
                    GoogleLoginManager.getInstance().syncPlaylist(playlist, handler);
                } else{
                    if(YouTubeAccountManager.getInstance().isLoggedIn()) YouTubeAccountManager.getInstance().loadPlaylistVideos(playlist, handler, null);
                    else if(GoogleLoginManager.getInstance().hasAccessToken()) GoogleLoginManager.getInstance().syncPlaylist(playlist, handler);
                    else{
                        noResultsTextView.setVisibility(View.VISIBLE);
                        return;
                    }
                }
                progressBar.setVisibility(View.VISIBLE);
            }
        } else{
            // Channel videos are always fetched remotely, and the result arrives through the
            // handler.
            ChannelManager.getInstance().fetchChannelVideos(channelItem, handler);
            progressBar.setVisibility(View.VISIBLE);
        }
        // Acts only once an adapter exists.
        updateAdapterState();
    }

    @Override public void onVideosLoaded(List<YouTubeVideo> youtubeVideos){
    }

    /* RecyclerView */

    public void setupRecyclerView(){

        // RecyclerView

        adapter = new VideoListAdapter2(GuiManager.getInstance().getActivity(), getFiles(), VideoListAdapter2.ListType.YOUTUBE_PLAYLIST, true, this, this, this);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(EnvironmentUtils.getApplicationContext());
        // Divider orientation 1 is vertical, matching the vertical linear layout.
        playlistRecyclerView.addItemDecoration(new DividerItemDecoration(playlistRecyclerView.getContext(), 1));
        playlistRecyclerView.setLayoutManager(layoutManager);

        playlistRecyclerView.setAdapter(adapter);
        playlistRecyclerView.setVisibility(View.VISIBLE);

        // Adapter State

        updateAdapterState();
    }

    /* View Updates */

    public void refresh(boolean forceReload){

        // A forced reload rebuilds every cached playlist from the database before the adapter
        // refreshes its cached state; with no adapter yet, only the reload happens.
        if(forceReload){
            PlaylistManager3.getInstance().reloadAll();
        }

        if(adapter != null) adapter.refreshCachedState();

    }

    /* Event Listeners */

    @Override public void onViewHolderBound(RecyclerView.ViewHolder vHolder){
    }

    @Override public boolean onContextItemSelected(MenuItem item){
        // The target is the item at the position the adapter recorded for the context menu. Cases
        // match the menu title text exactly, so renaming a menu entry stops its case from running;
        // every item, known or not, returns true.
        YouTubeFile targetFile = adapter.getItems().get(adapter.getContextPosition());
        switch(item.getTitle().toString()){
            case "Add to Now Playing":
                // Not queued while the player is on a Top 100 video.
                if(!PlayerManager.getInstance().isTop100Video()) PlaylistQueue.getInstance().addToQueue(adapter.getItems().get(adapter.getContextPosition()));
                break;
            case "Delete Cached file":
                // Only files with the checked flag are removed, after which the whole list is
                // redrawn.
                if(targetFile.isChecked()){
                    removeFile(targetFile);
                    adapter.notifyDataSetChanged();
                }
                break;
            case "Get this Ringtone":
                new RingtoneDialog(targetFile);
                break;
            case "Share":
                AppUtils.shareSong(getContext(), targetFile);
                break;
        }
        return true;
    }

    /**
     * Deletes the stored file at the path kept in the image URL field, clears the favourite flag
     * and that field, writes the full row back, then opens the playlist for the file's id.
     */
    private void removeFile(YouTubeFile f){
        StoragePaths.getInstance().deleteFile(f.getImageUrl());
        f.setIsInFavorite(0);
        f.setImageUrl("");
        PlaylistDatabase.getInstance().updateVideoFull(f);
        GuiManager.getInstance().openPlaylist(f.getId());
    }

    void updateAdapterState(){
        // Shuffle is enabled only with two or more files: one file gives false, three give true.
        if(adapter != null && getFiles() != null){

            // Disable Shuffle button if there is only 1 file

            boolean showShuffle = (getFiles().size() >= 2);
            adapter.setShuffle(showShuffle);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * All shown files are queued starting at the tapped position, with shuffle off and repeat on,
     * before the tapped file is played.
     */
    @Override public void onItemClick(final YouTubeFile youTubeFile, final int position){

        // Save Recents

        HistoryFragment.getInstance().addFile(youTubeFile);

        // Set Queue

        PlayerManager.getInstance().disableShuffle(false);
        PlayerManager.getInstance().setRepeatFlag(true);
        GuiManager.getInstance().setTabState(GuiManager.PLAYER_TAB);
        PlaylistQueue.getInstance().setQueue(getFiles(), position);
        PlayerManager.getInstance().playFile(youTubeFile);
    }

    /**
     * Queues all shown files from index 0, turns shuffle on, then plays the file read from index 0
     * of the queue after enableShuffle, not from the shown list.
     */
    @Override public void onShuffleClick(){

        // Queue

        PlaylistQueue.getInstance().setQueue(getFiles(), 0);

        // Player

        PlayerManager.getInstance().enableShuffle(1, false, true);
        PlayerManager.getInstance().setRepeatFlag(true);
        GuiManager.getInstance().setTabState(GuiManager.PLAYER_TAB);
        PlayerManager.getInstance().playFile(PlaylistQueue.getInstance().getQueue().get(0));
    }

    /* Helper Methods */

    public ArrayList<YouTubeFile> getFiles(){
        // A null source object makes this throw, which inside onActivityCreated leads to the
        // fragment being dismissed.
        if(viewType == SourceType.PLAYLIST) return playlist.getFiles();
        else return channelItem.getVideos();
    }
}
