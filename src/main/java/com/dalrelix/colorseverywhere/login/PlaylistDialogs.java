/*
 * Lets the user name and create a new playlist. When the login option is shown and a YouTube
 * account is signed in, it first asks whether the playlist is local or on YouTube; otherwise it
 * goes straight to a local one. Both paths end in showNewPlaylistDialog, which builds a one-line
 * text field. Its OK handler passes the trimmed name either to the local playlist manager or to
 * the YouTube account manager.
 */
package com.dalrelix.colorseverywhere.login;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.dalrelix.colorseverywhere.R;
import com.dalrelix.colorseverywhere.model.Playlist;
import com.dalrelix.colorseverywhere.playlistmanager.PlaylistManager;
import com.dalrelix.colorseverywhere.util.AndroidUtils;
import com.dalrelix.colorseverywhere.util.AppUtils;

public class PlaylistDialogs {

	public static void showPlaylistChooser() {

		// The chooser appears only when both checks pass. Otherwise the else branch skips it, so a
		// user who is not signed in can only make local playlists.
		if (!ServerManager.getInstance().isLoginHidden() && YouTubeAccountManager.getInstance().isLoggedIn()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(GuiManager.getInstance().getActivity());

			// Item order matters: the tapped index is compared with Playlist.LOCAL and
			// Playlist.CLOUD, and the local header is listed first, the YouTube header second.
			String[] playlists = {GuiManager.getInstance().getActivity().getString(R.string.playlist_local_header), GuiManager.getInstance().getActivity().getString(R.string.playlist_youtube_header_title)};
			builder.setTitle(R.string.dialog_playlist_choose);
			builder.setIcon(R.drawable.ic_launcher);
			builder.setItems(playlists, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					/****** Which is index of selection starts from 0 ********/
					if (which == Playlist.LOCAL) {
						showNewPlaylistDialog(Playlist.LOCAL);
					}
					if (which == Playlist.CLOUD) {
						showNewPlaylistDialog(Playlist.CLOUD);
					}

				}
			});

			// Cancel needs no work of its own, since the dialog closes by itself.
			builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			AlertDialog dialog = builder.create();
			dialog.show();
		}
		else {
			showNewPlaylistDialog(Playlist.LOCAL);
		}
	}

	/** @param playlistType {@link Playlist#LOCAL} or {@link Playlist#CLOUD} */
	private static void showNewPlaylistDialog(final int playlistType) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(GuiManager.getInstance().getActivity());
		DialogInterface.OnClickListener onDialogClickListener;
		int title;
		int icon;

		// The single-line field is wrapped in a vertical LinearLayout so that margins of 20 dp at
		// the sides and 10 dp above and below, converted to pixels for the screen density, pad it
		// inside the dialog.
		final EditText editText = new EditText(GuiManager.getInstance().getActivity());
		editText.setSingleLine();
		LinearLayout ll = new LinearLayout(GuiManager.getInstance().getActivity());
		ll.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams lp =
						new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.setMargins(AndroidUtils.dpToPx(GuiManager.getInstance().getActivity(), 20), AndroidUtils.dpToPx(GuiManager.getInstance().getActivity(), 10),
						AndroidUtils.dpToPx(GuiManager.getInstance().getActivity(), 20), AndroidUtils.dpToPx(GuiManager.getInstance().getActivity(), 10));
		ll.addView(editText, lp);
		// Open the keyboard shortly after the dialog appears
		editText.postDelayed(new Runnable() {
			public void run() {
				InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				// toggleSoftInput flips the keyboard's current state rather than forcing it open.
				// SHOW_IMPLICIT applies when it is hidden and HIDE_NOT_ALWAYS when it is shown.
				imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}, 200);

		title = R.string.dialog_new_playlist;
		icon = R.drawable.ic_tab_playlist_white_theme;

		onDialogClickListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String newPlaylistName = editText.getText().toString().trim();
				// A blank or whitespace-only name creates nothing, but the dialog still closes
				// because AlertDialog buttons dismiss it after the listener returns.
				if (newPlaylistName.length() == 0) {
					return;
				}

				// Local playlists go to PlaylistManager under the trimmed text, and the keyboard
				// is then hidden after a delay. The YouTube branch passes the same trimmed name to
				// the account manager with null as its second argument.
				if (playlistType == Playlist.LOCAL) {
					String playlistBaseName = editText.getText().toString().trim();
					PlaylistManager.getInstance().createPlaylist(playlistBaseName);
					AppUtils.hideKeyboardDelayed(editText);
				}
				else if (playlistType == Playlist.CLOUD) {
					YouTubeAccountManager.getInstance().createPlaylist(newPlaylistName, null);
				}
			}
		};

		dialogBuilder.setTitle(title).setIcon(icon).setView(ll).setPositiveButton(android.R.string.ok, onDialogClickListener).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Cancel also hides the keyboard that the delayed runnable opened.
				AppUtils.hideKeyboardDelayed(editText);
			}
		}).show();
	}
}
