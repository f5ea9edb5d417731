/*
 * Shows a grid of trending playlists and plays the one the user taps. A tap fetches that
 * playlist's songs: an empty playlist id goes to the iTunes top-100 loader by title, any other id
 * goes to SearchManager2. The request uses a StateHandler tagged with the tapped position, and a
 * reply is used only while that tag still equals selectedPosition. When position 0 holds the
 * search entry, a tap opens a search view instead. A submitted query looks up a channel, falls
 * back to a web playlist search, then fetches the found playlist's items and plays them.
 * setupViews registers the fragment as TrendingManager's listener, and onDestroyView removes it.
 */
package com.dalrelix.colorseverywhere.search;

import android.app.SearchManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalrelix.colorseverywhere.R;
import com.dalrelix.colorseverywhere.adapter.TrendingAdapter;
import com.dalrelix.colorseverywhere.login.AnalyticsManager;
import com.dalrelix.colorseverywhere.login.GuiManager;
import com.dalrelix.colorseverywhere.login.PlayerManager;
import com.dalrelix.colorseverywhere.login.PlaylistQueue;
import com.dalrelix.colorseverywhere.login.SearchManager2;
import com.dalrelix.colorseverywhere.login.SearchManager3;
import com.dalrelix.colorseverywhere.login.TrendingManager;
import com.dalrelix.colorseverywhere.ui.list.HistoryFragment;
import com.dalrelix.colorseverywhere.model.StateHandler;
import com.dalrelix.colorseverywhere.model.Top100Video;
import com.dalrelix.colorseverywhere.model.TrendingSearchView;
import com.dalrelix.colorseverywhere.model.WebSearchLoader;
import com.dalrelix.colorseverywhere.model.YouTubeFile;
import com.dalrelix.colorseverywhere.model.YouTubePlaylist;
import com.dalrelix.colorseverywhere.model.data.PlaylistInfo;
import com.dalrelix.colorseverywhere.model.youtubev3.YouTubeSearchV3;
import com.dalrelix.colorseverywhere.playlistmanager.ITunesTop100Loader;

import java.util.ArrayList;

