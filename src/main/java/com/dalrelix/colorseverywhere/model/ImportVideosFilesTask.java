package com.dalrelix.colorseverywhere.model;

import android.app.AlertDialog;
import android.view.View;

import com.dalrelix.colorseverywhere.login.GuiManager;
import com.dalrelix.colorseverywhere.login.PlaylistDatabase;
import com.dalrelix.colorseverywhere.login.StoragePaths;
import com.dalrelix.colorseverywhere.networking.NetworkExecutors;
import com.dalrelix.colorseverywhere.playlistmanager.PlaylistManager;
import com.dalrelix.colorseverywhere.playlistmanager.PlaylistManager2;
import com.dalrelix.colorseverywhere.ui.list.HistoryFragment;
import com.dalrelix.colorseverywhere.util.ErrorLogger;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.tuyenmonkey.mkloader.MKLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Imports the files of the older app (StoragePaths.historyFile, favouritesFile, playlistsFile) into
 * the database. They are XStream XML: history and favourites a list of
 * com.tfsapps.model.YoutubeVideo (this app's YouTubeVideo under its older package, same fields),
 * playlists a map from playlist name to such a list. The task starts when it is created; a missing
 * file is skipped. importError() cancels it, and whatever was already written is taken out again.
 */
public class ImportVideosFilesTask extends NetworkExecutors<Void, Void, Void> {

	private MKLoader progressLoader;
	private AlertDialog dialog;

	// What has been written so far, so a cancel can take it out again.
	private ArrayList<YouTubeFile> importedHistory = new ArrayList<>();
	private ArrayList<YouTubeFile> importedFavorites = new ArrayList<>();
	private ArrayList<YouTubeFile> importedPlaylistVideos = new ArrayList<>();
	private ArrayList<Playlist> importedPlaylists = new ArrayList<>();

	public ImportVideosFilesTask(MKLoader progressLoader, AlertDialog dialog) {
		this.progressLoader = progressLoader;
		this.dialog = dialog;
		executeOnExecutor(NetworkExecutors.THREAD_POOL_EXECUTOR);
	}

	@Override
	protected void onPreExecute() {
		progressLoader.setVisibility(View.VISIBLE);
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			XStream xstream = new XStream(new DomDriver());
			xstream.addPermission(NoTypePermission.NONE);
			xstream.addPermission(NullPermission.NULL);
			// The files name their lists and maps by XStream's aliases "list" and "map", which stand
			// for the List and Map interfaces.
			xstream.allowTypes(new Class[]{List.class, Map.class, ArrayList.class, HashMap.class, LinkedHashMap.class, String.class, YouTubeVideo.class});
			xstream.alias("com.tfsapps.model.YoutubeVideo", YouTubeVideo.class);

			// History: position in file order, history flag on.
			ArrayList<YouTubeFile> history = stored(readList(xstream, StoragePaths.historyFile));
			for (int i = 0; i < history.size(); i++) {
				history.get(i).setIsInHistory(i);
				history.get(i).setCached(1);
			}
			if (!isCancelled()) {
				PlaylistDatabase.getInstance().saveHistory(history);
				importedHistory.addAll(history);
			}

			// Favourites: favorite flag on; saveFavorites numbers their positions.
			ArrayList<YouTubeFile> favorites = stored(readList(xstream, StoragePaths.favouritesFile));
			for (YouTubeFile file : favorites) {
				file.setDbPosition(1);
			}
			if (!isCancelled()) {
				PlaylistDatabase.getInstance().saveFavorites(favorites);
				importedFavorites.addAll(favorites);
			}

			// Playlists: one local playlist per name, its videos in file order.
			if (StoragePaths.playlistsFile.exists() && !isCancelled()) {
				Map<String, ArrayList<YouTubeFile>> lists = (Map<String, ArrayList<YouTubeFile>>) xstream.fromXML(StoragePaths.playlistsFile);
				for (Map.Entry<String, ArrayList<YouTubeFile>> entry : lists.entrySet()) {
					ArrayList<Playlist> newPlaylists = new ArrayList<>();
					newPlaylists.add(new Playlist(0, entry.getKey(), Playlist.LOCAL_TYPE));
					PlaylistDatabase.getInstance().insertPlaylists(newPlaylists);
					Playlist playlist = newPlaylists.get(0);
					importedPlaylists.add(playlist);
					stored(entry.getValue());
					for (YouTubeFile file : entry.getValue()) {
						file.setDbPositionFav(1);
					}
					PlaylistDatabase.getInstance().saveVideos(entry.getValue());
					importedPlaylistVideos.addAll(entry.getValue());
					for (YouTubeFile file : entry.getValue()) {
						playlist.getFiles().add(file);
						PlaylistDatabase.getInstance().addVideoToPlaylist(playlist, file);
					}
				}
			}
		} catch (Exception e) {
			ErrorLogger.logException(e);
		}
		return null;
	}

	/**
	 * A video that is already stored stands in the list as its stored row, so the flags and file
	 * it has keep their values when the list is written.
	 */
	private ArrayList<YouTubeFile> stored(ArrayList<YouTubeFile> files) {
		for (int i = 0; i < files.size(); i++) {
			YouTubeFile row = PlaylistDatabase.getInstance().getVideoById(files.get(i).getId());
			if (row != null) {
				files.set(i, row);
			}
		}
		return files;
	}

	private ArrayList<YouTubeFile> readList(XStream xstream, File file) {
		if (file.exists()) {
			return (ArrayList<YouTubeFile>) xstream.fromXML(file);
		}
		return new ArrayList<>();
	}

	/**
	 * The imported videos and playlists are shown in their lists, the favourites in the quick list.
	 */
	@Override
	protected void onPostExecute(Void result) {
		progressLoader.setVisibility(View.GONE);
		dialog.dismiss();
		GuiManager.getInstance().setImporting(false);
		HistoryFragment.getInstance().setActive(true);
		PlaylistManager.getInstance().refresh();
		// Favourites are shown in the quick list, which refresh() puts first, as
		// PlaylistDatabase.addFavoritesQuickList does with stored favourites.
		for (YouTubeFile file : importedFavorites) {
			PlaylistManager.getInstance().addFileToPlaylist(PlaylistManager.getInstance().getPlaylists().get(0), file);
		}
		PlaylistManager2.getInstance().updateList();
	}

	/**
	 * Runs after doInBackground has returned: every imported video leaves the list it was imported
	 * into (its row goes when no other list holds it), and the imported playlists are deleted.
	 */
	@Override
	protected void onCancelled() {
		PlaylistDatabase.getInstance().moveVideosToList(importedHistory, 2);
		PlaylistDatabase.getInstance().moveVideosToList(importedFavorites, 1);
		PlaylistDatabase.getInstance().moveVideosToList(importedPlaylistVideos, 3);
		for (Playlist playlist : importedPlaylists) {
			PlaylistDatabase.getInstance().deletePlaylist(playlist);
			PlaylistDatabase.getInstance().dropPlaylistTable(playlist);
		}
	}

	/**
	 * Called by the dialog's Cancel: the import stops and is taken back.
	 */
	public void importError() {
		cancel(true);
	}
}
