/*
 * Builds the file paths the app reads and writes on external storage. These are a primary
 * directory under the storage root, an optional secondary directory for saved videos, and fixed
 * locations for the XML data files, the search history file name and update APKs. getInstance
 * creates the primary directory on first use, and initSecondaryDirectory picks the secondary one.
 * useSecondaryStorage decides which of the two directories getVideoPath and getSaveDirectory
 * return.
 */
package com.dalrelix.colorseverywhere.login;

import android.os.Build;
import android.os.Environment;

import androidx.core.content.ContextCompat;

import java.io.File;

public class StoragePaths {
	public static String appDirectory = Environment.getExternalStorageDirectory()
			.toString() + "/playtube/";
	private static String secondaryDirectory = "";
	private static StoragePaths instance;
	public static File lyricsDirectory = new File(
			Environment.getExternalStorageDirectory().toString() + "/playtube/lyrics/");

	private static String updateApkPath = Environment
			.getExternalStorageDirectory().toString() + "/playtube/dalrelix_update.apk";
	private static String apkPath = Environment.getExternalStorageDirectory()
			.toString() + "/playtube/dalrelix.apk";

	/**
	 * These files and appFolder use the directory name PlayTube, whose capitals differ from the
	 * playtube of appDirectory.
	 */
	public static File historyFile = new File(Environment.getExternalStorageDirectory() + "/PlayTube/history.xml");
	public static File favouritesFile = new File(Environment.getExternalStorageDirectory() + "/PlayTube/favourite.xml");
	public static File playlistsFile = new File(Environment.getExternalStorageDirectory() + "/PlayTube/m_PlaylistsToYoutubeVids.xml");
	private static File appFolder = new File(Environment.getExternalStorageDirectory() + "/PlayTube");
	public static String genresFile = appDirectory + "genres.dat";
	/**
	 * A bare file name; SearchManager3 joins it to appDirectory when reading and writing the
	 * history.
	 */
	public static String searchFileName = "search.dat";

	public static boolean useSecondaryStorage = false;

	public static StoragePaths getInstance() {
		if (instance == null) {
			instance = new StoragePaths();

			// The directory is created, with any missing parents, only when the first instance is
			// made.
			if (!new File(appDirectory).exists()) {
				new File(appDirectory).mkdirs();
			}
		}
		return instance;
	}

	/** Picks a secondary external storage directory for saving videos;
	 * disables the SD card option when none is available. **/
	public void initSecondaryDirectory() {
		try {
			// first, find all available storage directories and grab the last one available
			if (android.os.Build.VERSION.SDK_INT >= 19) {
				File[] dirs = ContextCompat.getExternalFilesDirs(GuiManager.getInstance().getActivity(), null);
				int n = 0;
				for (File externalFilesDir : dirs) {
					if (!(n <= 0)) {
						secondaryDirectory = externalFilesDir.getAbsolutePath() + "/playtube/";
					}
					n++;
				}
			}
			else {
				File dir = com.Environment2.Environment2.getCardDirectory();
				if (dir != null) {
					secondaryDirectory = dir.getAbsolutePath() + "/playtube/";
				}
			}

			// With no secondary directory, the SD card menu item is disabled and saving uses
			// appDirectory; any exception thrown above has the same effect.
			if (secondaryDirectory == null || secondaryDirectory.equals("")) {
				GuiManager.getInstance().sdcardItem.setEnabled(false);
				useSecondaryStorage = false;
			}
			else if (!new File(secondaryDirectory).exists()) {
				new File(secondaryDirectory).mkdirs();
			}

		}
		catch (Exception e) {
			GuiManager.getInstance().sdcardItem.setEnabled(false);
			useSecondaryStorage = false;
		}
	}

	public String getVideoPath(String videoID) {
		if (useSecondaryStorage) {
			return secondaryDirectory + videoID + ".mp4";
		}
		else {
			return appDirectory + videoID + ".mp4";
		}
	}

	/**
	 * Looks in the secondary directory before the primary one, and returns null when the file is
	 * in neither.
	 */
	public String findVideoFile(String videoID) {
		// First check in secondary directory
		File file = new File(secondaryDirectory + videoID + ".mp4");
		if (file.exists()) {
			return file.getPath();
		}

		file = new File(appDirectory + videoID + ".mp4");
		if (file.exists()) {
			return file.getPath();
		}
		else {
			return null;
		}
	}

	/**
	 * Uses appFolder rather than appDirectory or the secondary directory, and ignores
	 * useSecondaryStorage.
	 */
	public String getPlaylistVideoPath(String videoID) {
		return appFolder + "/" + videoID + ".mp4";
	}

	public String getUpdateApkPath() {
		return updateApkPath;
	}

	public String getApkPath() {
		return apkPath;
	}

	public String getSaveDirectory() {
		if (useSecondaryStorage) {
			return secondaryDirectory;
		}
		else {
			return appDirectory;
		}
	}

	public boolean deleteFile(String path) {
		return new File(path).delete();
	}
}
