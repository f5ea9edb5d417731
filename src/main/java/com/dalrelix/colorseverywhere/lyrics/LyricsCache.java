/*
 * Stores fetched lyrics on disk as one text file per YouTubeFile, named after the file id, in
 * StoragePaths.lyricsDirectory. saveLyrics only creates a file and never overwrites one, and
 * readLyrics returns the stored text or null. Both methods swallow every exception, so a disk
 * failure looks like an empty cache.
 */
package com.dalrelix.colorseverywhere.lyrics;

import com.dalrelix.colorseverywhere.login.StoragePaths;
import com.dalrelix.colorseverywhere.model.YouTubeFile;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;

class LyricsCache {
    /**
     * The first save for an id wins. A later call for the same id is ignored because the file
     * already exists.
     */
    public static void saveLyrics(YouTubeFile file, String lyrics) {
        try {
            if (!StoragePaths.lyricsDirectory.exists()) {
                StoragePaths.lyricsDirectory.mkdirs();
            }
            String name = String.format("%s.txt", file.getId());
            if (!new File(StoragePaths.lyricsDirectory, name).exists()) {
                File lyricsFile = new File(StoragePaths.lyricsDirectory, name);
                // The file is opened in append mode, but it is only reached when the file does not
                // exist yet, so the text and one trailing newline form the whole file.
                BufferedWriter fout = new BufferedWriter(new FileWriter(lyricsFile, true));
                try {
                    fout.append(lyrics);
                    fout.newLine();
                    fout.close();
                } catch (Exception e) {
                    try {
                        fout.close();
                    } catch (Exception ignored) {
                    }
                    // A failed write closes the stream and deletes the partial file, so a later
                    // save can try again.
                    lyricsFile.delete();
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns null when the directory or file is missing or on any error. Otherwise it returns the
     * file's bytes decoded with the platform default charset.
     */
    public static String readLyrics(YouTubeFile file) {
        String lyrics = null;
        try {
            if (StoragePaths.lyricsDirectory.exists()) {
                String name = String.format("%s.txt", file.getId());
                if (new File(StoragePaths.lyricsDirectory, name).exists()) {
                    FileInputStream inputStream = new FileInputStream(new File(StoragePaths.lyricsDirectory, name));
                    // The buffer is sized from available(), and one read call fills it.
                    byte[] bytes = new byte[inputStream.available()];
                    try {
                        inputStream.read(bytes);
                        inputStream.close();
                        lyrics = new String(bytes);
                    } catch (Exception ignored) {
                        inputStream.close();
                    }
                }
            }
        } catch (Throwable ignored) { }
        return lyrics;
    }

}
