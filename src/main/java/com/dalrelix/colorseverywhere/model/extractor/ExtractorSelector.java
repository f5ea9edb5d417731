/*
 * Picks a stream loader by the type string and starts it loading at construction: "3" builds the
 * WebView-based one on the GUI manager's activity, "0" the JS-based one, and any other value
 * leaves no loader.
 */
package com.dalrelix.colorseverywhere.model.extractor;

import com.dalrelix.colorseverywhere.login.GuiManager;
import com.dalrelix.colorseverywhere.model.YouTubeFile;

public class ExtractorSelector {
	private StreamLoader extractor;
	
	public ExtractorSelector(final YouTubeFile file, int quality, final String type, final String tag, StreamListener listener) {
		if (type.equals("3")) {
			extractor = new WebViewExtractor(GuiManager.getInstance().getActivity());
			extractor.load(listener, file, tag, quality);
		} else if (type.equals("0")) {
			extractor = new JsExtractor();
			extractor.load(listener, file, tag, quality);
		}
	}
	
	// Replaces the listener only while the extractor still has one attached
	public void setCallback(StreamListener listener) {
		// Null when the type matched neither branch, so the call is then ignored.
		if (extractor != null) {
			if (extractor.listener != null) {
				extractor.listener = listener;
			}
		}
	}
}
