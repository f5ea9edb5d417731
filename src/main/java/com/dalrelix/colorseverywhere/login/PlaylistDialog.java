/*
 * Lazily created singleton that shows a rename dialog for a Playlist: a single-line EditText
 * prefilled with the current title. On OK, the trimmed title is applied according to the playlist
 * type. A local playlist is updated in PlaylistDatabase and a REFRESH_PLAYLISTS broadcast is sent,
 * while a TYPE_YOUTUBE playlist is renamed through YouTubeAccountManager only when the title
 * changed. The keyboard is forced open after the dialog appears and hidden again by the button
 * handlers.
 */
package com.dalrelix.colorseverywhere.login;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dalrelix.colorseverywhere.R;
import com.dalrelix.colorseverywhere.model.Playlist;
import com.dalrelix.colorseverywhere.util.AndroidUtils;
import com.dalrelix.colorseverywhere.util.AppUtils;

public class PlaylistDialog {
    private static PlaylistDialog instance;

    /**
     * Created on first call; the object holds no state, so every call returns the same instance.
     */
    public static PlaylistDialog getInstance() {
        if (instance == null) instance = new PlaylistDialog();
        return instance;
    }

    public void showPlaylistEditDialog(final Playlist playlist) {
        AlertDialog.Builder titleEdit = new AlertDialog.Builder(GuiManager.getInstance().getActivity());
        final EditText editText = new EditText(GuiManager.getInstance().getActivity());
        editText.setSingleLine();
        // A null or empty title leaves the field blank; otherwise the cursor is placed after the
        // last character.
        if (!TextUtils.isEmpty(playlist.getTitle())) {
            editText.setText(playlist.getTitle());
            editText.setSelection(editText.getText().length());
        }

        // The EditText is wrapped in a vertical LinearLayout so it gets margins of 20dp at the
        // sides and 10dp above and below, converted to pixels for the current activity.
        LinearLayout layout = new LinearLayout(GuiManager.getInstance().getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(AndroidUtils.dpToPx(GuiManager.getInstance().getActivity(), 20), AndroidUtils.dpToPx(GuiManager.getInstance().getActivity(), 10), AndroidUtils.dpToPx(GuiManager.getInstance().getActivity(), 20), AndroidUtils.dpToPx(GuiManager.getInstance().getActivity(), 10));
        layout.addView(editText, params);

        // The 200 ms delay gives the dialog time to show before the keyboard is requested.
        // SHOW_FORCED keeps the keyboard up until it is hidden explicitly, which is why the
        // buttons hide it.
        editText.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager mgr = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }, 200);

        // The title string is dialog_new_playlist even when an existing playlist is being edited.
        titleEdit.setTitle(R.string.dialog_new_playlist).setIcon(R.drawable.ic_tab_playlist).setView(layout).
                setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String title = editText.getText().toString().trim();
                        // If the trimmed text is empty, nothing is saved; the dialog still closes
                        // on the button press.
                        if (!title.equalsIgnoreCase("")) {
                            // For local playlists, the title is written even when unchanged. The
                            // broadcast is sent after the database update so that listeners reload
                            // the saved title.
                            if (playlist.getType() == Playlist.TYPE_LOCAL) {
                                playlist.setTitle(title);
                                PlaylistDatabase.getInstance().updatePlaylist(playlist);
                                LocalBroadcastManager.getInstance(GuiManager.getInstance().getActivity()).sendBroadcast(new Intent("REFRESH_PLAYLISTS"));
                                AppUtils.hideKeyboardDelayed(editText);
                            } else if (playlist.getType() == Playlist.TYPE_YOUTUBE) {
                                // The comparison ignores case, so renaming "Mix" to "mix" sends
                                // nothing. Playlist types other than the two checked here are left
                                // untouched.
                                if(!title.equalsIgnoreCase(playlist.getTitle())) {
                                    YouTubeAccountManager.getInstance().renamePlaylist(playlist, title);
                                    // Hides the keyboard immediately here, while the local branch
                                    // uses the delayed hide.
                                    AppUtils.hideKeyboard(editText);
                                }
                            }
                        }
                    }
                }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel only hides the keyboard; no changes are made.
                AppUtils.hideKeyboardDelayed(editText);
            }
        }).show();
    }
}
