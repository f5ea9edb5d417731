/*
 * Shows the subscribed channels of the signed-in account. Tapping a channel puts a video-list
 * fragment for it into an inner container. viewType tracks whether that inner list is open, and it
 * is saved and restored with the fragment, along with the video fragment when open. Channels come
 * from ChannelManager: if the list is empty, loadData starts a sync chosen by the server login
 * key, and a Handler shows the list or a no-results text when the sync reports back. The hosting
 * manager drives refreshVideos, onContextItemSelected and closeVideos.
 */
package com.dalrelix.colorseverywhere.playlistmanager;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.dalrelix.colorseverywhere.R;
import com.dalrelix.colorseverywhere.login.GoogleLoginManager;
import com.dalrelix.colorseverywhere.login.GuiManager;
import com.dalrelix.colorseverywhere.login.ServerManager;
import com.dalrelix.colorseverywhere.login.YouTubeAccountManager;
import com.dalrelix.colorseverywhere.util.ErrorLogger;
import com.tuyenmonkey.mkloader.MKLoader;

public class SubscriptionsFragment extends Fragment implements AdapterView.OnItemClickListener{
    private SubscriptionsAdapter adapter;
    private ListView listView;
    private TextView noResultsText;
    private MKLoader progressBar;
    private Handler handler;
	private static String viewTypeKey = "VIEW_TYPE_KEY";
	private static String subscriptionsFragmentKey = "SUBSCRIPTIONS_PLAYLIST_FRAGMENT_KEY";
	
	/**
	 * Main shows the channel list; Videos means videosFragment fills the
	 * subscriptions_videos_fragment container.
	 */
	private SubscriptionsViewType viewType = SubscriptionsViewType.SubscriptionsViewTypeMain;
	private enum SubscriptionsViewType{
		SubscriptionsViewTypeMain, // 0
		SubscriptionsViewTypeVideos // 1
	}
	
	private PlaylistFragment2 videosFragment;
	
