/*
 * Shows an overlay dialog that lists local playlists, an optional row for copying the current
 * queue and, when signed in, the account's saved service playlists, then adds a video to whichever
 * entry the user taps. show() stores the context and video, builds the rows through refreshList()
 * and shows the dialog. The adapter reports taps back through the OnPlaylistActionListener
 * callbacks. Those callbacks either write into PlaylistManager, call YouTubeAccountManager, or
 * open a secondary name prompt that creates a playlist and then dismisses the main dialog.
 * dismissDialogs() closes every open dialog and clears the stored views.
 */
package com.dalrelix.colorseverywhere.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalrelix.colorseverywhere.R;
import com.dalrelix.colorseverywhere.adapter.AddToPlaylistAdapter;
import com.dalrelix.colorseverywhere.login.AnalyticsManager;
import com.dalrelix.colorseverywhere.login.InterstitialAds;
import com.dalrelix.colorseverywhere.login.PlaylistDatabase;
import com.dalrelix.colorseverywhere.login.GuiManager;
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

public class AddToPlaylistDialog implements AddToPlaylistAdapter.OnPlaylistActionListener {

	/**
	 * Id of the synthetic row that copies the current queue. onPlaylistTapped needs both this id
	 * and the row's localized name to treat a tap as that row, so a playlist with the same id but
	 * another name is handled as an ordinary one.
	 */
	public static final int CREATE_FULL_PLAYLIST_ID = 999999998;

	/**
	 * mode picks whether taps add the single video field or every entry of videos; show() always
	 * sets single mode.
	 */
	private static int MODE_SINGLE = 0;
	private static int MODE_MULTIPLE = 1;

	private int mode;

	private RecyclerView recyclerView;
	private AddToPlaylistAdapter adapter;
	private ArrayList<Object> items;
	private Context context;

	private AlertDialog dialog = null;
	private AlertDialog fullPlaylistDialog = null;
	private AlertDialog newPlaylistDialog = null;
	private EditText fullPlaylistNameInput = null;
	private EditText newPlaylistNameInput = null;

	private YouTubeFile video;
	private ArrayList<YouTubeFile> videos;
	/**
	 * When true, the favorites row and the default name in the queue-copy prompt use the queue's
	 * current file instead of video.
	 */
	private boolean useNowPlaying = false;
	private boolean hasNowPlaying = false;
	/**
	 * Set by show(); when true, onPlaylistTapped ends with the InterstitialAds call.
	 */
	private boolean reportAnalytics = false;

	/**
	 * Must be called before anything else, because it sets context, which every other method uses.
	 * The dialog field is only assigned after the list is built, so any prompt opened below
	 * dismisses it only when its button is pressed later.
	 */
	public AlertDialog show(Context context, YouTubeFile video, boolean hasNowPlaying) {

		this.context = context;
		this.video = video;
		this.hasNowPlaying = hasNowPlaying;

		mode = MODE_SINGLE;
		useNowPlaying = true;
		reportAnalytics = true;

		AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
		LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.add_to_playlist_service, null);

		builder.setView(view);

		recyclerView = view.findViewById(R.id.add_to_playlist_recyclerview_service);
		recyclerView.setFocusable(false);

		// Needs recyclerView assigned above, because the first refreshList call creates the
		// adapter and attaches it to that view.
		refreshList();

		String accessToken = YouTubeAccountManager.getInstance().accessToken;
		ArrayList<Playlist> serviceItems = PlaylistManager3.getInstance().getSavedPlaylists();

		// Opens the local new-playlist prompt at once when there are no rows and either no service
		// playlists are saved or the access token is empty.
		if (items != null
			&& (items.size() == 0
			&& ((serviceItems != null && serviceItems.size() == 0)
			|| accessToken.equals("")))) {

			showNewPlaylistDialog(Playlist.MANUAL);
		}

