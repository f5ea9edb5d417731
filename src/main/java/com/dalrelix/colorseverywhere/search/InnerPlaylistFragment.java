/*
 * Shows the videos of one YouTube playlist or channel, fetched through YouTubeSearchV3, and lets
 * the user play them, copy them into a local playlist and subscribe to the channel.
 * onActivityCreated restores the ids and flags from the arguments or the saved state and sets up
 * the buttons. fetchItems then starts a request whose result comes back to the handler, which
 * fills the shared videos list, builds the adapter and marks loading as finished. The isFinished
 * flag gates both buttons, and the videos list feeds playback, the menu actions and playlist
 * creation. Subscribe actions hide the list while YouTubeAccountManager works and show it again in
 * its callbacks.
 */
package com.dalrelix.colorseverywhere.search;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalrelix.colorseverywhere.R;
import com.dalrelix.colorseverywhere.adapter.VideoListAdapter2;
import com.dalrelix.colorseverywhere.login.GuiManager;
import com.dalrelix.colorseverywhere.login.PlayerManager;
import com.dalrelix.colorseverywhere.login.PlaylistDatabase;
import com.dalrelix.colorseverywhere.login.PlaylistQueue;
import com.dalrelix.colorseverywhere.login.SearchManager2;
import com.dalrelix.colorseverywhere.login.SearchManager3;
import com.dalrelix.colorseverywhere.login.ServerManager;
import com.dalrelix.colorseverywhere.login.StoragePaths;
import com.dalrelix.colorseverywhere.login.YouTubeAccountManager;
import com.dalrelix.colorseverywhere.ui.list.HistoryFragment;
import com.dalrelix.colorseverywhere.model.Playlist;
import com.dalrelix.colorseverywhere.model.YouTubeFile;
import com.dalrelix.colorseverywhere.model.youtubev3.YouTubeSearchV3;
import com.dalrelix.colorseverywhere.playlistmanager.PlaylistManager;
import com.dalrelix.colorseverywhere.util.AppUtils;
import com.tuyenmonkey.mkloader.MKLoader;

import java.util.ArrayList;

/**
 * Implements the adapter's click listener, so taps on rows arrive at onItemClick.
 */
public class InnerPlaylistFragment extends Fragment implements VideoListAdapter2.ItemClickListener {

    /**
     * Bundle keys used for both the arguments and the saved state. The private ones are written
     * only in onSaveInstanceState within this class.
     */
    public static String PLAYLIST_ID_KEY = "PLAYLIST_ID_KEY";
    private static String IS_PLAYLIST_ADDED_KEY = "IS_PLAYLIST_ADDED_KEY";
    private static String IS_FINISHED_KEY = "IS_FINISHED_KEY";
    private static String ADD_AS_PLAYLIST_KEY = "ADD_AS_PLAYLIST_KEY";
    public static String PLAYLIST_TITLE_KEY = "PLAYLIST_TITLE_KEY";
    public static String PLAYLIST_VIDEO_NUMBER_KEY = "PLAYLIST_VIDEO_NUMBER_KEY";
    public static String PLAYLIST_FIRST_VIDEO_KEY = "PLAYLIST_FIRST_VIDEO_KEY";
    public static String CHANNEL_ITEM_KEY = "CHANNEL_ITEM_KEY";
    public static String CURRENT_VIEW_KEY = "CURRENT_VIEW_KEY";
    /**
     * Id of the playlist or channel to load, chosen by listType; fetchItems calls equals on it, so
     * it must be set by the time onActivityCreated ends.
     */
    private String playlistId;
    private String playlistTitle;
    /**
     * firstVideoId and videoNumber are passed on only when a playlist is fetched, not a channel.
     */
    private String firstVideoId;
    private int videoNumber;
    private boolean isPlaylistAdded = false;
    private boolean isFinished = false;
    /**
     * The channel passed to YouTubeAccountManager by subscribe and unsubscribe.
     */
    private YouTubeFile channelItem;
    /**
     * Chooses which fetch runs and whether the subscribe button may be shown.
     */
    private SearchManager3.SearchOrder listType;

