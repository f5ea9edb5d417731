/*
 * Receives extraction results: JsExtractor sends a found URL to onUrlResolved and a failure to
 * onStreamReady.
 */
package com.dalrelix.colorseverywhere.model.extractor;

import com.dalrelix.colorseverywhere.model.YouTubeFile;

public interface StreamListener {
	void onStreamReady(YouTubeFile file, int playMode, ExtractError error, String message);

	void onUrlResolved(String url, String mode);
}
