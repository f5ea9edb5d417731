/*
 * Stores videos and playlists in one SQLite database, reached through a single instance that
 * initializeInstance creates. Videos live in one videos table, and its integer flag columns
 * (history, favorite, cached, playlist) decide which list queries return a row. Each playlist is a
 * row in the playlists table and also gets its own playlist_<id> table that maps video ids to
 * positions. Every operation opens the shared connection through a reference count and closes it
 * afterwards. Bulk methods wrap their loop in one transaction and call private helpers in BULK
 * mode, so the helpers reuse that open connection instead of opening their own.
 */
package com.dalrelix.colorseverywhere.login;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;
import android.os.Build;
import android.os.StatFs;
import android.text.TextUtils;
import android.widget.Toast;

import com.dalrelix.colorseverywhere.R;
import com.dalrelix.colorseverywhere.activities.MainActivity;
import com.dalrelix.colorseverywhere.model.Playlist;
import com.dalrelix.colorseverywhere.model.YouTubeFile;
import com.dalrelix.colorseverywhere.model.YouTubeVideo;
import com.dalrelix.colorseverywhere.playlistmanager.PlaylistManager;
import com.dalrelix.colorseverywhere.util.ErrorLogger;

import java.io.File;
import java.util.ArrayList;

public class PlaylistDatabase {
    private static final int DATABASE_VERSION = 1;
    /**
     * These values are stored in the playlist_type column of the playlists table.
     * getDefaultPlaylists and getYoutubePlaylists concatenate them straight into their WHERE
     * clauses, while deleteYoutubePlaylists binds YOUTUBE_PLAYLIST as the string "1".
     */
    private static final int LOCAL_PLAYLIST = 0;
    private static final int YOUTUBE_PLAYLIST = 1;
    /**
     * This is the name pattern for the per-playlist tables, filled with the playlist's id, so id
     * 12 gives playlist_12. The create, drop, add, remove, join and position-update methods all
     * build the name the same way, so they must be given the same id to reach the same table.
     */
    private static final String PLAYLIST_NAME = "playlist_%s";
    /**
     * These are the public sort codes for callers of getHistoryVideos and getFavoriteVideos. Their
     * values 0 and 1 equal sortOrderPosition and sortOrderAlphabetical, which are what those
     * methods actually compare against.
     */
    public static final int ORDER_POSITION = 0;
    public static final int ORDER_ALPHABETICALLY = 1;
    public static String dbUpdateKey = "db_update_key";
    private static final String DATABASE_NAME = "playTube";
    /**
     * These are the column names of the videos table. The write methods use them as ContentValues
     * keys, and the read methods list all eighteen of them in this same order in their
     * projections.
     */
    private static final String TABLE_VIDEOS = "videos";
    private static final String KEY_ID = "id";
    private static final String KEY_POSITION = "position";
    private static final String KEY_POSITION_FAV = "position_fav";
    private static final String KEY_TITLE = "title";
    private static final String KEY_DURATION = "duration";
    private static final String KEY_AUTHOR = "author";
    private static final String KEY_IMAGEURL = "image_Url";
    private static final String KEY_VIEWCOUNTER = "viewCounter";
    private static final String KEY_URL = "url";
    private static final String KEY_CACHED = "cached";
    private static final String KEY_FILEPATH = "file_path";
    private static final String KEY_HISTORY = "history";
    private static final String KEY_FAVORITE = "favorite";
    private static final String KEY_PLAYLIST = "playlist";
    private static final String KEY_PLAYLIST_ID = "playlist_id";
    private static final String KEY_COUNTER = "counter";
    private static final String KEY_UPDATED = "updated";
    private static final String KEY_CHANNEL_ID = "channel_id";
    /**
     * The playlists table's own id column and the per-playlist tables' id column share the name
     * "id" with the videos table's KEY_ID. The name alone does not tell them apart in a join.
     */
    private static final String TABLE_PLAYLISTS = "playlists";
    private static final String KEY_PLAYLISTS_ID = "id";
    private static final String KEY_PLAYLISTS_YOUTUBE_ID = "playlist_youtube_id";
    private static final String KEY_PLAYLISTS_TITLE = "playlist_title";
    private static final String KEY_PLAYLISTS_TYPE = "playlist_type";
    /**
     * These are the columns of each playlist_<id> table that createPlaylistTable builds: an
     * autoincrement row id, the video id that getPlaylistFiles joins against videos.id, and an
     * integer position.
     */
    private static final String KEY_PLAYLIST_TABLE_ID = "id";
    private static final String KEY_PLAYLIST_TABLE_ORDER = "position";
    private static final String KEY_PLAYLIST_TABLE_VIDEOID = "video_id";

    /**
     * Created only by initializeInstance. Until then getInstance throws.
     */
    private static PlaylistDatabase instance;
    public static PlayTubeDatabaseHelper sharedHelper;
    /**
     * Counts the openDatabase calls not yet matched by closeDatabase. The connection is opened
     * when the count goes from 0 to 1 and closed when it returns to 0, and both steps are
     * synchronized on this instance.
     */
    private int openCount;
    /**
     * The one connection shared by all methods. openDatabase returns this same field, so the
     * frequent this.database = openDatabase() assignments leave it pointing where it already did.
     * BULK helpers never assign it and rely on the enclosing beginTransaction having opened it.
     */
    private SQLiteDatabase database;
    /**
     * These are column indices into the eighteen-column projection listed in the query methods.
     * The SELECT * queries read with the same indices, so those results must also present the
     * videos table's columns in this order. The 15-argument constructor calls stop at
     * colPlaylistId, and only the 18-argument ones go on to read counter, updated and channel_id.
     */
    private final int colId = 0;
    private final int colPosition = 1;
    private final int colPositionFav = 2;
    private final int colTitle = 3;
    private final int colDuration = 4;
    private final int colAuthor = 5;
    private final int colImageUrl = 6;
    private final int colViewCounter = 7;
    private final int colUrl = 8;
    private final int colCached = 9;
    private final int colFilePath = 10;
    private final int colHistory = 11;
    private final int colFavorite = 12;
    private final int colPlaylist = 13;
    private final int colPlaylistId = 14;
    private final int colCounter = 15;
    private final int colUpdated = 16;
    private final int colChannelId = 17;

    /**
     * getHistoryVideos and getFavoriteVideos compare the requested order against the first two
     * values. Any other value, including 2 and 3, builds no query, and those methods return an
     * empty list.
     */
    private final int sortOrderPosition = 0;
    private final int sortOrderAlphabetical = 1;
    private final int sortOrderTwo = 2;
    private final int sortOrderThree = 3;

    /**
     * Synchronizing on the class keeps two threads from each creating an instance. After the first
     * call this is a no-op, and that includes the DatabaseManager construction, whose result is
     * not stored anywhere.
     */
    public static synchronized void initializeInstance(MainActivity activity) {
        if (instance == null) {
            instance = new PlaylistDatabase();
            new DatabaseManager(activity);
        }
    }

    public static synchronized PlaylistDatabase getInstance() {
        if (instance == null) {
            throw new IllegalStateException(PlaylistDatabase.class.getSimpleName() +
                    " is not initialized, call initializeInstance(..) method first.");
        }
        return instance;
    }

