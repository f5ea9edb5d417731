/*
 * Adds one video to a remote playlist with a JSON POST built from the playlist's YouTube id and
 * the video id, then reacts once the request is done. doInBackground keeps only the HTTP status in
 * responseCode, and onPostExecute reads it. A 200 or 201 shows a toast and repeats the add in
 * PlaylistManager3. A 401 hands the pair to YouTubeAccountManager.addVideoWithAuth, and any other
 * code ends with no visible action.
 */
package com.dalrelix.colorseverywhere.model;

import android.widget.Toast;

import com.dalrelix.colorseverywhere.login.GuiManager;
import com.dalrelix.colorseverywhere.login.ServerFileUrls;
import com.dalrelix.colorseverywhere.login.YouTubeAccountManager;
import com.dalrelix.colorseverywhere.networking.HttpClient;
import com.dalrelix.colorseverywhere.networking.NetworkExecutors;
import com.dalrelix.colorseverywhere.playlistmanager.PlaylistManager3;
import com.dalrelix.colorseverywhere.util.ErrorLogger;

import java.util.HashMap;

public class AddToPlaylistTask extends NetworkExecutors<Void, Void, Void> {
    private YouTubeFile video;
    private Playlist playlist;
    /**
     * Stays 0 when the request throws, so the result check takes the failure branch without the
     * 401 retry.
     */
    private int responseCode;
    public AddToPlaylistTask(YouTubeFile video, Playlist playlist){
        this.video = video;
        this.playlist = playlist;
    }

    @Override
    protected Void doInBackground(Void... params) {
        return addSongToPlaylist(params);
    }

    private Void addSongToPlaylist(Void... params) {
        try {
            String url = ServerFileUrls.buildAddVideoToPlaylistUrl(YouTubeAccountManager.getInstance().accessToken);
            String postParams = "{\"snippet\":{\"playlistId\":\"" +
                    playlist.getYoutubeId() + "\",\"resourceId\":{\"kind\":\"youtube#video\",\"videoId\":\"" + video.getId() + "\"}}}";

            // The target url, Content-Type, body and User-Agent go together in one map handed to
            // HttpClient.post.
            HashMap<String,String> requestParams = new HashMap<>();
            requestParams.put("url", url);
            requestParams.put("Content-Type", "application/json");
            requestParams.put("body", postParams);
            requestParams.put("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10.8; rv:28.0) Gecko/20100101 Firefox/28.0");
            responseCode = HttpClient.getInstance().post(requestParams).code();
        }catch (Exception ex){
            ErrorLogger.log(ex);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        showResultMessage();
    }

    private void showResultMessage() {
        // Add failed
        if(responseCode != 201 && responseCode != 200) {
            if (responseCode == 401) {
                YouTubeAccountManager.getInstance().addVideoWithAuth(video, playlist);
            }
        }else {
            // Add success
            try {
                Toast.makeText(GuiManager.getInstance().getActivity(), "Song added to " + playlist.getTitle(), Toast.LENGTH_SHORT).show();
            }catch (Exception ex){
                Toast.makeText(GuiManager.getInstance().getActivity(), "Song added", Toast.LENGTH_SHORT).show();
            }
            // The local playlist changes only after the server accepted the add, which keeps it in
            // step with the remote one.
            PlaylistManager3.getInstance().addFileToPlaylist(playlist, video);
        }
    }
}
