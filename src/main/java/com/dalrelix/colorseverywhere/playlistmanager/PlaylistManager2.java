/*
 * Runs the playlists screen from one shared instance. It fills a RecyclerView with the local
 * playlists and, when login is shown and Play Services are available, adds a placeholder row and
 * the account playlists after them. When a row is tapped, it swaps a detail fragment into one
 * container. The playlistType field records which view is showing, and loading updates,
 * context-menu actions, back handling and state saving are all routed to the matching fragment
 * through it. init must run once the activity's views exist: it looks up the list and buttons,
 * drops the old adapter, rebuilds the list and re-registers two local broadcast receivers.
 */
package com.dalrelix.colorseverywhere.playlistmanager;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalrelix.colorseverywhere.R;
import com.dalrelix.colorseverywhere.adapter.PlaylistAdapter;
import com.dalrelix.colorseverywhere.login.GoogleLoginManager;
import com.dalrelix.colorseverywhere.login.GuiManager;
import com.dalrelix.colorseverywhere.login.PlaylistDialog;
import com.dalrelix.colorseverywhere.login.PlaylistDialogs;
import com.dalrelix.colorseverywhere.login.ServerManager;
import com.dalrelix.colorseverywhere.login.YouTubeAccountManager;
import com.dalrelix.colorseverywhere.model.ModelPlaceholder;
import com.dalrelix.colorseverywhere.model.Playlist;
import com.dalrelix.colorseverywhere.search.InnerPlaylistFragment;
import com.dalrelix.colorseverywhere.util.AppUtils;

import java.util.ArrayList;

/**
 * Acts both as the click listener for the new button and as the adapter's row listener, so taps on
 * rows come back through onPlaylistClick and onPlaylistTypeClick.
 */
public class PlaylistManager2 implements View.OnClickListener, PlaylistAdapter.PlaylistActionListener {
	/**
	 * Main is the combined list with no detail fragment open; each other value names the fragment
	 * that currently fills the local_playlist_fragment container.
	 */
	public static enum PlaylistType {
		PlaylistTypeMain,
		PlaylistTypeLocal,
		PlaylistTypeYouTube,
		PlaylistTypeSubscriptions
	}
	
	// Singleton pattern
	private static PlaylistManager2 instance;
	/**
	 * Creates the shared instance lazily on the first call. Its fields therefore outlive any one
	 * activity, which is why init looks the views up again and resets the adapter.
	 */
	public static PlaylistManager2 getInstance(){
		if(instance == null){
			instance = new PlaylistManager2();
		}
		return instance;
	}
	
	/**
	 * Only one of the three fragment fields is in use at a time, chosen by playlistType; the
	 * others may still hold fragments that were opened earlier.
	 */
	private PlaylistFragment localFragment;
	public PlaylistFragment getLocalFragment() {
		return localFragment;
	}
	
	private PlaylistFragment2 youtubeFragment;
	private SubscriptionsFragment subscriptionsFragment;
	private RecyclerView recyclerView;
    private PlaylistAdapter playlistAdapter;
    private PlaylistType playlistType;
    
    private TextView newButton;
    private TextView sortButton;
    private TextView editButton;
    
    private static final String LOCAL_PLAYLIST_FRAGMENT = "LOCAL_PLAYLIST_FRAGMENT";
    private static final String YOUTUBE_PLAYLIST_FRAGMENT = "YOUTUBE_PLAYLIST_FRAGMENT";
    private static final String SUBSCRIPTIONS_PLAYLIST_FRAGMENT = "SUBSCRIPTIONS_PLAYLIST_FRAGMENT";
    private static final String PLAYLIST_TYPE_KEY = "PLAYLIST_TYPE_KEY";
    
