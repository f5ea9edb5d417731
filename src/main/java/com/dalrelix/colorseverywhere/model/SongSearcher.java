/*
 * Runs a relevance-ordered search for a query and plays any result whose id equals the query, so
 * the query is compared as a video id. startSearch shows progress and hands SearchManager2 a
 * Handler. Each message that Handler gets is forwarded to the activity's UI thread. There
 * processMessage hides progress and scans the list in msg.obj, and each match is queued alone and
 * played.
 */
package com.dalrelix.colorseverywhere.model;

import android.os.Handler;
import android.os.Message;

import com.dalrelix.colorseverywhere.login.GuiManager;
import com.dalrelix.colorseverywhere.login.PlayerManager;
import com.dalrelix.colorseverywhere.login.PlaylistQueue;
import com.dalrelix.colorseverywhere.login.SearchManager2;
import com.dalrelix.colorseverywhere.login.SearchManager3;
import com.dalrelix.colorseverywhere.ui.list.HistoryFragment;
import com.dalrelix.colorseverywhere.util.ErrorLogger;

import java.util.ArrayList;

public class SongSearcher {
    private String query;
    /**
     * Static, so each new searcher's handler replaces the one kept from the previous search.
     */
    private static Handler resultHandler;
    private boolean searchStarted = false;

    public SongSearcher(String query){
        this.query = query;
    }

    public void startSearch(){
        try {
            GuiManager.getInstance().showProgress();
            // Set only after showProgress succeeds, so processMessage hides progress only when it
            // was shown.
            searchStarted = true;
        }catch (Exception ex){
            ErrorLogger.log(ex);
        }
        try {
            SearchManager2.getInstance().search(query, createResultHandler(), SearchManager3.SearchOrder.RELEVANCE, "");
        }catch (Exception ex){
            ErrorLogger.log(ex);
        }
    }

    private void processMessage(Message msg){
        try {
            if (searchStarted) {
                GuiManager.getInstance().hideProgress();
            }
        }catch (Exception ex){
            ErrorLogger.log(ex);
        }
        try{
            // A null or empty result list stops here without playing anything. Progress is already
            // hidden at this point.
            if (msg.obj != null) {
                ArrayList<YouTubeFile> result = (ArrayList<YouTubeFile>) msg.obj;
                if (result.size() == 0) {
                    return;
                } else {
                    // We got a result
                    if (GuiManager.getInstance().getActivity() != null) {
                        playMatchingVideo(result);
                    }
                }
            }
        }catch (Exception ex){
            ErrorLogger.log(ex);
        }
    }

    private void playMatchingVideo(ArrayList<YouTubeFile> result) {
        try {
            // There is no break, so every item whose id equals the query is queued and played in
            // turn, and each one replaces the queue with itself alone.
            for (YouTubeFile file : result) {
                try {
                    if (file.getId().equals(query)) {
                        HistoryFragment.getInstance().addFile(file);
                        PlayerManager.getInstance().setRepeatFlag(true);
                        GuiManager.getInstance().setTabState(GuiManager.PLAYER_TAB);
                        PlaylistQueue.getInstance().setShuffled(false);
                        ArrayList<YouTubeFile> array = new ArrayList<YouTubeFile>();
                        array.add(file);
                        PlaylistQueue.getInstance().setQueue(array, 0);
                        PlayerManager.getInstance().playFile(file);
                    }
                } catch (Exception ex) {
                    ErrorLogger.log(ex);
                }
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    // This handler receives the search result and processes it on the UI thread
    private Handler createResultHandler(){
        // Created with the no-argument constructor, so it is bound to the looper of the thread
        // that calls startSearch.
        resultHandler = new Handler() {
            public void handleMessage(final Message message) {
                GuiManager.getInstance().getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        processMessage(message);
                    }
                });
            }
        };
        return resultHandler;
    }
}
