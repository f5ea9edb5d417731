package com.dalrelix.colorseverywhere.model.extractor;

import android.webkit.WebView;

import com.dalrelix.colorseverywhere.model.YouTubeFile;

/**
 * Base of the stream URL extractors that ExtractorSelector picks. The result and any error go to
 * listener; ExtractorSelector.setCallback replaces it to drop a late result.
 */
public abstract class StreamLoader {
	StreamListener listener;
	YouTubeFile file;
	int quality;
	WebView webView;

	public abstract void load(StreamListener listener, YouTubeFile file, String tag, int quality);
}