    /**
     * Only the first opener actually opens the file, in write-ahead-logging mode, and later
     * callers just bump the count and share the connection. The count is incremented even if both
     * open attempts fail, so every call still needs exactly one matching closeDatabase.
     */
    private synchronized SQLiteDatabase openDatabase() {
        this.openCount++;
        if (this.openCount == 1) {
            try {
                // SQLiteDatabase.openDatabase is a static method reached through the field. Java
                // binds it statically, so a null field does not throw here, and the returned
                // connection replaces whatever the field held.
                this.database = this.database.openDatabase(DatabaseManager.databasePath, null, SQLiteDatabase.ENABLE_WRITE_AHEAD_LOGGING);
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
            try {
                // The fallback runs only when the field is still null, which happens when the
                // first attempt threw before any connection object was ever stored. It then opens
                // the same path, creating the file if it is absent.
                if (this.database == null) {
                    this.database = this.database.openOrCreateDatabase(DatabaseManager.databasePath, null);
                }
            } catch (Exception e) {
                // Only the message of the second failure is logged, wrapped in a new exception, so
                // its original stack trace is not recorded.
                ErrorLogger.logException(new Exception(e.getMessage() + ", second try openDatabase"));
            }
        }
        return this.database;
    }

    /**
     * The connection is released only when the last holder closes it. A method can therefore close
     * its own use while an enclosing transaction still depends on the open connection.
     */
    private synchronized void closeDatabase() {
        this.openCount--;
        if (this.openCount == 0) {
            this.database.close();
        }
    }

    /**
     * Each call must be paired with one endTransaction. That pairing both commits the work and
     * releases the open count that this method took through openDatabase.
     */
    private void beginTransaction() {
        this.database = openDatabase();
        this.database.beginTransactionNonExclusive();
    }

    /**
     * The transaction is marked successful unconditionally. Callers invoke this from finally, so
     * when a loop throws partway, the statements already run are still committed before the
     * exception propagates. A failure in endTransaction is logged, and the connection count is
     * still released afterwards.
     */
    private void endTransaction() {
        this.database.setTransactionSuccessful();
        try {
            this.database.endTransaction();
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
        closeDatabase();
    }

    /**
     * This is the standalone form of the insert: it opens and closes its own connection around a
     * single statement.
     */
    public long insertVideo(YouTubeFile video) {
        return insertVideoInTransaction(video, TransactionType.SINGLE_TRANSACTION);
    }

    /**
     * Returns the new row id, or -1 as SQLiteDatabase.insert reports when the row cannot be
     * inserted, for example on a key conflict. insertVideos uses that -1 to fall back to an
     * update. In BULK mode the caller must already hold the connection inside a transaction.
     */
    private long insertVideoInTransaction(YouTubeFile video, TransactionType transactionType) {
        if (transactionType == TransactionType.SINGLE_TRANSACTION) {
            this.database = openDatabase();
        }
        // Unlike the update helpers, which each write only a subset, this writes every column of
        // the videos table, including position, position_fav, history and favorite. The getter
        // paired on each line supplies that column's value.
        ContentValues values = new ContentValues();
        values.put(KEY_ID, video.getId());
        values.put(KEY_POSITION, video.getViewCount());
        values.put(KEY_POSITION_FAV, video.getViewCount());
        values.put(KEY_TITLE, video.getTitle());
        values.put(KEY_DURATION, video.getFilePath());
        values.put(KEY_AUTHOR, video.getThumbnail());
        values.put(KEY_IMAGEURL, video.getDescription());
        values.put(KEY_VIEWCOUNTER, video.getCounter());
        values.put(KEY_URL, video.getDuration());
        values.put(KEY_CACHED, video.isChecked());
        values.put(KEY_FILEPATH, video.getImageUrl());
        values.put(KEY_HISTORY, video.isDownloaded());
        values.put(KEY_FAVORITE, video.isFavorite());
        values.put(KEY_PLAYLIST, video.isInLibrary());
        values.put(KEY_PLAYLIST_ID, video.getUrl());
        values.put(KEY_COUNTER, video.getChannelId());
        values.put(KEY_UPDATED, video.getUpdated());
        values.put(KEY_CHANNEL_ID, video.getPlayListId());
        long id = database.insert(TABLE_VIDEOS, null, values);
        if (transactionType == TransactionType.SINGLE_TRANSACTION) {
            closeDatabase();
        }
        return id;
    }

    /**
     * Returns null when no row has this id. Only the first fifteen columns reach the 15-argument
     * constructor, so counter, updated and channel_id are queried but not used in the result.
     */
    public YouTubeFile getVideoById(String videoId) {
        this.database = openDatabase();
        Cursor cursor = database.query(TABLE_VIDEOS, new String[]{KEY_ID, KEY_POSITION, KEY_POSITION_FAV, KEY_TITLE, KEY_DURATION, KEY_AUTHOR, KEY_IMAGEURL, KEY_VIEWCOUNTER, KEY_URL, KEY_CACHED, KEY_FILEPATH, KEY_HISTORY, KEY_FAVORITE, KEY_PLAYLIST, KEY_PLAYLIST_ID, KEY_COUNTER, KEY_UPDATED, KEY_CHANNEL_ID}, KEY_ID + "=?", new String[]{videoId}, null, null, null, null);
        YouTubeVideo video = null;
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            video = new YouTubeVideo(cursor.getString(colId), cursor.getInt(colPosition), cursor.getInt(colPositionFav), cursor.getString(colTitle), cursor.getString(colDuration), cursor.getString(colAuthor), cursor.getString(colImageUrl), cursor.getString(colViewCounter), cursor.getString(colUrl), cursor.getInt(colCached), cursor.getString(colFilePath), cursor.getInt(colHistory), cursor.getInt(colFavorite), cursor.getInt(colPlaylist), cursor.getString(colPlaylistId));
        }
        cursor.close();

        closeDatabase();
        return video;
    }

    /**
     * Matches the title as a substring by wrapping it in % signs, so "cat" matches "Concatenate".
     * SQLite's LIKE ignores case for ASCII letters, and a % or _ inside the given title also acts
     * as a wildcard. When several rows match, the first one the query yields is returned. Any
     * exception is logged and null is returned, and closeDatabase still runs because it sits
     * outside the try.
     */
    public YouTubeFile searchVideoByTitle(String title) {
        this.database = openDatabase();
        YouTubeVideo video = null;
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT * FROM videos WHERE title LIKE ?", new String[]{"%" + title + "%"});
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                video = new YouTubeVideo(cursor.getString(colId),
                        cursor.getInt(colPosition),
                        cursor.getInt(colPositionFav),
                        cursor.getString(colTitle),
                        cursor.getString(colDuration),
                        cursor.getString(colAuthor),
                        cursor.getString(colImageUrl),
                        cursor.getString(colViewCounter),
                        cursor.getString(colUrl),
                        cursor.getInt(colCached),
                        cursor.getString(colFilePath),
                        cursor.getInt(colHistory),
                        cursor.getInt(colFavorite),
                        cursor.getInt(colPlaylist),
                        cursor.getString(colPlaylistId));
            }
            cursor.close();
        } catch (Exception ignored) {
            ErrorLogger.logException((ignored));
        }

