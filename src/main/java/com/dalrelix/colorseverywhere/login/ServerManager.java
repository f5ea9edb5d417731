/*
 * Keeps the app's remotely controlled settings in one shared object and pushes them into the other
 * managers. At start-up loadSettings restores the values from PreferenceStore. fetchServerConfig
 * then downloads an AppConfigResponse, and applyConfig writes each field to this object, to
 * PreferenceStore under the same keys, and to the ads, search, account and player managers. The JS
 * signature and local JS config are fetched asynchronously, and only when the server reports a
 * newer version than the stored one. In this class the ad SDKs are started through enableAds,
 * which is reached from fetch failures or from the consent flow in initConsent.
 */
package com.dalrelix.colorseverywhere.login;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.Nullable;

import com.dalrelix.colorseverywhere.activities.MainActivity;
import com.dalrelix.colorseverywhere.login.SearchManager2.ApiVersion;
import com.dalrelix.colorseverywhere.login.SearchManager2.SearchSource;
import com.dalrelix.colorseverywhere.lyrics.LyricsLoader;
import com.dalrelix.colorseverywhere.model.CountryManager;
import com.dalrelix.colorseverywhere.model.PlaylistConstants;
import com.dalrelix.colorseverywhere.model.extractor.WebViewExtractor;
import com.dalrelix.colorseverywhere.networking.HttpClient;
import com.dalrelix.colorseverywhere.networking.UserAgents;
import com.dalrelix.colorseverywhere.networking.response.AdsOrderEntry;
import com.dalrelix.colorseverywhere.networking.response.AppConfigResponse;
import com.dalrelix.colorseverywhere.networking.response.FullJsResponse;
import com.dalrelix.colorseverywhere.networking.response.InterstitialEventCount;
import com.dalrelix.colorseverywhere.networking.response.LocalJsConfigResponse;
import com.dalrelix.colorseverywhere.playlistmanager.ChannelManager;
import com.dalrelix.colorseverywhere.playlistmanager.PlaylistManager2;
import com.dalrelix.colorseverywhere.playlistmanager.PlaylistManager3;
import com.dalrelix.colorseverywhere.util.AndroidUtils;
import com.dalrelix.colorseverywhere.util.ErrorLogger;
import com.dalrelix.colorseverywhere.util.JsStringEscaper;
import com.dalrelix.colorseverywhere.view.PlayerConfig;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Single instance reached through getInstance; its fields mirror the last applied server config,
 * and several static fields are read directly by other classes.
 */
public class ServerManager {
	
	private static final String TAG = "ServerManager";

	/**
	 * Created on the first getInstance call and kept for the life of the process.
	 */
	private static ServerManager instance = null;

	/**
	 * Holds the decoded text, not base64: downloadJsSignature decodes before storing, and
	 * loadSettings restores it as is.
	 */
	private String jsSignature = "";
	private String jsSignatureUrl = "";
	private String signatureUserAgent = "";
	/**
	 * Only read from preferences in loadSettings; checkJsSignatureUpdate compares new server
	 * versions against it.
	 */
	private int jsSignatureVersion = 0;
	private String localJsConfig = "";


	/**
	 * Written by setRelatedHtmlUrl and persisted under "related_html_url"; loadSettings does not
	 * read that key, so it stays 1 until applyConfig runs.
	 */
	private int relatedHtmlUrl = 1;
	/**
	 * Value 1 means enabled, as tested by isPlaylistCellEnabled.
	 */
	private int playlistCell = 1;

	private String storeUrl = "";

	/**
	 * Last rotation order applied, either from the global string or from a matching country entry
	 * in applyAdsOrders.
	 */
	private String adsOrders = "";
	/**
	 * Format string whose %s receives the video id; replaced by downloadJsSignature. The adult
	 * variant below takes two %s arguments.
	 */
	private String youtubeUrl = "http://www.youtube.com/watch?v=%s";
	private String youtubeAdultUrl = "https://www.youtube.com/get_video_info?eurl=https://youtube.googleapis.com/v/%s&hl=en&sts=16554&video_id=%s";
	private String overAgeSwitch = "0";

	/**
	 * Only read through getPlaylistLimit; nothing in this class changes it.
	 */
	private String playlistLimit = "24";
	private String extractor = "3";
	/**
	 * Static so other classes can read it; restored from "cache_key" and changed only through
	 * applyCacheFlag.
	 */
	public static boolean signatureCacheEnabled;

	private String defaultFlagX = "0";

	/**
	 * Set by applyYoutubeKey from every applied config, whether or not its dialog is shown.
	 */
	private String youtubeKey = "";
	private String secretKey = "";

	private String urlExtractorKey = "0";

	private String youtubeLogin = "0";

	/** server configuration status flags */
	private static String expectedOrderFlag = "1";
	/**
	 * Compared with the server's youtube flag in applyYoutubeKey; expectedOrderFlag plays the same
	 * role for the special dialog in tryOpenSpecialUrl.
	 */
	private static String adsSignalFlag = "1";
	public static String adsFlagC = "0";
	public static String adsFlagD = "1";
	/**
	 * adsFlagE and adsFlagF are the stored login types that trigger a sign-out in
	 * applyYoutubeLoginType; adsFlagG is a login type that never triggers one.
	 */
	public static String adsFlagE = "0";
	public static String adsFlagF = "1";
	public static String adsFlagG = "2";

	/**
	 * Stored search codes: the value defaultSearchType (0) selects SearchSource.V3 and
	 * ApiVersion.V3; anything else selects Html or V2.
	 */
	private static int alternateSearchType = 1;
	private static int defaultSearchType = 0;

	/**
	 * Defaults to true; isPlayStoreMode ignores it once "play_store_mode_forever_key" has been
	 * set.
	 */
	private boolean playStoreMode = true;
	/**
	 * Static; when true applyConfig skips the server's ads-enabled, cache and background-play
	 * flags and its fallback ads flags.
	 */
	public static boolean fullDalrelixMode = false;

	/** login hidden flag */
	private boolean loginHidden = false;

	/** inner playlist settings */
	private boolean innerPlaylistHtml = false;

	/**
	 * Null when the server sent no list; otherwise the comma-split entries.
	 */
	private String[] segmentedArray = null;

	private int lyricsMode = LyricsLoader.GOOGLE_ENGINE;

	/** Special flag */
	private boolean specialFlag = false;
	/**
	 * The four custom orders are replaced together by applyOfferwallConfig and only when all four
	 * are non-empty.
	 */
	private String adsOrderL = "";
	private String adsOrderM = "";
	private String adsOrderN = "";
	private String adsOrderO = "";


	/**
	 * Set by the UMP callbacks; consentClient must be assigned in initConsent before
	 * onConsentChecked or loadConsentForm use it.
	 */
	private ConsentForm consentForm;
	private ConsentInformation consentClient;

