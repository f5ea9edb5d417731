/*
 * Renames a playlist on the server on a background thread by sending a PUT whose JSON body holds
 * the playlist id and a snippet with the new title. On a 200 or 201 reply, the response body is
 * kept. After the task, the title found in that body is stored on the playlist, saved to the local
 * database, and announced with a local REFRESH_PLAYLISTS broadcast. A 401 hands the rename to the
 * account manager's authorised path instead. The worker thread writes succeeded and responseBody,
 * and the main thread reads them only after doInBackground returns.
 */
package com.dalrelix.colorseverywhere.model;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dalrelix.colorseverywhere.login.GuiManager;
import com.dalrelix.colorseverywhere.login.PlaylistDatabase;
import com.dalrelix.colorseverywhere.login.ServerFileUrls;
import com.dalrelix.colorseverywhere.login.YouTubeAccountManager;
import com.dalrelix.colorseverywhere.networking.HttpClient;
import com.dalrelix.colorseverywhere.networking.NetworkExecutors;
import com.dalrelix.colorseverywhere.util.AndroidUtils;
import com.dalrelix.colorseverywhere.util.ErrorLogger;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PlaylistRenameTask extends NetworkExecutors<String, Void, Void> {

	private Playlist playlist;
    private String newTitle;
    private boolean succeeded = false;
    private String responseBody = null;

    public PlaylistRenameTask(Playlist playlist, String title){
        this.playlist = playlist;
        this.newTitle = title;
    }

    @Override
    protected Void doInBackground(String... params) {
        return renamePlaylist(params);
    }

    @Override
	protected void onCancelled() {
		super.onCancelled();
        GuiManager.getInstance().dismissAddToPlaylist();
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
        GuiManager.getInstance().dismissAddToPlaylist();
        // Runs after the add-to-playlist UI is dismissed; a cancelled task skips this, so nothing
        // is applied locally.
        applyNewTitle();
	}

    private void applyNewTitle() {
        // The stored title comes from the server's reply, not from newTitle, so the local copy
        // matches what the server accepted.
        if (succeeded && !AndroidUtils.isNullOrEmpty(responseBody)) {
            try {
                JSONObject json = new JSONObject(responseBody);
                JSONObject json2 = json.getJSONObject("snippet");
                playlist.setTitle(json2.getString("title"));
                PlaylistDatabase.getInstance().updatePlaylist(playlist);
                // A local broadcast reaches only receivers registered in this app's process.
                Intent intent = new Intent("REFRESH_PLAYLISTS");
                LocalBroadcastManager.getInstance(GuiManager.getInstance().getActivity()).sendBroadcast(intent);
            } catch (JSONException ex) {
                ErrorLogger.logException(ex);
            }
        }
    }

    private Void renamePlaylist(String... params) {
        try {
            String url = ServerFileUrls.buildRenamePlaylistUrl(YouTubeAccountManager.getInstance().accessToken);

            HttpClient client = HttpClient.getInstance();
            HashMap<String, String> urlMap = new HashMap<String, String>();
            urlMap.put("url", url);
            urlMap.put("Content-Type", "application/json");
            // JSONObject.quote adds the surrounding quotes and escapes the title. For example, He
            // said "hi" becomes "He said \"hi\"". The playlist id is inserted as is.
            String body = "{" +
                    "\"id\":\"" + playlist.getPlaylistId() + "\"," +
                    "\"snippet\":{" +
                    "\"title\":" + JSONObject.quote(newTitle) +
                    "}}";
            urlMap.put("body", body);

            // HttpClient.put takes the whole request as this map of url, header and body entries.
            retrofit2.Response<String> response = client.put(urlMap);
            int responseCode = response.code();
            responseBody = response.body();
            if (responseCode == 201 || responseCode == 200) {
                succeeded = true;
            } else if (responseCode == 401) {
                // succeeded stays false on this path, so applyNewTitle does nothing and the
                // authorised call owns the outcome.
                YouTubeAccountManager.getInstance().renamePlaylistWithAuth(playlist, newTitle);
            }
        } catch (Exception ex) {
            // Any failure, including a null response, is only logged and leaves succeeded false.
            ErrorLogger.logException(ex);
        }
        return null;
    }
}
