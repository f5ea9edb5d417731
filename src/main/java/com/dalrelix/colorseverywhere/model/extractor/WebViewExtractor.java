/*
 * Resolves a video's stream URL by running server-supplied HTML and script in an off-screen
 * WebView. load stores the listener, quality and file, builds the WebView, and once the page
 * finishes calls its getYouTubeURL with the video id and tag. The page talks back through
 * JsBridge: it can ask the app to fetch pages, which are returned base64-encoded into a script
 * callback, and it ends with FinishExtract or JSError, both forwarded to the listener. A key
 * string is kept both in a static field and in preferences.
 */
package com.dalrelix.colorseverywhere.model.extractor;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalrelix.colorseverywhere.login.PreferenceStore;
import com.dalrelix.colorseverywhere.login.ServerManager;
import com.dalrelix.colorseverywhere.model.YouTubeFile;
import com.dalrelix.colorseverywhere.networking.HttpClient;
import com.dalrelix.colorseverywhere.networking.RequestType;
import com.dalrelix.colorseverywhere.util.ErrorLogger;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.net.UnknownHostException;

public class WebViewExtractor extends StreamLoader {
	private Activity activity;
	/**
	 * Shared by every instance; overwritten both by saveDecryptionKey and each time the page reads
	 * the key back.
	 */
	public static String decryptionKey = null;

	public WebViewExtractor(Activity activity) {
		this.activity = activity;
	}

	public static void saveDecryptionKey(String key) {
		decryptionKey = key;
		PreferenceStore.getInstance().putString2("full_decryption_key", key);
	}
	
	@SuppressWarnings("unused")
	public class JsBridge {
		@SuppressWarnings("unused")
		@JavascriptInterface
		public void FinishExtract(String result) {
			finishExtract(result);
		}

		@SuppressWarnings({ "deprecation", "unused" })
		private void callJs(final String jsCallback, final String string1, final String string2) {
			try {
				// Fills the two %s slots of the script template, then runs it after 150 ms; the
				// Handler posts on the calling thread's looper, and runOnUiThread moves the
				// WebView call onto the UI thread.
				final String js = String.format(jsCallback, string1, string2);
				final Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								webView.loadUrl(js);
							}
						});
					}
				}, 150);
			} catch (OutOfMemoryError ex) {
				// Formatting a large page into the template can exhaust memory; the failure is
				// logged and also reported to the listener as a script error.
				ErrorLogger.logError(new Throwable("OutOfMemoryError in makeCallbackJS(), Callback: " + jsCallback + ", html: " + string1));
				JSError("OutOfMemoryError in makeCallbackJS(), Callback: " + jsCallback + ", html: " + string1);
			}
		}
		
		@SuppressWarnings("unused")
		@JavascriptInterface
		public void downloadPage(String address, final String jsCallback, final String param) {
			HttpClient.getInstance().execute(address, RequestType.GET, new Callback() {
				@Override
				public void onResponse(Call call, Response response) {
					if (!response.isSuccessful()) {
						onFailure(call, new Throwable());
						return;
					}
		
					try {
		
						// Base64 keeps quotes and line breaks in the body from breaking the script
						// string it is formatted into.
						String byteResponse = Base64.encodeToString(String.valueOf(response.body()).getBytes("UTF-8"), Base64.NO_WRAP);
		
		
						callJs(jsCallback, byteResponse, param);
					} catch (Exception e) {
						reportError(ExtractError.LOCAL_URL_EXTRACT_ERROR, e.getMessage());
					}
				}
		
				@Override
				public void onFailure(Call call, Throwable t) {
					if (t instanceof UnknownHostException) {
						reportError(ExtractError.LOCAL_URL_NO_NETWORK, t.getMessage());
					} else {
						reportError(ExtractError.LOCAL_URL_EXTRACT_ERROR, t.getMessage());
					}
				}
			});
		}

		@SuppressWarnings("unused")
		@JavascriptInterface
		public void JSError(String error) {
			try {
				reportError(ExtractError.LOCAL_URL_EXTRACT_ERROR, error);
			} catch (Exception ex) {
				ErrorLogger.logError(ex);
			}
		}

		@JavascriptInterface
		public void saveFullDecryption(final String param) {
			saveDecryptionKey(param);
		}

		@JavascriptInterface
		public String getFullDecryption() {
			// Reads preferences each time rather than trusting the static field, refreshing it;
			// returns null when no key was ever saved.
			decryptionKey = PreferenceStore.getInstance().getStringWithDefault("full_decryption_key", null);
			return decryptionKey;
		}
	}
	
	/**
	 * Errors reach the listener through onStreamReady with an error code; they are dropped when no
	 * listener is set.
	 */
	private void reportError(ExtractError error, String message) {
		if (listener != null) {
			listener.onStreamReady(file, quality, error, message);
		}
	}
	
	private void finishExtract(String result) {
		if (listener != null) {
			listener.onUrlResolved(result, String.valueOf(quality));
		}
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void load(StreamListener listener, final YouTubeFile file, final String tag, final int quality) {
		this.listener = listener;
		this.quality = quality;
		this.file = file;

		initWebView();
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				if (Build.VERSION.SDK_INT >= 19) {// Build.VERSION_CODES.KITKAT
					// evaluateJavascript exists from API 19; older versions run the same call as a
					// javascript: URL.
					webView.evaluateJavascript("javascript:getYouTubeURL('" + file.getId() + "','" + tag + "');", null);
				} else {
					webView.loadUrl("javascript:getYouTubeURL('" + file.getId() + "','" + tag + "');");
				}
				// Detaching the client makes the call run only once, so later page loads inside
				// the WebView do not restart extraction.
				webView.setWebViewClient(null);
			}
		});
	}

	private void initWebView() {
		String html = ServerManager.getInstance().getLocalJsConfig();
		webView = new WebView(activity);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		JsBridge bridge = new JsBridge();
		// The page reaches the bridge under the name jsInterface; only methods marked
		// @JavascriptInterface are callable from script.
		webView.addJavascriptInterface(bridge, "jsInterface");
		webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
	}
}