	/**
	 * Lazy creation with no locking; callers are expected to reach it from one thread.
	 */
	public static ServerManager getInstance () {
		if (instance == null) {
			instance = new ServerManager();
		}
		return instance;
	}
	/**
	 * Loads the stored configuration settings from the preferences.
	 */
	public void loadSettings () {

		// Reads back the keys that applyConfig and its helpers write, so it brings the last server
		// config into effect before a new one is fetched.
		fullDalrelixMode = PreferenceStore.getInstance().getBooleanWithDefault("full_dalrelix_mode_key", false);

		jsSignatureVersion = PreferenceStore.getInstance()
				.getIntWithDefault("js_signature_version", 0);
		storeUrl = PreferenceStore.getInstance()
				.getStringWithDefault("store_url", "");

		youtubeLogin = PreferenceStore.getInstance().getStringWithDefault("youtube_login_key", "0");

		localJsConfig = PreferenceStore.getInstance().getStringWithDefault("local_js_config", "");
		UserAgents.setUserAgent(PreferenceStore.getInstance().getStringWithDefault("local_js_config_user_agent",
				"Mozilla/5.0 (Macintosh; Intel Mac OS X 10_12_0) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/60.0.3112.90 Safari/537.36"));
		jsSignature = PreferenceStore.getInstance().getStringWithDefault("base_64_signature_js", "");
		jsSignatureUrl = PreferenceStore.getInstance().getStringWithDefault("base_64_signature_url_js", "");
		signatureUserAgent = PreferenceStore.getInstance().getStringWithDefault("signature_user_agent_key", "");
		this.youtubeUrl = PreferenceStore.getInstance()
				.getStringWithDefault("youtube_url", "http://www.youtube.com/watch?v=%s");
		this.youtubeAdultUrl = PreferenceStore.getInstance().getStringWithDefault("youtube_adult_url", "https://www.youtube.com/get_video_info?eurl=https://youtube.googleapis.com/v/%s&hl=en&sts=16554&video_id=%s");
		this.extractor = PreferenceStore.getInstance()
				.getStringWithDefault("mExtractor", "3");
		this.overAgeSwitch = PreferenceStore.getInstance()
				.getStringWithDefault("over_age_switch", "0");
		this.urlExtractorKey = PreferenceStore.getInstance()
				.getStringWithDefault("url_extractor_key", "0");

		playlistCell = PreferenceStore.getInstance().getIntWithDefault("playlist_cell", 1);
		PlayerManager.allowPlayback = PreferenceStore.getInstance()
				.getBooleanWithDefault("background_play", false);
		signatureCacheEnabled = PreferenceStore.getInstance()
				.getBooleanWithDefault("cache_key", false);
		// The extra menu items appear only outside Play Store mode and with the signature cache
		// enabled.
		GuiManager.getInstance().setMenuItemsVisible(!isPlayStoreMode() && signatureCacheEnabled);

		// Stored code 0 (the default) gives V3 search; any other stored code, such as the 1
		// written by applySearchType, gives Html.
		SearchManager2.getInstance().setSearchSource(
				PreferenceStore.getInstance().getIntWithDefault("search_type_flag", defaultSearchType) ==
						defaultSearchType ? SearchSource.V3 : SearchSource.Html);

		// Client credentials saved by storeClientCredentials go back into YouTubeAccountManager;
		// "0" is used when none were saved.
		YouTubeAccountManager.getInstance().setPlaylistPageToken(
				PreferenceStore.getInstance().getStringWithDefault("client_id", "0"));
		YouTubeAccountManager.getInstance().setVideoPageToken(
				PreferenceStore.getInstance().getStringWithDefault("client_secret", "0"));

		// Same test as for the search source: a stored 0 gives ApiVersion.V3, anything else V2.
		SearchManager2.getInstance().setApiVersion(
				PreferenceStore.getInstance().getIntWithDefault("youtube_acount_type",
						defaultSearchType) == defaultSearchType ? ApiVersion.V3 : ApiVersion.V2);

		AdsManager.getInstance().setMode(
				PreferenceStore.getInstance().getStringWithDefault("ads_banner_flag", "0"));
		AdsManager.getInstance().setSecondaryMode(
				PreferenceStore.getInstance().getStringWithDefault("ads_exit_flag", "0"));
		// Tertiary mode is restored from "ads_banner_flag" because applyAdsBannerFlag and
		// applyAdsFlags persist the tertiary value under that key.
		AdsManager.getInstance().setTertiaryMode(
				PreferenceStore.getInstance().getStringWithDefault("ads_banner_flag", "0"));

		// Falls back to a built-in order string when no order has been saved.
		AdsManager.getInstance().setRotationOrder(
				PreferenceStore.getInstance().getStringWithDefault("ads_orders", "Miwx"));
		AdsManager.getInstance().applyOrderToB(
				PreferenceStore.getInstance().getStringWithDefault("EXIT_OFFERWALL_ADS_ORDER", ""));
		AdsManager.getInstance().applyOrderToC(
				PreferenceStore.getInstance().getStringWithDefault("INTERSTITIAL_ADS_ORDER", ""));

		// Reads the same two keys that saveInterstitialSettings writes.
		InterstitialAdManager.getInstance().setPosition(PreferenceStore.getInstance().getInt("interstitial_min_songs"));
		InterstitialAdManager.getInstance().setResults(PreferenceStore.getInstance().getList("interstitial_event_count_list", InterstitialEventCount.class));

		// Runs after all orders and modes above are set, so the first ad uses the restored
		// configuration.
		AdsManager.getInstance().showNextAd();

		setLoginHidden(PreferenceStore.getInstance().getBooleanWithDefault("youtube_login_hide_key", false));

		setLyricsMode(PreferenceStore.getInstance().getIntWithDefault("lyrics_mode_key", LyricsLoader.GOOGLE_ENGINE));
		setInnerPlaylistHtml(PreferenceStore.getInstance().getBooleanWithDefault("inner_playlist_html_key", false));

		// Stored as plain comma-separated text, because applySegmentedArray saves the decoded
		// string; for example "a,b" becomes {"a","b"}.
		String segmentedStr = PreferenceStore.getInstance().getStringWithDefault("segmented_array_key", "");
		if (AndroidUtils.isNullOrEmpty(segmentedStr)) {
			setSegmentedArray(null);
		} else {
			setSegmentedArray(segmentedStr.split(","));
		}

		PlayerConfig.getInstance().loadFromPrefs();

	}

	/**
	 * Downloads the server config.
	 * @param reqType 0 for the first attempt; on failure it is retried once with type 1
	 * @param callback if set, only the Play Store mode is applied and the callback is notified
	 */
	public void fetchServerConfig(int reqType, final Callback callback) {

		// The request runs asynchronously; its result is handled only in the callbacks below.
		HttpClient.getInstance().request(new retrofit2.Callback() {
			@Override
			public void onResponse(Call call, Response response) {

				// With a caller callback only the Play Store flag is applied; without one the
				// whole config is applied through applyConfig.
				if (response != null) {
					if (callback != null) {
						applyPlayStoreMode((AppConfigResponse) response.body());
					} else {
						applyConfig((AppConfigResponse) response.body());
					}
				}
				// The callback fires after a response whether or not it carried a config.
				if (callback != null) {
					callback.onComplete();
				}

			}

			@Override
			public void onFailure(Call call, Throwable e) {
				// проба с другим адресом
				if (reqType == 0 && AndroidUtils.isNetworkAvailable(MainActivity.appContext)) {
					// Only the first attempt, and only with network available, switches the server
					// URL mode and retries with reqType 1, so at most two requests are made per
					// call.
					ServerFileUrls.setUrlMode(1);
					fetchServerConfig(1, callback);
					return;
				}
				// After the final failure a caller is notified, otherwise ads are started so the
				// app does not wait for a config that never arrives.
				if (callback != null) {
					callback.onComplete();
				} else {
					enableAds();
				}
			}
		});
	}

