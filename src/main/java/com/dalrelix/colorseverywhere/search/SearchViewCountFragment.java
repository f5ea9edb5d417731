/*
 * Runs a search ordered by view count for a text taken from the arguments or from saved state, and
 * lists the results. onActivityCreated restores searchText and files, finds the views on the
 * activity and calls startSearch. startSearch clears the list, shows the loader and gives
 * SearchManager2 a new Handler, which appends the results it receives and builds the adapter, or
 * shows the no-results text. The context menu and handleContextItem act on the file at the
 * adapter's context position. onSaveInstanceState writes under the same keys that
 * onActivityCreated reads.
 */
package com.dalrelix.colorseverywhere.search;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalrelix.colorseverywhere.R;
import com.dalrelix.colorseverywhere.adapter.VideoListAdapter2;
import com.dalrelix.colorseverywhere.login.GuiManager;
import com.dalrelix.colorseverywhere.login.PlayerManager;
import com.dalrelix.colorseverywhere.login.PlaylistDatabase;
import com.dalrelix.colorseverywhere.login.PlaylistQueue;
import com.dalrelix.colorseverywhere.login.SearchManager2;
import com.dalrelix.colorseverywhere.login.SearchManager3;
import com.dalrelix.colorseverywhere.login.StoragePaths;
import com.dalrelix.colorseverywhere.model.YouTubeFile;
import com.dalrelix.colorseverywhere.util.AppUtils;
import com.millennialmedia.internal.utils.EnvironmentUtils;
import com.tuyenmonkey.mkloader.MKLoader;

import java.util.ArrayList;

public class SearchViewCountFragment extends Fragment implements VideoListAdapter2.ItemClickListener
{
    private static final String ARG_POSITION = "position";
    private Handler messageHandler;
    /**
     * The same key is used for the arguments bundle and for saved state.
     */
    public static String searchTextKey = "SEARCH_TEXT_KEY";
    private static String filesKey = "FILES_ARRAY_KEY";
    private RecyclerView recyclerView;
    private MKLoader progressLoader;
    private VideoListAdapter2 adapter;
    private TextView noResultsText;

    private ArrayList<YouTubeFile> files = new ArrayList<>();
    private String searchText = "";

    public static SearchViewCountFragment newInstance()
    {
        SearchViewCountFragment fragment = new SearchViewCountFragment();
        return fragment;
    }

    @Override
    public void onSaveInstanceState( Bundle outState )
    {
        super.onSaveInstanceState( outState );
        if ( outState != null )
        {
            if ( searchText != null )
            {
                outState.putString( searchTextKey, searchText );
            }
            if ( files != null )
            {
                outState.putParcelableArrayList( filesKey, files );
            }
        }
    }

    @Override
    public View onCreateView( LayoutInflater inflater,
                              ViewGroup container,
                              Bundle savedInstanceState )
    {
        View view = inflater.inflate( R.layout.search_viewcount_layout, null );

        return view;
    }

    @Override
    public void onActivityCreated( Bundle savedInstanceState )
    {
        super.onActivityCreated( savedInstanceState );

        // The values come from getArguments() only when no state was saved. Otherwise the saved bundle is
        // used and getArguments() is not read.
        if ( savedInstanceState == null )
        {
            // When no state was saved, getArguments() is used without a null check, so arguments
            // must be set on the fragment before it is attached.
            if ( getArguments().containsKey( searchTextKey ) )
            {
                searchText = getArguments().getString( searchTextKey );
            }
            if ( getArguments().containsKey( filesKey ) )
            {
                files = getArguments().getParcelableArrayList( filesKey );
            }
        }
        else
        {
            if ( savedInstanceState.containsKey( searchTextKey ) )
            {
                searchText = savedInstanceState.getString( searchTextKey );
            }
            if ( savedInstanceState.containsKey( filesKey ) )
            {
                files = savedInstanceState.getParcelableArrayList( filesKey );
            }
        }


        // The views are looked up on the activity rather than on this fragment's inflated view, so
        // the layout must already be attached to the activity.
        recyclerView =
            GuiManager.getInstance().getActivity()
                      .findViewById( R.id.search_viewcount_listview );
        progressLoader =
            GuiManager.getInstance().getActivity()
                      .findViewById( R.id.search_viewcount_progress_bar );
        noResultsText =
            GuiManager.getInstance().getActivity()
                      .findViewById( R.id.search_view_count_no_results_textview );

        // If searchText is not empty, files restored above are cleared again and the search runs
        // once more.
        startSearch();
    }

    @Override
    public void onCreateContextMenu( ContextMenu menu,
                                     View v,
                                     ContextMenu.ContextMenuInfo menuInfo )
    {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;

        // info.position indexes files directly, so the list and the displayed rows must stay in
        // the same order.
        menu.setHeaderTitle( files.get( info.position ).getTitle() );

        String[] menuItems = getResources().getStringArray( R.array.search_long_press_array );
        // Videos that are not cached get the no-cache variant of the menu. Each item's id and
        // order equal its index in the chosen array.
        if ( !PlaylistDatabase.getInstance().isVideoCached( files.get( info.position ) ) )
        {
            menuItems = getResources().getStringArray( R.array.search_long_press_array_no_cache );
        }

        for ( int i = 0; i < menuItems.length; i++ )
        {
            menu.add( Menu.NONE, i, i, menuItems[ i ] );
        }
        super.onCreateContextMenu( menu, v, menuInfo );
    }

