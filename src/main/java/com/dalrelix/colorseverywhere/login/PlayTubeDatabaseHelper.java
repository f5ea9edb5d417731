/*
 * SQLiteOpenHelper for a database file named "playTube" in the context's database directory, at
 * schema version 1. onCreate builds the videos and playlists tables the first time the helper
 * opens a file that has no schema version yet. onUpgrade is empty, so a version bump changes
 * nothing.
 */
package com.dalrelix.colorseverywhere.login;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class PlayTubeDatabaseHelper extends SQLiteOpenHelper {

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

    public PlayTubeDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The trailing UNIQUE(id) ON CONFLICT IGNORE means inserting a video whose id already
        // exists keeps the old row and silently drops the new one.
        String CREATE_VIDEOS_TABLE = "CREATE TABLE " + TABLE_VIDEOS +
                "(" + KEY_ID + " TEXT PRIMARY KEY," + KEY_POSITION + " TEXT, " + KEY_POSITION_FAV + " TEXT, " + KEY_TITLE + " TEXT, "
                + KEY_DURATION + " TEXT, " + KEY_AUTHOR + " TEXT, " + KEY_IMAGEURL + " TEXT, " + KEY_VIEWCOUNTER + " TEXT, " + KEY_URL + " TEXT, " + KEY_CACHED + " INTEGER DEFAULT 0, "
                + KEY_FILEPATH + " TEXT, " + KEY_HISTORY + " INTEGER DEFAULT 0, " + KEY_FAVORITE + " INTEGER DEFAULT 0, " + KEY_PLAYLIST + " INTEGER DEFAULT 0, " + KEY_PLAYLIST_ID + " TEXT DEFAULT '0', "
                + KEY_COUNTER + " TEXT, " + KEY_UPDATED + " TEXT, " + KEY_CHANNEL_ID + " TEXT, "
                + " UNIQUE(" + KEY_ID + ") ON CONFLICT IGNORE " + ");";
        db.execSQL(CREATE_VIDEOS_TABLE);
        // Playlists get an autoincrementing integer id. Inserts with a repeated
        // playlist_youtube_id are ignored, while rows with a NULL value there are not constrained,
        // because SQLite's UNIQUE allows many NULLs.
        String CREATE_PLAYLISTS_TABLE = "CREATE TABLE " + TABLE_PLAYLISTS +
                "(" + KEY_PLAYLISTS_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + KEY_PLAYLISTS_YOUTUBE_ID + " TEXT, " + KEY_PLAYLISTS_TITLE + " TEXT, "
                + KEY_PLAYLISTS_TYPE + " INTEGER DEFAULT 0,"
                + "UNIQUE(" + KEY_PLAYLISTS_YOUTUBE_ID + ") ON CONFLICT IGNORE " + ");";
        db.execSQL(CREATE_PLAYLISTS_TABLE);
    }

    /**
     * Not called while DATABASE_VERSION stays at 1. Raising the version would call this method,
     * and it alters no tables.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

    }
}
