/*
 * Holds the player page location, the JavaScript interface name and the javascript: script
 * templates that PlayerWebView loads to control playback. loadFromPrefs() fills every field from
 * PreferenceStore and falls back to the built-in defaults. applyRemoteConfig() overwrites fields
 * with non-empty server values and saves each change under the same keys, so the next
 * loadFromPrefs() reads them back. All getters return null until loadFromPrefs() has run, so it
 * must come before PlayerWebView.attach() or any player command.
 */
package com.dalrelix.colorseverywhere.view;

import com.dalrelix.colorseverywhere.login.PreferenceStore;
import com.dalrelix.colorseverywhere.networking.response.AppConfigResponse;
import com.dalrelix.colorseverywhere.util.AndroidUtils;

public class PlayerConfig {

	/**
	 * The templates are String.format patterns. Load takes the escaped video id and a start time
	 * in seconds, seek takes one integer, and set-quality takes an integer and a boolean. Remote
	 * replacements must keep the same placeholders in the same order, because a mismatched pattern
	 * can throw when PlayerWebView formats it.
	 */
	private static final String PLAYER_URL_DEFAULT = "https://player.example/player/player_v2.html";
	private static final String PLAYER_JS_INTERFACE_DEFAULT = "PlayerJavaInterface";
	private static final String PLAYER_SEEK_TO_DEFAULT = "javascript:seekTo(%d);";
	private static final String PLAYER_LOAD_VIDEO_DEFAULT = "javascript:loadVideoAtTime(\"%s\", %d);";
	private static final String PLAYER_PLAY_VIDEO_DEFAULT = "javascript:playVideo();";
	private static final String PLAYER_PAUSE_VIDEO_DEFAULT = "javascript:pauseVideo();";
	private static final String PLAYER_STOP_VIDEO_DEFAULT = "javascript:stopVideo();";
	private static final String PLAYER_SET_QUALITY_DEFAULT = "javascript:setQuality(%d, %b);";

	private static PlayerConfig instance;

	private String playerUrl;
	private String jsInterfaceName;
	private String loadVideoFormat;
	private String seekToFormat;
	private String playVideoScript;
	private String pauseVideoScript;
	private String stopVideoScript;
	private String setQualityFormat;

	/**
	 * Created lazily with every field null until loadFromPrefs() runs.
	 */
	public static PlayerConfig getInstance() {
		if (instance == null) {
			instance = new PlayerConfig();
		}

		return instance;
	}

	public void loadFromPrefs() {

		playerUrl = PreferenceStore.getInstance()
				.getStringWithDefault("player_url_key", PLAYER_URL_DEFAULT);

		jsInterfaceName = PreferenceStore.getInstance()
				.getStringWithDefault("player_js_interface", PLAYER_JS_INTERFACE_DEFAULT);

		loadVideoFormat = PreferenceStore.getInstance()
				.getStringWithDefault("player_load_video_key", PLAYER_LOAD_VIDEO_DEFAULT);

		seekToFormat = PreferenceStore.getInstance()
				.getStringWithDefault("player_seek_to_key", PLAYER_SEEK_TO_DEFAULT);

		playVideoScript = PreferenceStore.getInstance()
				.getStringWithDefault("player_play_video_key", PLAYER_PLAY_VIDEO_DEFAULT);

		pauseVideoScript = PreferenceStore.getInstance()
				.getStringWithDefault("player_pause_video_key", PLAYER_PAUSE_VIDEO_DEFAULT);

		stopVideoScript = PreferenceStore.getInstance()
				.getStringWithDefault("player_stop_video_key", PLAYER_STOP_VIDEO_DEFAULT);

		setQualityFormat = PreferenceStore.getInstance().
				getStringWithDefault("player_set_quality", PLAYER_SET_QUALITY_DEFAULT);
	}

	/**
	 * A null or empty remote value keeps the current setting. The result is true only when the
	 * player URL or the interface name changed; both are read by PlayerWebView.attach(). Template
	 * changes are saved but leave the result false; PlayerWebView reads templates again for each
	 * command. For example, a config that changes only the seek template saves it and returns
	 * false.
	 */
	public boolean applyRemoteConfig(AppConfigResponse config) {

		boolean updated = false;

		if (!AndroidUtils.isNullOrEmpty(config.getPlayerUrl())) {
			String url = config.getPlayerUrl();
			// equals is called on the remote value, so a null current field (before loadFromPrefs)
			// counts as a change and is saved.
			if (!url.equals(playerUrl)) {
				playerUrl = url;
				PreferenceStore.getInstance().putString("player_url_key", playerUrl);
				updated = true;
			}
		}

		if (!AndroidUtils.isNullOrEmpty(config.getPlayerJsInterface())) {
			String jsInterfaceName = config.getPlayerJsInterface();
			if (!jsInterfaceName.equals(this.jsInterfaceName)) {
				this.jsInterfaceName = jsInterfaceName;
				PreferenceStore.getInstance().putString("player_js_interface", this.jsInterfaceName);
				updated = true;
			}
		}

		if (!AndroidUtils.isNullOrEmpty(config.getPlayerLoadVideo())) {
			String format = config.getPlayerLoadVideo();
			if (!format.equals(loadVideoFormat)) {
				loadVideoFormat = format;
				PreferenceStore.getInstance().putString("player_load_video_key", loadVideoFormat);
			}
		}

		if (!AndroidUtils.isNullOrEmpty(config.getPlayerSeekTo())) {
			String format = config.getPlayerSeekTo();
			if (!format.equals(seekToFormat)) {
				seekToFormat = format;
				PreferenceStore.getInstance().putString("player_seek_to_key", seekToFormat);
			}
		}

		if (!AndroidUtils.isNullOrEmpty(config.getPlayerPlayVideo())) {
			String script = config.getPlayerPlayVideo();
			if (!script.equals(playVideoScript)) {
				playVideoScript = script;
				PreferenceStore.getInstance().putString("player_play_video_key", playVideoScript);
			}
		}

		if (!AndroidUtils.isNullOrEmpty(config.getPlayerPauseVideo())) {
			String script = config.getPlayerPauseVideo();
			if (!script.equals(pauseVideoScript)) {
				pauseVideoScript = script;
				PreferenceStore.getInstance().putString("player_pause_video_key", pauseVideoScript);
			}
		}

		if (!AndroidUtils.isNullOrEmpty(config.getPlayerStopVideo())) {
			String script = config.getPlayerStopVideo();
			if (!script.equals(stopVideoScript)) {
				stopVideoScript = script;
				PreferenceStore.getInstance().putString("player_stop_video_key", stopVideoScript);
			}
		}

		if (!AndroidUtils.isNullOrEmpty(config.getPlayerSetQuality())) {
			String script = config.getPlayerSetQuality();
			if (!script.equals(setQualityFormat)) {
				setQualityFormat = script;
				PreferenceStore.getInstance().putString("player_set_quality", setQualityFormat);
			}
		}

		return updated;
	}

	public String getPlayerUrl() {
		return playerUrl;
	}

	public String getJsInterfaceName() {
		return jsInterfaceName;
	}

	public String getLoadVideoFormat() {
		return loadVideoFormat;
	}

	public String getSeekToFormat() {
		return seekToFormat;
	}

	public String getPlayVideoScript() {
		return playVideoScript;
	}

	public String getPauseVideoScript() {
		return pauseVideoScript;
	}

	public String getStopVideoScript() {
		return stopVideoScript;
	}

	public String getSetQualityFormat() {
		return setQualityFormat;
	}
}
