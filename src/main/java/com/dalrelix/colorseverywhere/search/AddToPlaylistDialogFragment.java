/*
 * Lets the user add either one video or a list of videos to a playlist from a dialog.
 * onCreateDialog reads the target mode and flags from the arguments, or from the saved bundle on
 * recreation. Each onResume rebuilds the row list and hands it to AddToPlaylistAdapter: local
 * playlists, an optional create-from-queue row and, when a YouTube token is present, the saved
 * YouTube playlists. The adapter calls back through OnPlaylistActionListener when a row or add
 * button is tapped. Those callbacks write through PlaylistManager, PlaylistDatabase or
 * YouTubeAccountManager and then close the dialog through GuiManager.
 */
package com.dalrelix.colorseverywhere.search;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalrelix.colorseverywhere.R;
import com.dalrelix.colorseverywhere.adapter.AddToPlaylistAdapter;
import com.dalrelix.colorseverywhere.login.AnalyticsManager;
import com.dalrelix.colorseverywhere.login.GuiManager;
import com.dalrelix.colorseverywhere.login.InterstitialAds;
import com.dalrelix.colorseverywhere.login.PlaylistDatabase;
import com.dalrelix.colorseverywhere.login.PlaylistQueue;
import com.dalrelix.colorseverywhere.login.YouTubeAccountManager;
import com.dalrelix.colorseverywhere.model.EmptyModel;
import com.dalrelix.colorseverywhere.model.ModelPlaceholder;
import com.dalrelix.colorseverywhere.model.Playlist;
import com.dalrelix.colorseverywhere.model.YouTubeFile;
import com.dalrelix.colorseverywhere.playlistmanager.PlaylistManager;
import com.dalrelix.colorseverywhere.playlistmanager.PlaylistManager2;
import com.dalrelix.colorseverywhere.playlistmanager.PlaylistManager3;
import com.dalrelix.colorseverywhere.util.AndroidUtils;
import com.dalrelix.colorseverywhere.util.AppUtils;
import com.dalrelix.colorseverywhere.util.ErrorLogger;

import java.util.ArrayList;

public class AddToPlaylistDialogFragment extends DialogFragment implements AddToPlaylistAdapter.OnPlaylistActionListener {


    /**
     * These keys serve both the fragment arguments and the saved-state bundle, so callers must put
     * their values under exactly these names.
     */
    public static String bundleFileKey = "YOUTUBE_FILE_KEY";
    public static String bundlePlaylistKey = "YOUTUBE_PLAYLIST_KEY";
    public static String bundleFavoritesKey = "IS_FAVORITES_KEY";
    public static String bundleAddedFromPlayerKey = "IS_ADDED_FROM_PLAYER_KEY";
    public static String bundleShowCreateFullPlaylistKey = "SHOW_CREATE_FULL_PLAYLIST_KEY";
    /**
     * TARGET_SINGLE has no initializer and so is 0, which is also the default of targetMode; a
     * dialog started with neither file key therefore runs in single mode with singleFile left
     * null.
     */
    private static int TARGET_SINGLE;
    private static int TARGET_MULTIPLE = 1;
    /**
     * Id of the synthetic create-from-queue row built in loadPlaylistRows; onPlaylistTapped
     * recognizes that row by this id together with its localized name.
     */
    public final static int CREATE_FULL_PLAYLIST_ID = 999999998;
    private RecyclerView playlistRecyclerView;

    private AddToPlaylistAdapter playlistAdapter;

    private YouTubeFile singleFile;

    /**
     * Holds mixed row objects: one EmptyModel first, Playlist rows, and a ModelPlaceholder before
     * any saved YouTube playlists.
     */
    private ArrayList<Object> playlistRows;

    private ArrayList<YouTubeFile> selectedFiles;

    /**
     * Either TARGET_SINGLE or TARGET_MULTIPLE; decides whether singleFile or selectedFiles is what
     * the tap handlers add.
     */
    private int targetMode;

    /**
     * When true, a favorites add uses the now-playing file instead of singleFile, and dismissal
     * uses the now-playing variant of the GuiManager calls.
     */
    private boolean isFavorites = false;

    private boolean showCreateFullPlaylist = false;

    private boolean addedFromPlayer = false;