    private RecyclerView recyclerView;
    private VideoListAdapter2 adapter;
    private RelativeLayout addPlaylistHeader;
    private Button addPlaylistButton;
    private Button subscribeButton;

    private TextView emptyText;
    private MKLoader progressBar;

    /**
     * The stored playlist created by the add button, kept and saved so a later click can delete
     * exactly that record.
     */
    private Playlist playlist;
    /**
     * The loaded items; the adapter, the play queue, the menu actions and playlist creation all
     * read this same list.
     */
    private ArrayList<YouTubeFile> videos;

    public static InnerPlaylistFragment newInstance() {
        return new InnerPlaylistFragment();
    }

    /**
     * Nullable values are written only when set, while videoNumber and both flags are always
     * written. onActivityCreated reads them back with containsKey checks, so an absent key leaves
     * playlistId, playlistTitle, firstVideoId and listType unchanged and sets channelItem and
     * playlist to null. The fetched videos are not saved, so a recreated fragment fetches again.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            if (playlistId != null)
                outState.putString(PLAYLIST_ID_KEY, playlistId);
            if (playlistTitle != null)
                outState.putString(PLAYLIST_TITLE_KEY, playlistTitle);
            if (firstVideoId != null)
                outState.putString(PLAYLIST_FIRST_VIDEO_KEY, firstVideoId);
            outState.putInt(PLAYLIST_VIDEO_NUMBER_KEY, videoNumber);
            if (channelItem != null)
                outState.putParcelable(CHANNEL_ITEM_KEY, channelItem);
            if (listType != null)
                outState.putSerializable(CURRENT_VIEW_KEY, listType);
            outState.remove(IS_PLAYLIST_ADDED_KEY);
            outState.remove(IS_FINISHED_KEY);
            outState.putBoolean(IS_PLAYLIST_ADDED_KEY, isPlaylistAdded);
            outState.putBoolean(IS_FINISHED_KEY, isFinished);
            if (playlist != null)
                outState.putParcelable(ADD_AS_PLAYLIST_KEY, playlist);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                  ViewGroup container,
                  Bundle savedInstanceState) {
        return inflater.inflate(R.layout.inner_playlist_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
    }

    private void bindViews(View view) {
        recyclerView = view.findViewById(R.id.inner_playlist_recyclerview);
        emptyText = view.findViewById(R.id.inner_playlist_empty_text);
        addPlaylistHeader = view.findViewById(R.id.add_playlist_header);
        progressBar = view.findViewById(R.id.playlist_progressbar);
        addPlaylistButton = view.findViewById(R.id.playlist_fragment_add_playlist);
        subscribeButton = view.findViewById(R.id.playlist_fragment_subscribe_button);
    }

    // Reads the arguments or the saved state, then sets up the buttons and starts loading
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A null bundle means a new fragment, which reads its arguments, so they must have been
        // set. After recreation the saved bundle is read with the same keys and defaults.
        if (savedInstanceState == null) {
            if (getArguments().containsKey(PLAYLIST_ID_KEY)) {
                playlistId = getArguments().getString(PLAYLIST_ID_KEY);
            }
            if (getArguments().containsKey(PLAYLIST_TITLE_KEY)) {
                playlistTitle = getArguments().getString(PLAYLIST_TITLE_KEY);
            }
            if (getArguments().containsKey(PLAYLIST_FIRST_VIDEO_KEY)) {
                firstVideoId = getArguments().getString(PLAYLIST_FIRST_VIDEO_KEY);
            }
            // Defaults to 0 when the key is absent.
            videoNumber = getArguments().getInt(PLAYLIST_VIDEO_NUMBER_KEY, 0);
            if (getArguments().containsKey((CHANNEL_ITEM_KEY))) {
                channelItem = getArguments().getParcelable(CHANNEL_ITEM_KEY);
            } else channelItem = null;
            if (getArguments().containsKey(CURRENT_VIEW_KEY)) {
                listType = (SearchManager3.SearchOrder) getArguments().getSerializable(CURRENT_VIEW_KEY);
            }
            isPlaylistAdded = getArguments().getBoolean(IS_PLAYLIST_ADDED_KEY, false);
            isFinished = getArguments().getBoolean(IS_FINISHED_KEY, false);
            if (getArguments().containsKey((ADD_AS_PLAYLIST_KEY))) {
                playlist = getArguments().getParcelable(ADD_AS_PLAYLIST_KEY);
            } else playlist = null;

        } else {
            if (savedInstanceState.containsKey(PLAYLIST_ID_KEY)) {
                playlistId = savedInstanceState.getString(PLAYLIST_ID_KEY);
            }
            if (savedInstanceState.containsKey(PLAYLIST_TITLE_KEY)) {
                playlistTitle = savedInstanceState.getString(PLAYLIST_TITLE_KEY);
            }
            if (savedInstanceState.containsKey(PLAYLIST_FIRST_VIDEO_KEY)) {
                firstVideoId = savedInstanceState.getString(PLAYLIST_FIRST_VIDEO_KEY);
            }
            videoNumber = savedInstanceState.getInt(PLAYLIST_VIDEO_NUMBER_KEY, 0);
            if (savedInstanceState.containsKey(CHANNEL_ITEM_KEY)) {
                channelItem = savedInstanceState.getParcelable(CHANNEL_ITEM_KEY);
            } else channelItem = null;
            if (savedInstanceState.containsKey(CURRENT_VIEW_KEY)) {
                listType = (SearchManager3.SearchOrder) savedInstanceState.getSerializable(CURRENT_VIEW_KEY);
            }
            isPlaylistAdded = savedInstanceState.getBoolean(IS_PLAYLIST_ADDED_KEY, false);
            isFinished = savedInstanceState.getBoolean(IS_FINISHED_KEY, false);
            if (savedInstanceState.containsKey(ADD_AS_PLAYLIST_KEY)) {
                playlist = savedInstanceState.getParcelable(ADD_AS_PLAYLIST_KEY);
            } else playlist = null;
        }
        // updateButtons runs first, so it sees the restored listType and isPlaylistAdded before
        // fetchItems clears the list and starts loading.
        updateButtons();
        fetchItems();
    }

    private void updateButtons() {
        if (SearchManager2.getInstance().getApiVersion() == SearchManager2.ApiVersion.V3) {
            subscribeButton.setVisibility(View.VISIBLE);
        }
        // videos is null on first creation, so both buttons start disabled until the handler
        // enables them.
        if (videos != null && videos.size() != 0) {
            addPlaylistButton.setEnabled(true);
            subscribeButton.setEnabled(true);
        } else {
            addPlaylistButton.setEnabled(false);
            subscribeButton.setEnabled(false);
        }
        addPlaylistButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks made before the first fetch result arrives are ignored.
                if (isFinished) {
                    togglePlaylist();
                }
            }
        });
        subscribeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isFinished) {
                    onSubscribeClick();
                }
            }
        });
        // This decides the final visibility. The button is hidden for playlist lists, when the
        // server hides login, or when no account is signed in, whatever the API-version check
        // above set.
        if (listType == SearchManager3.SearchOrder.PLAYLISTS || ServerManager.getInstance().isLoginHidden() ||
                    !YouTubeAccountManager.getInstance().isLoggedIn()) {
            subscribeButton.setVisibility(View.GONE);
        } else {
            subscribeButton.setVisibility(View.VISIBLE);
        }
        // A restored added state shows the remove label, so the next click deletes the playlist.
        if (isPlaylistAdded) {
            addPlaylistButton.setText(getString(R.string.remove_playlist));
        }
    }



    private void fetchItems() {
        // Detaching the old adapter empties the list while the new request runs.
        if (recyclerView != null && recyclerView.getAdapter() != null) recyclerView.setAdapter(null);
        setLoading(true);
        // A request starts only for a non-empty id with listType PLAYLISTS or CHANNELS. Otherwise
        // no result reaches the handler and the loader stays visible.
        if (!playlistId.equals("")) {
            YouTubeSearchV3 youtube = new YouTubeSearchV3(handler);
            if (listType == SearchManager3.SearchOrder.PLAYLISTS) {
                youtube.startFetchPlaylistItems(playlistId, firstVideoId, videoNumber);
            } else if (listType == SearchManager3.SearchOrder.CHANNELS) {
                youtube.startFetchChannelItems(playlistId);
            }
        }
    }


    /**
     * Receives the fetch result and treats a non-null obj as the ArrayList of YouTubeFile items.
     * The work is posted to the UI thread through the activity held by GuiManager, because it
     * touches views.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(final Message message) {
            GuiManager.getInstance().getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // A null result, or no activity, shows the empty text instead of a list.
                    if (message.obj != null && GuiManager.getInstance().getActivity() != null) {
                        videos = (ArrayList) message.obj;
                        showList();
                    } else {
                        emptyText.setVisibility(View.VISIBLE);
                    }
                    setLoading(false);
                    // Set whether or not items arrived, so the buttons' click handlers stop
                    // ignoring clicks. Whether the buttons are enabled still depends on a
                    // non-empty list.
                    isFinished = true;
                    if (videos == null || videos.size() == 0) {
                        addPlaylistButton.setEnabled(false);
                        subscribeButton.setEnabled(false);
                    } else {
                        addPlaylistButton.setEnabled(true);
                        subscribeButton.setEnabled(true);
                    }
                }
            });


        }
    };

    private void showList() {
        // Returns without change while the view is gone, the context is detached or no result has
        // arrived.
        if (recyclerView == null || videos == null || getContext() == null) {
            return;
        }
        adapter = new VideoListAdapter2(getActivity(), videos, VideoListAdapter2.ListType.SEARCH, false, this);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(recyclerView.getContext());
        // The 1 is the vertical orientation constant, so a divider is drawn between rows.
        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), 1));
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
        setAddHeaderVisibility(View.VISIBLE);
    }

    private void setAddHeaderVisibility(int visibility) {
        if (addPlaylistHeader != null) {
            addPlaylistHeader.setVisibility(visibility);
        }
    }

    @Override
    public void onItemClick(YouTubeFile videoItem, int position) {
        // Items without an id are ignored. The whole loaded list becomes the queue, starting at
        // the tapped position, and the player tab is shown before playback begins.
        if (videoItem.getId() != null) {
            PlayerManager.getInstance().disableShuffle(false);
            HistoryFragment.getInstance().addFile(videoItem);
            PlaylistQueue.getInstance().setQueue(videos, position);
            PlayerManager.getInstance().setRepeatFlag(true);
            GuiManager.getInstance().setTabState(GuiManager.PLAYER_TAB);
            PlayerManager.getInstance().playFile(videoItem);
        }
    }

    private void setLoading(boolean loading) {
        if (progressBar != null) {
            if (loading) progressBar.setVisibility(View.VISIBLE);
            else progressBar.setVisibility(View.GONE);
        }
    }


    /**
     * Called by outside code with the chosen context-menu item. Matching is done on the title
     * text, so the titles must equal these strings exactly. The target row is the adapter's
     * context position, so the adapter and videos must already exist.
     */
    public void onMenuItemSelected(MenuItem item) {
        switch (item.getTitle().toString()) {
            case "Add to Now Playing":
                // Nothing is queued while a top-100 video is playing.
                if(!PlayerManager.getInstance().isTop100Video()){
                    PlaylistQueue.getInstance().addToQueue(videos.get(adapter.getContextPosition()));
                }
                break;
            case "Add to Playlist":
                GuiManager.getInstance().openAddToPlaylist(videos.get(adapter.getContextPosition()));
                break;
            case "Share":
                AppUtils.shareSong(getActivity(), videos.get(adapter.getContextPosition()));
                break;
            case "Delete Cached file":
                // Only a video that the database reports as cached is deleted.
                if(PlaylistDatabase.getInstance().isVideoCached(videos.get(adapter.getContextPosition()))) {
                    deleteCachedFile(videos.get(adapter.getContextPosition()));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Passes the video's image URL to StoragePaths.deleteFile, then clears the favorite flag and
     * that URL and saves the change. It then opens the playlist view by the video's id and redraws
     * the rows so their cached marker updates.
     */
    private void deleteCachedFile(YouTubeFile video) {
        StoragePaths.getInstance().deleteFile(video.getImageUrl());
        video.setIsInFavorite(0);
        video.setImageUrl("");
        PlaylistDatabase.getInstance().updateVideo(video);
        GuiManager.getInstance().openPlaylist(video.getId());
        if(adapter != null){
            adapter.refreshCachedState();
        }
    }


    /**
     * false hides the list with INVISIBLE, which keeps its layout space, shows the loader and
     * blocks subscribe clicks; true reverses all three. The change is posted through the
     * activity's UI thread, so callers need not be on it.
     */
    private void showContent(boolean isShowed) {
        GuiManager.getInstance().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isShowed) {
                    subscribeButton.setClickable(true);
                    recyclerView.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                } else {
                    subscribeButton.setClickable(false);
                    recyclerView.setVisibility(View.INVISIBLE);
                    progressBar.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Adds or removes the local copy depending on isPlaylistAdded. If a playlist with the same
     * title already exists, the duplicate dialog opens instead of adding. Otherwise a Playlist
     * with id 0 is inserted, and the returned object replaces it so a later delete uses the stored
     * record. It is then registered with PlaylistManager, and every loaded video is appended in
     * list order.
     */
    private void togglePlaylist() {
        if (isFinished && !isPlaylistAdded) {
            if (PlaylistManager.getInstance().containsPlaylistNamed(playlistTitle)) {
                showDuplicatePlaylistDialog();
            } else {
                isPlaylistAdded = true;
                playlist = new Playlist(0, playlistTitle, Playlist.DEFAULT_TYPE);
                playlist = PlaylistDatabase.getInstance().insertPlaylist(playlist);
                PlaylistManager.getInstance().addPlaylist(playlist);
                for (YouTubeFile item : videos) {
                    PlaylistManager.getInstance().addFileToPlaylist(playlist, item);
                }
                addPlaylistButton.setText(getString(R.string.remove_playlist));
            }
        } else if (isFinished && isPlaylistAdded) {
            isPlaylistAdded = false;
            addPlaylistButton.setText(getString(R.string.add_as_playlist));
            if (playlist != null) PlaylistManager.getInstance().deletePlaylist(playlist);
        }
    }

    /**
     * The list is hidden first and shown again by subscribe, unsubscribe or the sign-in callback.
     * When signed in, the current button label chooses the action: the subscribe label subscribes
     * and the unsubscribe label unsubscribes.
     */
    private void onSubscribeClick() {
        showContent(false);
        if (YouTubeAccountManager.getInstance().isLoggedIn()) {
            if (subscribeButton.getText().equals(getString(R.string.subscribe))) {
                subscribe();
            } else if (subscribeButton.getText().equals(getString(R.string.unsubscribe))) {
                unsubscribe();
            }
        } else {
            // When not signed in, sign-in runs first and its listener reports a check result. true
            // leads to subscribe(), and false only shows the content again.
            YouTubeAccountManager.getInstance().signIn(new SubscriptionCheckListener() {
                @Override
                public void onCheckResult(boolean isSubscribed) {
                    if (isSubscribed) {
                        subscribe();
                    } else {
                        showContent(true);
                    }
                }
            });
        }
    }

    /**
     * Sends channelItem to YouTubeAccountManager. An isInSubscriptions result shows a toast,
     * success flips the label to unsubscribe, and either result triggers a full playlist sync. The
     * content is shown again in every case.
     */
    private void subscribe() {
        YouTubeAccountManager.getInstance().subscribe(channelItem, new SubscribeCallback() {
            @Override
            public void onSubscribeResult(boolean isSubscribed, boolean isInSubscriptions) {
                if (isInSubscriptions) {
                    Toast.makeText(getActivity(), "Allready subscribed to the channel", Toast.LENGTH_SHORT).show();
                }
                if (isSubscribed) {
                    subscribeButton.setText(getString(R.string.unsubscribe));
                }
                if (isInSubscriptions || isSubscribed) {
                    YouTubeAccountManager.getInstance().syncAllPlaylists(null);
                }
                showContent(true);
            }
        });
    }

    private void unsubscribe() {
        YouTubeAccountManager.getInstance().unsubscribe(channelItem, new SubscribeCallback() {
            @Override
            public void onSubscribeResult(boolean isUnsubscribed, boolean isInSubscriptions) {
                // The label flips and the channels are synced only on success; the content is
                // restored either way.
                if (isUnsubscribed) {
                    subscribeButton.setText(getString(R.string.subscribe));
                    YouTubeAccountManager.getInstance().syncAllPlaylists(null);
                }
                showContent(true);
            }
        });
    }

    /**
     * Result of a subscribe or unsubscribe request passed to YouTubeAccountManager. In subscribe()
     * a true second flag shows the already-subscribed toast; unsubscribe() ignores it.
     */
    public interface SubscribeCallback {

        void onSubscribeResult(boolean isSubscribed, boolean isInSubscriptions);
    }

    /**
     * Listener passed to sign-in; its flag decides whether subscribe() follows.
     */
    public interface SubscriptionCheckListener {

        void onCheckResult(boolean isSubscribed);
    }

    /**
     * The dialog cannot be cancelled, so the user must choose Create New or Close, and Close does
     * nothing.
     */
    private void showDuplicatePlaylistDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setCancelable(false);
        alertDialog.setMessage(playlistTitle + " Playlist already exists");
        alertDialog.setPositiveButton(
                "Create New",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        boolean isPlaylistCreated = false;
                        int duplicateNameCounter = 1;
                        // Try "title (1)", "title (2)", ... until a free name is found
                        while (!isPlaylistCreated) {
                            String newPlaylistName = playlistTitle + " (" + duplicateNameCounter + ")";
                            // For example, with "Mix" and "Mix (1)" taken, the first pass fails,
                            // the counter becomes 2, and "Mix (2)" is created and filled the same
                            // way as in togglePlaylist.
                            if (!PlaylistManager.getInstance().containsPlaylistNamed(newPlaylistName)) {
                                isPlaylistAdded = true;
                                playlist = new Playlist(0, newPlaylistName, Playlist.DEFAULT_TYPE);
                                playlist = PlaylistDatabase.getInstance().insertPlaylist(playlist);
                                PlaylistManager.getInstance().addPlaylist(playlist);
                                for (YouTubeFile item : videos) {
                                    PlaylistManager.getInstance().addFileToPlaylist(playlist, item);
                                }
                                addPlaylistButton.setText(getString(R.string.remove_playlist));
                                isPlaylistCreated = true;
                            }
                            duplicateNameCounter += 1;
                        }
                    }
                });
        alertDialog.setNegativeButton("Close",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        AlertDialog alert = alertDialog.create();
        alert.show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws the rows on return so they match the current cache state.
        if (adapter != null) {
            adapter.refreshCachedState();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // progressBar is bound in bindViews, so this relies on the view having been created; any
        // loader left showing is hidden.
        if (progressBar.getVisibility() == View.VISIBLE) {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Lets other code redraw the cached markers; it does nothing before the first list is shown.
     */
    public void refresh() {
        if (adapter != null) {
            adapter.refreshCachedState();
        }
    }
}