	/**
	 * Used in fetchServerConfig()
	 * @param response
	 */
	private void applyConfig(AppConfigResponse response) {
		// A missing body still starts the ads, through the same path as a failed fetch.
		if (response == null) {
			enableAds();
			return;
		}

		/** if it is special url - show it and stop here */
		if (tryOpenSpecialUrl(response.getSpecialCheck(), response.getSpecialLink(), response.getSpecialTarget())) { return; }

		// Applied first so the isPlayStoreMode checks further down see the new value.
		applyPlayStoreMode(response);
		applyYoutubeKey(response.getYoutubeFlag(), response.getYoutubeUrl1(), response.getYoutubeUrl2(), response.getYoutubeKeyValue());

		applyAdsOrderStrings(response.getAdsOrders(), response.getSplashOrder(), response.getInnerOrder(), response.getExitOrder(), response.getInterstitialOrder());

		openLink(response.getLinkUrl1(), response.getLinkUrl2());

		if (!fullDalrelixMode) {
			setAdsEnabledFlag(response.getAdsOrderL());
			applyCacheFlag(response.getCacheFlag());
			applyBackgroundPlayFlag(response.getBackgroundPlayFlag());
		}

		/** ads are disabled in Play Store mode */
		if (isPlayStoreMode()) {
			// Overrides the ads flag set just above: in Play Store mode ads stay off whatever the
			// server sent.
			setAdsEnabledFlag(0);
		}

		applyDecryptionKeyVersion(response.getDecryptionKeyVersion());

		storeExtractor(response.getExtractor());
		setOverAgeSwitch(response.getOverAgeSwitchValue());

		setRelatedHtmlUrl(response.getBackgroundPlayFlagAlt());
		setPlaylistCell(response.getCacheFlagAlt());

		setStoreUrl(response.getStoreUrlValue());
		// Passing no listener means nobody is notified when the signature download finishes.
		checkJsSignatureVersion(response.getJsSignatureVersion(), null);
		fetchLocalJsConfig(response.getOverAgeSwitchAlt());
		applyDeviceInfo(response);

		// The three fallback flags are applied only when no country entry matched and full mode is
		// off.
		if (!applyAdsOrders(response.getAdsOrderList()) && !fullDalrelixMode) {
			applyAdsFlags(response.getAdsFlagA(), response.getAdsFlagB(), response.getAdsFlagC());
		}
		AdsManager.getInstance().updateMobfoxKey(response.getMobfoxKeys());
		// Both keys are saved before readApiKeys runs, so SearchManager2 reads the values from
		// this config.
		storeV3DevKey(response.getV3DevKey());
		storeV3SearchKey(response.getV3SearchKey());

		applyCredentialsIfPresent(response);
		SearchManager2.getInstance().readApiKeys();

		// applySearchType handles bad numbers itself; the outer fallback to "0" covers any other
		// exception.
		try {
			applySearchType(response.getSearchType());
		} catch (Exception e) {
			applySearchType("0");
		}

		// These three pass version numbers to HtmlSearchConfig, LoginConfig and TrendingManager,
		// each of which downloads its data when the version is newer.
		setPlaybackCounter(response.getAdsOrderMValue());
		setSplashCounter(response.getAdsOrderNValue());
		setPlayCount(response.getAdsOrderOValue());
		applyUrlExtractor(response.getUrlExtractorValue());

		applyLyricsMode(response.getLyricsModeValue());
		applyLoginHideFlag(response.getAdsBannerFlag());
		applyInnerPlaylistFlag(response.getV3SearchKeyAlt());
		applySegmentedArray(response.getSegmentedArrayValue());

		applyOfferwallConfig(response);
		applyYoutubeLoginType(response);

		// Stored for other readers; nothing in this class reads this key back.
		PreferenceStore.getInstance().putInt("MIN_SONG_HEARD_BEFORE_SHOW_SPLASH_INTERSTITIAL", response.getMinSongsBeforeSplash());
		saveInterstitialSettings(response.getInterstitialMinSongs(), response.getInterstitialEventCounts());

		if (InterstitialAds.canShowAd(response)) {
			InterstitialAds.showInterstitialsInOrder(MainActivity.appContext, AndroidUtils.decodeBase64List(response.getSplashOrder()));
		}

		applyAdsList(response);

		openLink(response.getPromoUrl1(), response.getPromoUrl2());

		// The resolution setting is reapplied only in Play Store mode and only when PlayerConfig
		// reports the remote config changed something.
		if (isPlayStoreMode() && PlayerConfig.getInstance().applyRemoteConfig(response)) {
			((PlayerManagerWebView) PlayerManager.getInstance()).applyResolutionSetting();
		}
		storeSignatureUserAgent(response.getSignatureUserAgentValue());


		// Consent runs last, so the ad SDKs start only after every ads setting above has been
		// applied.
		initConsent();
	}