    /**
     * Stores only the fragment that matches the current type, and only when it is added, under
     * that type's key. The type itself is saved too, so restoreState knows which key to read. A
     * null bundle is ignored.
     */
    public void saveState(Bundle savedInstanceState) {
		if(savedInstanceState != null) {
			if(localFragment != null && localFragment.isAdded() && playlistType == PlaylistType.PlaylistTypeLocal) {
				GuiManager.getInstance().getActivity().getSupportFragmentManager().putFragment(savedInstanceState, LOCAL_PLAYLIST_FRAGMENT, localFragment);
			}
			if(youtubeFragment != null && youtubeFragment.isAdded() && playlistType == PlaylistType.PlaylistTypeYouTube) {
				GuiManager.getInstance().getActivity().getSupportFragmentManager().putFragment(savedInstanceState, YOUTUBE_PLAYLIST_FRAGMENT, youtubeFragment);
			}
			if(subscriptionsFragment != null && subscriptionsFragment.isAdded() && playlistType == PlaylistType.PlaylistTypeSubscriptions) {
				GuiManager.getInstance().getActivity().getSupportFragmentManager().putFragment(savedInstanceState, SUBSCRIPTIONS_PLAYLIST_FRAGMENT, subscriptionsFragment);
			}
			if(playlistType != null) {
				savedInstanceState.putSerializable(PLAYLIST_TYPE_KEY, playlistType);
			}
		}
	}
	
	public void restoreState(Bundle savedInstanceState) {
		if(savedInstanceState != null) {
			if(savedInstanceState.containsKey(PLAYLIST_TYPE_KEY)) {
				// With no stored type the screen falls back to the main list. Only the fragment
				// for the restored type is fetched; the other fields keep whatever they held
				// before.
				playlistType = (PlaylistType)savedInstanceState.getSerializable(PLAYLIST_TYPE_KEY);
			} else {
				playlistType = PlaylistType.PlaylistTypeMain;
			}
			if(playlistType == PlaylistType.PlaylistTypeLocal) {
				localFragment = (PlaylistFragment)GuiManager.getInstance().getActivity().getSupportFragmentManager().getFragment(savedInstanceState, LOCAL_PLAYLIST_FRAGMENT);
			}
			if(playlistType == PlaylistType.PlaylistTypeYouTube) {
				youtubeFragment = (PlaylistFragment2)GuiManager.getInstance().getActivity().getSupportFragmentManager().getFragment(savedInstanceState, YOUTUBE_PLAYLIST_FRAGMENT);
			}
			if(playlistType == PlaylistType.PlaylistTypeSubscriptions) {
				subscriptionsFragment = (SubscriptionsFragment)GuiManager.getInstance().getActivity().getSupportFragmentManager().getFragment(savedInstanceState, SUBSCRIPTIONS_PLAYLIST_FRAGMENT);
			}
		}
	}
	
	public void init(com.dalrelix.colorseverywhere.search.PlaylistFragment host) {
		// The view is reset to main before the views are looked up, so setButtonsVisibility and
		// updateList act on the combined list.
		playlistType = PlaylistType.PlaylistTypeMain;
		recyclerView = GuiManager.getInstance().getActivity().findViewById(R.id.playlist_recyclerview);
		// A new activity brings a new list view, so updateList installs a new adapter on it.
		playlistAdapter = null;
		
    	newButton = GuiManager.getInstance().getActivity().findViewById(R.id.playlists_new_button);
    	newButton.setOnClickListener(this);
    	sortButton = GuiManager.getInstance().getActivity().findViewById(R.id.playlists_sort_button);
    	editButton = GuiManager.getInstance().getActivity().findViewById(R.id.playlists_edit_button);
    	
		// The adapter was just cleared, so this call builds a new one and attaches it to the new
		// RecyclerView before any broadcast can trigger a refresh.
		updateList();
		// Register Local Broadcast Receivers
		LocalBroadcastManager.getInstance(GuiManager.getInstance().getActivity()).unregisterReceiver(refreshReceiver);
		LocalBroadcastManager.getInstance(GuiManager.getInstance().getActivity()).unregisterReceiver(progressReceiver);
		LocalBroadcastManager.getInstance(GuiManager.getInstance().getActivity()).registerReceiver(refreshReceiver, new IntentFilter("REFRESH_PLAYLISTS"));
		LocalBroadcastManager.getInstance(GuiManager.getInstance().getActivity()).registerReceiver(progressReceiver, new IntentFilter("REMOVE_PROGRESS_BAR"));
	}
	