public class TrendingFragment extends Fragment
    implements TrendingAdapter.ItemClickListener, TrendingManager.TrendingListener
{
    /**
     * The handler references are static and shared by all instances; each new request replaces the
     * previous one.
     */
    private static StateHandler searchHandler;
    private static StateHandler storyHandler;
    private static StateHandler playlistItemsHandler;
    private RecyclerView recyclerView;
    private TextView titleText;
    private TrendingSearchView searchView;

    private TrendingAdapter adapter;

    /**
     * -1 until a tile is tapped. Every reply handler compares its own state with this value before
     * acting.
     */
    private int selectedPosition = -1;

    public static TrendingFragment newInstance()
    {
        TrendingFragment fragment = new TrendingFragment();

        return fragment;
    }

    @Override
    public void onSaveInstanceState( Bundle outState )
    {
        super.onSaveInstanceState( outState );
    }

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
    }

    @Override
    public View onCreateView( LayoutInflater inflater,
                              ViewGroup container,
                              Bundle savedInstanceState )
    {
        View view = inflater.inflate( R.layout.trending_fragment, null );

        return view;
    }

    @Override
    public void onActivityCreated( Bundle savedInstanceState )
    {
        super.onActivityCreated( savedInstanceState );

        setupViews();
    }

    @Override
    public void onDestroyView()
    {
        // Cleared here so that TrendingManager no longer calls onPlaylistsLoaded on this fragment
        // once its views are gone.
        TrendingManager.getInstance().setListener( null );
        super.onDestroyView();
    }

    private void setupViews()
    {
        TrendingManager.getInstance().setListener( this );
        recyclerView =
            getActivity().findViewById( R.id.trending_recycler_view );
        // The span count follows the current orientation; updateSpanCount swaps the layout manager
        // later.
        recyclerView.setLayoutManager( createLayoutManager( getResources().getConfiguration().orientation ) );
        setupAdapter();
        recyclerView.setAdapter( adapter );

        titleText = getActivity().findViewById( R.id.trending_title_text );
        SearchManager searchManager =
            (SearchManager)GuiManager.getInstance().getActivity()
                                     .getSystemService( Context.SEARCH_SERVICE );

        searchView = getActivity().findViewById( R.id.trending_search_view );
        // The search view gets the activity's searchable configuration from the system
        // SearchManager.
        searchView.setSearchableInfo( searchManager.getSearchableInfo( GuiManager.getInstance().getActivity()
                                                                                 .getComponentName() ) );
        searchView.setIconifiedByDefault( false );
        searchView.setListener( new TrendingSearchView.SuggestionListener()
        {
            @Override
            public void onQuerySubmitted( String query )
            {
                 // The first tile stays highlighted while the channel search, which is tried
                 // first, runs. The search view is hidden at once.
                 highlightFirst();
                 searchPlaylists( true, query );
                 hideSearch();
            }

            @Override
            public void onCleared()
            {
                hideSearch();
            }
        } );
    }

    /**
     * The existing adapter is kept when views are set up again, so its selection and listener
     * carry over.
     */
    private void setupAdapter()
    {
        if ( adapter != null )
        {
            return;
        }

        adapter = new TrendingAdapter( GuiManager.getInstance().getActivity() );
        adapter.setHighlightEnabled( true );
        adapter.setItemClickListener( this );
    }


    public void handlePlaylistMessage( Message msg )
    {
        // A what of 122 is treated as a list of songs in obj. Any other value shows the no-songs
        // snackbar.
        if ( msg.what == 122 )
        {
            playFiles( (ArrayList<YouTubeFile>)msg.obj );
        }
        else
        {
            GuiManager.getInstance()
                      .showShortSnackbarRes( R.string.search_no_songs_in_playlist );
        }
    }

    @Override
    public void onItemClick( View v, int position )
    {
        selectedPosition = position;
        // The index is used directly on TrendingManager's list of playlists.
        PlaylistInfo info = TrendingManager.getInstance().getPlaylists().get( position );

        AnalyticsManager.instance.eventCustomWithAttribute( "music_stories",
                                "music_story_type",
                                info != null ? info.getTitle() : "" );

        if ( position == 0 && info.getPlaylistId().equals( "search_playlist_id" ) )
        {
            showSearch();
        }
        else
        {
            // A new handler is made for each tap. Its message is handled on the activity's UI
            // thread through runOnUiThread.
            storyHandler =
                new StateHandler()
                {
                    @Override
                    public void handleMessage( Message msg )
                    {
                        GuiManager.getInstance().getActivity()
                                  .runOnUiThread( new Runnable()
                                  {
                                      @Override
                                      public void run()
                                      {
                                          if ( msg.getTarget() != null &&
                                              msg.getTarget() instanceof StateHandler )
                                          {

                                              // Example: the user taps tile 2 and then tile 5
                                              // before the first reply arrives. The first
                                              // handler's state is 2 while selectedPosition is 5,
                                              // so that reply is ignored.
                                              if ( ( (StateHandler)msg.getTarget() ).getState() ==
                                                  selectedPosition )
                                              {
                                                  // The highlight is cleared before the songs are
                                                  // played or the no-songs snackbar is shown.
                                                  adapter.setSelected( -1 );
                                                  adapter.refresh();
                                                  handlePlaylistMessage( msg );
                                              }
                                          }
                                      }
                                  } );

                    }
                };

            // The state is set before the fetch starts, so the reply can be matched against
            // selectedPosition.
            storyHandler.setState( position );

            if ( info != null )
            {

                adapter.setSelected( position );
                adapter.refresh();

                // An empty playlist id means a chart genre, fetched by its title. Any other id is
                // fetched as a playlist.
                if ( info.getPlaylistId().equals( "" ) )
                {
                    ITunesTop100Loader.getInstance().fetchTop100ByGenreName( info.getTitle(), storyHandler );
                }
                else
                {
                    SearchManager2.getInstance().fetchPlaylist( storyHandler, info.getPlaylistId() );
                }
            }
        }
    }

    @Override
    public void onCreateContextMenu( ContextMenu menu,
                                     View v,
                                     ContextMenu.ContextMenuInfo menuInfo )
    {
        super.onCreateContextMenu( menu, v, menuInfo );
    }

    /**
     * Only the first element's type is checked. A Top100Video list is queued from index 0 with
     * repeat off and its first entry played through playSelectedFile. Another YouTubeFile list
     * also adds its first file to history, turns repeat on and plays through playFile. An empty
     * list does nothing. Since the Top100Video check comes first, such lists never reach the
     * second branch.
     */
    public void playFiles( ArrayList<YouTubeFile> files )
    {
        if ( !files.isEmpty() && files.get( 0 ) instanceof Top100Video )
        {
            YouTubeFile clicked = files.get( 0 );
            PlayerManager.getInstance()
                         .disableShuffle( false );
            PlayerManager.getInstance().setRepeatFlag( false );
            GuiManager.getInstance().setTabState( GuiManager.PLAYER_TAB );
            PlaylistQueue.getInstance()
                         .setQueue( files, 0 );
            // A chart entry has no video id: playSelectedFile finds it by a title search.
            PlayerManager.getInstance().playSelectedFile( clicked );
        }
        else if ( !files.isEmpty() && files.get( 0 ) instanceof YouTubeFile )
        {
            PlayerManager.getInstance().disableShuffle( false );
            HistoryFragment.getInstance().addFile( files.get( 0 ) );
            PlaylistQueue.getInstance()
                         .setQueue( files, 0 );
            PlayerManager.getInstance().setRepeatFlag( true );
            GuiManager.getInstance().setTabState( GuiManager.PLAYER_TAB );
            PlayerManager.getInstance().playFile( files.get( 0 ) );
        }
    }

    private void showSearch()
    {
        if ( searchView != null && titleText != null )
        {
            searchView.setVisibility( View.VISIBLE );
            titleText.setVisibility( View.GONE );
            searchView.requestFocus();
            searchView.setIconified( false );
        }
    }

    private void hideSearch()
    {
        if ( searchView != null && titleText != null )
        {
            searchView.setVisibility( View.GONE );
            titleText.setVisibility( View.VISIBLE );
        }
    }

    /**
     * With useSearchApi true, a channel lookup is made and the playlist is read from the reply's
     * bundle under VIDEO_PLAYLIST_EXTRA. With it false, a web playlist search is made and the
     * first playlist in obj is taken. In both cases the chosen playlist is loaded, and the reply
     * counts only while the handler's state matches selectedPosition.
     */
    private void searchPlaylists( final boolean useSearchApi, final String query )
    {
        searchHandler = new StateHandler()
        {
            @Override
            public void handleMessage( Message msg )
            {
                GuiManager.getInstance().getActivity()
                          .runOnUiThread( new Runnable()
                          {
                              @Override
                              public void run()
                              {
                                  if ( msg.getTarget() != null &&
                                      msg.getTarget() instanceof StateHandler )
                                  {
                                      if ( ( (StateHandler)msg.getTarget() ).getState() ==
                                          selectedPosition )
                                      {
                                          if ( useSearchApi )
                                          {
                                              YouTubePlaylist result =
                                                  msg.getData()
                                                     .getParcelable( WebSearchLoader.VIDEO_PLAYLIST_EXTRA );
                                              if ( result == null || GuiManager.getInstance().getActivity() == null )
                                              {
                                                  // The fallback call replaces searchHandler and uses
                                                  // the web search, which has no further fallback, so
                                                  // one query makes at most two lookups.
                                                  searchPlaylists( false, query );
                                              }
                                              else
                                              {

                                                  // The received playlist is copied into a new
                                                  // YouTubePlaylist, and the copy is what gets loaded.
                                                  YouTubePlaylist selected = new YouTubePlaylist();
                                                  selected.copyFrom( result );
                                                  loadPlaylist( selected );
                                              }
                                          }
                                          else
                                          {
                                              ArrayList<YouTubePlaylist> results =
                                                  (ArrayList<YouTubePlaylist>)msg.obj;
                                              if ( results == null || results.size() == 0 ||
                                                  GuiManager.getInstance().getActivity() == null )
                                              {
                                                  // Both an empty web result and a missing activity
                                                  // end the search here, with the highlight cleared.
                                                  resetSelection();
                                                  GuiManager.getInstance()
                                                            .showShortSnackbarRes( R.string.search_no_songs_in_playlist );
                                              }
                                              else
                                              {
                                                  YouTubePlaylist result =
                                                      results.get( 0 );
                                                  YouTubePlaylist selected = new YouTubePlaylist();
                                                  selected.copyFrom( result );
                                                  loadPlaylist( selected );
                                              }
                                          }

                                      }
                                  }
                              }
                          } );

            }
        };
        if ( useSearchApi )
        {
            SearchManager2.getInstance().fetchChannel( searchHandler, query );
        }
        else
        {
            WebSearchLoader loader =
                new WebSearchLoader( searchHandler,
                                     SearchManager3.SearchOrder.PLAYLISTS,
                                     false );
            // The query is passed together with 5 as the second argument.
            loader.search( query, 5 );
        }
    }

    private void highlightFirst()
    {
        adapter.setSelected( 0 );
        adapter.refresh();
    }

    private void resetSelection()
    {
        adapter.setSelected( -1 );
        adapter.refresh();
    }

    /**
     * The reply plays the received files through SearchManager3 when there are any, and otherwise
     * shows the no-songs snackbar. In both cases the highlight is cleared.
     */
    private Handler createPlaylistItemsHandler()
    {
        playlistItemsHandler = new StateHandler()
        {
            @Override
            public void handleMessage( Message msg )
            {
                GuiManager.getInstance().getActivity()
                          .runOnUiThread( new Runnable()
                          {
                              @Override
                              public void run()
                              {
                                  if ( msg.getTarget() != null &&
                                      msg.getTarget() instanceof StateHandler )
                                  {
                                      if ( ( (StateHandler)msg.getTarget() ).getState() ==
                                          selectedPosition )
                                      {
                                          if ( msg.obj == null || ( (ArrayList)msg.obj ).size() == 0 ||
                                              GuiManager.getInstance().getActivity() == null )
                                          {
                                              GuiManager.getInstance()
                                                        .showShortSnackbarRes( R.string.search_no_songs_in_playlist );
                                          }
                                          else
                                          {

                                              ArrayList<YouTubeFile> results =
                                                  (ArrayList<YouTubeFile>)msg.obj;
                                              SearchManager3.getInstance().playFiles( results );
                                          }
                                          resetSelection();
                                      }
                                  }
                              }
                          } );

            }
        };

        return playlistItemsHandler;
    }

    private void loadPlaylist( YouTubePlaylist selected )
    {
        if ( selected != null )
        {
            // A new handler is created for each load, and the playlist id, its playlistKey and 50
            // are passed to the fetch.
            YouTubeSearchV3 search = new YouTubeSearchV3( createPlaylistItemsHandler() );
            search.startFetchPlaylistItems( selected.getId(),
                                            selected.playlistKey,
                                            50 );
        }
    }

    /**
     * Does nothing before setupViews has found the RecyclerView.
     */
    public void updateSpanCount( int orientation )
    {
        if (recyclerView!=null)
            recyclerView.setLayoutManager( createLayoutManager( orientation ) );
    }

    private GridLayoutManager createLayoutManager( int orientation )
    {
        // Portrait gets 3 columns; any other orientation value gets 4.
        return orientation
            == Configuration.ORIENTATION_PORTRAIT ? new GridLayoutManager( GuiManager.getInstance().getActivity(), 3 ) : new GridLayoutManager( GuiManager.getInstance().getActivity(), 4 );

    }

    @Override
    public void onPlaylistsLoaded( ArrayList<PlaylistInfo> playlists )
    {
        // The list passed in is not used here; only the adapter is refreshed.
        adapter.refresh();
    }
}
