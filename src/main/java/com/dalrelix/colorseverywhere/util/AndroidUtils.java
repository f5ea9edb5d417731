package com.dalrelix.colorseverywhere.util;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dalrelix.colorseverywhere.login.PreferenceStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AndroidUtils {

    /**
     * The app's own search script. It is left empty here; the server config supplies it.
     */
    public static final String searchScriptHtml = "";

    /**
     * The app's own playlist script. It is left empty here; the server config supplies it.
     */
    public static final String PLAYLIST_SCRIPT_STRING = "";

    /**
     * The built-in trending catalog, used until the server's catalog has been fetched once.
     */
    public static final String defaultPlaylistsJson = "{"
            + "\"playlists\":["
            + "{\"playlistId\":\"PLdefaultpopmix01\",\"title\":\"Pop Mix\",\"imageUrl\":\"\"},"
            + "{\"playlistId\":\"PLdefaultrockmix01\",\"title\":\"Rock Mix\",\"imageUrl\":\"\"},"
            + "{\"playlistId\":\"PLdefaultchillmix01\",\"title\":\"Chill Mix\",\"imageUrl\":\"\"},"
            + "{\"playlistId\":\"PLdefaultdancemix01\",\"title\":\"Dance Mix\",\"imageUrl\":\"\"}"
            + "],"
            + "\"countries\":["
            + "{\"code\":\"US\",\"title\":\"Top 100 United States\",\"playlistId\":\"PLdefaulttopus01\"},"
            + "{\"code\":\"GB\",\"title\":\"Top 100 United Kingdom\",\"playlistId\":\"PLdefaulttopgb01\"},"
            + "{\"code\":\"DE\",\"title\":\"Top 100 Germany\",\"playlistId\":\"PLdefaulttopde01\"}"
            + "]"
            + "}";

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.length() == 0;
    }

    public static boolean isNotEmpty(String value) {
        return !isNullOrEmpty(value);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    public static long availableSpaceMb(File directory) {
        return directory.getUsableSpace() / (1024 * 1024);
    }

    /**
     * Converts dp to pixels with the screen's horizontal dpi.
     */
    public static int dpToPx(Context context, int dp) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.round(dp * (metrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    /**
     * Gives a list inside a scrolling parent the full height of all its rows.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        int totalHeight = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            View item = adapter.getView(i, null, listView);
            item.measure(0, 0);
            totalHeight += item.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + listView.getDividerHeight() * (adapter.getCount() - 1);
        listView.setLayoutParams(params);
    }

    /**
     * Reads the stream to its end and returns its last count bytes as text; "" on a read error.
     */
    public static String readLastBytes(InputStream in, int count) {
        try {
            byte[] data = readAll(in);
            in.close();
            int start = Math.max(0, data.length - count);
            return new String(data, start, data.length - start);
        } catch (IOException e) {
            ErrorLogger.logException(e);
            return "";
        }
    }

    public static String readFileToString(String path) throws IOException {
        FileInputStream in = new FileInputStream(path);
        try {
            return new String(readAll(in));
        } finally {
            in.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    public static void writeStringToFile(String content, String path) throws IOException {
        FileOutputStream out = new FileOutputStream(path);
        try {
            out.write(content.getBytes());
        } finally {
            out.close();
        }
    }

    /**
     * True when a day (AppConfig.getOneDayMillis) has passed since the time recorded under key.
     * With record set, a due check records the current time at once.
     */
    public static boolean isUpdateDue(Activity activity, String key, boolean record) {
        long last = PreferenceStore.getInstance().getLong(key);
        if (System.currentTimeMillis() - last < AppConfig.getOneDayMillis()) {
            return false;
        }
        if (record) {
            recordUpdateTime(key);
        }
        return true;
    }

    public static void recordUpdateTime(String key) {
        PreferenceStore.getInstance().putLong2(key, System.currentTimeMillis());
    }

    /**
     * Config arrives as Base64 of a comma-separated list, so "1,2" becomes ["1","2"].
     */
    public static String[] decodeBase64List(String base64) {
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        return new String(bytes).split(",");
    }
}