        closeDatabase();
        return video;
    }

    /**
     * The query runs and the cursor is positioned, but no column is read. The method always
     * returns a new YouTubeVideo built with the no-argument constructor, whether or not a row
     * exists.
     */
    public YouTubeFile getVideoOrEmpty(String videoId) {
        this.database = openDatabase();
        Cursor cursor = database.query(TABLE_VIDEOS, new String[]{KEY_ID, KEY_POSITION, KEY_POSITION_FAV, KEY_TITLE, KEY_DURATION, KEY_AUTHOR, KEY_IMAGEURL, KEY_VIEWCOUNTER, KEY_URL, KEY_CACHED, KEY_FILEPATH, KEY_HISTORY, KEY_FAVORITE, KEY_PLAYLIST, KEY_PLAYLIST_ID, KEY_COUNTER, KEY_UPDATED, KEY_CHANNEL_ID}, KEY_ID + "=?", new String[]{videoId}, null, null, null, null);
        YouTubeVideo video = null;
        if (cursor != null) {
            cursor.moveToFirst();
        }
        video = new YouTubeVideo();
        cursor.close();

        closeDatabase();
        return video;
    }

    /**
     * Only rows with history=1 are returned. An unrecognised sort order returns an empty list
     * without opening the connection. A failure during the read is logged and the videos collected
     * so far are returned.
     */
    public ArrayList<YouTubeFile> getHistoryVideos(int sort_order) {
        ArrayList<YouTubeFile> videos = new ArrayList<>();
        String sql = null;
        try {
            if (sort_order == sortOrderPosition) {
                // Casting position to REAL makes the order numeric even when the values are stored
                // as text, so 9 sorts before 10 rather than after it as a text comparison would
                // place it.
                sql = "SELECT * FROM videos WHERE history=1 ORDER BY cast(position as REAL)";
            } else if (sort_order == sortOrderAlphabetical) {
                sql = "SELECT * FROM videos WHERE history=1 ORDER BY title";
            }
            if (sql != null) {
                this.database = openDatabase();
                Cursor cursor = this.database.rawQuery(sql, null);
                if (cursor.moveToFirst()) {
                    do {
                        YouTubeVideo video = new YouTubeVideo(cursor.getString(colId), cursor.getInt(colPosition), cursor.getInt(colPositionFav), cursor.getString(colTitle), cursor.getString(colDuration), cursor.getString(colAuthor), cursor.getString(colImageUrl), cursor.getString(colViewCounter), cursor.getString(colUrl), cursor.getInt(colCached), cursor.getString(colFilePath), cursor.getInt(colHistory), cursor.getInt(colFavorite), cursor.getInt(colPlaylist), cursor.getString(colPlaylistId));
                        videos.add(video);
                    } while (cursor.moveToNext());
                }

                cursor.close();
                closeDatabase();
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
        return videos;
    }

    /**
     * The count is the number of history rows in the cursor, and the ORDER BY has no effect on it.
     * Any exception is logged and the result is reset to 0.
     */
    public int getHistoryCount() {
        String sql = null;
        int count = 0;
        Cursor cursor = null;
        try {
            sql = "SELECT * FROM videos WHERE history=1 ORDER BY cast(position as REAL)";
            this.database = openDatabase();
            cursor = this.database.rawQuery(sql, null);
            count = cursor.getCount();
            cursor.close();
            closeDatabase();
        } catch (Exception e) {
            ErrorLogger.logException(e);
            count = 0;
        }
        return count;
    }

    /**
     * Works like getHistoryVideos but selects favorite=1 rows and orders by position_fav
     * numerically. There is no try here, so a query failure propagates to the caller.
     */
    public ArrayList<YouTubeFile> getFavoriteVideos(int sort_order) {
        String sql = null;
        ArrayList<YouTubeFile> videos = new ArrayList<>();
        if (sort_order == sortOrderPosition) {
            sql = "SELECT  * FROM videos WHERE favorite=1 ORDER BY cast(position_fav as REAL)";
        } else if (sort_order == sortOrderAlphabetical) {
            sql = "SELECT  * FROM videos WHERE favorite=1 ORDER BY title";
        }
        if (sql != null) {
            this.database = openDatabase();
            Cursor cursor = this.database.rawQuery(sql, null);
            // looping through all rows and adding to list
            if (cursor.moveToFirst()) {
                do {
                    // Adding video to list
                    YouTubeVideo video = new YouTubeVideo(cursor.getString(colId), cursor.getInt(colPosition), cursor.getInt(colPositionFav), cursor.getString(colTitle), cursor.getString(colDuration), cursor.getString(colAuthor), cursor.getString(colImageUrl), cursor.getString(colViewCounter), cursor.getString(colUrl), cursor.getInt(colCached), cursor.getString(colFilePath), cursor.getInt(colHistory), cursor.getInt(colFavorite), cursor.getInt(colPlaylist), cursor.getString(colPlaylistId));
                    videos.add(video);
                } while (cursor.moveToNext());
            }

            cursor.close();
            closeDatabase();
        }
        return videos;
    }

    /**
     * Each row becomes a Playlist from its first four columns, taken by position and with the type
     * included. Both local and YouTube playlists are returned, in the order the table yields them.
     */
    public ArrayList<Playlist> getAllPlaylists() {
        ArrayList<Playlist> list = new ArrayList<>();
        this.database = openDatabase();

        Cursor cursor = this.database.rawQuery("SELECT * FROM " + TABLE_PLAYLISTS, null);
        if (cursor.moveToFirst()) {
            do {
                Playlist playlist = new Playlist(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getInt(3));
                list.add(playlist);
            } while (cursor.moveToNext());
        }

        cursor.close();
        closeDatabase();
        return list;
    }

    public ArrayList<Playlist> getDefaultPlaylists() {
        ArrayList<Playlist> list = new ArrayList<>();
        this.database = openDatabase();

        // Only local playlists are selected. The three-argument constructor is given columns 0, 2
        // and 3, so column 1 is not read for these playlists.
        Cursor cursor = this.database.rawQuery("SELECT * FROM " + TABLE_PLAYLISTS + " WHERE " + KEY_PLAYLISTS_TYPE + "=" + LOCAL_PLAYLIST, null);
        if (cursor.moveToFirst()) {
            do {
                Playlist playlist = new Playlist(cursor.getInt(0), cursor.getString(2), cursor.getInt(3));
                list.add(playlist);
            } while (cursor.moveToNext());
        }

        cursor.close();
        closeDatabase();
        return list;
    }

    /**
     * Returns the rows whose type is YOUTUBE_PLAYLIST, built the same way as in getAllPlaylists.
     */
    public ArrayList<Playlist> getYoutubePlaylists() {
        ArrayList<Playlist> list = new ArrayList<>();
        try {
            this.database = openDatabase();
            Cursor cursor = this.database.rawQuery("SELECT * FROM " + TABLE_PLAYLISTS + " WHERE " + KEY_PLAYLISTS_TYPE + "=" + YOUTUBE_PLAYLIST, null);
            if (cursor.moveToFirst()) {
                do {
                    Playlist playlist = new Playlist(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getInt(3));
                    list.add(playlist);
                } while (cursor.moveToNext());
            }

            cursor.close();
            closeDatabase();
        } catch (Exception e) {
            // On any failure the playlists table is rebuilt through a DatabaseManager made from
            // the activity that GuiManager holds. The method then returns whatever rows were added
            // before the failure, usually none.
            DatabaseManager manager = new DatabaseManager(GuiManager.getInstance().getActivity());
            manager.recreatePlaylistsTable();
        }

        return list;
    }

    /**
     * Reads the same rows as getYoutubePlaylists but keeps only those that isUserPlaylist accepts,
     * and it handles a failure the same way.
     */
    public ArrayList<Playlist> getFilteredYoutubePlaylists() {
        ArrayList<Playlist> list = new ArrayList<>();
        try {
            this.database = openDatabase();
            Cursor cursor = this.database.rawQuery("SELECT * FROM " + TABLE_PLAYLISTS + " WHERE " + KEY_PLAYLISTS_TYPE + "=" + YOUTUBE_PLAYLIST, null);
            if (cursor.moveToFirst()) {
                do {
                    Playlist playlist = new Playlist(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getInt(3));
                    if (isUserPlaylist(playlist)) {
                        list.add(playlist);
                    }
                } while (cursor.moveToNext());
            }

            cursor.close();
            closeDatabase();
        } catch (Exception e) {
            DatabaseManager manager = new DatabaseManager(GuiManager.getInstance().getActivity());
            manager.recreatePlaylistsTable();
        }

        return list;
    }

    /**
     * Returns true only when the YouTube id differs from each of the seven special tags held by
     * YouTubeAccountManager. Because equals is called on getYoutubeId, that id must be non-null
     * here.
     */
    public boolean isUserPlaylist(Playlist playlist) {
        return !playlist.getYoutubeId().equals(YouTubeAccountManager.uploadPlaylistTag)
                && !playlist.getYoutubeId().equals(YouTubeAccountManager.subscriptionsPlaylistTag)
                && !playlist.getYoutubeId().equals(YouTubeAccountManager.newSubscriptionPlaylistTag)
                && !playlist.getYoutubeId().equals(YouTubeAccountManager.recommendationsPlaylistTag)
                && !playlist.getYoutubeId().equals(YouTubeAccountManager.watchLaterPlaylistTag)
                && !playlist.getYoutubeId().equals(YouTubeAccountManager.historyPlaylistTag)
                && !playlist.getYoutubeId().equals(YouTubeAccountManager.favoritesPlaylistTag);
    }

    /**
     * The read runs inside its own transaction, which endTransaction commits. If the query throws,
     * isEmpty keeps its initial false, so a failure reports the history as non-empty.
     */
    public boolean isHistoryEmpty() {
        Cursor cursor = null;
        boolean isEmpty = false;
        beginTransaction();
        try {
            cursor = this.database.rawQuery("SELECT * FROM videos WHERE history=1", null);
            if (cursor == null || cursor.getCount() <= 0) {
                isEmpty = true;
            }

            cursor.close();
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
        endTransaction();
        return isEmpty;
    }

    /**
     * Returns false when no row has this id. It returns true only when the cached column holds
     * exactly 1.
     */
    public boolean isVideoCached(YouTubeFile video) {
        boolean cached = false;
        this.database = openDatabase();
        Cursor cursor = this.database.query(TABLE_VIDEOS, new String[]{KEY_ID, KEY_POSITION, KEY_POSITION_FAV, KEY_TITLE, KEY_DURATION, KEY_AUTHOR, KEY_IMAGEURL, KEY_VIEWCOUNTER, KEY_URL, KEY_CACHED, KEY_FILEPATH, KEY_HISTORY, KEY_FAVORITE, KEY_PLAYLIST, KEY_PLAYLIST_ID, KEY_COUNTER, KEY_UPDATED, KEY_CHANNEL_ID}, KEY_ID + "=?", new String[]{video.getId()}, null, null, null, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                cached = cursor.getInt(colCached) == 1;
            }

            cursor.close();
        }
        closeDatabase();
        return cached;
    }

    /**
     * The full eighteen-column video is built and its isFavorite decides the result. A missing row
     * returns false after the connection has already been closed, so the later closeDatabase is
     * not reached on that path.
     */
    public boolean isVideoFavorite(YouTubeFile file) {
        this.database = openDatabase();
        Cursor cursor = this.database.query(TABLE_VIDEOS, new String[]{KEY_ID, KEY_POSITION, KEY_POSITION_FAV, KEY_TITLE, KEY_DURATION, KEY_AUTHOR, KEY_IMAGEURL, KEY_VIEWCOUNTER, KEY_URL, KEY_CACHED, KEY_FILEPATH, KEY_HISTORY, KEY_FAVORITE, KEY_PLAYLIST, KEY_PLAYLIST_ID, KEY_COUNTER, KEY_UPDATED, KEY_CHANNEL_ID}, KEY_ID + "=?", new String[]{file.getId()}, null, null, null, null);
        YouTubeVideo video = null;
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            video = new YouTubeVideo(cursor.getString(colId), cursor.getInt(colPosition), cursor.getInt(colPositionFav), cursor.getString(colTitle), cursor.getString(colDuration), cursor.getString(colAuthor), cursor.getString(colImageUrl), cursor.getString(colViewCounter), cursor.getString(colUrl), cursor.getInt(colCached), cursor.getString(colFilePath), cursor.getInt(colHistory), cursor.getInt(colFavorite), cursor.getInt(colPlaylist), cursor.getString(colPlaylistId), cursor.getString(colCounter), cursor.getString(colUpdated), cursor.getString(colChannelId));
            cursor.close();
        } else {
            closeDatabase();
            return false;
        }
        closeDatabase();
        if (video.isFavorite()) {
            return true;
        }
        return false;
    }

    /**
     * Fetches every row with playlist=1, then filters them in memory with belongsToPlaylist,
     * because membership is kept as text inside each video row rather than in SQL. The rows keep
     * the order the query yields, since there is no ORDER BY.
     */
    public ArrayList<YouTubeFile> getPlaylistVideos(Playlist playlist) {
        ArrayList<YouTubeFile> videos = new ArrayList<>();
        this.database = openDatabase();
        Cursor cursor = this.database.rawQuery("SELECT * FROM videos WHERE playlist=1", null);
        // The cursor is moved before the count is checked. The do-while is entered only when at
        // least one row exists, so an empty result skips the constructor calls.
        cursor.moveToFirst();
        if (cursor.getCount() > 0 && cursor != null) {
            YouTubeVideo video;
            do {
                video = new YouTubeVideo(cursor.getString(colId), cursor.getInt(colPosition), cursor.getInt(colPositionFav), cursor.getString(colTitle), cursor.getString(colDuration), cursor.getString(colAuthor), cursor.getString(colImageUrl), cursor.getString(colViewCounter), cursor.getString(colUrl), cursor.getInt(colCached), cursor.getString(colFilePath), cursor.getInt(colHistory), cursor.getInt(colFavorite), cursor.getInt(colPlaylist), cursor.getString(colPlaylistId), cursor.getString(colCounter), cursor.getString(colUpdated), cursor.getString(colChannelId));
                if (belongsToPlaylist(playlist, video)) {
                    videos.add(video);
                }
            } while (cursor.moveToNext());
        }

        cursor.close();
        closeDatabase();
        return videos;
    }

    /**
     * Returns every row flagged playlist=1, whichever playlist it belongs to, built with all
     * eighteen columns.
     */
    public ArrayList<YouTubeFile> getAllPlaylistVideos() {
        ArrayList<YouTubeFile> videos = new ArrayList<>();
        this.database = openDatabase();
        Cursor cursor = this.database.rawQuery("SELECT * FROM videos WHERE playlist=1", null);
        cursor.moveToFirst();
        if (cursor.getCount() > 0 && cursor != null) {
            do {
                YouTubeVideo video = new YouTubeVideo(cursor.getString(colId), cursor.getInt(colPosition), cursor.getInt(colPositionFav), cursor.getString(colTitle), cursor.getString(colDuration), cursor.getString(colAuthor), cursor.getString(colImageUrl), cursor.getString(colViewCounter), cursor.getString(colUrl), cursor.getInt(colCached), cursor.getString(colFilePath), cursor.getInt(colHistory), cursor.getInt(colFavorite), cursor.getInt(colPlaylist), cursor.getString(colPlaylistId), cursor.getString(colCounter), cursor.getString(colUpdated), cursor.getString(colChannelId));
                videos.add(video);
            } while (cursor.moveToNext());
        }

        cursor.close();
        closeDatabase();
        return videos;
    }

    /**
     * Membership is the comma-separated list that getUrl returns, which the insert and full-update
     * methods write into the playlist_id column. Local playlists are matched by their numeric id
     * and YouTube playlists by their YouTube id. For example, "3,7" with local playlist 7 splits
     * into "3" and "7" and returns true on the second item. getUrl must be non-null, because
     * contains is called on it.
     */
    private boolean belongsToPlaylist(Playlist playlist, YouTubeFile video) {
        String tags = video.getUrl();
        String itemId;
        if (tags.contains(",")) {
            String[] tagsList = tags.split(",");
            boolean isInList;
            for (String item : tagsList) {
                isInList = false;
                if (playlist.getType() == playlist.LOCAL_TYPE) {
                    itemId = String.valueOf(playlist.getId());
                    isInList = item.equals(itemId);
                } else if (playlist.getType() == playlist.YOUTUBE_TYPE) {
                    itemId = String.valueOf(playlist.getYoutubeId());
                    isInList = item.equals(itemId);
                }
                if (isInList) {
                    return true;
                }
            }
        }
        // This exact comparison handles a list without a comma, so "7" against playlist 7 is true.
        // It is also reached after a comma list found no match, and then the whole text, such as
        // "3,7", is compared and fails. A playlist type that is neither local nor YouTube always
        // yields false.
        if (playlist.getType() == playlist.LOCAL_TYPE) {
            itemId = String.valueOf(playlist.getId());
            return video.getUrl().equals(itemId);
        } else if (playlist.getType() == playlist.YOUTUBE_TYPE) {
            itemId = String.valueOf(playlist.getYoutubeId());
            return video.getUrl().equals(itemId);
        }
        return false;
    }

    /**
     * Only the title and type are written, so the row id comes from the database. The connection
     * is closed before createPlaylistTable, which opens its own, and this keeps the count
     * balanced.
     */
    public Playlist insertPlaylist(Playlist playlist) {
        this.database = openDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_PLAYLISTS_TITLE, playlist.getTitle());
        values.put(KEY_PLAYLISTS_TYPE, playlist.getType());
        long id = this.database.insert(TABLE_PLAYLISTS, null, values);
        closeDatabase();
        // insert returns -1 on failure. In that case the playlist keeps its old id and no
        // playlist_<id> table is created, so callers can check the returned id to tell the two
        // cases apart.
        if (id != -1) {
            playlist.setId((int) id);
            createPlaylistTable(playlist);
        }

        return playlist;
    }

    /**
     * Writes the caller's id explicitly, which lets a fixed id such as the quick list's be used.
     * If that id already exists the insert returns -1, and the playlist is returned with its id
     * unchanged and without creating a table.
     */
    public Playlist insertPlaylistWithId(Playlist playlist) {
        this.database = openDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_PLAYLISTS_ID, playlist.getId());
        values.put(KEY_PLAYLISTS_TITLE, playlist.getTitle());
        values.put(KEY_PLAYLISTS_TYPE, playlist.getType());
        long id = this.database.insert(TABLE_PLAYLISTS, null, values);
        closeDatabase();
        if (id != -1) {
            playlist.setId((int) id);
            createPlaylistTable(playlist);
        }

        return playlist;
    }

    /**
     * Like insertPlaylist, but it also stores the YouTube id that isUserPlaylist and
     * belongsToPlaylist compare against. insertPlaylists is its only caller here.
     */
    private Playlist insertYoutubePlaylist(Playlist playlist) {
        this.database = openDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_PLAYLISTS_YOUTUBE_ID, playlist.getYoutubeId());
        values.put(KEY_PLAYLISTS_TITLE, playlist.getTitle());
        values.put(KEY_PLAYLISTS_TYPE, playlist.getType());
        long id = this.database.insert(TABLE_PLAYLISTS, null, values);
        closeDatabase();
        if (id != -1) {
            playlist.setId((int) id);
            createPlaylistTable(playlist);
        }

        return playlist;
    }

    /**
     * Joins the playlist's own table with videos to return the member videos in the playlist's
     * stored order. If the playlist's table does not exist, the query fails and the exception
     * propagates.
     */
    public ArrayList<YouTubeFile> getPlaylistFiles(Playlist playlist) {
        ArrayList<YouTubeFile> files = new ArrayList<>();
        String playlistTableName = String.format(PLAYLIST_NAME, playlist.getId());
        // For playlist 5 this gives SELECT * FROM playlist_5 INNER JOIN videos ON
        // playlist_5.video_id=videos.id ORDER BY cast(playlist_5.position as REAL). The result
        // holds playlist_5's columns first and then videos' columns.
        String sql = "SELECT * FROM " + playlistTableName + " INNER JOIN videos ON " + playlistTableName + ".video_id=videos.id ORDER BY cast(" + playlistTableName + ".position as REAL)";

        this.database = openDatabase();
        Cursor cursor = this.database.rawQuery(sql, null);

        if (cursor.moveToFirst()) {
            do {
                // Columns are looked up by name rather than by the fixed col indices, because the
                // joined playlist table's columns come first and shift every position in the
                // result.
                YouTubeVideo video = new YouTubeVideo(cursor.getString(cursor.getColumnIndex(KEY_ID)), cursor.getInt(cursor.getColumnIndex(KEY_POSITION)), cursor.getInt(cursor.getColumnIndex(KEY_POSITION_FAV)), cursor.getString(cursor.getColumnIndex(KEY_TITLE)), cursor.getString(cursor.getColumnIndex(KEY_DURATION)), cursor.getString(cursor.getColumnIndex(KEY_AUTHOR)), cursor.getString(cursor.getColumnIndex(KEY_IMAGEURL)), cursor.getString(cursor.getColumnIndex(KEY_VIEWCOUNTER)), cursor.getString(cursor.getColumnIndex(KEY_URL)), cursor.getInt(cursor.getColumnIndex(KEY_CACHED)), cursor.getString(cursor.getColumnIndex(KEY_FILEPATH)), cursor.getInt(cursor.getColumnIndex(KEY_HISTORY)), cursor.getInt(cursor.getColumnIndex(KEY_FAVORITE)), cursor.getInt(cursor.getColumnIndex(KEY_PLAYLIST)), cursor.getString(cursor.getColumnIndex(KEY_PLAYLIST_ID)));
                files.add(video);
            } while (cursor.moveToNext());
        }

        cursor.close();
        closeDatabase();
        return files;
    }

    /**
     * Appends a row that maps the video to this playlist with a computed position. Nothing checks
     * whether the video is already listed, so adding it twice creates two rows.
     */
    public void addVideoToPlaylist(Playlist playlist, YouTubeFile video) {
        this.database = openDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_PLAYLIST_TABLE_VIDEOID, video.getId());
        // When the playlist's count already includes this video, it lands in the last zero-based
        // slot: with 4 videos, its position is 3.
        values.put(KEY_PLAYLIST_TABLE_ORDER, playlist.getVideoCount() - 1);
        String playlistTableName = String.format(PLAYLIST_NAME, playlist.getId());
        database.insert(playlistTableName, null, values);
        closeDatabase();
    }

    /**
     * Deletes every row for this video id in the playlist's table, so duplicate entries of the
     * same video are all removed together.
     */
    public void removeVideoFromPlaylist(Playlist playlist, YouTubeFile video) {
        this.database = openDatabase();
        String playlistTableName = String.format(PLAYLIST_NAME, playlist.getId());
        database.delete(playlistTableName, KEY_PLAYLIST_TABLE_VIDEOID + " = ?", new String[]{String.valueOf(video.getId())});
        closeDatabase();
    }

    /**
     * Tries an insert for each file and, when it returns -1, rewrites the existing row with the
     * full update. The whole batch runs in one transaction that endTransaction commits even if a
     * later file throws. An empty list just opens and commits an empty transaction.
     */
    public void insertVideos(ArrayList<YouTubeFile> files) {
        beginTransaction();
        try {
            for (int i = 0; i < files.size(); i++) {
                YouTubeFile file = files.get(i);
                long status = insertVideoInTransaction(file, TransactionType.BULK_TRANSACTION);
                if (status == -1) {
                    updateVideoFullInTransaction(file, TransactionType.BULK_TRANSACTION);
                }
            }
        } finally {
            endTransaction();
        }
    }

    /**
     * Only playlists whose id is still 0 are written, each by the insert method for its type.
     * Playlists that already have an id, and any other type, are skipped.
     */
    public void insertPlaylists(ArrayList<Playlist> playlists) {
        for (int i = 0; i < playlists.size(); i++) {
            Playlist playlist = playlists.get(i);
            if (playlist.getId() == 0 && playlist.getType() == Playlist.LOCAL_TYPE) { //local playlist
                insertPlaylist(playlist);
            } else if (playlist.getId() == 0 && playlist.getType() == Playlist.YOUTUBE_TYPE) {
                insertYoutubePlaylist(playlist);
            }
        }
    }

    /**
     * For each row marked cached=1, it deletes the stored file and then clears that row's flags. A
     * file that cannot be deleted leaves its row untouched. The updates use the same open
     * connection while the cursor is still iterating over the query.
     */
    public void clearCachedFlags() {
        this.database = openDatabase();
        Cursor cursor = this.database.rawQuery("SELECT * FROM videos WHERE cached=1", null);
        if (cursor.getCount() > 0 && cursor != null) {
            cursor.moveToFirst();
            do {
                YouTubeVideo video = new YouTubeVideo(cursor.getString(colId), cursor.getInt(colPosition), cursor.getInt(colPositionFav), cursor.getString(colTitle), cursor.getString(colDuration), cursor.getString(colAuthor), cursor.getString(colImageUrl), cursor.getString(colViewCounter), cursor.getString(colUrl), cursor.getInt(colCached), cursor.getString(colFilePath), cursor.getInt(colHistory), cursor.getInt(colFavorite), cursor.getInt(colPlaylist), cursor.getString(colPlaylistId), cursor.getString(colCounter), cursor.getString(colUpdated), cursor.getString(colChannelId));
                // The path comes from getImageUrl. When that is empty, the path StoragePaths
                // builds from the video id is used instead.
                String filePath = video.getImageUrl();
                if (TextUtils.isEmpty(filePath)) {
                    filePath = StoragePaths.getInstance().getVideoPath(video.getId());
                }
                File fileToDelete = new File(filePath);
                boolean deleted = fileToDelete.delete();
                // The row is rewritten only after the file is actually gone. setIsInFavorite(0)
                // and an empty image URL then feed the values written below, and a full disk is
                // logged before the loop moves on.
                if (deleted) {
                    try {
                        video.setIsInFavorite(0);
                        video.setImageUrl("");

                        ContentValues values = new ContentValues();
                        values.put(KEY_ID, video.getId());
                        values.put(KEY_TITLE, video.getTitle());
                        values.put(KEY_DURATION, video.getFilePath());
                        values.put(KEY_AUTHOR, video.getThumbnail());
                        values.put(KEY_IMAGEURL, video.getDescription());
                        values.put(KEY_VIEWCOUNTER, video.getCounter());
                        values.put(KEY_URL, video.getDuration());
                        values.put(KEY_CACHED, video.isChecked());
                        values.put(KEY_FILEPATH, video.getImageUrl());
                        database.update(TABLE_VIDEOS, values, KEY_ID + " = ?", new String[]{video.getId()});
                    } catch (SQLiteFullException e) {
                        ErrorLogger.logException(e);
                    }
                }
            } while (cursor.moveToNext());
        }

        cursor.close();
        closeDatabase();
    }

    /**
     * Creates the playlist_<id> table for this playlist. There is no IF NOT EXISTS, so a table
     * that already exists makes execSQL throw, and that is logged and ignored.
     */
    public void createPlaylistTable(Playlist playlist) {
        this.database = openDatabase();
        try {
            String playlistTableName = String.format(PLAYLIST_NAME, playlist.getId());
            // The UNIQUE constraint is on the row id, and ON CONFLICT IGNORE skips a conflicting
            // row. Neither constraint covers video_id, so the same video can appear more than
            // once.
            String createPlaylistSQL = "CREATE TABLE " + playlistTableName + " (" +
                    KEY_PLAYLIST_TABLE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    KEY_PLAYLIST_TABLE_VIDEOID + " TEXT NOT NULL, " +
                    KEY_PLAYLIST_TABLE_ORDER + " INTEGER DEFAULT 0, " +
                    "UNIQUE(" + KEY_PLAYLIST_TABLE_ID + ") ON CONFLICT IGNORE" + ");";
            database.execSQL(createPlaylistSQL);
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
        closeDatabase();
    }

    /**
     * IF EXISTS makes dropping a playlist with no table a no-op. Other errors are logged, and
     * closeDatabase still runs.
     */
    public void dropPlaylistTable(Playlist playlist) {
        this.database = openDatabase();
        try {
            String playlistTableName = String.format(PLAYLIST_NAME, playlist.getId());
            String dropPlaylistSQL = "DROP TABLE IF EXISTS " + playlistTableName;
            database.execSQL(dropPlaylistSQL);
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
        closeDatabase();
    }

    /**
     * Removes every playlists row of the YouTube type in one delete. Only those rows are touched,
     * and their playlist_<id> tables are left as they are.
     */
    public void deleteYoutubePlaylists() {
        this.database = openDatabase();
        database.delete(TABLE_PLAYLISTS, KEY_PLAYLISTS_TYPE + " = ?", new String[]{String.valueOf(YOUTUBE_PLAYLIST)});
        closeDatabase();
    }

    /**
     * Rewrites the YouTube id, title and type of the row that matches playlist.getId(). An id that
     * matches no row changes nothing.
     */
    public void updatePlaylist(Playlist playlist) {
        beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put(KEY_PLAYLISTS_YOUTUBE_ID, playlist.getYoutubeId());
            values.put(KEY_PLAYLISTS_TITLE, playlist.getTitle());
            values.put(KEY_PLAYLISTS_TYPE, playlist.getType());
            database.update(TABLE_PLAYLISTS, values, KEY_PLAYLISTS_ID + " = ?", new String[]{String.valueOf(playlist.getId())});
        } finally {
            endTransaction();
        }
    }

    /**
     * Deletes only the playlists row. Any playlist_<id> table is removed separately through
     * dropPlaylistTable.
     */
    public void deletePlaylist(Playlist playlist) {
        beginTransaction();
        try {
            database.delete(TABLE_PLAYLISTS, KEY_PLAYLISTS_ID + " = ?", new String[]{String.valueOf(playlist.getId())});
        } finally {
            endTransaction();
        }
    }

    public int updateVideo(YouTubeFile video) {
        return updateVideoInTransaction(video, TransactionType.SINGLE_TRANSACTION);
    }

    /**
     * Returns the number of rows updated, 0 when no row has this id, or -1 when the disk is full.
     * The save methods insert only on 0, so a full disk never leads to an insert attempt.
     */
    private int updateVideoInTransaction(YouTubeFile video, TransactionType transactionType) {
        int status = -1;
        try {
            if (transactionType == TransactionType.SINGLE_TRANSACTION) {
                this.database = openDatabase();
            }
            // This subset writes position and history, but not position_fav, favorite, playlist,
            // playlist_id, counter, updated or channel_id.
            ContentValues values = new ContentValues();
            values.put(KEY_ID, video.getId());
            values.put(KEY_POSITION, video.getViewCount());
            values.put(KEY_TITLE, video.getTitle());
            values.put(KEY_DURATION, video.getFilePath());
            values.put(KEY_AUTHOR, video.getThumbnail());
            values.put(KEY_IMAGEURL, video.getDescription());
            values.put(KEY_VIEWCOUNTER, video.getCounter());
            values.put(KEY_URL, video.getDuration());
            values.put(KEY_CACHED, video.isChecked());
            values.put(KEY_FILEPATH, video.getImageUrl());
            values.put(KEY_HISTORY, video.isDownloaded());
            status = database.update(TABLE_VIDEOS, values, KEY_ID + " = ?", new String[]{video.getId()});
            if (transactionType == TransactionType.SINGLE_TRANSACTION) {
                closeDatabase();
            }
        } catch (SQLiteFullException e) {
            // On API 18 and later, the bytes available on the database's file system are logged
            // along with the message. Older versions log the exception itself. In both cases a
            // SINGLE call releases its connection before returning -1.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                StatFs stat = new StatFs(PlaylistDatabase.getInstance().getStoragePath());
                String freeSpace = String.valueOf(stat.getAvailableBytes());
                ErrorLogger.logMessage("Free Space : " + freeSpace + ",  " + e.getMessage());
            } else {
                ErrorLogger.logException(e);
            }
            if (transactionType == TransactionType.SINGLE_TRANSACTION) {
                closeDatabase();
            }
        }
        return status;
    }

    /**
     * Writes the basic columns plus the playlist flag and the membership text that
     * belongsToPlaylist parses. saveVideos uses the returned row count to decide whether to
     * insert.
     */
    private int updateVideoPlaylist(YouTubeFile video, TransactionType transactionType) {
        if (transactionType == TransactionType.SINGLE_TRANSACTION) {
            this.database = openDatabase();
        }
        ContentValues values = new ContentValues();
        values.put(KEY_ID, video.getId());
        values.put(KEY_TITLE, video.getTitle());
        values.put(KEY_DURATION, video.getFilePath());
        values.put(KEY_AUTHOR, video.getThumbnail());
        values.put(KEY_IMAGEURL, video.getDescription());
        values.put(KEY_VIEWCOUNTER, video.getCounter());
        values.put(KEY_URL, video.getDuration());
        values.put(KEY_CACHED, video.isChecked());
        values.put(KEY_FILEPATH, video.getImageUrl());
        values.put(KEY_PLAYLIST, video.isInLibrary());
        values.put(KEY_PLAYLIST_ID, video.getUrl());
        int status = database.update(TABLE_VIDEOS, values, KEY_ID + " = ?", new String[]{video.getId()});
        if (transactionType == TransactionType.SINGLE_TRANSACTION) {
            closeDatabase();
        }
        return status;
    }

    public int updateVideoFavoritePosition(YouTubeFile video) {
        return updateFavoritePosition(video, TransactionType.SINGLE_TRANSACTION);
    }

    /**
     * Writes position_fav and favorite together with the basic columns. It leaves position,
     * history and the playlist columns as they are.
     */
    private int updateFavoritePosition(YouTubeFile video, TransactionType transactionType) {
        if (transactionType == TransactionType.SINGLE_TRANSACTION) {
            this.database = openDatabase();
        }
        ContentValues values = new ContentValues();
        values.put(KEY_ID, video.getId());
        values.put(KEY_POSITION_FAV, video.getWidth());
        values.put(KEY_TITLE, video.getTitle());
        values.put(KEY_DURATION, video.getFilePath());
        values.put(KEY_AUTHOR, video.getThumbnail());
        values.put(KEY_IMAGEURL, video.getDescription());
        values.put(KEY_VIEWCOUNTER, video.getCounter());
        values.put(KEY_URL, video.getDuration());
        values.put(KEY_CACHED, video.isChecked());
        values.put(KEY_FILEPATH, video.getImageUrl());
        values.put(KEY_FAVORITE, video.isFavorite());
        int status = database.update(TABLE_VIDEOS, values, KEY_ID + " = ?", new String[]{video.getId()});
        if (transactionType == TransactionType.SINGLE_TRANSACTION) {
            closeDatabase();
        }
        return status;
    }

    /**
     * Delegates to updateVideoBasic, which writes only the basic columns. updateVideoWithCounter
     * is the one that also writes the playlist and counter columns.
     */
    public int updateVideoFull(YouTubeFile video) {
        return updateVideoBasic(video, TransactionType.SINGLE_TRANSACTION);
    }

    /**
     * Writes only id, title and the seven columns from duration to file_path. All four list flags
     * and both position columns keep their stored values.
     */
    private int updateVideoBasic(YouTubeFile video, TransactionType transactionType) {
        if (transactionType == TransactionType.SINGLE_TRANSACTION) {
            this.database = openDatabase();
        }
        ContentValues values = new ContentValues();
        values.put(KEY_ID, video.getId());
        values.put(KEY_TITLE, video.getTitle());
        values.put(KEY_DURATION, video.getFilePath());
        values.put(KEY_AUTHOR, video.getThumbnail());
        values.put(KEY_IMAGEURL, video.getDescription());
        values.put(KEY_VIEWCOUNTER, video.getCounter());
        values.put(KEY_URL, video.getDuration());
        values.put(KEY_CACHED, video.isChecked());
        values.put(KEY_FILEPATH, video.getImageUrl());

        int status = database.update(TABLE_VIDEOS, values, KEY_ID + " = ?", new String[]{video.getId()});
        if (transactionType == TransactionType.SINGLE_TRANSACTION) {
            closeDatabase();
        }
        return status;
    }

    /**
     * Each video's index in the list is stored through setIsInHistory and then persisted in one
     * transaction. Rows that do not exist are not created.
     */
    public void updateVideoPositions(ArrayList<YouTubeFile> videos) {
        beginTransaction();
        try {
            for (YouTubeFile video : videos) {
                // indexOf returns the first element equal to the video, so in [a, b, a] both a
                // entries get index 0. Finding the index also costs a scan per element.
                video.setIsInHistory(videos.indexOf(video));
                updateVideoInTransaction(video, TransactionType.BULK_TRANSACTION);
            }
        } finally {
            endTransaction();
        }
    }

    /**
     * Does the same work as updateVideoPositions but without try/finally. An exception here would
     * skip endTransaction and leave the transaction open.
     */
    public void updateHistoryPositions(ArrayList<YouTubeFile> videos) {
        beginTransaction();
        for (YouTubeFile video : videos) {
            video.setIsInHistory(videos.indexOf(video));
            updateVideoInTransaction(video, TransactionType.BULK_TRANSACTION);
        }
        endTransaction();
    }

    /**
     * Stores each video's list index and updates its row, inserting it when no row matched. This
     * lets a history list containing new videos be saved in one pass.
     */
    public void saveHistory(ArrayList<YouTubeFile> videos) {
        beginTransaction();
        for (YouTubeFile file : videos) {
            file.setIsInHistory(videos.indexOf(file));
            int status = updateVideoInTransaction(file, TransactionType.BULK_TRANSACTION);
            // Only 0, meaning no such row, triggers the insert. The -1 that
            // updateVideoInTransaction returns for a full disk does not.
            if (status == 0) {
                insertVideoInTransaction(file, TransactionType.BULK_TRANSACTION);
            }
        }
        endTransaction();
    }

    /**
     * Stores each file's index with setPlaylistPosition, then updates the favourite columns or
     * inserts the row when it is missing. getInstance() returns this same object, so the helpers
     * share the transaction that was just opened.
     */
    public void saveFavorites(ArrayList<YouTubeFile> videos) {
        beginTransaction();
        try {
            for (YouTubeFile file : videos) {
                file.setPlaylistPosition(videos.indexOf(file));
                int status = PlaylistDatabase.getInstance().updateFavoritePosition(file, TransactionType.BULK_TRANSACTION);
                if (status == 0) {
                    PlaylistDatabase.getInstance().insertVideoInTransaction(file, TransactionType.BULK_TRANSACTION);
                }
            }
        } finally {
            endTransaction();
        }
    }

    /**
     * The standalone entry to the widest update: the basic columns plus playlist, playlist_id,
     * counter, updated and channel_id.
     */
    public int updateVideoWithCounter(YouTubeFile video) {
        return updateVideoFullInTransaction(video, TransactionType.SINGLE_TRANSACTION);
    }

    private int updateVideoFullInTransaction(YouTubeFile video, TransactionType transactionType) {
        if (transactionType == TransactionType.SINGLE_TRANSACTION) {
            this.database = openDatabase();
        }
        ContentValues values = new ContentValues();
        values.put(KEY_ID, video.getId());
        values.put(KEY_TITLE, video.getTitle());
        values.put(KEY_DURATION, video.getFilePath());
        values.put(KEY_AUTHOR, video.getThumbnail());
        values.put(KEY_IMAGEURL, video.getDescription());
        values.put(KEY_VIEWCOUNTER, video.getCounter());
        values.put(KEY_URL, video.getDuration());
        values.put(KEY_CACHED, video.isChecked());
        values.put(KEY_FILEPATH, video.getImageUrl());
        values.put(KEY_PLAYLIST, video.isInLibrary());
        values.put(KEY_PLAYLIST_ID, video.getUrl());
        values.put(KEY_COUNTER, video.getChannelId());
        values.put(KEY_UPDATED, video.getUpdated());
        values.put(KEY_CHANNEL_ID, video.getPlayListId());

        int status = database.update(TABLE_VIDEOS, values, KEY_ID + " = ?", new String[]{video.getId()});
        if (transactionType == TransactionType.SINGLE_TRANSACTION) {
            closeDatabase();
        }
        return status;
    }

    /**
     * Positions are numbered 0, 1, 2 in the order of playlist.getFiles() and written to the
     * playlist's own table in one transaction. The videos table is not touched.
     */
    public void updatePlaylistPositions(Playlist playlist) {
        int position = 0;
        beginTransaction();
        try {
            for (YouTubeFile file : playlist.getFiles()) {
                updateVideoPlaylistPosition(file, position, playlist.getId(), TransactionType.BULK_TRANSACTION);
                position++;
            }
        } finally {
            endTransaction();
        }
    }

    /**
     * Updates every row for this video id in playlist_<playlistID>. If the same video appears
     * twice, both rows get the same position.
     */
    private void updateVideoPlaylistPosition(YouTubeFile video, int position, int playlistID, TransactionType transactionType) {
        if (transactionType == TransactionType.SINGLE_TRANSACTION) {
            this.database = openDatabase();
        }
        ContentValues values = new ContentValues();
        values.put(KEY_PLAYLIST_TABLE_ORDER, position);
        String playlistTableName = String.format(PLAYLIST_NAME, playlistID);
        database.update(playlistTableName, values, KEY_PLAYLIST_TABLE_VIDEOID + " = ?", new String[]{video.getId()});
        if (transactionType == TransactionType.SINGLE_TRANSACTION) {
            closeDatabase();
        }
    }

    /**
     * Follows the same update-else-insert pattern as saveHistory, with no try/finally around the
     * loop.
     */
    public void saveHistoryPositions(ArrayList<YouTubeFile> videos) {
        beginTransaction();
        for (YouTubeFile file : videos) {
            file.setIsInHistory(videos.indexOf(file));
            int status = getInstance().updateVideoInTransaction(file, TransactionType.BULK_TRANSACTION);
            if (status == 0) {
                getInstance().insertVideoInTransaction(file, TransactionType.BULK_TRANSACTION);
            }
        }
        endTransaction();
    }

    /**
     * Follows the same steps as saveFavorites, reaching the helpers through getInstance().
     */
    public void saveFavoritePositions(ArrayList<YouTubeFile> videos) {
        beginTransaction();
        try {
            for (YouTubeFile file : videos) {
                file.setPlaylistPosition(videos.indexOf(file));
                int status = getInstance().updateFavoritePosition(file, TransactionType.BULK_TRANSACTION);
                if (status == 0) {
                    getInstance().insertVideoInTransaction(file, TransactionType.BULK_TRANSACTION);
                }
            }
        } finally {
            endTransaction();
        }
    }

    /**
     * Writes each video's playlist membership and inserts the rows that do not exist yet. No
     * position is assigned here.
     */
    public void saveVideos(ArrayList<YouTubeFile> videos) {
        beginTransaction();
        try {
            for (YouTubeFile file : videos) {
                int status = getInstance().updateVideoPlaylist(file, TransactionType.BULK_TRANSACTION);
                if (status == 0) {
                    getInstance().insertVideoInTransaction(file, TransactionType.BULK_TRANSACTION);
                }
            }
        } finally {
            endTransaction();
        }
    }

    /**
     * goToList picks one of three lists, and any other value does nothing. In each case the row is
     * deleted unless one of the two other flags checked is set. Otherwise that list's flag is
     * zeroed and written through the update that stores it.
     */
    public void moveVideosToList(ArrayList<YouTubeFile> videos, int goToList) {
        for (YouTubeFile video : videos) {
            // List 1 keeps the row when it is downloaded or in the library. It then zeroes the
            // value set by setDbPosition and writes it through the update that stores position_fav
            // and favorite.
            if (goToList == 1) {
                if (!(video.isDownloaded() || video.isInLibrary())) {
                    deleteVideo(video);
                } else {
                    video.setDbPosition(0);
                    updateVideoFavoritePosition(video);
                }
            } else if (goToList == 2) {
                if (!(video.isFavorite() || video.isInLibrary())) {
                    deleteVideo(video);
                } else {
                    video.setCached(0);
                    updateVideo(video);
                }
            } else if (goToList == 3) {
                if (!(video.isFavorite() || video.isDownloaded())) {
                    deleteVideo(video);
                } else {
                    video.setDbPositionFav(0);
                    updateVideoWithCounter(video);
                }
            }
        }
    }

    /**
     * Loads all local playlists and scans them linearly for the id. YouTube playlists are never
     * matched.
     */
    private boolean hasPlaylist(int id) {
        ArrayList<Playlist> playlists = getDefaultPlaylists();
        for (Playlist playlist : playlists) {
            if (playlist.getId() == id) {
                return true;
            }
        }
        return false;
    }

    /**
     * The fixed id makes this idempotent: once the playlist exists, later calls return at the
     * hasPlaylist check. On the first call it creates the playlist and fills it with the current
     * favourites in their stored order.
     */
    public void addFavoritesQuickList() {
        final int QUICK_LIST_ID = 999999999;
        if (hasPlaylist(QUICK_LIST_ID)) {
            return;
        }

        Playlist favoriteQuickList = insertPlaylistWithId(new Playlist(QUICK_LIST_ID, "Favorites (Quick List)", Playlist.LOCAL_TYPE));
        ArrayList<YouTubeFile> favoriteVideos = PlaylistDatabase.getInstance().getFavoriteVideos(ORDER_POSITION);
        // With no favourites, the quick list is still created but left empty. A later call will
        // not fill it, because the playlist already exists.
        if (favoriteVideos == null || favoriteVideos.size() == 0) {
            return;
        }
        for (YouTubeFile file : favoriteVideos) {
            PlaylistManager.getInstance().addFileTo(favoriteQuickList, file);
        }
    }

    /**
     * When isChecked is true, the file at getImageUrl is deleted first, whether or not the row
     * delete then succeeds. A full disk during the delete is logged and then handled below.
     */
    public void deleteVideo(YouTubeFile video) {
        if (video.isChecked()) {
            File fileToDelete = new File(video.getImageUrl());
            fileToDelete.delete();
        }
        this.database = openDatabase();
        try {
            this.database.delete(TABLE_VIDEOS, KEY_ID + " = ?", new String[]{video.getId()});
        } catch (SQLiteFullException e) {
            ErrorLogger.logException(e);
            // vacuum(true) reuses the connection this method already holds rather than opening
            // another. A toast is shown only when GuiManager still has an activity.
            PlaylistDatabase.getInstance().vacuum(true);
            MainActivity activity = GuiManager.getInstance().getActivity();
            if (activity != null) {
                Toast.makeText(activity, activity.getString(R.string.file_delete_error), Toast.LENGTH_SHORT).show();
            }
        }
        closeDatabase();
    }

    /**
     * These three getters expose paths that DatabaseManager holds statically. getStoragePath is
     * also what updateVideoInTransaction passes to StatFs.
     */
    public String getMediaPath() {
        return  DatabaseManager.databaseFileName;
    }

    public String getCachePath() {
        return  DatabaseManager.databaseDirectory;
    }

    public String getStoragePath(){
        return DatabaseManager.databasePath;
    }

    /**
     * SINGLE_TRANSACTION makes a helper open and close the connection around its one statement.
     * BULK_TRANSACTION means the caller already ran beginTransaction and will call endTransaction.
     */
    protected enum TransactionType {
        BULK_TRANSACTION,
        SINGLE_TRANSACTION
    }

    /**
     * With hasOpenTransaction true, the existing field is used as is and the open count is left
     * unchanged. With it false, the method opens and closes its own use around the VACUUM.
     * Failures are logged.
     */
    public void vacuum(boolean hasOpenTransaction) {
        if (!hasOpenTransaction) {
            this.database = openDatabase();
        }
        try {
            this.database.execSQL("VACUUM");
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
        if (!hasOpenTransaction) {
            closeDatabase();
        }
    }

}