		dialog = builder.create();
		// From API 26 a window drawn outside an activity must use TYPE_APPLICATION_OVERLAY, and
		// older releases use TYPE_PHONE; both need the overlay permission.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
		} else {
			dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_PHONE);
		}
		dialog.show();

		return dialog;
	}

	/**
	 * Only multiple mode shows a snackbar: singular text when videos holds exactly one entry,
	 * plural otherwise (including null). Single-mode callers get no message.
	 */
	private void notifyItemsAdded() {
		if (mode == MODE_MULTIPLE) {
			if (videos != null && videos.size() == 1) {
				GuiManager.getInstance().showShortSnackbarRes(R.string.item_added_to_playlist_text);
			} else {
				GuiManager.getInstance().showShortSnackbarRes(R.string.items_added_to_playlist_text);
			}
		}
	}

	/**
	 * Rebuilds the rows in a fixed order: EmptyModel at index 0, then the local playlists, with
	 * the queue-copy row inserted at index 1. When the token is not empty and the mode is single,
	 * or a batch of exactly one video, a ModelPlaceholder and the saved service playlists follow.
	 * Example: 3 local playlists, a non-empty queue, signed in, 2 saved service playlists gives
	 * [Empty, QueueCopy, L1, L2, L3, Placeholder, S1, S2], which is 8 rows.
	 */
	private void refreshList() {
		items = new ArrayList<>();

		items.add(new EmptyModel());

		items.addAll(PlaylistManager.getInstance().getPlaylists());

		if (hasNowPlaying
			&& PlaylistQueue.getInstance().getQueue() != null
			&& !PlaylistQueue.getInstance().getQueue().isEmpty()) {

			Playlist pl = new Playlist(CREATE_FULL_PLAYLIST_ID,
									   context.getResources().getString(R.string.playlist_local_row_create_from_current_playlist),
									   Playlist.MANUAL);
			items.add(1, pl);
		}

		if (!YouTubeAccountManager.getInstance().accessToken.equals("")) {
			if (mode == MODE_SINGLE || (mode == MODE_MULTIPLE && videos.size() == 1)) {
				items.add(new ModelPlaceholder());
				items.addAll(PlaylistManager3.getInstance().getSavedPlaylists());
			}
		}

		// The first call creates the adapter and wires up the RecyclerView. Later calls only swap
		// the list into the existing adapter, so the divider decoration is not added twice.
		if (adapter == null) {
			adapter = new AddToPlaylistAdapter(context, items, this);
			LinearLayoutManager layoutManager = new LinearLayoutManager(context);
			recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), LinearLayoutManager.VERTICAL));
			recyclerView.setLayoutManager(layoutManager);
			recyclerView.setAdapter(adapter);
		} else {
			adapter.setItems(items);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Asks for a name, then creates a manual playlist in the database, registers it with
	 * PlaylistManager and copies every queued file into it.
	 */
	private void showCreateFullPlaylistDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		fullPlaylistNameInput = new EditText(context);
		fullPlaylistNameInput.setSingleLine();

		LinearLayout container = new LinearLayout(context);
		container.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(AndroidUtils.dpToPx(context, 20), AndroidUtils.dpToPx(context, 10), AndroidUtils.dpToPx(context, 20), AndroidUtils.dpToPx(context, 10));
		container.addView(fullPlaylistNameInput, params);

		AppUtils.hideKeyboardDelayed(fullPlaylistNameInput);

		String newFileName = "";

		// If the chosen file is null or its title lookup throws, the exception is logged and the
		// field stays blank; the user can still type a name.
		try {
			YouTubeFile file = useNowPlaying ? PlaylistQueue.getInstance().getCurrentFile() : video;
			newFileName = String.format("%s Playlist", file.getTitle());
		} catch (Exception e) {
			ErrorLogger.logException(e);
		}

		fullPlaylistNameInput.setText(newFileName);

		builder.setTitle(R.string.dialog_new_playlist);
		builder.setIcon(R.drawable.ic_tab_playlist);
		builder.setView(container);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// A blank or whitespace-only name ends the click with nothing created, and the
				// main list dialog stays open.
				if (fullPlaylistNameInput.getText().toString().trim().length() == 0) {
					return;
				}
				String playlistName = fullPlaylistNameInput.getText().toString().trim();
				// The playlist returned by insertPlaylist, not the template built with id 0, is
				// the one registered and filled below.
				Playlist pl = PlaylistDatabase.getInstance().insertPlaylist(new Playlist(0, playlistName, Playlist.MANUAL));
				PlaylistManager.getInstance().addPlaylist(pl);

				if (PlaylistQueue.getInstance().getQueue() != null) {
					for (YouTubeFile file : PlaylistQueue.getInstance().getQueue()) {
						PlaylistManager.getInstance().addFileToPlaylist(pl, file);
					}
				}

				notifyItemsAdded();

				AppUtils.hideKeyboard(fullPlaylistNameInput);

				AnalyticsManager.instance.eventCustom("create_full_playlist_from_now_playing_playlist");

				// Also closes the main list dialog, so a successful copy ends the whole flow.
				AddToPlaylistDialog.this.dialog.dismiss();
			}
		}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				AppUtils.hideKeyboard(fullPlaylistNameInput);
			}
		});

		fullPlaylistDialog = builder.create();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			fullPlaylistDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
		} else {
			fullPlaylistDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_PHONE);
		}
		fullPlaylistDialog.show();
	}

	/**
	 * type selects local creation (MANUAL) or creation on the signed-in account (SERVICE).
	 */
	private void showNewPlaylistDialog(final int type) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		newPlaylistNameInput = new EditText(context);
		newPlaylistNameInput.setSingleLine();

		LinearLayout container = new LinearLayout(context);
		container.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(AndroidUtils.dpToPx(context, 20), AndroidUtils.dpToPx(context, 10), AndroidUtils.dpToPx(context, 20), AndroidUtils.dpToPx(context, 10));
		container.addView(newPlaylistNameInput, params);

		// Opens the soft keyboard 200 ms later, after the dialog built below has been shown.
		newPlaylistNameInput.postDelayed(new Runnable() {
			@Override
			public void run() {
				InputMethodManager imm = (InputMethodManager) newPlaylistNameInput.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}, 200);


		builder.setTitle(R.string.dialog_new_playlist);
		builder.setIcon(R.drawable.ic_tab_playlist);
		builder.setView(container);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (newPlaylistNameInput.getText().toString().trim().length() == 0) {
					return;
				}

				String playlistName = newPlaylistNameInput.getText().toString().trim();

				// Local branch: stores the playlist, adds the single video or every video in the
				// batch, then closes the main dialog.
				if (type == Playlist.MANUAL) {
					Playlist pl = PlaylistDatabase.getInstance().insertPlaylist(new Playlist(0, playlistName, Playlist.MANUAL));

					PlaylistManager.getInstance().addPlaylist(pl);

					if (mode == MODE_SINGLE) {
						PlaylistManager.getInstance().addFileToPlaylist(pl, video);
						notifyItemsAdded();
					} else if (mode == MODE_MULTIPLE) {
						for (YouTubeFile videoItem : videos) {
							PlaylistManager.getInstance().addFileToPlaylist(pl, videoItem);
						}
						notifyItemsAdded();
					}

					AppUtils.hideKeyboard(newPlaylistNameInput);
					AddToPlaylistDialog.this.dialog.dismiss();
				} else if (type == Playlist.SERVICE) {
					// With a null or empty token the click does nothing more; the prompt still
					// closes, because AlertDialog buttons dismiss it by default.
					if (TextUtils.isEmpty(YouTubeAccountManager.getInstance().accessToken)) {
						return;
					}

					adapter.enableEditMode();

					YouTubeAccountManager.getInstance().createPlaylist(playlistName, video);
					notifyItemsAdded();

					AppUtils.hideKeyboard(newPlaylistNameInput);
					AddToPlaylistDialog.this.dialog.dismiss();
				}
			}
		}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				AppUtils.hideKeyboard(newPlaylistNameInput);
			}
		});
		newPlaylistDialog = builder.create();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			newPlaylistDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
		} else {
			newPlaylistDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_PHONE);
		}
		newPlaylistDialog.show();
	}

	@Override
	public void onPlaylistTapped(Playlist playlist, int position) {
		// Checking both the id and the localized label ensures that only the synthetic row opens
		// the queue-copy prompt.
		if (playlist.getId() == CREATE_FULL_PLAYLIST_ID && playlist.getName().equals(context.getString(R.string.playlist_local_row_create_from_current_playlist))) {
			showCreateFullPlaylistDialog();
			return;
		}

		if (mode == MODE_SINGLE) {
			// Built-in favorites playlist
			if (playlist.getId() == 999999999 && playlist.getName().equalsIgnoreCase("Favorites (Quick List)")) {
				YouTubeFile currentFile = useNowPlaying ? PlaylistQueue.getInstance().getCurrentFile() : video;

				PlaylistManager.getInstance().addFileToPlaylist(playlist, currentFile);
				PlaylistManager.getInstance().reloadFavorites();

				PlaylistManager2.getInstance().refreshAdapter();
				dialog.dismiss();
			} else {
				PlaylistManager.getInstance().addFileToPlaylist(playlist, video);
				notifyItemsAdded();
				dialog.dismiss();
			}
		} else if (mode == MODE_MULTIPLE) {
			for (YouTubeFile videoItem : videos) {
				PlaylistManager.getInstance().addFileToPlaylist(playlist, videoItem);
			}

			notifyItemsAdded();
			dialog.dismiss();
		}

		// Runs after every tap that reaches here, in either mode, because show() sets
		// reportAnalytics.
		if (reportAnalytics) {
			InterstitialAds.showAdForKey("0");
		}
	}

	@Override
	public void onYouTubePlaylistTapped(Playlist playlist, int position) {
		// In multiple mode each video is added both to the local playlist through PlaylistManager
		// and to the account playlist; single mode only calls the account API.
		String accessToken = YouTubeAccountManager.getInstance().accessToken;

		// A null or empty token makes the tap a no-op and leaves the dialog open.
		if (accessToken == null || accessToken.equals("")) return;

		adapter.enableEditMode();

		if (mode == MODE_SINGLE) {
			YouTubeAccountManager.getInstance().addVideoToPlaylist(video, playlist);
		} else if (mode == MODE_MULTIPLE) {
			for (YouTubeFile item : videos) {
				PlaylistManager.getInstance().addFileToPlaylist(playlist, item);
				YouTubeAccountManager.getInstance().addVideoToPlaylist(item, playlist);
			}
		}

		notifyItemsAdded();

		dialog.dismiss();
	}

	@Override
	public void onAddPlaylistClicked(int type) {
		// The adapter's type 1 means a local playlist; any other value creates a service playlist.
		if (type == 1) {
			showNewPlaylistDialog(Playlist.MANUAL);
		} else {
			showNewPlaylistDialog(Playlist.SERVICE);
		}
	}

	/**
	 * Hides the keyboard for both inputs before closing anything, then closes the prompts before
	 * the main dialog. Every step is null-checked, so a second call, or a call before show(), does
	 * nothing. Nulling the fields releases the views for the next show().
	 */
	public void dismissDialogs() {
		if (fullPlaylistNameInput != null) {
			AppUtils.hideKeyboard(fullPlaylistNameInput);
		}

		if (newPlaylistNameInput != null) {
			AppUtils.hideKeyboard(newPlaylistNameInput);
		}

		if (fullPlaylistDialog != null && fullPlaylistDialog.isShowing()) {
			fullPlaylistDialog.dismiss();
		}

		if (newPlaylistDialog != null && newPlaylistDialog.isShowing()) {
			newPlaylistDialog.dismiss();
		}

		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}

		fullPlaylistNameInput = null;
		newPlaylistNameInput = null;
		fullPlaylistDialog = null;
		newPlaylistDialog = null;
		dialog = null;
	}
}