    /**
     * No arguments are set here, so callers must call setArguments before showing; on a fresh
     * start onCreateDialog calls getArguments() without a null check.
     */
    public static AddToPlaylistDialogFragment newInstance() {
        AddToPlaylistDialogFragment fragment = new AddToPlaylistDialogFragment();

        return fragment;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Booleans are written only when true; on restore a missing key leaves the field at its
        // false default, which gives the same result.
        if (outState != null) {
            if (this.singleFile != null) {
                outState.putParcelable(bundleFileKey, singleFile);
            }
            if (this.selectedFiles != null) {
                outState.putParcelableArrayList(bundlePlaylistKey, selectedFiles);
            }
            if (this.isFavorites) {
                outState.putBoolean(bundleFavoritesKey, this.isFavorites);
            }
            if (this.addedFromPlayer) {
                outState.putBoolean(bundleAddedFromPlayerKey, this.addedFromPlayer);
            }

            if (this.showCreateFullPlaylist) {
                outState.putBoolean(bundleShowCreateFullPlaylistKey, this.showCreateFullPlaylist);
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Fresh start reads the bundle from getArguments(); recreation reads the saved bundle. Both branches
        // must check the same keys.
        if (savedInstanceState == null) {
            // The list key is read after the file key, so if both are present targetMode ends as
            // TARGET_MULTIPLE while singleFile is still set.
            if (getArguments().containsKey(bundleFileKey)) {
                singleFile = getArguments().getParcelable(bundleFileKey);
                targetMode = TARGET_SINGLE;
            }
            if (getArguments().containsKey(bundlePlaylistKey)) {
                selectedFiles = getArguments().getParcelableArrayList(bundlePlaylistKey);
                targetMode = TARGET_MULTIPLE;
            }
            if (getArguments().containsKey(bundleFavoritesKey)) {
                isFavorites = getArguments().getBoolean(bundleFavoritesKey, false);
            }
            if (getArguments().containsKey(bundleShowCreateFullPlaylistKey)) {
                showCreateFullPlaylist = getArguments().getBoolean(bundleShowCreateFullPlaylistKey, false);
            }
            if (getArguments().containsKey(bundleAddedFromPlayerKey)) {
                addedFromPlayer = getArguments().getBoolean(bundleAddedFromPlayerKey);
            }

        } else {
            if (savedInstanceState.containsKey(bundleFileKey)) {
                singleFile = savedInstanceState.getParcelable(bundleFileKey);
                targetMode = TARGET_SINGLE;
            }
            if (savedInstanceState.containsKey(bundlePlaylistKey)) {
                selectedFiles = savedInstanceState.getParcelableArrayList(bundlePlaylistKey);
                targetMode = TARGET_MULTIPLE;
            }
            if (savedInstanceState.containsKey(bundleFavoritesKey)) {
                isFavorites = savedInstanceState.getBoolean(bundleFavoritesKey, false);
            }
            if (savedInstanceState.containsKey(bundleShowCreateFullPlaylistKey)) {
                showCreateFullPlaylist = savedInstanceState.getBoolean(bundleShowCreateFullPlaylistKey, false);
            }
            if (savedInstanceState.containsKey(bundleAddedFromPlayerKey)) {
                addedFromPlayer = savedInstanceState.getBoolean(bundleAddedFromPlayerKey, false);
            }

        }
        // Inflated with a null parent because AlertDialog supplies the container through setView.
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.add_to_playlist_fragment, null);


        // This only looks up the RecyclerView; the adapter, layout manager and divider are
        // attached in loadPlaylistRows on the first onResume.
        setupRecyclerView(dialogView);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setView(dialogView);

        final AlertDialog dialog = builder.create();

        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // isFavorites selects which GuiManager shown flag is cleared, matching the dismiss call
        // chosen in onPlaylistTapped.
        if (isFavorites) {
            GuiManager.getInstance().setAddPlaylistNowPlayingShown(false);
        } else {
            GuiManager.getInstance().setAddPlaylistShown(false);
        }
    }

    private void setupRecyclerView(View view) {
        playlistRecyclerView = view.findViewById(R.id.add_to_playlist_recyclerview);
        playlistRecyclerView.setFocusable(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rows are rebuilt on every resume, so the list reflects the current PlaylistManager and
        // saved YouTube playlists each time the dialog returns.
        loadPlaylistRows();

        String youTubeToken = YouTubeAccountManager.getInstance().accessToken;
        ArrayList<Playlist> mySavedPlaylists = PlaylistManager3.getInstance().getSavedPlaylists();

        // This runs after loadPlaylistRows, so it checks this resume's rows. The saved-playlist
        // test is evaluated before the token test, and a match opens the local name prompt
        // directly.
        if (playlistRows != null && playlistRows.size() == 0 && ((mySavedPlaylists != null && mySavedPlaylists.size() == 0) || youTubeToken.equals(""))) {
            showNewPlaylistDialog(Playlist.TYPE_LOCAL);
        }

    }

    /**
     * Single mode shows no snackbar. Multiple mode uses the singular text only for exactly one
     * file: 1 file gives item_added, while 3 files or a null list give items_added.
     */
    private void showItemsAddedToast() {
        if (this.targetMode == TARGET_SINGLE) {

        } else if (this.targetMode == TARGET_MULTIPLE) {
            if (this.selectedFiles != null && this.selectedFiles.size() == 1) {
                GuiManager.getInstance().showShortSnackbarRes(R.string.item_added_to_playlist_text);

            } else {
                GuiManager.getInstance().showShortSnackbarRes(R.string.items_added_to_playlist_text);
            }
        }
    }

    /**
     * Row order, for example with 3 local playlists, a non-empty queue with showCreateFullPlaylist
     * set, a token, single mode and 2 saved YouTube lists: Empty, CreateFull, L1, L2, L3,
     * Placeholder, Y1, Y2, which is 8 rows.
     */
    private void loadPlaylistRows() {
        playlistRows = new ArrayList<Object>();
        playlistRows.add(new EmptyModel());
        playlistRows.addAll(PlaylistManager.getInstance().getPlaylists());


        // Extra row that creates a playlist from the current queue
        if (showCreateFullPlaylist
                && PlaylistQueue.getInstance().getQueue() != null
                && !PlaylistQueue.getInstance().getQueue().isEmpty()
                ) {
            Playlist clearQueuePlaylist = new Playlist(CREATE_FULL_PLAYLIST_ID, getResources().getString(R.string.playlist_local_row_create_from_current_playlist), Playlist.TYPE_LOCAL);
            // Index 1 places the row right after the EmptyModel and ahead of every local playlist.
            playlistRows.add(1, clearQueuePlaylist);
        }

        String youTubeToken = YouTubeAccountManager.getInstance().accessToken;

        if (!youTubeToken.equals("")) {
            // The YouTube section appears only when exactly one video is targeted; in multiple
            // mode this relies on selectedFiles being non-null.
            if (targetMode == TARGET_SINGLE
                    ||
                    (targetMode == TARGET_MULTIPLE && selectedFiles.size() == 1)) {
                playlistRows.add(new ModelPlaceholder());
                playlistRows.addAll(PlaylistManager3.getInstance().getSavedPlaylists());
            }
        }


        // The adapter is built once. Later calls only swap the items and notify, so the divider
        // decoration and layout manager are added a single time even across many resumes.
        if (playlistAdapter == null) {
            playlistAdapter = new AddToPlaylistAdapter(GuiManager.getInstance().getActivity(), playlistRows, this);
            LinearLayoutManager layoutManager = new LinearLayoutManager(GuiManager.getInstance().getActivity());
            DividerItemDecoration divider = new DividerItemDecoration(playlistRecyclerView.getContext(),
                    LinearLayoutManager.VERTICAL);
            playlistRecyclerView.addItemDecoration(divider);
            playlistRecyclerView.setLayoutManager(layoutManager);
            playlistRecyclerView.setAdapter(playlistAdapter);
        } else {
            playlistAdapter.setItems(playlistRows);
            playlistAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Prompts for a name, then creates a local playlist holding every file in the current
     * PlaylistQueue, in queue order.
     */
    private void showCreatePlaylistFromQueueDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(GuiManager.getInstance().getActivity());
        final EditText input = new EditText(GuiManager.getInstance().getActivity());
        input.setSingleLine();
        LinearLayout container = new LinearLayout(GuiManager.getInstance().getActivity());
        container.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams lp = new
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(AndroidUtils.dpToPx(GuiManager.getInstance().getActivity(), 20), AndroidUtils.dpToPx(GuiManager.getInstance().getActivity(), 10), AndroidUtils.dpToPx(GuiManager.getInstance().getActivity(), 20), AndroidUtils.dpToPx(GuiManager.getInstance().getActivity(), 10));

        container.addView(input, lp);
        AppUtils.hideKeyboardDelayed(input);
        // The name is prefilled as "<title> Playlist", using the now-playing file in favorites
        // mode and singleFile otherwise. Any exception while reading the title is logged and the
        // field stays empty.
        String dialogEditTextFill = "";
        try {
            dialogEditTextFill = String.format("%s Playlist", (isFavorites) ? PlaylistQueue.getInstance().getCurrentFile().getTitle() : singleFile.getTitle());
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
        input.setText(dialogEditTextFill);

        builder.setTitle(R.string.dialog_new_playlist);
        builder.setIcon(R.drawable.ic_tab_playlist);
        builder.setView(container);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // Blank or whitespace-only input creates nothing; the AlertDialog still closes
                // when its button is pressed.
                if (input.getText().toString().trim().length() == 0) {
                } else {
                    String title = input.getText().toString().trim();
                    // The playlist is inserted into PlaylistDatabase first, and the returned
                    // object, not the one built here, is what PlaylistManager registers and fills.
                    Playlist playlist = PlaylistDatabase.getInstance().insertPlaylist(new Playlist(0, title, Playlist.TYPE_LOCAL));
                    PlaylistManager.getInstance().addPlaylist(playlist);
                    if (PlaylistQueue.getInstance().getQueue() != null) {
                        for (YouTubeFile file : PlaylistQueue.getInstance().getQueue()) {
                            PlaylistManager.getInstance().addFileToPlaylist(playlist, file);
                        }
                    }
                    showItemsAddedToast();
                    GuiManager.getInstance().dismissAddToPlaylist();
                    AppUtils.hideKeyboardDelayed(GuiManager.getInstance().getSearchView());
                    AppUtils.hideKeyboardDelayed(GuiManager.getInstance().getSearchView());
                    AnalyticsManager.instance.eventCustom("create_full_playlist_from_now_playing_playlist");
                }
            }
        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                AppUtils.hideKeyboardDelayed(input);
            }
        }).show();

    }

