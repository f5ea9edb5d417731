package com.dalrelix.colorseverywhere.model.extractor;

import android.text.TextUtils;

import com.dalrelix.colorseverywhere.login.GuiManager;
import com.dalrelix.colorseverywhere.login.ServerManager;
import com.dalrelix.colorseverywhere.login.YouTubeUrlJsManager;
import com.dalrelix.colorseverywhere.model.YouTubeFile;
import com.dalrelix.colorseverywhere.util.AndroidUtils;

/**
 * Extractor "0": the server's signature script, run by YouTubeUrlJsManager, turns the video page
 * URL into a stream URL of the requested format (tag).
 */
public class JsExtractor extends StreamLoader implements ProgressListener {

	@Override
	public void load(StreamListener listener, final YouTubeFile file, final String tag, final int quality) {
		this.listener = listener;
		this.quality = quality;
		this.file = file;

		String pageUrl = String.format(ServerManager.getInstance().getYoutubeUrl(), file.getId());
		YouTubeUrlJsManager.getInstance().requestUrl(this, pageUrl, YouTubeUrlJsManager.ExtractorType.ExtractorTypeEnumBasic, Integer.parseInt(tag), 0);
	}

	@Override
	public void onStatusChanged(String url, int capability) {
		if (listener == null) {
			return;
		}
		// An empty answer is a failed extraction, reported as no network when the device is
		// offline.
		if (TextUtils.isEmpty(url)) {
			ExtractError error = AndroidUtils.isNetworkAvailable(GuiManager.getInstance().getActivity()) ? ExtractError.SERVER_URL_ERROR : ExtractError.SERVER_URL_NO_NETWORK;
			listener.onStreamReady(file, quality, error, "No stream URL for " + file.getId());
		} else {
			listener.onUrlResolved(url, String.valueOf(quality));
		}
	}

	@Override
	public void onProgress(String url, int capability) {
		// Only file index 0 is requested, so no answer comes here.
	}
}