	public static SubscriptionsFragment newInstance(){
		return new SubscriptionsFragment();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState){
		super.onSaveInstanceState(savedInstanceState);
		
		if(savedInstanceState != null){
			if(viewType != null){
				savedInstanceState.putSerializable(viewTypeKey, viewType);
			}
			
			// The video fragment is stored only while it is added and the video view is showing,
			// matching the check made on restore.
			if(videosFragment != null && videosFragment.isAdded() && viewType == SubscriptionsViewType.SubscriptionsViewTypeVideos){
				GuiManager.getInstance().getActivity().getSupportFragmentManager().putFragment(savedInstanceState, subscriptionsFragmentKey, videosFragment);
			}
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		return inflater.inflate(R.layout.subscriptions_fragment, null);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);

	    // With no saved bundle the type is read from getArguments(); otherwise it comes from the bundle. Any
	    // exception is logged and leaves the default main view.
	    try {
			if(savedInstanceState == null){
				if(getArguments().containsKey(viewTypeKey)){
					viewType = (SubscriptionsViewType) getArguments().getSerializable(viewTypeKey);
				}
			} else {
				if(savedInstanceState.containsKey(viewTypeKey)){
					viewType = (SubscriptionsViewType) savedInstanceState.getSerializable(viewTypeKey);
				}
				if(viewType == SubscriptionsViewType.SubscriptionsViewTypeVideos){
					videosFragment = (PlaylistFragment2)GuiManager.getInstance().getActivity().getSupportFragmentManager().getFragment(savedInstanceState, subscriptionsFragmentKey);
				}
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
		}

	    // Cached channels are shown at once; a sync starts only when ChannelManager holds none.
	    listView = GuiManager.getInstance().getActivity().findViewById(R.id.subscriptions_listview);
		noResultsText = GuiManager.getInstance().getActivity().findViewById(R.id.subscriptions_no_results_textview);
		progressBar = GuiManager.getInstance().getActivity().findViewById(R.id.subscriptions_progress_bar);
    	if(ChannelManager.getInstance().getChannels().size() == 0){
    		loadData();
    	} else {
			showList();
		}
	}
	
	private void createHandler(){
        // The Handler is created on the calling thread. The progress bar is hidden for any
        // message. msgChanged shows the channel list, and any other message shows the no-results
        // text.
        handler = new Handler(){
            @Override
            public void handleMessage(Message msg){
            	progressBar.setVisibility(View.GONE);
            	if(msg.what == YouTubeAccountManager.msgChanged){
    				showList();
            	} else {
    				noResultsText.setVisibility(View.VISIBLE);
            	}
            }
        };
	}
	
	private void loadData(){
		progressBar.setVisibility(View.VISIBLE);
    	// A new Handler is created before the sync starts, so the reply goes to this fragment's
    	// views.
    	createHandler();
		if(ServerManager.getYoutubeLoginKey().equals(ServerManager.adsFlagE)){
			YouTubeAccountManager.getInstance().syncAllPlaylists(handler);
		} else if(ServerManager.getYoutubeLoginKey().equals(ServerManager.adsFlagF)){
			GoogleLoginManager.getInstance().syncSubscriptions(handler);
		} else {
			if(YouTubeAccountManager.getInstance().isLoggedIn()){
				YouTubeAccountManager.getInstance().syncAllPlaylists(handler);
			} else {
				if(GoogleLoginManager.getInstance().hasAccessToken()){
					GoogleLoginManager.getInstance().syncSubscriptions(handler);
				} else {
					progressBar.setVisibility(View.GONE);
					noResultsText.setVisibility(View.VISIBLE);
				}
			}
		}
	}
	
	private void showList(){
		// The adapter and item click listener are set up once. Each later call refills the items
		// from ChannelManager, replacing the previous rows.
		if(adapter == null){
			adapter = new SubscriptionsAdapter();
	    	listView.setAdapter(adapter);
	    	listView.setVisibility(View.VISIBLE);
    		listView.setOnItemClickListener(this);
		}
		adapter.clearItems();
		for(ChannelItem channelItem: ChannelManager.getInstance().getChannels()){
			adapter.addItem(channelItem);
		}
	}
	
	public void refreshVideos(){
		// Only an open video list is refreshed; in the channel view nothing happens.
		if(viewType == SubscriptionsViewType.SubscriptionsViewTypeVideos){
			if(videosFragment != null){
				videosFragment.refresh(false);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
		viewType = SubscriptionsViewType.SubscriptionsViewTypeVideos;
		// The clicked index is read from ChannelManager's list, which is the order showList used
		// to fill the adapter.
		ChannelItem channel = ChannelManager.getInstance().getChannels().get(index);
		FragmentTransaction ft = GuiManager.getInstance().getActivity().getSupportFragmentManager().beginTransaction();
		videosFragment = PlaylistFragment2.newInstance();
		
		Bundle bundle = new Bundle();
		bundle.putParcelable(PlaylistFragment2.channelItemKey, channel);
		videosFragment.setArguments(bundle);
		
		ft.replace(R.id.subscriptions_videos_fragment, videosFragment).commit();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if(viewType == SubscriptionsViewType.SubscriptionsViewTypeVideos){
			if(videosFragment != null){
				videosFragment.onContextItemSelected(item);
			}
		}
		return true;
	}

	/**
	 * Returns false when it closed an open video list, so the caller keeps this fragment. Returns
	 * true when the channel list was already showing, so the caller may remove the fragment.
	 */
	public boolean closeVideos() {
		if(viewType == SubscriptionsViewType.SubscriptionsViewTypeVideos){
			GuiManager.getInstance().getActivity().getSupportFragmentManager().beginTransaction().remove(videosFragment).commit();
			viewType = SubscriptionsViewType.SubscriptionsViewTypeMain;
			return false;
		}
		return true;
	}
}
