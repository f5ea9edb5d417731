/*
 * Shows a list of videos in an alert dialog with a header row above them, and plays the tapped
 * one. onCreateDialog restores the list from saved state or the arguments, inflates the layout,
 * and wires the ListView, its adapter, the click listener and the context menu. Because of the
 * header, ListView position p maps to list index p - 1 in both the tap and long-press paths.
 * Playing sets the queue to the whole list, and every dismissal tells GuiManager the top-videos
 * view is closed.
 */
package com.dalrelix.colorseverywhere.search;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.dalrelix.colorseverywhere.R;
import com.dalrelix.colorseverywhere.adapter.VideoListAdapter;
import com.dalrelix.colorseverywhere.login.GuiManager;
import com.dalrelix.colorseverywhere.login.PlaylistQueue;
import com.dalrelix.colorseverywhere.login.PlayerManager;
import com.dalrelix.colorseverywhere.ui.list.HistoryFragment;
import com.dalrelix.colorseverywhere.model.RingtoneDialog;
import com.dalrelix.colorseverywhere.model.YouTubeFile;
import com.dalrelix.colorseverywhere.util.AppUtils;

import java.util.ArrayList;

public class TopVideosDialogFragment extends DialogFragment implements AdapterView.OnItemClickListener{

	private ArrayList<YouTubeFile> playlists = new ArrayList<YouTubeFile>();
	private VideoListAdapter adapter;
	private ListView listView;

	/**
	 * Public so callers can put the list into the arguments bundle under this key.
	 */
	public static String PLAYLIST_ARRAY_KEY = "PLAYLIST_ARRAY_KEY";

	public static TopVideosDialogFragment newInstance() {
		TopVideosDialogFragment fragment = new TopVideosDialogFragment();
		return fragment;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (outState != null) {

			if (playlists != null)
				outState.putParcelableArrayList(PLAYLIST_ARRAY_KEY, playlists);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// With no saved state, the list comes from the getArguments() bundle. A missing key leaves an empty
		// list.
		if (savedInstanceState == null) {

			if (this.getArguments().containsKey(PLAYLIST_ARRAY_KEY)) {
				playlists = this.getArguments().getParcelableArrayList(PLAYLIST_ARRAY_KEY);
			}
		} else {

			if (savedInstanceState.containsKey(PLAYLIST_ARRAY_KEY)) {
				playlists = savedInstanceState.getParcelableArrayList(PLAYLIST_ARRAY_KEY);
			}
		}

		// Inflated with a null parent, so the root's layout attributes are not applied from a
		// container.
		View view = this.getActivity().getLayoutInflater().inflate(R.layout.search_top_videos_fragment, null);
		setupListView(view);

		AlertDialog.Builder dialog = new AlertDialog.Builder(this.getActivity());
		dialog.setView(view);
		return dialog.create();
	}

	private void setupListView(View view) {
		listView = view.findViewById(R.id.top_video_listview);
		// The header takes ListView position 0, so the adapter's item 0 appears at position 1.
		LayoutInflater headerInflater = (LayoutInflater) GuiManager.getInstance().getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View header = headerInflater.inflate(R.layout.top_videos_header, null);
		listView.addHeaderView(header);

		adapter = new VideoListAdapter(GuiManager.getInstance().getActivity(), playlists);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);

		// Long-presses on this list reach onCreateContextMenu below.
		registerForContextMenu(listView);
	}

	private YouTubeFile getPlaylist(int position) {
		// Takes a list index, not a ListView position; callers subtract one for the header.
		return playlists.get(position);
	}

	/**
	 * Passes a context item straight to onContextItemSelected and returns true, so the click
	 * counts as handled.
	 */
	private class ContextItemClickListener implements MenuItem.OnMenuItemClickListener {

		@Override
		public boolean onMenuItemClick(MenuItem item) {
			onContextItemSelected(item);
			return true;
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// A long-press on the header at position 0 gets no title and no items.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		//minus 1 because of header addition
		if (info.position != 0) {
			menu.setHeaderTitle(getPlaylist(info.position - 1).getTitle());
			// Each item id equals its index in the string array, and onContextItemSelected switches on ids 0, 1 and
			// 2. The array order must match those cases.
			String[] menuItems = getResources().getStringArray(R.array.search_top_video_long_press_array);

			for (int i = 0; i < menuItems.length; i++) {
				menu.add(Menu.NONE, i, i, menuItems[i]);
				menu.getItem(i).setOnMenuItemClickListener(new ContextItemClickListener());
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

		//Skip first position because it is the table header
		if (position != 0) {

			// getItemAtPosition counts the header, so position 3 yields list index 2, the same
			// index setQueue starts from below.
			YouTubeFile selectedPlaylist = (YouTubeFile) parent.getItemAtPosition(position);
			HistoryFragment.getInstance().addFile(selectedPlaylist);
			// Order: record in history, turn shuffle off and repeat on, switch to the player tab,
			// queue the whole list from the tapped index, then play and close the dialog.
			PlayerManager.getInstance().disableShuffle(false);
			PlayerManager.getInstance().setRepeatFlag(true);
			GuiManager.getInstance().setTabState(GuiManager.PLAYER_TAB);
			PlaylistQueue.getInstance().setQueue(playlists, position - 1);
			PlayerManager.getInstance().playFile(selectedPlaylist);

			dismiss();
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// Runs on every dismissal, including the one after a video starts playing.
		GuiManager.getInstance().closeTopVideo();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();

		//Minus 1 because of header!
		int position = info.position - 1;

		// Ids follow the string-array order set in onCreateContextMenu. Any other id does nothing
		// but still returns true.
		switch (item.getItemId()) {

			case 0: //Add to Playlist	
				GuiManager.getInstance().openAddToPlaylist(getPlaylist(position));
				break;
				
			case 1:  //Generate Ringtone
				new RingtoneDialog( getPlaylist(position));
				break;
				
			case 2: //Share
				AppUtils.shareSong(this.getActivity(), getPlaylist(position));
				break;
		}

		return true;
	}
}
