/*
 * A WebView that hosts the configured HTML player page and controls it by loading javascript: URLs
 * built from PlayerConfig templates, while the page reports back through the JsBridge interface.
 * attach() registers the bridge and loads the page. play, pause, stop and seekTo are dropped until
 * the page calls onPlayerReady, and loadVideo only remembers its id until then so that
 * onPlayerReady can load it. Bridge calls arrive on a WebView background thread, so shared fields
 * are volatile and listener calls and loadUrl are posted to the UI thread.
 */
package com.dalrelix.colorseverywhere.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalrelix.colorseverywhere.util.ErrorLogger;

import java.util.Locale;

public class PlayerWebView extends WebView {

	class JsBridge {
		@JavascriptInterface
		public void onPlayerStateChanged(final int state) {
			// playerState is updated on the bridge thread before the listener runs on the UI
			// thread, so isPlaying() already reflects the new state when onStateChanged fires.
			playerState = state;
			ErrorLogger.log("onPlayerStateChanged: " + String.valueOf(state));

			if (listener != null) {
				post(new Runnable() {
					@Override public void run() {
						listener.onStateChanged(state);
					}
				});
			}
		}

		@JavascriptInterface
		public void onPlayerReady() {
			// Resends the stored quality, then loads any id that arrived before readiness. videoId
			// is cleared first so that loadVideo's same-id check doesn't turn the pending load
			// into a bare play(). The start time is reset to 0, whatever the earlier call passed.
			ready = true;

			setHDQualityVideo(hdQuality);

			if ((playerState == PlayerState.STATE_UNSTARTED || playerState == PlayerState.STATE_CUED)
					&& !TextUtils.isEmpty(videoId)) {

				final String id = videoId;
				videoId = "";
				loadVideo(id, 0);
			}
		}

		@JavascriptInterface
		public void onCurrentTimeChanged(long currentTime, long maxTime) {
			// Time reports are ignored while cued, so the start position set by loadVideo is not
			// overwritten before the new video starts.
			if (playerState != PlayerState.STATE_CUED) {
				ErrorLogger.log("onCurrentTimeChanged: " + String.valueOf(currentTime));
				currentPositionSeconds = currentTime;
				maxPositionSeconds = maxTime;
			}
		}

		@JavascriptInterface
		public boolean isPreKitKat() {
			return Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT;
		}
	}

	class ErrorLoggingClient extends WebViewClient {

		final PlayerWebView webView;

		ErrorLoggingClient(PlayerWebView webView) {
			this.webView = webView;
		}

		/**
		 * The API 23 overload logs the error description; the older one below logs the failing URL
		 * instead.
		 */
		@TargetApi(23)
		@Override
		public void onReceivedError(final WebView view, final WebResourceRequest request, final WebResourceError error) {
			logError(error.getDescription().toString());
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			logError(String.valueOf(failingUrl));
		}

		private void logError(String error) {
			ErrorLogger.log("onReceivedError: " + error);
		}
	}

	public static class PlayerState {
		public static int STATE_UNSTARTED = -1;
		public static int STATE_ENDED = 0;
		public static int STATE_PLAYING = 1;
		public static int STATE_PAUSED = 2;
		public static int STATE_BUFFERING = 3;
		public static int STATE_CUED = 4;
		public static int STATE_VIDEO_CUED = 5;
	}

	public interface PlayerStateListener {
		void onStateChanged(int state);
	}

	/**
	 * Volatile because the bridge thread writes these fields while the UI thread and other callers
	 * read them.
	 */
	private volatile boolean ready = false;
	private volatile boolean hdQuality = true;
	private volatile String videoId;
	private volatile long currentPositionSeconds = 0;
	private volatile long maxPositionSeconds = 0;
	private volatile int playerState = PlayerState.STATE_UNSTARTED;
	PlayerStateListener listener;

	public PlayerWebView(Context context) {
		super(context);
		init();
	}

	public PlayerWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public PlayerWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {

		// Skips setup in the layout editor preview.
		if (isInEditMode()) {
			return;
		}

		WebSettings webSettings = getSettings();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			// Allows media to start without a user touch, so script-issued load and play commands
			// can begin playback.
			webSettings.setMediaPlaybackRequiresUserGesture(false);
		}

		webSettings.setDomStorageEnabled(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setSupportZoom(false);
		webSettings.setBuiltInZoomControls(false);
		webSettings.setDisplayZoomControls(false);
		webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);

		setHorizontalScrollBarEnabled(false);
		setVerticalScrollBarEnabled(false);

