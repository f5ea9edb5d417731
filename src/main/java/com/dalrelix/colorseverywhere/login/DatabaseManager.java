/*
 * Opens or creates the SQLite file at an explicit path under StoragePaths.appDirectory, without
 * SQLiteOpenHelper. The constructor calls ensureDatabase. That method probes the file by opening
 * and closing it, and builds the schema only when the probe fails. Both paths leave the database
 * field closed or null, so callers must call openDatabase before getDatabase returns a usable
 * handle. recreatePlaylistsTable replaces that same field with a newly opened handle.
 */
package com.dalrelix.colorseverywhere.login;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.dalrelix.colorseverywhere.util.ErrorLogger;

import java.io.File;
import java.io.IOException;

class DatabaseManager {
    static String databaseDirectory = StoragePaths.appDirectory;
    static String databaseFileName = "playTube.db";
    /**
     * The path is plain concatenation, so appDirectory must end with a separator; for example,
     * "dir/" gives "dir/playTube.db". The fields are computed once, at class initialization.
     */
    static String databasePath = databaseDirectory + databaseFileName;

    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "playTube";
    private static final String TABLE_VIDEOS = "videos";
    private static final String TABLE_PLAYLISTS = "playlists";
    private static final String KEY_POSITION = "position";
    private static final String KEY_POSITION_FAV = "position_fav";
    private static final String KEY_TITLE = "title";
    private static final String KEY_AUTHOR = "author";
    private static final String KEY_DURATION = "duration";
    private static final String KEY_ID = "id";
    private static final String KEY_URL = "url";
    private static final String KEY_IMAGEURL = "image_Url";
    private static final String KEY_PLAYLIST = "playlist";
    private static final String KEY_FAVORITE = "favorite";
    private static final String KEY_HISTORY = "history";
    private static final String KEY_CACHED = "cached";
    private static final String KEY_FILEPATH = "file_path";
    private static final String KEY_VIEWCOUNTER = "viewCounter";
    private static final String KEY_COUNTER = "counter";
    private static final String KEY_UPDATED = "updated";
    private static final String KEY_PLAYLIST_ID = "playlist_id";
    private static final String KEY_PLAYLISTS_YOUTUBE_ID = "playlist_youtube_id";
    private static final String KEY_PLAYLISTS_TITLE = "playlist_title";
    private static final String KEY_PLAYLISTS_TYPE = "playlist_type";
    private static final String KEY_CHANNEL_ID = "channel_id";
    private static final String KEY_PLAYLISTS_ID = "id";

    private SQLiteDatabase database;

    /**
     * Any IOException from setup becomes an Error. Failures inside createDatabase are only logged,
     * so construction can finish without a database.
     */
    public DatabaseManager(Context context) {
        try {
            ensureDatabase();
        } catch (IOException e) {
            throw new Error("Unable to create database");
        }
    }

    private void ensureDatabase() throws IOException {
        if (!openExistingDatabase()) {
            createDatabase();
        }
    }

    /**
     * Opens without a create flag, so a missing or unreadable file raises an SQLiteException. That
     * exception is swallowed and the field stays null. The result is true only if the open worked,
     * and the handle is closed either way.
     */
    private boolean openExistingDatabase() {
        try {
            database = SQLiteDatabase.openDatabase(databasePath, null,
                    SQLiteDatabase.ENABLE_WRITE_AHEAD_LOGGING);
        } catch (SQLiteException e) {
        }
        if (database != null) {
            database.close();
        }

        return database != null;
    }

    /**
     * Retries once with the same flags on IllegalStateException. A second failure, or any
     * SQLException, propagates to the caller.
     */
    private void openDatabaseWithFlags(int flags) throws SQLException {
        try {
            database = SQLiteDatabase.openDatabase(databasePath, null, flags);
        } catch (IllegalStateException e) {
            database = SQLiteDatabase.openDatabase(databasePath, null, flags);
        }
    }

    public void openDatabase() throws SQLException {
        openDatabaseWithFlags(SQLiteDatabase.ENABLE_WRITE_AHEAD_LOGGING);
    }

    public SQLiteDatabase getDatabase() {
        return database;
    }

    /**
     * Works in three stages, each of which logs failures rather than throwing: open with
     * CREATE_IF_NECESSARY and write-ahead logging, fall back to openOrCreateDatabase if that left
     * the field null, then create both tables and close.
     */
    private void createDatabase() {
        try {
            database = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.ENABLE_WRITE_AHEAD_LOGGING);
        } catch (Exception e) {
            // The logged message records the handle's state when one exists, plus the path and
            // whether the file exists, to help diagnose the failure.
            ErrorLogger.logThrowable(new Exception(e.getMessage() + ", is opened: " + ((database != null) ? database.isOpen() : "") + ", is read only: " + ((database != null) ? database.isReadOnly() : "") + ", is locked by thread : " + ((database != null) ? database.isDbLockedByCurrentThread() : "") + ", db full path : " + databasePath + ", is file exist : " + new File(databasePath).exists()));
        }
        try {
            if (database == null) {
                database = SQLiteDatabase.openOrCreateDatabase(databasePath, null);
            }
        } catch (Exception e) {
            ErrorLogger.logThrowable(new Exception(e.getMessage() + ", second try createDb"));
        }
        try {
            if (database != null) {
                // Same columns as PlayTubeDatabaseHelper.onCreate but without its UNIQUE ... ON
                // CONFLICT IGNORE clauses. Here a duplicate video id makes the insert fail instead
                // of being skipped.
                database.execSQL("CREATE TABLE videos(id TEXT PRIMARY KEY,position TEXT, position_fav TEXT, title TEXT, duration TEXT, author TEXT, image_Url TEXT, viewCounter TEXT, url TEXT, cached INTEGER DEFAULT 0, file_path TEXT, history INTEGER DEFAULT 0, favorite INTEGER DEFAULT 0, playlist INTEGER DEFAULT 0, playlist_id TEXT DEFAULT '0', counter TEXT, updated TEXT, channel_id TEXT);");

                database.execSQL("CREATE TABLE playlists(" + KEY_PLAYLISTS_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + KEY_PLAYLISTS_YOUTUBE_ID + " TEXT, " + KEY_PLAYLISTS_TITLE + " TEXT, "
                        + KEY_PLAYLISTS_TYPE + " INTEGER DEFAULT 0" + ");");

                // Closed after the schema is built, so openDatabase must run before any query.
                database.close();
            }
        } catch (SQLiteException ex) {
            ErrorLogger.logThrowable(ex);
        }
    }

    /**
     * Reopens the file into the shared field and leaves it open. CREATE TABLE has no IF NOT
     * EXISTS, so it only succeeds when no playlists table exists; otherwise the error is logged.
     */
    public void recreatePlaylistsTable() {
        try {
            database = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.ENABLE_WRITE_AHEAD_LOGGING);
            database.execSQL("CREATE TABLE playlists(" + KEY_PLAYLISTS_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + KEY_PLAYLISTS_YOUTUBE_ID + " TEXT, " + KEY_PLAYLISTS_TITLE + " TEXT, "
                    + KEY_PLAYLISTS_TYPE + " INTEGER DEFAULT 0" + ");");
        } catch (Exception e) {
            ErrorLogger.logThrowable(e);
        }
    }
}
