/*
 * Keeps one Volley request queue in a static field, set when an instance is constructed with a
 * Context. Other classes reach it through the field or getRequestQueue, which return null before
 * that. Each construction builds and starts a fresh queue and replaces the previous one.
 */
package com.dalrelix.colorseverywhere.login;

import android.content.Context;
import android.graphics.Bitmap;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.BaseHttpStack;
import com.android.volley.toolbox.HurlStack;
import com.dalrelix.colorseverywhere.search.SearchFragment;

import java.io.File;

public class RequestQueueHolder {
	public static RequestQueue requestQueue;

	private static final String VOLLEY_CACHE_DIR = "volley";
	private static int DISK_CACHE_BYTES = 1024 * 1024 * 10;
	private static Bitmap.CompressFormat DISK_CACHE_COMPRESS_FORMAT = Bitmap.CompressFormat.PNG;
	private static int DISK_CACHE_COMPRESS_QUALITY = 100;
	// One eighth of the max VM memory, in kilobytes
	public static final int DEFAULT_CACHE_SIZE = (int) (Runtime.getRuntime().maxMemory() / 1024) / 8;
	public static String classCacheKey = SearchFragment.class.getName();
	public static String suggestionCacheKey = "CompleteSuggestion";
	public static String top100CacheKey = "top100request";
	public static String videoSearchCacheKey = "VideoSearch";
	public static String playlistsCacheKey = "youtubeplaylists";
	public static String serverFilesCacheKey = "serverfiles";

	public RequestQueueHolder(Context context) {
		requestQueue = createQueue(context, null);
	}

	/**
	 * Places the disk cache in a volley folder under the app's cache directory. It uses HurlStack
	 * when no stack is given, which is always the case from the constructor.
	 */
	private static RequestQueue createQueue(Context context, BaseHttpStack stack) {
		File cacheDir = new File(context.getCacheDir(), VOLLEY_CACHE_DIR);

		if (stack == null) {
			stack = new HurlStack();
		}

		BasicNetwork network = new BasicNetwork(stack);

		RequestQueue queue = new RequestQueue(new DiskBasedCache(cacheDir), network);
		// Starting the queue launches its dispatchers; without this, added requests would wait and
		// never run.
		queue.start();

		return queue;
	}

	public static RequestQueue getRequestQueue() {
		return requestQueue;
	}
}