	/**
	 * Shows the init alert dialog when both links are set.
	 */
	private void openLink(String link1, String link2) {
		// Errors from the dialog are logged so they cannot abort applyConfig.
		try {
			MainActivity ma = GuiManager.getInstance().getActivity();
			// Both links must be non-empty and an activity must be attached, otherwise nothing is
			// shown.
			if (!TextUtils.isEmpty(link1) && !TextUtils.isEmpty(link2) && ma != null) {
				AppDialogs.showInitAlertDialog(ma, link1, link2);
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	/**
	 * Настройки рекламы (полноэкранная)
	 */
	private void saveInterstitialSettings(int position, List<InterstitialEventCount> data) {

		// Uses the keys loadSettings reads at the next start.
		InterstitialAdManager.getInstance().setPosition(position);
		PreferenceStore.getInstance().putIntValue("interstitial_min_songs", position);

		InterstitialAdManager.getInstance().setResults(data);
		PreferenceStore.getInstance().putList("interstitial_event_count_list", data);
	}

	/**
	 * Used in applyConfig()
	 * @param adsEnabledFlag 1 - enabled; otherwise disabled
	 */
	private void setAdsEnabledFlag(int adsEnabledFlag) {
		// Only the value 1 enables ads; 0, 2 or any other value disables them.
		if (adsEnabledFlag == 1) {
			AdsManager.adsEnabled = true;
		} else {
			AdsManager.adsEnabled = false;
		}
	}

	/**
	 * Used in applyConfig()
	 * @param cacheFlag
	 */
	private void applyCacheFlag(String cacheFlag) {
		// Once forceProgressReset is set, later server values are ignored for the rest of the run.
		try {
			if (PlayerManager.forceProgressReset) {
				return;
			}
			boolean newVersionCacheEnabled;
			// Only "1" enables; a null flag throws inside the try and is only logged.
			if (cacheFlag.equals("1")) { newVersionCacheEnabled = true; }
			else { newVersionCacheEnabled = false; }
			// An unchanged value returns early, so nothing is rewritten and the menu is not
			// refreshed.
			if (newVersionCacheEnabled == signatureCacheEnabled) { return; }
			PlayerManager.forceProgressReset = newVersionCacheEnabled;
			signatureCacheEnabled = newVersionCacheEnabled;
			PreferenceStore.getInstance().putBoolean("cache", newVersionCacheEnabled);
			PreferenceStore.getInstance().putBoolean("cache", newVersionCacheEnabled);
			PreferenceStore.getInstance().putBoolean("cache_key", newVersionCacheEnabled);
			GuiManager.getInstance().setMenuItemsVisibleChecked(newVersionCacheEnabled);

		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	/**
	 * Used in applyConfig()
	 * @param bgPlayFlag
	 */
	private void applyBackgroundPlayFlag(String bgPlayFlag) {
		// Once background play is allowed, the server cannot turn it off; it can only turn it on.
		try {
			if (PlayerManager.allowPlayback) {
				return;
			}
			boolean bgPlayFlagEnabled;
			if (bgPlayFlag.equals("1")) { bgPlayFlagEnabled = true; }
			else { bgPlayFlagEnabled = false; }

			PreferenceStore.getInstance().putBoolean("background_play", bgPlayFlagEnabled);
			PlayerManager.allowPlayback = bgPlayFlagEnabled;

		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	/**
	 * Used in applyConfig()
	 * Stores the client credentials if present
	 * @param response
	 */
	private void applyCredentialsIfPresent(AppConfigResponse response) {
		// Both values must be non-empty; a null getter result throws, which is logged, and the
		// stored credentials stay as they were.
		try {
			if (!response.getClientId().equals("") && !response.getClientSecret().equals("")) {
				storeClientCredentials(response);
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	/**
	 * 1. Resets playlists if the API version or the credentials changed
	 * 2. Stores credentials to PreferenceStore and YouTubeAccountManager
	 * 3. Sets API version to v3
	 * @param response
	 */
	private void storeClientCredentials(AppConfigResponse response) {
		// Playlists are cleared when the account was on API V2 or when either credential differs
		// from the one in use.
		if ((SearchManager2.getInstance().getApiVersion() == ApiVersion.V2)
				|| !YouTubeAccountManager.getInstance().getPlaylistPageToken().equals(response.getClientId())
				|| !YouTubeAccountManager.getInstance().getVideoPageToken().equals(response.getClientSecret())) {
			resetPlaylists();
		}

		YouTubeAccountManager.getInstance().setPlaylistPageToken(response.getClientId());
		PreferenceStore.getInstance().putString("client_id", response.getClientId());

		YouTubeAccountManager.getInstance().setVideoPageToken(response.getClientSecret());
		PreferenceStore.getInstance().putString("client_secret", response.getClientSecret());

		SearchManager2.getInstance().setApiVersion(ApiVersion.V3);
		// Stores defaultSearchType (0), which loadSettings maps back to ApiVersion.V3.
		PreferenceStore.getInstance().putInt("youtube_acount_type", defaultSearchType);
	}

	/**
	 * Clears playlists and channels and refreshes the playlist list
	 */
	public void resetPlaylists() {
		PlaylistManager3.getInstance().clearPlaylists();
		ChannelManager.getInstance().clearChannels();
		// The list refresh is posted to the UI thread after the data is cleared, so an activity
		// must be attached.
		GuiManager.getInstance().getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				PlaylistManager2.getInstance().updateList();
			}
		});
	}

	/**
	 * Applies the ads order of the entry that matches the current country.
	 * If no list is given, ads flags are disabled.
	 *
	 * Used in applyConfig()
	 * @param adsOrderList list of ads orders
	 * @return true if a matching entry was found, otherwise false
	 */
	private boolean applyAdsOrders(List<AdsOrderEntry> adsOrderList) {
		// The first entry whose country matches the current one, ignoring case, wins; for example
		// current "us" matches entry "US". An empty list or no match returns false without
		// touching the banner flags.
		try {
			if (adsOrderList != null) {
				for (AdsOrderEntry rec : adsOrderList) {
					if (CountryManager.getInstance().getCountry().equalsIgnoreCase(rec.getCountry())) {

						adsOrders = rec.getOrder();
						PreferenceStore.getInstance().putString("ads_orders", adsOrders);
						AdsManager.getInstance().setRotationOrder(adsOrders);

						// The entry flag picks all three modes; anything but the enabled value
						// turns them off.
						if (rec.getFlag().equals(AdsManager.enabledValue)) {
							applyAdsBannerFlag(AdsManager.enabledValue);
						} else {
							applyAdsBannerFlag(AdsManager.disabledValue);
						}

						return true;
					}
				}
			} else {
				// A null list turns the banner flags off and still returns false, so applyConfig
				// may then apply the fallback flags.
				applyAdsBannerFlag(AdsManager.disabledValue);
			}
		} catch (Exception e) {
			applyAdsBannerFlag(AdsManager.disabledValue);
			ErrorLogger.log(e);
		}
		return false;
	}

	/**
	 * Used in applyAdsOrders()
	 * @param flag banner flag. Possible variants: enabled/disabled
	 */
	private void applyAdsBannerFlag(String flag) {
		// A flag equal to neither the enabled nor the disabled value leaves all three modes
		// unchanged.
		if (flag.equals(AdsManager.enabledValue)) {
			AdsManager.getInstance().setMode(flag);
			PreferenceStore.getInstance().putString("ads_banner_flag", flag);

			AdsManager.getInstance().setSecondaryMode(flag);
			PreferenceStore.getInstance().putString("ads_exit_flag", flag);

			AdsManager.getInstance().setTertiaryMode(flag);
			PreferenceStore.getInstance().putString("ads_banner_flag", flag);

		} else if (flag.equals(AdsManager.disabledValue)) {
			AdsManager.getInstance().setMode(flag);
			PreferenceStore.getInstance().putString("ads_banner_flag", flag);

			AdsManager.getInstance().setSecondaryMode(flag);
			PreferenceStore.getInstance().putString("ads_exit_flag", flag);

			AdsManager.getInstance().setTertiaryMode(flag);
			PreferenceStore.getInstance().putString("ads_banner_flag", flag);
		}
	}

	/**
	 * Used in applyConfig()
	 * @param value version of the HTML search script, fetched when newer
	 */
	private void setPlaybackCounter(int value) {
		try {
			HtmlSearchConfig.getInstance().fetchIfNewer(value);
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	/**
	 * Used in applyConfig()
	 * @param value version of the login script, fetched when newer
	 */
	private void setSplashCounter (int value) {
		try {
			LoginConfig.getInstance().checkVersion(value);
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	/**
	 * Used in applyConfig()
	 * @param value version value
	 */
	private void setPlayCount(int value) {
		try {
			TrendingManager.getInstance().updateIfNewVersion(value);
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	/**
	 * Used in applyConfig()
	 * @param decryptionKeyVersion "clear decryption keys" version
	 */
	private void applyDecryptionKeyVersion(int decryptionKeyVersion) {
		try {
			int oldDecryptionKeyVersion = PreferenceStore.getInstance().getIntWithDefault("erase_decryption_key", 0);
			// Only a strictly larger version clears the key; for example stored 3 and server 3
			// does nothing, while server 4 clears the key and records 4.
			if (decryptionKeyVersion > oldDecryptionKeyVersion) {
				WebViewExtractor.saveDecryptionKey(null);
				PreferenceStore.getInstance().putInt("erase_decryption_key", decryptionKeyVersion);
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	/*
	 * Google v3 search API key.
	 */
	private void storeV3SearchKey(String v3SearchKey) {
		try {
			// An empty value removes the stored key, so a key from an older config does not remain
			// in preferences.
			if (AndroidUtils.isNullOrEmpty(v3SearchKey)) {
				try {
					PreferenceStore.getInstance().remove2("YOUTUBE_V3_SEARCH_DEV_API_KEY");
				} catch (Exception e) {
					ErrorLogger.log(e);
				}
			} else {
				PreferenceStore.getInstance().putString("YOUTUBE_V3_SEARCH_DEV_API_KEY", v3SearchKey);
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	/*
	 * Google v3 API key.
	 */
	private void storeV3DevKey(String v3DevKey) {
		try {
			// Same rule as storeV3SearchKey: a non-empty value is stored, an empty one removes the
			// key.
			if (!AndroidUtils.isNullOrEmpty(v3DevKey)) {
				PreferenceStore.getInstance().putString("YOUTUBE_V3_DEV_API_KEY", v3DevKey);
			} else {
				try {
					PreferenceStore.getInstance().remove2("YOUTUBE_V3_DEV_API_KEY");
				} catch (Exception e) {}
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	/**
	 * Save age switch mode
	 * @param overAgeSwitch
	 */
	private void setOverAgeSwitch(String overAgeSwitch) {
		try {
			this.overAgeSwitch = overAgeSwitch;
			PreferenceStore.getInstance().putString("over_age_switch", overAgeSwitch);
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	/**
	 * Compares new and old JS versions and downloads the signature if needed.
	 * @param jsVersion
	 * @param listener
	 */
	private void checkJsSignatureVersion(final String jsVersion, Listener listener) {
		// Exceptions from the version check are logged so applyConfig continues.
		try {
			checkJsSignatureUpdate(jsVersion, listener);
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	/**
	 * Decodes the base64 user agent and stores it in the preference store.
	 * An empty value clears it.
	 *
	 * @param userAgentBase64Str
	 */
	private void storeSignatureUserAgent(String userAgentBase64Str) {
		try {
			// An empty value clears the field, which makes getUserAgent return the default agent.
			if (AndroidUtils.isNullOrEmpty(userAgentBase64Str)) {
				signatureUserAgent = "";
			} else {
				byte[] bytes = JsStringEscaper.decodeToBytes(userAgentBase64Str);
				signatureUserAgent = new String(bytes);
			}
			PreferenceStore.getInstance().putString("signature_user_agent_key", signatureUserAgent);
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	/**
	 * @return the stored signature user agent, or the default user agent if none is set
	 */
	public String getUserAgent() {
		try {
			// An empty stored agent falls back to UserAgents.DEFAULT_USER_AGENT.
			if (AndroidUtils.isNullOrEmpty(signatureUserAgent)) {
				return UserAgents.DEFAULT_USER_AGENT;
			} else {
				return signatureUserAgent;
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
		return UserAgents.DEFAULT_USER_AGENT;
	}

	/**
	 * Set store URL.
	 * @param storeUrl
	 */
	private void setStoreUrl(String storeUrl) {
		try {
			this.storeUrl = storeUrl;
			PreferenceStore.getInstance().putString("store_url", this.storeUrl);
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	/**
	 * Local js configuration.
	 */
	public String getLocalJsConfig() {
		return localJsConfig;
	}

	public boolean isPlaylistCellEnabled() {
		// Any value other than 1, including 0, counts as disabled.
		return playlistCell == 1;
	}

	/**
	 * @param playlistCell
	 */
	private void setPlaylistCell(int playlistCell) {
		try {
			this.playlistCell = playlistCell;
			PreferenceStore.getInstance().putInt("playlist_cell", playlistCell);
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	/**
	 * Get related URL.
	 * @return related html URL flag
	 */
	public int getRelatedHtmlUrl() {
		return relatedHtmlUrl;
	}

	/**
	 * Set related URL.
	 * @param relatedHtmlUrl
	 */
	private void setRelatedHtmlUrl(int relatedHtmlUrl) {
		try {
			this.relatedHtmlUrl = relatedHtmlUrl;
			PreferenceStore.getInstance().putInt("related_html_url", relatedHtmlUrl);
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	/**
	 * Downloads config without status changes. Used for check JS Signature update only.
	 */
	public void fetchSettings (final Listener listener) {
		try {
			// Only the JS signature check runs. The listener fires only if a download happens and
			// succeeds; it is not called when the version is current or the request fails.
			HttpClient.getInstance().request(new retrofit2.Callback() {
				@Override
				public void onResponse(Call call, Response response) {

					if (response.body() != null) {
						checkJsSignatureVersion(((AppConfigResponse) response.body()).getJsSignatureVersion(), listener);
					}
				}

				@Override
				public void onFailure(Call call, Throwable e) {
					ErrorLogger.logDebug(e.getMessage());
				}
			});
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	/**
	 * Used in applyConfig()
	 * @param loginHiddenFlag
	 */
	private void applyLoginHideFlag(int loginHiddenFlag) {
		// Only 1 hides the login; the result is persisted for loadSettings.
		if (loginHiddenFlag == 1) {
			setLoginHidden(true);
		} else {
			setLoginHidden(false);
		}

		PreferenceStore.getInstance().putBoolean("youtube_login_hide_key", isLoginHidden());
	}

	/**
	 * Used in applyConfig()
	 * @param innerPlaylistFlag
	 */
	private void applyInnerPlaylistFlag(int innerPlaylistFlag) {
		// Only 1 enables the inner HTML playlist; the result is persisted for loadSettings.
		if (innerPlaylistFlag == 1) {
			setInnerPlaylistHtml(true);
		} else {
			setInnerPlaylistHtml(false);
		}

		PreferenceStore.getInstance().putBoolean("inner_playlist_html_key", isInnerPlaylistHtml());
	}

	private void applyLyricsMode (int lyricsModeInt) {
		// Stored as the raw number and restored by loadSettings with LyricsLoader.GOOGLE_ENGINE as
		// the default.
		setLyricsMode(lyricsModeInt);
		PreferenceStore.getInstance().putInt("lyrics_mode_key", lyricsModeInt);
	}

	/**
	 * Decodes the base64 comma separated list and stores it.
	 * @param segmentedBase64Str
	 */
	private void applySegmentedArray (String segmentedBase64Str) {
		if (AndroidUtils.isNullOrEmpty(segmentedBase64Str)) {
			setSegmentedArray(null);
			PreferenceStore.getInstance().putString("segmented_array_key", "");
		} else {
			// The decoded text, not the base64, is saved, which is why loadSettings splits the
			// stored value without decoding it.
			byte[] bytes = Base64.decode(segmentedBase64Str, Base64.DEFAULT);
			String segmentedStr = new String(bytes);
			setSegmentedArray(segmentedStr.split(","));
			PreferenceStore.getInstance().putString("segmented_array_key", segmentedStr);
		}
	}

	/**
	 * Special flag and the four ads orders.
	 * @param response
	 */
	private void applyOfferwallConfig(AppConfigResponse response) {
		// Flag 1 sets the special flag; the four orders change only when all are non-empty,
		// otherwise the previous ones stay.
		if (response.getCustomFlag() == 1) {
			setSpecialFlag(true);

			String advBannerOrder =   response.getCustomStr1();
			String advInterstitialOrder =  response.getCustomStr2();
			String adv3rdPartyBannerOrder =  response.getCustomStr3();
			String adv3rdPartyInterstitialOrder =  response.getCustomStr4();

			if (!AndroidUtils.isNullOrEmpty(advBannerOrder) && !AndroidUtils.isNullOrEmpty(advInterstitialOrder) && !AndroidUtils.isNullOrEmpty(adv3rdPartyBannerOrder) && !AndroidUtils.isNullOrEmpty(adv3rdPartyInterstitialOrder)) {
				setAdsOrderL(advBannerOrder);
				setAdsOrderM(advInterstitialOrder);
				setAdsOrderN(adv3rdPartyBannerOrder);
				setAdsOrderO(adv3rdPartyInterstitialOrder);
			}
		} else {
			setSpecialFlagPlaceholderFree();
		}
	}

	private void setSpecialFlagPlaceholderFree() {
		setSpecialFlag(false);
	}

	/**
	 * Youtube Login type.
	 * @param response
	 */
	private void applyYoutubeLoginType(AppConfigResponse response) {
		try {
			// Below KitKat the login type is always reset to "0".
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				// When the type changes to anything but adsFlagG, the old login kind is signed
				// out; for example stored "0" (adsFlagE) with an active YouTube account is signed
				// out when the server sends "1".
				if (!youtubeLogin.equals(response.getLoginType()) && !response.getLoginType().equals(adsFlagG)) {
					if (youtubeLogin.equals(adsFlagE) && YouTubeAccountManager.getInstance().isLoggedIn()) {
						YouTubeAccountManager.getInstance().signOut();
					} else if (youtubeLogin.equals(adsFlagF) && GoogleLoginManager.getInstance().hasAccessToken()) {
						GoogleLoginManager.getInstance().logout();
					}
				}
				// The new type is stored even when no sign-out happened.
				youtubeLogin = response.getLoginType();
				PreferenceStore.getInstance().putString("youtube_login_key", youtubeLogin);

			} else {
				youtubeLogin = "0";
				PreferenceStore.getInstance().putString("youtube_login_key", youtubeLogin);
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	public static String getYoutubeLoginKey() {
		return ServerManager.getInstance().youtubeLogin;
	}

	/**
	 * Used to store extractor setting, received from server.
	 * It does not sync extractor with PlayerConfig.
	 */
	private void storeExtractor (String extractor) {
		try {
			// Saved under "mExtractor", the key loadSettings restores.
			PreferenceStore.getInstance().putString("mExtractor", extractor);
			this.extractor = extractor;
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	/**
	 * Downloads local js config if the given version is newer than the stored one
	 * @param localJsConfigVersion
	 */
	private void fetchLocalJsConfig(final int localJsConfigVersion) {
		try {
			// The version is stored only after a successful download, so a failed download is
			// retried with the next config.
			if (PreferenceStore.getInstance().getIntWithDefault("local_js_config_version", 0) < localJsConfigVersion) {
				HttpClient.getInstance().requestLocalJsConfig(new retrofit2.Callback() {
					@Override
					public void onResponse(Call call, Response response) {
						try {
							LocalJsConfigResponse localJsConfigResponse = (LocalJsConfigResponse) response.body();
							// Both the config and the user agent arrive escaped and are decoded
							// before being saved.
							String jsonStr = JsStringEscaper.decodeString(localJsConfigResponse.getConfig());
							String userAgent = JsStringEscaper.decodeString(localJsConfigResponse.getUserAgent());
							localJsConfig = jsonStr;
							PreferenceStore.getInstance().putString("local_js_config", localJsConfig);
							UserAgents.setUserAgent(userAgent);
							PreferenceStore.getInstance().putString("local_js_config_user_agent", userAgent);
							PreferenceStore.getInstance().putInt("local_js_config_version", localJsConfigVersion);
						} catch (Exception e) {
							ErrorLogger.log(e);
						}
					}
					@Override
					public void onFailure(Call call, Throwable e) {
						ErrorLogger.log(e.getMessage());
					}
				});
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	/**
	 * Ads order handler. Null orders are skipped.
	 * @param adsOrdersAll
	 * @param adsOrderC splash interstitial order
	 * @param adsOrderG inner interstitials order
	 * @param adsOrderH exit offerwall order
	 * @param adsOrderI interstitial order
	 */
	private void applyAdsOrderStrings(String adsOrdersAll, String adsOrderC, String adsOrderG, String adsOrderH, String adsOrderI) {
		try {
			// The global order is always replaced, even by null; the four orders below are skipped
			// when null, which keeps their previous values.
			adsOrders = adsOrdersAll;
			PreferenceStore.getInstance().putString("ads_orders", adsOrders);
			AdsManager.getInstance().setRotationOrder(adsOrders);
		} catch (Exception e) {
			ErrorLogger.log(e);
		}

		// Each order has its own try so a failure in one does not stop the others.
		if (adsOrderC != null) {
			try {
				PreferenceStore.getInstance().putString("SPLASH_INTERSTITIAL_ADS_ORDER", adsOrderC);
				AdsManager.getInstance().setFallbackOrder(adsOrderC);
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
		}

		if (adsOrderG != null) {
			try {
				PreferenceStore.getInstance().putString("INNER_INTERSTITIALS_ADS_ORDER", adsOrderG);
				AdsManager.getInstance().setExtraOrder(adsOrderG);
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
		}

		if (adsOrderH != null) {
			try {
				PreferenceStore.getInstance().putString("EXIT_OFFERWALL_ADS_ORDER", adsOrderH);
				AdsManager.getInstance().applyOrderToB(adsOrderH);
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
		}

		if (adsOrderI != null) {
			try {
				PreferenceStore.getInstance().putString("INTERSTITIAL_ADS_ORDER", adsOrderI);
				AdsManager.getInstance().applyOrderToC(adsOrderI);
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
		}
	}

	/**
	 * Sets each ads flag unless it is already "1".
	 * @param adsFlagA first banner flag
	 * @param adsFlagB exit flag
	 * @param adsFlagC second banner flag
	 */
	private void applyAdsFlags(String adsFlagA, String adsFlagB, String adsFlagC) {
		try {
			// A mode that is already "1" is kept; for example mode "1" with adsFlagA "0" stays
			// "1".
			if (!AdsManager.getInstance().getMode().equalsIgnoreCase("1")) {
				AdsManager.getInstance().setMode(adsFlagA);
				PreferenceStore.getInstance().putString("ads_banner_flag", adsFlagA);
			}
			if (!AdsManager.getInstance().getSecondaryMode().equalsIgnoreCase("1")) {
				AdsManager.getInstance().setSecondaryMode(adsFlagB);
				PreferenceStore.getInstance().putString("ads_exit_flag", adsFlagB);
			}
			if (!AdsManager.getInstance().getTertiaryMode().equalsIgnoreCase("1")) {
				AdsManager.getInstance().setTertiaryMode(adsFlagC);
				// Persisted under "ads_banner_flag", which loadSettings reads into both the banner
				// and the tertiary mode.
				PreferenceStore.getInstance().putString("ads_banner_flag", adsFlagC);
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	/**
	 * Shows the special dialog if the flag is set.
	 * @param flag
	 * @param link1
	 * @param link2
	 * @return true if the dialog was shown
	 */
	private boolean tryOpenSpecialUrl (String flag, String link1, String link2) {
		try {
			// A null flag throws, is logged, and counts as not shown, so applyConfig continues.
			if (flag.equals(expectedOrderFlag)) {
				AppDialogs.showFatalErrorDialog(GuiManager.getInstance().getActivity(), link1, link2);
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
			return false;
		}
	}

	/**
	 * Used in applyConfig()
	 * Sets the URL extractor key if it is not empty
	 * @param urlExtractorKey
	 */
	private void applyUrlExtractor(String urlExtractorKey) {
		try {
			// An empty value keeps the previous key both in memory and in preferences.
			if (!AndroidUtils.isNullOrEmpty(urlExtractorKey)) {
				setUrlExtractorKey(urlExtractorKey);
				PreferenceStore.getInstance().putString("url_extractor_key", urlExtractorKey);
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	/**
	 * Used in applyConfig()
	 * Sets default search mode
	 * @param stringValue "0" for v3, anything else for html
	 */
	private void applySearchType(String stringValue) {
		// A non-numeric value is logged and leaves 0, which selects V3; for example "2" selects
		// Html and stores alternateSearchType.
		int value = 0;
		try {
			if (!AndroidUtils.isNullOrEmpty(stringValue)) {
				value = Integer.valueOf(stringValue);
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
		try {
			if (value == defaultSearchType) {
				SearchManager2.getInstance().setSearchSource(SearchSource.V3);
				PreferenceStore.getInstance().putInt("search_type_flag", defaultSearchType);
			} else {
				SearchManager2.getInstance().setSearchSource(SearchSource.Html);
				PreferenceStore.getInstance().putInt("search_type_flag", alternateSearchType);
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	/**
	 * Load Play Store mode from prefs.
	 */
	public void loadPlayStoreMode() {
		// Defaults to true when the key was never written.
		playStoreMode = PreferenceStore.getInstance().getBooleanWithDefault("play_store_mode_key", true);
	}

	/**
	 * Used in fetchServerConfig()
	 * @param serverConfig
	 */
	private void applyPlayStoreMode(AppConfigResponse serverConfig) {
		// An empty flag keeps the current mode; "1" turns it on, and any other value turns it off
		// and sets the permanent override checked in isPlayStoreMode.
		if (!AndroidUtils.isNullOrEmpty(serverConfig.getPlayStoreFlag())) {
			boolean playStoreModeFlag = serverConfig.getPlayStoreFlag().equals("1");
			PreferenceStore.getInstance().putBoolean("play_store_mode_key", playStoreModeFlag);
			playStoreMode = playStoreModeFlag;
			if (!playStoreMode) {
				PreferenceStore.getInstance().putBoolean("play_store_mode_forever_key", true);
			}
		}
	}

	public void setPlayStoreMode (boolean playStoreMode) {
		// Same rule as applyPlayStoreMode: turning the mode off also sets the permanent override.
		PreferenceStore.getInstance().putBoolean("play_store_mode_key", playStoreMode);
		this.playStoreMode = playStoreMode;
		if (!this.playStoreMode) {
			PreferenceStore.getInstance().putBoolean("play_store_mode_forever_key", true);
		}
	}

	public static boolean isPlayStoreMode() {
		try {
			// Once the override is set, later "1" flags from the server cannot bring Play Store
			// mode back.
			if(PreferenceStore.getInstance().getBooleanWithDefault("play_store_mode_forever_key", false)) {
				return false;
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
		return ServerManager.getInstance().playStoreMode;
	}

	/**
	 * Stores the youtube key and shows a message dialog if the flag is set
	 * @param flag
	 * @param url
	 * @param key
	 * @param value
	 */
	private void applyYoutubeKey(String flag, String url, String key, String value) {
		try {
			// The key is stored before the flag test, so it is kept even when no dialog is shown.
			youtubeKey = value;
			if (flag.equals(adsSignalFlag)) {
				GuiManager.getInstance().showMessageDialog(url, key);
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	private void applyDeviceInfo (AppConfigResponse serverConfig) {
		try {
			// Values are copied into static fields so other classes can read them.
			PlaylistConstants.valueOne   = serverConfig.getValueOne();
			PlaylistConstants.valueTwo   = serverConfig.getValueTwo();
			PlaylistConstants.valueThree = serverConfig.getValueThree();
			PlaylistConstants.valueFour  = serverConfig.getValueFour();
			PlaylistConstants.valueFive  = serverConfig.getValueFive();
		} catch (Exception e) {
			ErrorLogger.log(e);
		}

		// Tests whatever valueThree holds, so it still runs if the copying above failed partway.
		if (!AndroidUtils.isNullOrEmpty(PlaylistConstants.valueThree)) {
			GuiManager.getInstance().showInfoDialog();
		}
	}

	private void applyAdsList (AppConfigResponse response) {
		// Banners are shown only for a non-null, non-empty list.
		if (response.getAdsList() != null && response.getAdsList().size() > 0) {
			BannerAdManager.getInstance().showFirstBanner(response.getAdsList());
		}
	}

	/**
	 * Check js signature update
	 * @param jsSignatureUpdateVersionStr new JS version
	 * @param listener
	 */
	private void checkJsSignatureUpdate(String jsSignatureUpdateVersionStr, final Listener listener) {
		ErrorLogger.logDebug("ServerManager checkJsSignatureUpdate called");
		// -1 marks an unparseable version.
		int newJsVersion = -1;
		try {
			newJsVersion = Integer.valueOf(jsSignatureUpdateVersionStr);
		} catch (Exception e) {
			ErrorLogger.logDebug("ServerManager Exception : "+e.getMessage());
		}
		// Downloads when the version is newer, is 0, or could not be parsed; for example stored 5
		// with "6" or "abc" downloads, while "5" does not.
		if (newJsVersion > jsSignatureVersion || newJsVersion == 0 || newJsVersion == -1) {
			downloadJsSignature(newJsVersion, listener);
		}
	}

	/**
	 * Download js signature.
	 * @param newJsVersion new js file version to be set if success
	 * @param listener
	 */
	private void downloadJsSignature(final int newJsVersion, final Listener listener) {
		// Failures are ignored, so the stored signature stays and the listener is not called.
		HttpClient.getInstance().requestJsSignature(new retrofit2.Callback() {
			@Override
			public void onResponse(Call call, Response response) {

				try {
					FullJsResponse jsResponse = (FullJsResponse) response.body();
					String newSignatureBase64 = jsResponse.getJsSignature();
					String newSignatureUrlBase64 = jsResponse.getJsSignatureUrl();
					String newYouTubeUrl = jsResponse.getYoutubeUrl();
					String newYouTubeAdultUrl = jsResponse.getYoutubeAdultUrl();

					youtubeUrl = newYouTubeUrl;
					youtubeAdultUrl = newYouTubeAdultUrl;
					byte[] bytes = JsStringEscaper.decodeToBytes(newSignatureBase64);
					jsSignature = new String(bytes);

					byte[] bytes1 = JsStringEscaper.decodeToBytes(newSignatureUrlBase64);
					jsSignatureUrl = new String(bytes1);

					// The version is saved only after both values decode, so a failed decode
					// leaves the old version and the next check retries.
					PreferenceStore.getInstance().putInt("js_signature_version", newJsVersion);
					PreferenceStore.getInstance().putString("base_64_signature_js", jsSignature);
					PreferenceStore.getInstance().putString("base_64_signature_url_js", jsSignatureUrl);
					PreferenceStore.getInstance().putString("youtube_url", newYouTubeUrl);
					PreferenceStore.getInstance().putString("youtube_adult_url", newYouTubeAdultUrl);

					// loadHtml reads the URL through the getter, so the fields must be updated
					// before this call.
					YouTubeUrlJsManager.getInstance().loadHtml(ServerManager.getInstance().getJsSignatureUrl());

					if (listener != null) {
						listener.onComplete();
					}
				} catch (Exception e) {
					ErrorLogger.log(e);
				}
			}

			@Override
			public void onFailure(Call call, Throwable e) {

			}
		});
	}

	public String getJsSignature () {
		return jsSignature;
	}

	public String getJsSignatureUrl () {
		return jsSignatureUrl;
	}

	public String getStoreUrl () {
		return storeUrl;
	}

	public String getYoutubeUrl () {
		return youtubeUrl;
	}

	public String getYoutubeAdultUrl () {
		return youtubeAdultUrl;
	}

	public String getExtractor () {
		return extractor;
	}

	public void setExtractor (String extractor) {
		this.extractor = extractor;
	}

	public String getOverAgeSwitch() {
		return overAgeSwitch;
	}

	public String getPlaylistLimit () {
		return playlistLimit;
	}

	public String getYoutubeKey() {
		return youtubeKey;
	}

	public String getSecretKey() {
		return secretKey;
	}

	public String getUrlExtractorKey() {
		return urlExtractorKey;
	}

	private void setUrlExtractorKey(String urlExtractorKey) {
		this.urlExtractorKey = urlExtractorKey;
	}

	public boolean isLoginHidden() {
		return loginHidden;
	}

	private void setLoginHidden(boolean loginHidden) {
		this.loginHidden = loginHidden;
	}

	public boolean isInnerPlaylistHtml() {
		return innerPlaylistHtml;
	}

	public boolean isSpecialFlag() { return specialFlag; }

	public void setSpecialFlag(boolean specialFlag) { this.specialFlag = specialFlag; }

	public String getAdsOrderL() { return adsOrderL; }

	public void setAdsOrderL(String adsOrderL) { this.adsOrderL = adsOrderL; }

	public String getAdsOrderM() { return adsOrderM; }

	public void setAdsOrderM(String adsOrderM) { this.adsOrderM = adsOrderM; }

	public String getAdsOrderN() { return adsOrderN; }

	public void setAdsOrderN(String adsOrderN) { this.adsOrderN = adsOrderN; }

	public String getAdsOrderO() { return adsOrderO; }

	public void setAdsOrderO(String adsOrderO) { this.adsOrderO = adsOrderO; }


	private void setInnerPlaylistHtml(boolean innerPlaylistHtml) {
		this.innerPlaylistHtml = innerPlaylistHtml;
	}

	public int getLyricsMode() {
		return lyricsMode;
	}

	public void setLyricsMode(int lyricsMode) {
		this.lyricsMode = lyricsMode;
	}

	public String[] getSegmentedArray() {
		return segmentedArray;
	}

	private void setSegmentedArray(String[] segmentedArray) {
		this.segmentedArray = segmentedArray;
	}


	private String getYoutubeLogin() {
		return youtubeLogin;
	}

	public void setYoutubeLogin(String youtubeLogin) {
		this.youtubeLogin = youtubeLogin;
	}

	/**
	 * Enables ads right away if a TCF consent is already stored,
	 * otherwise requests the consent info update.
	 */
	public void initConsent() {

		// One-time step: stored TCF values are cleared once and the marker is set so this does not
		// repeat.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(GuiManager.getInstance().getActivity());
		if (!PreferenceStore.getInstance().getBooleanWithDefault("gdpr_tcf_v2", false)) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.remove("IABTCF_TCString");
			editor.remove("IABTCF_gdprApplies");
			editor.apply();
			PreferenceStore.getInstance().putBoolean("gdpr_tcf_v2", true);
		}

		// The sentinel and -99 stand for "not stored" and send the flow to the UMP request.
		String consent = prefs.getString("IABTCF_TCString", "DEFAULT_EMPTY_STRING");
		int gdprApplies = prefs.getInt("IABTCF_gdprApplies", -99);
		// Ads start at once when GDPR applies and a consent string is stored, or when GDPR does
		// not apply.
		if (gdprApplies == 1 && !consent.equals("DEFAULT_EMPTY_STRING")) {
			enableAds();
			return;
		} else if (gdprApplies == 0) {
			enableAds();
			return;
		}

		ConsentRequestParameters params =
				new ConsentRequestParameters.Builder()
						.setTagForUnderAgeOfConsent(false)
						.build();

		// Kept in a field because onConsentChecked and loadConsentForm read it after the request
		// returns.
		consentClient = UserMessagingPlatform.getConsentInformation(GuiManager.getInstance().getActivity());
		consentClient.requestConsentInfoUpdate(GuiManager.getInstance().getActivity(), params,
				() -> {
					onConsentChecked();
				},
				consentError -> {
					onConsentError(consentError);
				}
		);
	}


	private void onConsentChecked() {
		// When isConsentFormAvailable() is true the form is loaded; otherwise ads start right away.
		if (consentClient.isConsentFormAvailable()) {
			loadConsentForm();
		} else {
			enableAds();
		}

	}

	private void onConsentError(FormError consentError) {
		// A failed consent update still starts the ads.
		enableAds();
	}

	private void loadConsentForm() {
		// Every path through this form load, success or failure, ends in enableAds.
		UserMessagingPlatform.loadConsentForm(GuiManager.getInstance().getActivity(),
				new UserMessagingPlatform.OnConsentFormLoadSuccessListener() {
					@Override
					public void onConsentFormLoadSuccess(ConsentForm consentForm) {
						ServerManager.this.consentForm = consentForm;
						// The form is shown only when getConsentStatus() returns 2. Every other outcome,
						// including errors and closing the form, still ends in enableAds.
						if (consentClient.getConsentStatus() == 2) {
							consentForm.show(GuiManager.getInstance().getActivity(),
									new ConsentForm.OnConsentFormDismissedListener() {
										@Override
										public void onConsentFormDismissed(@Nullable FormError formError) {
											enableAds();
										}
									});
						} else {
							enableAds();
						}
					}
				},
				new UserMessagingPlatform.OnConsentFormLoadFailureListener() {
					@Override
					public void onConsentFormLoadFailure(FormError consentError) {
						enableAds();
					}
				});
	}

	private void enableAds() {

		// initSdks always runs on the main thread; calls from network callbacks are posted through
		// the activity, which must be attached.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			AdsManager.getInstance().initSdks(true);
		}
		else {
			GuiManager.getInstance().getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AdsManager.getInstance().initSdks(true);
				}
			});
		}
	}

	private void applyUnusedConfig (AppConfigResponse response) {
	}

	/**
	 * Called only after a successful signature download started through fetchSettings.
	 */
	public interface Listener {
		void onComplete();
	}

	/**
	 * Called after a response or after the final failure, but not after a first failure that
	 * triggers the retry.
	 */
	public interface Callback {
		void onComplete();
	}
}