		setWebViewClient(new ErrorLoggingClient(this));
		setLayerType(View.LAYER_TYPE_HARDWARE, null);
	}

	/**
	 * Reads the interface name and URL from PlayerConfig, so loadFromPrefs() must have run. The
	 * interface is added before the page load is posted because a newly added JavaScript interface
	 * becomes visible to the page only from the next page load.
	 */
	public void attach(PlayerStateListener l, boolean hdQuality) {
		this.hdQuality = hdQuality;
		listener = l;
		addJavascriptInterface(new JsBridge(), PlayerConfig.getInstance().getJsInterfaceName());
		post(new Runnable() {
			@Override public void run() {
				loadUrl(PlayerConfig.getInstance().getPlayerUrl());
			}
		});
	}

	public void setHDQualityVideo(boolean qHighQuality) {
		// The flag is stored before posting so that onPlayerReady can resend it. With the default
		// template, true yields setQuality(900, true) and false yields setQuality(200, true).
		hdQuality = qHighQuality;

		if (qHighQuality) {
			post(new Runnable() {
				@Override public void run() {
					loadUrl(String.format(
							Locale.US,
							PlayerConfig.getInstance().getSetQualityFormat(),
							900,
							true));
				}
			});
		} else {

			post(new Runnable() {
				@Override public void run() {
					loadUrl(String.format(
							Locale.US,
							PlayerConfig.getInstance().getSetQualityFormat(),
							200,
							true));
				}
			});

		}
	}

	/**
	 * Passing the current id again calls play() instead of reloading; the new start time is
	 * recorded but not sought to. Before the page is ready the id is only stored. The posted task
	 * reads videoId and currentPositionSeconds when it runs, so two quick calls both load the
	 * later id. Example: loadVideo("ab-1", 30) once ready runs loadVideoAtTime("ab-1", 30) with
	 * the default template.
	 */
	public void loadVideo(final String id, int atTimeSeconds) {
		playerState = PlayerState.STATE_CUED;
		currentPositionSeconds = atTimeSeconds;

		if (id.equals(videoId)) {
			play();
			return;
		}

		videoId = id;

		if (ready) {
			post(new Runnable() {
				@Override public void run() {
					if (!TextUtils.isEmpty(videoId)) {
						loadUrl(String.format(
								Locale.US,
								PlayerConfig.getInstance().getLoadVideoFormat(),
								escapeJsStringContent(videoId),
								currentPositionSeconds));
					}
				}
			});
		}
	}

	private static String escapeJsStringContent(String value) {
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
					|| c == '-' || c == '_' || c == '.') {
				sb.append(c);
			} else {
				sb.append(String.format(Locale.US, "\\u%04x", (int) c));
			}
		}
		return sb.toString();
	}

	public void play() {
		// Dropped unless the page is ready, and again at run time if no video id is set; pause and
		// stop below follow the same rule.
		if (ready) {
			post(new Runnable() {
				@Override public void run() {
					if (!TextUtils.isEmpty(videoId)) {
						loadUrl(PlayerConfig.getInstance().getPlayVideoScript());
					}
				}
			});
		}
	}

	public void pause() {
		if (ready) {
			post(new Runnable() {
				@Override public void run() {
					if (!TextUtils.isEmpty(videoId)) {
						loadUrl(PlayerConfig.getInstance().getPauseVideoScript());
					}
				}
			});
		}
	}

	public void stop() {
		if (ready) {
			post(new Runnable() {
				@Override public void run() {
					if (!TextUtils.isEmpty(videoId)) {
						loadUrl(PlayerConfig.getInstance().getStopVideoScript());
					}
				}
			});
		}
	}

	public void seekTo(final long posMs) {
		if (ready) {
			currentPositionSeconds = posMs;
			post(new Runnable() {
				@Override public void run() {
					if (!TextUtils.isEmpty(videoId)) {
						loadUrl(String.format(
								Locale.US,
								PlayerConfig.getInstance().getSeekToFormat(),
								posMs));
					}
				}
			});
		}
	}

	/**
	 * Truncates the stored long to int. The Ms getters multiply that int by 1000, so values above
	 * 2,147,483 seconds overflow int.
	 */
	public int getCurrentVideoPositionSeconds() {
		return Long.valueOf(currentPositionSeconds).intValue();
	}

	public int getMaxVideoPositionSeconds() {
		return Long.valueOf(maxPositionSeconds).intValue();
	}

	public int getCurrentVideoPositionMs() {
		return getCurrentVideoPositionSeconds() * 1000;
	}

	public int getMaxVideoPositionMs() {
		return getMaxVideoPositionSeconds() * 1000;
	}

	public boolean isPlaying() {
		return playerState == PlayerState.STATE_PLAYING;
	}
}