    /**
     * Prompts for a playlist name, then creates either a local playlist filled with the target
     * files or a YouTube playlist seeded with one video, depending on type.
     */
    private void showNewPlaylistDialog(final int type) {
        AlertDialog.Builder builder = new AlertDialog.Builder(GuiManager.getInstance().getActivity());
        final EditText input = new EditText(GuiManager.getInstance().getActivity());
        input.setSingleLine();
        LinearLayout container = new LinearLayout(GuiManager.getInstance().getActivity());
        container.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams lp = new
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(AndroidUtils.dpToPx(GuiManager.getInstance().getActivity(), 20), AndroidUtils.dpToPx(GuiManager.getInstance().getActivity(), 10), AndroidUtils.dpToPx(GuiManager.getInstance().getActivity(), 20), AndroidUtils.dpToPx(GuiManager.getInstance().getActivity(), 10));
        container.addView(input, lp);

        // Forces the soft keyboard open 200 ms after the prompt is built, once the dialog created
        // below has been shown.
        input.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm =
                        (InputMethodManager) input.getContext().getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }, 200);

        builder.setTitle(R.string.dialog_new_playlist);
        builder.setIcon(R.drawable.ic_tab_playlist);
        builder.setView(container);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                if (input.getText().toString().trim().length() == 0) {
                } else {
                    String title = input.getText().toString().trim();
                    // The local path adds singleFile in single mode or every selected file in
                    // multiple mode, then closes the add dialog.
                    if (type == Playlist.TYPE_LOCAL) {
                        Playlist playlist = PlaylistDatabase.getInstance().insertPlaylist(new Playlist(0, title, Playlist.TYPE_LOCAL));
                        PlaylistManager.getInstance().addPlaylist(playlist);
                        if (targetMode == TARGET_SINGLE) {
                            PlaylistManager.getInstance().addFileToPlaylist(playlist, singleFile);
                            showItemsAddedToast();
                            GuiManager.getInstance().dismissAddToPlaylist();
                        } else if (targetMode == TARGET_MULTIPLE) {
                            for (YouTubeFile file : selectedFiles) {
                                PlaylistManager.getInstance().addFileToPlaylist(playlist, file);
                            }
                            showItemsAddedToast();
                            GuiManager.getInstance().dismissAddToPlaylist();
                        }
                        AppUtils.hideKeyboardDelayed(GuiManager.getInstance().getSearchView());

                    } else if (type == Playlist.TYPE_YOUTUBE) {
                        // The YouTube path does nothing when the token is empty. In multiple mode
                        // with exactly one selected file, that file replaces singleFile as the
                        // video sent to createPlaylist.
                        String youTubeToken = YouTubeAccountManager.getInstance().accessToken;
                        if (!TextUtils.isEmpty(youTubeToken)) {
                            playlistAdapter.enableEditMode();
                            YouTubeFile fileToAdd = singleFile;
                            if (targetMode == TARGET_MULTIPLE && selectedFiles != null && selectedFiles.size() == 1) {
                                fileToAdd = selectedFiles.get(0);
                            }
                            YouTubeAccountManager.getInstance().createPlaylist(title, fileToAdd);
                            showItemsAddedToast();
                            GuiManager.getInstance().dismissAddToPlaylist();
                        }
                    }
                    AppUtils.hideKeyboardDelayed(GuiManager.getInstance().getSearchView());
                }
            }
        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                AppUtils.hideKeyboardDelayed(input);
            }
        }).show();
    }


    /**
     * Adds the target files to a tapped local playlist. The create-from-queue row opens its own
     * prompt instead, and the built-in favorites row also refreshes the favorites views.
     */
    @Override
    public void onPlaylistTapped(Playlist playlist, final int position) {


        // Both the sentinel id and the localized row name must match before the row is treated as
        // create-from-queue.
        if (playlist.getId() == CREATE_FULL_PLAYLIST_ID
                && playlist.getName().equals(getResources().getString(R.string.playlist_local_row_create_from_current_playlist))) {
            showCreatePlaylistFromQueueDialog();
        } else {
            if (targetMode == TARGET_SINGLE) {
                // Built-in favorites playlist
                if (playlist.getId() == 999999999 && playlist.getName().equalsIgnoreCase("Favorites (Quick List)")) {
                    YouTubeFile fileToAdd = singleFile;
                    // In favorites mode the now-playing file from PlaylistQueue replaces
                    // singleFile.
                    if (isFavorites) {
                        fileToAdd = PlaylistQueue.getInstance().getCurrentFile();
                    }
                    PlaylistManager.getInstance().addFileToPlaylist(playlist, fileToAdd);

                    // After the add, favorites are reloaded and the PlaylistManager2 adapter is
                    // refreshed. This branch shows no snackbar.
                    PlaylistManager.getInstance().reloadFavorites();

                    PlaylistManager2.getInstance().refreshAdapter();

                    if (isFavorites) {
                        GuiManager.getInstance().dismissAddToPlaylistNowPlaying();
                    } else {
                        GuiManager.getInstance().dismissAddToPlaylist();
                    }


                } else {
                    PlaylistManager.getInstance().addFileToPlaylist(playlist, singleFile);
                    showItemsAddedToast();
                    GuiManager.getInstance().dismissAddToPlaylist();
                }
            } else if (targetMode == TARGET_MULTIPLE) {
                for (YouTubeFile file : selectedFiles) {
                    PlaylistManager.getInstance().addFileToPlaylist(playlist, file);
                }
                showItemsAddedToast();
                GuiManager.getInstance().dismissAddToPlaylist();
            }

            // The interstitial is shown only for dialogs opened from the player, after any add
            // path; the create-from-queue branch never reaches here.
            if (addedFromPlayer) {
                InterstitialAds.showAdForKey("0");
            }
        }
    }

    @Override
    public void onYouTubePlaylistTapped(Playlist playlist, int position) {
        String youTubeToken = YouTubeAccountManager.getInstance().accessToken;
        if (youTubeToken != null && !youTubeToken.equals("")) {
            playlistAdapter.enableEditMode();
            if (targetMode == TARGET_SINGLE) {
                YouTubeAccountManager.getInstance().addVideoToPlaylist(singleFile, playlist);
            } else if (targetMode == TARGET_MULTIPLE) {
                for (YouTubeFile file : selectedFiles) {
                    PlaylistManager.getInstance().addFileToPlaylist(playlist, file);
                    YouTubeAccountManager.getInstance().addVideoToPlaylist(file, playlist);
                }
            }
            showItemsAddedToast();
            GuiManager.getInstance().dismissAddToPlaylist();
        }

    }

    @Override
    public void onAddPlaylistClicked(int type) {
        // A type of 1 opens the local prompt; any other value opens the YouTube prompt.
        if (type == 1) {
            showNewPlaylistDialog(Playlist.TYPE_LOCAL);
        } else {
            showNewPlaylistDialog(Playlist.TYPE_YOUTUBE);
        }
    }
}
