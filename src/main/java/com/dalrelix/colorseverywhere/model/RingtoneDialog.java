/*
 * Shows a two-button confirmation dialog as soon as an instance is built. On Ok, it takes a video
 * title and opens a web page for it with a view intent, sending artist and song separately when
 * the title looks like "artist - song". One constructor reads the queue's current file at click
 * time, and the other uses the file passed in. Every failure, from building the dialog to starting
 * the activity, is caught and dropped without a message.
 */
package com.dalrelix.colorseverywhere.model;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.dalrelix.colorseverywhere.login.GuiManager;
import com.dalrelix.colorseverywhere.login.PlaylistQueue;

import java.net.URLEncoder;

public class RingtoneDialog {

    public RingtoneDialog() {
        try {
            new AlertDialog.Builder(GuiManager.getInstance().getActivity())
                    .setMessage("Get this Ringtone!")
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            try {
                                // The current file is looked up when Ok is pressed, not when the
                                // dialog was built; no current file throws and is swallowed.
                                String videoTitle = PlaylistQueue.getInstance().getCurrentFile().getTitle();
                                openRingtoneSearch(videoTitle);
                            } catch (Exception ex) {
                            }
                        }
                    })
                    .show();
        } catch (Exception ex){
        }

    }

    public RingtoneDialog(final YouTubeFile videoFile) {
        try {
            new AlertDialog.Builder(GuiManager.getInstance().getActivity())
                    .setMessage("Get this Ringtone!")
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            try {
                                // Uses the file captured at construction, regardless of what is
                                // playing now.
                                String videoTitle = videoFile.getTitle();
                                openRingtoneSearch(videoTitle);
                            } catch (Exception ex) {
                            }
                        }
                    })
                    .show();
        } catch (Exception ex){
        }
    }


    private void openRingtoneSearch(String videoTitle){
        try {
            // Splits on every hyphen, so only a title with exactly one gives two parts. For
            // example, "Artist - Song" becomes "artist" and "song", while "A - B - C" has three
            // parts and falls back to the whole title.
            String[] parts = videoTitle.split("-");

            String artist = null;
            String title = null;
            if (parts.length == 2) {
                artist = parts[0].trim().toLowerCase();
                title = parts[1].trim().toLowerCase();
            }

            Intent intent = null;
            // An empty side, as in "- Song", also falls back to the single-parameter form.
            if (artist != null && title != null && !artist.equals("") && !title.equals("")) {
                // URLEncoder encodes for form data, so a space becomes a plus sign; for example,
                // "daft punk" is sent as daft+punk.
                intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(String.format("http://app.toneshub.com/?cid=YOUR_CID&artist=%s&song=%s",
                                URLEncoder.encode(artist, "UTF-8"), URLEncoder.encode(title, "UTF-8"))));
            } else {
                // The fallback sends the whole original title, not lowercased, as the artist
                // value.
                intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(String.format("http://app.toneshub.com/?cid=YOUR_CID&artist=%s",
                                URLEncoder.encode(videoTitle, "UTF-8"))));
            }

            // The intent is built either way, but an empty title never launches it; a null title
            // has already thrown at split and been swallowed.
            if (!videoTitle.equals("")){
                GuiManager.getInstance().getActivity().startActivity(intent);
            }
        } catch (Exception ex){
        }
    }

}
