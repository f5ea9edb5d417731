/*
 * Deletes a playlist on the server with a DELETE to a URL built from its YouTube id and the
 * current access token, and removes it locally only when the server confirms. The background step
 * sets deleted on 200, 201 or 204. On 401 it hands the playlist to
 * YouTubeAccountManager.deletePlaylistWithAuth. onPostExecute and onCancelled both dismiss the
 * add-to-playlist dialog.
 */
package com.dalrelix.colorseverywhere.model;

import com.dalrelix.colorseverywhere.login.GuiManager;
import com.dalrelix.colorseverywhere.login.ServerFileUrls;
import com.dalrelix.colorseverywhere.login.YouTubeAccountManager;
import com.dalrelix.colorseverywhere.networking.HttpClient;
import com.dalrelix.colorseverywhere.networking.NetworkExecutors;
import com.dalrelix.colorseverywhere.playlistmanager.PlaylistManager3;
import com.dalrelix.colorseverywhere.util.ErrorLogger;

import java.util.HashMap;

public class DeletePlaylistTask extends NetworkExecutors<String, Void, Void> {
    private Playlist playlist;
    private boolean deleted = false;

    public DeletePlaylistTask(Playlist p){
        playlist = p;
    }

    @Override
    protected Void doInBackground(String... strings) {
        return deletePlaylist(strings);
    }

    private Void deletePlaylist(String... strings){
        // Starts at -1 so a request that throws matches none of the status branches.
        int responseCode = -1;
        try {
            String url = ServerFileUrls.buildDeletePlaylistUrl(playlist.getYoutubeId(), YouTubeAccountManager.getInstance().accessToken);
            HashMap<String, String> params = new HashMap<>();
            params.put("url", url);
            responseCode = HttpClient.getInstance().delete(params).code();
            if (responseCode == 201 || responseCode == 200 || responseCode == 204) {
                deleted = true;
            }else if(responseCode == 401){
                YouTubeAccountManager.getInstance().deletePlaylistWithAuth(playlist);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
        return null;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        GuiManager.getInstance().dismissAddToPlaylist();
    }

    @Override
    protected void onPostExecute(Void res) {
        super.onPostExecute(res);
        GuiManager.getInstance().dismissAddToPlaylist();
        // Runs after the dismissal. deleted is still false on any failure or 401, so the local
        // list is left unchanged.
        removeFromManager();
    }

    private void removeFromManager(){
        if(deleted){
            try {
                PlaylistManager3.getInstance().removePlaylist(playlist);
            }catch (Exception ex){
                ErrorLogger.log(ex);
            }
        }
    }
}