	public void pauseActive() {
		// Only the local playlist view has pause-time work; every other type does nothing here.
		switch(playlistType){
		case PlaylistTypeLocal:
			if(localFragment != null){
				localFragment.finishSelectionIfDone();
			}
			break;
		default:
			break;
		}
	}
	
    /**
     * Redraws the current items without rebuilding them; it does nothing before updateList has
     * created an adapter.
     */
    public void refreshAdapter(){
    	if(recyclerView != null && playlistAdapter != null){
	    	playlistAdapter.notifyDataSetChanged();
    	}
    }
    
    /**
     * Rebuilds the row list in order: local playlists, then, when allowed, one placeholder
     * followed by the account playlists. Example: 3 local and 2 account playlists with login shown
     * give 6 rows, with the placeholder at index 3. With login hidden there are just the 3 local
     * rows.
     */
    public void updateList(){
    	if(recyclerView != null){
	    	ArrayList<Object> items = new ArrayList<Object>();
	    	items.addAll(PlaylistManager.getInstance().getPlaylists());
	    	
	    	if(!ServerManager.getInstance().isLoginHidden() && AppUtils.isPlayServicesAvailable(GuiManager.getInstance().getActivity())) {
		    	// Adding placeholder item
		    	ModelPlaceholder placeholder = new ModelPlaceholder();
		    	items.add(placeholder);
		    	
		    	items.addAll(PlaylistManager3.getInstance().getPlaylists());
	    	}
	    	// The first call after init sets up the layout manager, divider and adapter. Later
	    	// calls only swap the items, so the divider decoration is not added again.
	    	if(playlistAdapter == null){
	    		playlistAdapter = new PlaylistAdapter(GuiManager.getInstance().getActivity(), items, this);
	    		
	    		LinearLayoutManager layoutManager = new LinearLayoutManager(GuiManager.getInstance().getActivity());
				recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL));
				recyclerView.setLayoutManager(layoutManager);
				recyclerView.setAdapter(playlistAdapter);
	    	} else {
	    		playlistAdapter.setItems(items);
	    		playlistAdapter.notifyDataSetChanged();
	    	}
	    	// After the rebuild, the open detail fragment is updated as well: the local fragment
	    	// is deactivated and the YouTube fragment sets up its list again.
	    	if(playlistType == PlaylistType.PlaylistTypeLocal){
	    		if(localFragment != null){
	    			localFragment.deactivate();
	    		}
	    	} else if(playlistType == PlaylistType.PlaylistTypeYouTube){
	    		if(youtubeFragment != null){
	    			youtubeFragment.setupRecyclerView();
	    		}
	    	}
    	}
    }
    /**
     * A REFRESH_PLAYLISTS broadcast rebuilds the list and turns off the header refresh indicator
     * that login switched on.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent){
			updateList();
			// Remove progress bar
			PlaylistManager2.getInstance().setRefreshing(false);
		}
    };
    
    /**
     * A REMOVE_PROGRESS_BAR broadcast only turns the indicator off and leaves the rows unchanged.
     */
    private BroadcastReceiver progressReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			PlaylistManager2.getInstance().setRefreshing(false);
		}
    };
	
	public PlaylistAdapter getAdapter(){
		return playlistAdapter;
	}
	
    /**
     * Passes the flag to whichever view is showing. The subscriptions view ignores the flag and
     * refreshes its videos, and the main view just redraws.
     */
    public void setLoading(boolean flag){
    	if(playlistType == PlaylistType.PlaylistTypeLocal){
    		if(localFragment != null){
    			localFragment.setPlaying(flag);
    		}
    	} else if(playlistType == PlaylistType.PlaylistTypeYouTube){
    		if(youtubeFragment != null){
    			youtubeFragment.refresh(flag);
    		}
    	} else if(playlistType == PlaylistType.PlaylistTypeSubscriptions){
    		if(subscriptionsFragment != null){
    			subscriptionsFragment.refreshVideos();
    		}
    	} else if(playlistType == PlaylistType.PlaylistTypeMain){
    		if(playlistAdapter != null){
    			playlistAdapter.notifyDataSetChanged();
    		}
    	}
    }
    
    /**
     * Routed like setLoading. In the main view, a true result first updates the named playlist's
     * file flag and file state in both playlist managers before redrawing. Nothing happens there
     * while the adapter is null.
     */
    public void onPlaylistUpdated(boolean result, String playlistName, boolean internal){
    	if(playlistType == PlaylistType.PlaylistTypeLocal){
    		if(localFragment != null){
    			localFragment.setPlaying(result);
    		}
    	} else if(playlistType == PlaylistType.PlaylistTypeYouTube){
    		if(youtubeFragment != null){
    			youtubeFragment.refresh(result);
    		}
    	} else if(playlistType == PlaylistType.PlaylistTypeSubscriptions){
    		if(subscriptionsFragment != null){
    			subscriptionsFragment.refreshVideos();
    		}
    	} else if(playlistType == PlaylistType.PlaylistTypeMain){
    		if(playlistAdapter != null){
	    		if(result){
	    			PlaylistManager.getInstance().updateFileFlag(playlistName, internal);
	    			PlaylistManager3.getInstance().updateFileState(playlistName, internal);
	    		}
    			playlistAdapter.notifyDataSetChanged();
    		}
    	}
    }
    
	@Override
	public void onPlaylistClick(Playlist playlist, int position) {
		// The type must be set before setButtonsVisibility, because that method reads it to decide
		// whether to show the new button.
		playlistType = PlaylistType.PlaylistTypeLocal;
    	setButtonsVisibility(View.VISIBLE);
		FragmentTransaction ft = GuiManager.getInstance().getActivity().getSupportFragmentManager().beginTransaction();
		// A fresh fragment carrying the tapped playlist replaces whatever the shared container
		// held, so any earlier detail fragment is dropped.
		localFragment = PlaylistFragment.newInstance();
		
		Bundle bundle = new Bundle();
		bundle.putParcelable(PlaylistFragment.playlistKey, playlist);
		localFragment.setArguments(bundle);
		
		ft.replace(R.id.local_playlist_fragment, localFragment).commit();
	}
	
	/**
	 * Sort and edit follow the argument. For local and main the new button takes the opposite
	 * state: VISIBLE hides it and GONE shows it. For YouTube and subscriptions it is hidden.
	 * Example: dismissFragment sets main and passes GONE, which hides sort and edit and shows new.
	 */
	private void setButtonsVisibility(int visibility){
		sortButton.setVisibility(visibility);
		editButton.setVisibility(visibility);
		if(playlistType == PlaylistType.PlaylistTypeLocal || playlistType == PlaylistType.PlaylistTypeMain){
			newButton.setVisibility(visibility == View.VISIBLE ? View.GONE : View.VISIBLE);
		} else if(playlistType == PlaylistType.PlaylistTypeYouTube || playlistType == PlaylistType.PlaylistTypeSubscriptions){
			newButton.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onPlaylistTypeClick(Playlist playlist, int position) {
		// The subscriptions entry is a playlist row whose tag equals the subscriptions tag. Every
		// other account row opens as a YouTube playlist.
		if(playlist.getTag().equals(YouTubeAccountManager.subscriptionsPlaylistTag)){
			playlistType = PlaylistType.PlaylistTypeSubscriptions;
	    	setButtonsVisibility(View.GONE);
			FragmentTransaction ft = GuiManager.getInstance().getActivity().getSupportFragmentManager().beginTransaction();
			subscriptionsFragment = SubscriptionsFragment.newInstance();
			
			Bundle bundle = new Bundle();
			// An empty argument bundle means the fragment finds no view type in getArguments() and
			// opens on its channel list.
			subscriptionsFragment.setArguments(bundle);
			
			ft.replace(R.id.local_playlist_fragment, subscriptionsFragment).commit();
		} else {
			// The YouTube fragment gets the tapped playlist as its argument, and all three buttons
			// end up hidden.
			playlistType = PlaylistType.PlaylistTypeYouTube;
	    	setButtonsVisibility(View.GONE);
			FragmentTransaction ft = GuiManager.getInstance().getActivity().getSupportFragmentManager().beginTransaction();
			youtubeFragment = PlaylistFragment2.newInstance();
			
			Bundle bundle = new Bundle();
			bundle.putParcelable(PlaylistFragment2.playlistItemKey, playlist);
			youtubeFragment.setArguments(bundle);
			
			ft.replace(R.id.local_playlist_fragment, youtubeFragment).commit();
		}
	}
	
	@Override
	public void onClick(View v) {
		// Only the new button is wired to this listener; it opens the playlist chooser.
		if(v.getId() == R.id.playlists_new_button){
			PlaylistDialogs.showPlaylistChooser();
		}
	}
	
	/**
	 * Returns true only in the main view, meaning nothing was closed here. Every other view
	 * returns false, even when it stays open. The local view closes only while its fragment
	 * reports selection mode. The subscriptions view closes only when closeVideos says no video
	 * list was open. Example: with a channel's videos showing, the first call closes the videos
	 * and the second closes subscriptions.
	 */
	public boolean dismissFragment(){
		if(playlistType == PlaylistType.PlaylistTypeLocal){
			if(localFragment != null && localFragment.isSelectionMode()){
				GuiManager.getInstance().getActivity().getSupportFragmentManager().beginTransaction().remove(localFragment).commit();
				playlistType = PlaylistType.PlaylistTypeMain;
				if(playlistAdapter != null){
					playlistAdapter.notifyDataSetChanged();
				}
				setButtonsVisibility(View.GONE);
			}
			return false;
		} else if(playlistType == PlaylistType.PlaylistTypeYouTube){
			GuiManager.getInstance().getActivity().getSupportFragmentManager().beginTransaction().remove(youtubeFragment).commit();
			playlistType = PlaylistType.PlaylistTypeMain;
			if(playlistAdapter != null){
				playlistAdapter.notifyDataSetChanged();
			}
			setButtonsVisibility(View.GONE);
			return false;
		} else if(playlistType == PlaylistType.PlaylistTypeSubscriptions){
			if(subscriptionsFragment.closeVideos()){
				GuiManager.getInstance().getActivity().getSupportFragmentManager().beginTransaction().remove(subscriptionsFragment).commit();
				playlistType = PlaylistType.PlaylistTypeMain;
				if(playlistAdapter != null){
					playlistAdapter.notifyDataSetChanged();
				}
				setButtonsVisibility(View.GONE);
			}
			return false;
		}
		return true;
	}

	/**
	 * In the main view the action is matched on the menu item's title text, "Rename" or "Delete";
	 * any other title does nothing. A local delete rebuilds the list at once, while the YouTube
	 * branch does not call updateList. Other views hand the item to their fragment. Returns true
	 * in every case.
	 */
	public boolean onMenuItemSelected(MenuItem item) {
		if(playlistType == PlaylistType.PlaylistTypeMain){
			// The main view expects an adapter with a selected playlist here; neither is checked
			// for null.
			Playlist playlist = playlistAdapter.getSelectedPlaylist();
			String title = item.getTitle().toString();
			if(playlist.getType() == Playlist.TYPE_LOCAL){
				switch(title){
				case "Rename":
			    	PlaylistDialog.getInstance().showPlaylistEditDialog(playlist);
					break;
				case "Delete":
					PlaylistManager.getInstance().deletePlaylist(playlist);
			    	updateList();
					break;
				}
			} else if(playlist.getType() == Playlist.TYPE_YOUTUBE){
				switch(title){
				case "Rename":
			    	PlaylistDialog.getInstance().showPlaylistEditDialog(playlist);
					break;
				case "Delete":
					YouTubeAccountManager.getInstance().deletePlaylist(playlist);
					break;
				}
			}
		} else if(playlistType == PlaylistType.PlaylistTypeLocal){
			if(localFragment != null){
				localFragment.onContextItemSelected(item);
			}
		} else if(playlistType == PlaylistType.PlaylistTypeYouTube){
			if(youtubeFragment != null){
				youtubeFragment.onContextItemSelected(item);
			}
		} else if(playlistType == PlaylistType.PlaylistTypeSubscriptions){
			if(subscriptionsFragment != null){
				subscriptionsFragment.onContextItemSelected(item);
			}
		}
		
		return true;
	}
	
	public PlaylistType getPlaylistType() {
		return playlistType;
	}
	
	/**
     * Shows or hides the refresh progress indicator of the playlist adapter.
     */
    private void setRefreshing(boolean isRefreshing) {    	
        // There is no adapter before the first updateList, so the request is dropped.
        if(playlistAdapter != null) {
        	playlistAdapter.setHeaderRefreshing(isRefreshing);
        }
    }
	
	/**
	 * Chooses a sign-in path by comparing the server login key with three flags. The first two
	 * turn on the refresh indicator and start signing in. The third asks the user through a
	 * dialog. Any other key does nothing.
	 */
	public void login(){
		if(ServerManager.getYoutubeLoginKey().equals(ServerManager.adsFlagE)){
			setRefreshing(true);
			YouTubeAccountManager.getInstance().signIn(new InnerPlaylistFragment.SubscriptionCheckListener(){
				@Override
				public void onCheckResult(final boolean subscribed) {
					// runOnUiThread makes the adapter change on the UI thread, whatever thread
					// delivers the callback. When subscribed is true the indicator stays on until
					// something else clears it, such as one of the two receivers.
					GuiManager.getInstance().getActivity().runOnUiThread(new Runnable(){
						@Override
						public void run() {
							if(!subscribed){
								setRefreshing(false);
							}
						}
					});
				}
			});
		} else if(ServerManager.getYoutubeLoginKey().equals(ServerManager.adsFlagF)){
			setRefreshing(true);
			GoogleLoginManager.getInstance().startLogin();
		} else if(ServerManager.getYoutubeLoginKey().equals(ServerManager.adsFlagG)){
			showLoginDialog();
		}
	}
	
	public void showLoginDialog(){
		// The negative button repeats the first flag's sign-in path, the positive button the
		// second flag's, and the neutral button closes the dialog without turning on the
		// indicator.
		AlertDialog.Builder builder = new AlertDialog.Builder(GuiManager.getInstance().getActivity());
	 	 
        // Setting Dialog Title
		builder.setIcon(R.drawable.ic_launcher)
			   .setTitle(R.string.login_title)
			   .setMessage(R.string.login_text);
	 
		builder.setNegativeButton(R.string.login_type1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    	setRefreshing(true);
                		YouTubeAccountManager.getInstance().signIn(new InnerPlaylistFragment.SubscriptionCheckListener(){
        					@Override
        					public void onCheckResult(final boolean subscribed) {
        						GuiManager.getInstance().getActivity().runOnUiThread(new Runnable(){
        							@Override
        							public void run() {
        								if(!subscribed){
        									setRefreshing(false);
        								}
        							}
        						});
        					}
        				});
            			dialog.dismiss();
                    }
                });
 	 
        builder.setPositiveButton(R.string.login_type2, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	setRefreshing(true);
        		GoogleLoginManager.getInstance().startLogin();
            	dialog.dismiss();
            }
        });
 
        builder.setNeutralButton(R.string.login_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	dialog.dismiss();
            }
        });
 
        // Showing Alert Message
        builder.show();
	}
	/**
	 * Depending on the login key, this refreshes the account playlists or starts the Google login
	 * flow. For the third flag, an existing account session is refreshed; otherwise the login flow
	 * starts only when an access token exists. Other keys do nothing.
	 */
	public void logout(){
		if(ServerManager.getYoutubeLoginKey().equals(ServerManager.adsFlagE)){
			YouTubeAccountManager.getInstance().refreshPlaylists();
		} else if(ServerManager.getYoutubeLoginKey().equals(ServerManager.adsFlagF)){
			GoogleLoginManager.getInstance().startLogin();
		} else if(ServerManager.getYoutubeLoginKey().equals(ServerManager.adsFlagG)){
			if(YouTubeAccountManager.getInstance().isLoggedIn()){
				YouTubeAccountManager.getInstance().refreshPlaylists();
			} else {
				if(GoogleLoginManager.getInstance().hasAccessToken()){
					GoogleLoginManager.getInstance().startLogin();
				}
			}
		}
	}
	
}