    public void handleContextItem( MenuItem item )
    {
        // Matches on the displayed title text, so these case strings must equal the entries of the
        // string arrays exactly. A title that differs matches no case, and nothing happens.
        switch ( item.getTitle().toString() )
        {
            case "Share":
                AppUtils.shareSongChooser( GuiManager.getInstance().getActivity(),
                                           getSelectedFile() );
                break;
            case "Add to Playlist":
                GuiManager.getInstance().openAddToPlaylist( getSelectedFile() );
                break;
            case "Add to Now Playing":
                // The item is not queued while the player reports a Top100 video.
                if ( !PlayerManager.getInstance().isTop100Video() )
                {
                    PlaylistQueue.getInstance().addToQueue( getSelectedFile() );
                }
                break;
            case "Delete Cached file":
                if ( PlaylistDatabase.getInstance().isVideoCached( getSelectedFile() ) )
                {
                    removeFromCache( getSelectedFile() );
                }
                break;
        }
    }

    /**
     * Needs adapter, which exists only after setupRecyclerView has run for a first result.
     */
    public YouTubeFile getSelectedFile()
    {
        return files.get( adapter.getContextPosition() );
    }

    /**
     * Deletes the stored file whose path is held in the image URL field, resets the favorite flag
     * to 0 and the URL to empty, saves the video, and then opens the playlist for its id.
     */
    private void removeFromCache( YouTubeFile selectedFile )
    {
        StoragePaths.getInstance().deleteFile( selectedFile.getImageUrl() );
        selectedFile.setIsInFavorite( 0 );
        selectedFile.setImageUrl( "" );
        PlaylistDatabase.getInstance().updateVideo( selectedFile );
        GuiManager.getInstance().openPlaylist( selectedFile.getId() );
    }


    private void startSearch()
    {
        // With empty text no search starts and the loader is never shown.
        if ( !searchText.equals( "" ) )
        {
            // Cleared first so that new results are not appended after the restored ones.
            files.clear();
            setLoading( true );
            SearchManager2.getInstance()
                          .search( searchText,
                                   createHandler(),
                                   SearchManager3.SearchOrder.VIEW_COUNT,
                                   SearchManager2.searchQuery );
        }
    }

    private Handler createHandler()
    {
        // A newer search replaces the reference. An older handler still runs when its own message
        // arrives.
        messageHandler = new Handler()
        {
            @Override
            public void handleMessage( Message msg )
            {
                // A null payload or a missing activity shows the no-results text. Either way the
                // loader is hidden afterwards.
                if ( msg.obj != null &&
                    GuiManager.getInstance().getActivity() != null )
                {
                    // The payload is cast unchecked and must be an ArrayList of YouTubeFile. The
                    // results are appended, so several messages accumulate in one list.
                    files.addAll( (ArrayList<YouTubeFile>)msg.obj );
                    // Each result message creates a new adapter and adds one more divider
                    // decoration to the same RecyclerView.
                    setupRecyclerView();
                }
                else
                {
                    noResultsText.setVisibility( View.VISIBLE );
                }
                setLoading( false );
            }
        };

        return messageHandler;
    }

    private void setupRecyclerView()
    {
        // Skips setup until the RecyclerView, the list and getContext() are all non-null.
        if ( recyclerView == null || files == null || getContext() == null )
            return;

        adapter = new VideoListAdapter2( getActivity(), files, VideoListAdapter2.ListType.SEARCH, false, this );
        // The layout manager uses the application context from EnvironmentUtils, while the divider
        // uses the RecyclerView's own context.
        LinearLayoutManager layoutManager = new LinearLayoutManager( EnvironmentUtils.getApplicationContext() );
        recyclerView.addItemDecoration( new DividerItemDecoration( recyclerView.getContext(), DividerItemDecoration.VERTICAL ) );
        recyclerView.setLayoutManager( layoutManager );
        recyclerView.setItemAnimator( new DefaultItemAnimator() );
        recyclerView.setAdapter( adapter );
    }

    private void setLoading( boolean isLoading )
    {
        // When progressLoader is null, noResultsText is not changed either.
        if ( progressLoader != null )
        {
            if ( isLoading )
            {
                noResultsText.setVisibility( View.GONE );
                progressLoader.setVisibility( View.VISIBLE );
            }
            else
            {
                progressLoader.setVisibility( View.GONE );
            }
        }
    }

    /**
     * Does nothing until the first results have created an adapter.
     */
    public void refreshAdapter()
    {
        if ( adapter != null )
        {
            adapter.refreshCachedState();
        }
    }

    @Override
    public void onItemClick( YouTubeFile clicked, int position )
    {
        // The position is not used; only the clicked file is passed to SearchManager3.
        SearchManager3.getInstance().playFile( clicked );
    }
}
