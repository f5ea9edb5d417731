package com.dalrelix.colorseverywhere.model.extractor;

/**
 * Receives the URLs that YouTubeUrlJsManager's script sends back: file index 0 comes to
 * onStatusChanged, file index 1 to onProgress.
 */
public interface ProgressListener {
	void onStatusChanged(String url, int capability);

	void onProgress(String url, int capability);
}
