/*
 * Shows the top chart for one genre and starts playback when a row is tapped. The genre comes from
 * the fragment arguments on first creation and from saved state afterwards. Once the activity
 * exists, the fragment finds its views on the GuiManager activity, creates a Handler and asks
 * ITunesTop100Loader for that genre's chart. The handler hides the progress loader, then either
 * fills videos and attaches a Top100Adapter or shows the no-results text. A tap queues the whole
 * list from the tapped row onward and hands that row to the player.
 */
package com.dalrelix.colorseverywhere.playlistmanager;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dalrelix.colorseverywhere.R;
import com.dalrelix.colorseverywhere.login.GuiManager;
import com.dalrelix.colorseverywhere.login.PlayerManager;
import com.dalrelix.colorseverywhere.login.PlaylistQueue;
import com.dalrelix.colorseverywhere.model.Genre;
import com.dalrelix.colorseverywhere.model.YouTubeFile;
import com.dalrelix.colorseverywhere.util.AndroidUtils;
import com.dalrelix.colorseverywhere.util.ErrorLogger;
import com.tuyenmonkey.mkloader.MKLoader;

import java.util.ArrayList;

public class Top100Fragment extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * Bundle key used both for the initial arguments and for saved instance state.
     */
    public static String GENRE_KEY="GENRE_KEY";
    private Genre genre;

    private ArrayList<YouTubeFile> videos = new ArrayList<YouTubeFile>();
    private Top100Adapter adapter;

    private ListView listView;
    private TextView noResultsView;
    private MKLoader progressBar;
    private Handler handler;

    public static Top100Fragment newInstance() {
        Top100Fragment fragment = new Top100Fragment();
        return fragment;
    }

    /**
     * Saving the genre lets a recreated fragment reload the same chart from saved state instead of
     * its arguments.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(outState != null){
            if(genre != null)
                outState.putParcelable(GENRE_KEY, genre);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.top_100_fragment, null);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getArguments() must be non-null on first creation. Without GENRE_KEY the genre stays
        // null, and loadTop100 then logs the resulting exception.
        if(savedInstanceState == null){
            if(getArguments().containsKey(GENRE_KEY))
                genre = getArguments().getParcelable(GENRE_KEY);
        } else{
            if(savedInstanceState.containsKey(GENRE_KEY))
                genre = savedInstanceState.getParcelable(GENRE_KEY);
        }
        // Views are found on the GuiManager activity rather than on the inflated root, so this
        // layout must already be attached to that activity.
        listView = GuiManager.getInstance().getActivity().findViewById(R.id.top100_listview);
        noResultsView = GuiManager.getInstance().getActivity().findViewById(R.id.top100_no_results_textview);
        progressBar = GuiManager.getInstance().getActivity().findViewById(R.id.top100_progress_bar);
        // initHandler must run first, because loadTop100 passes the handler to the loader.
        initHandler();
        loadTop100();
    }

    private void initHandler(){
        // Created without a Looper, so it binds to the thread running onActivityCreated, the main
        // thread, and updates views there.
        handler = new Handler(){
            @Override
            public void handleMessage( Message msg){
                // Hidden for every message, success or failure.
                progressBar.setVisibility( View.GONE);
                if(msg.what == ITunesTop100Loader.TOP_100_SUCCESS){
                    ArrayList<YouTubeFile> foundItems = (ArrayList<YouTubeFile>) msg.obj;
                    if( foundItems != null && foundItems.size() > 0){
                        // A new load replaces the earlier rows.
                        videos.clear();
                        videos.addAll( foundItems);
                        showResults();
                    } else{
                        noResultsView.setVisibility( View.VISIBLE);
                    }
                } else{
                    noResultsView.setVisibility( View.VISIBLE);
                }
            }
        };
    }

    private void loadTop100(){
        try{
            // The request is sent before the loader is shown; if genre is null or its id is not
            // numeric, the exception skips both and the loader never appears.
            ITunesTop100Loader.getInstance().fetchTop100ByGenreId( Integer.parseInt( genre.id), handler);
            progressBar.setVisibility( View.VISIBLE);
        } catch(Exception e){
            ErrorLogger.logException( e);
        }
    }

    private void showResults(){
        // A new adapter is made on each success and shares the videos list.
        adapter = new Top100Adapter(GuiManager.getInstance().getActivity(), videos);
        listView.setAdapter(adapter);
        listView.setVisibility(View.VISIBLE);
        listView.setOnItemClickListener(this);
        AndroidUtils.setListViewHeightBasedOnChildren(listView);
    }

    /**
     * Subtracts one or two header rows from the ListView position before indexing videos; with 1
     * header, tapped position 3 maps to videos[2].
     */
    private YouTubeFile getVideoAtPosition(int position) {
        YouTubeFile file = null;
        if (listView.getHeaderViewsCount() == 2)
            position = position - 2;
        if (listView.getHeaderViewsCount() == 1)
            position = position - 1;
        file = videos.get(position);
        return file;
    }

    /**
     * Same header arithmetic, used here as the queue's start index.
     */
    private int getPositionWithoutHeaders(int position) {
        if (listView.getHeaderViewsCount() == 2)
            position = position - 2;
        if (listView.getHeaderViewsCount() == 1)
            position = position - 1;
        return position;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        YouTubeFile e = getVideoAtPosition(position);
        // Turns shuffle off and selects the player tab, then sets the full list as the queue
        // starting at the tapped index and plays the tapped file.
        PlayerManager.getInstance().disableShuffle(false);
        GuiManager.getInstance().setTabState(GuiManager.PLAYER_TAB);
        PlaylistQueue.getInstance().setQueue( videos, getPositionWithoutHeaders( position));
        PlayerManager.getInstance().playSelectedFile( e);
    }

    public Genre getGenre() {
        return genre;
    }

    public void setGenre(Genre genre) {
        this.genre = genre;
    }
}
