/*
 * Decides when to show full-screen interstitial ads and shows them through the AppLovin,
 * Millennial Media and Smaato SDKs. showAdForKey counts in-app events per key and, once the limit
 * configured in InterstitialAdManager is reached, asks InterstitialAdManager for the next ad.
 * showInterstitialAt walks an ordered list of network codes on the UI thread as a waterfall. Each
 * entry is loaded through a one-shot callback and is either shown or passed over for the next
 * index. Per-network and app-wide cooldowns are timestamps read from and written to
 * PreferenceStore.
 */
package com.dalrelix.colorseverywhere.login;

import android.content.Context;

import androidx.annotation.NonNull;

import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinSdk;
import com.dalrelix.colorseverywhere.Callbacks;
import com.dalrelix.colorseverywhere.activities.MainActivity;
import com.dalrelix.colorseverywhere.networking.response.AppConfigResponse;
import com.dalrelix.colorseverywhere.networking.response.InterstitialEventCount;
import com.dalrelix.colorseverywhere.util.AdTiming;
import com.dalrelix.colorseverywhere.util.AndroidUtils;
import com.dalrelix.colorseverywhere.util.ErrorLogger;
import com.millennialmedia.InterstitialAd;
import com.millennialmedia.MMException;
import com.smaato.sdk.interstitial.EventListener;
import com.smaato.sdk.interstitial.Interstitial;
import com.smaato.sdk.interstitial.InterstitialError;
import com.smaato.sdk.interstitial.InterstitialRequestError;

import java.util.Date;

public class InterstitialAds {

    private static final long FOUR_MINUTES = 4 * 60 * 1000;
    /**
     * Event counters per key for showAdForKey. They are static and held only in memory, so they
     * restart at zero with the process and are shared by all callers.
     */
    private static int oneKeyCount = 0;
    private static int zeroKeyCount = 0;
    private static int twoKeyCount = 0;
    private static int threeKeyCount = 0;
    private static int fourKeyCount = 0;


    /**
     * Each call increments the matching counter and, when shouldShowAd agrees, resets it and
     * requests an ad. With a limit of "3" for key "1", the first two calls only count, and the
     * third shows an ad and resets the counter to 0. Keys other than "0" to "4" are ignored, and a
     * null key throws.
     */
    public static void showAdForKey(String key) {
        if (!AdsManager.adsEnabled) {
            return;
        }
        if (key.equals("0")) {
            zeroKeyCount++;
            if (shouldShowAd("0", zeroKeyCount)) {
                zeroKeyCount = 0;
                InterstitialAdManager.getInstance().showNextAd();
            }
        } else if (key.equals("1")) {
            oneKeyCount++;
            if (shouldShowAd("1", oneKeyCount)) {
                oneKeyCount = 0;
                InterstitialAdManager.getInstance().showNextAd();
            }
        } else if (key.equals("2")) {
            twoKeyCount++;
            if (shouldShowAd("2", twoKeyCount)) {
                twoKeyCount = 0;
                InterstitialAdManager.getInstance().showNextAd();
            }
        } else if (key.equals("3")) {
            threeKeyCount++;
            if (shouldShowAd("3", threeKeyCount)) {
                threeKeyCount = 0;
                InterstitialAdManager.getInstance().showNextAd();
            }
        } else if (key.equals("4")) {
            fourKeyCount++;
            if (shouldShowAd("4", fourKeyCount)) {
                fourKeyCount = 0;
                InterstitialAdManager.getInstance().showNextAd();
            }
        }
    }

    /**
     * Returns false when InterstitialAdManager has no entry for the type, when the
     * PlaylistDatabase history count is below InterstitialAdManager.getPosition(), or when the
     * limit is not an integer (logged). Otherwise it returns true once count reaches the limit, so
     * a limit of 0 or less passes on the first count. A false result does not reset the caller's
     * counter, so it keeps climbing and fires on the first call after the blocking condition
     * clears.
     */
    private static boolean shouldShowAd(String type, int count) {
        InterstitialEventCount adConfigItem = InterstitialAdManager.getInstance().findResult(type);
        if (adConfigItem == null) {
            return false;
        }

        if (PlaylistDatabase.getInstance().getHistoryCount() < InterstitialAdManager.getInstance().getPosition())
            return false;

        int limit = 1;
        try {
            limit = Integer.parseInt(adConfigItem.getLimit());
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
            return false;
        }

        return count >= limit;
    }

    /**
     * Always returns false; the key is never consulted.
     */
    public static boolean isAdDisabled(String key) {
        return false;
    }

    /**
     * Returns true only when ads are enabled, a config is given and the history count has reached
     * config.getMinVersionCode(). For example, 5 history entries against a value of 5 pass, while
     * 4 do not.
     */
    public static boolean canShowAd(AppConfigResponse config) {
        if (!AdsManager.adsEnabled) {
            return false;
        }
        if (config == null) {
            return false;
        }

        if (PlaylistDatabase.getInstance().getHistoryCount() >= config.getMinVersionCode())
            return true;

        return false;
    }

    /**
     * Decodes the Base64 list stored under "INNER_INTERSTITIALS_ADS_ORDER" with
     * AndroidUtils.decodeBase64List and returns true at the first listed type whose own cooldown
     * has passed. It loads and shows nothing itself, and codes other than 1, 2, 3, 7 and 9 are
     * passed over.
     */
    static boolean showFirstAvailable(final Context context) {
        boolean hasShown = false;
        final String adsInOrder = PreferenceStore.getInstance().getString("INNER_INTERSTITIALS_ADS_ORDER");
        String[] splitArray = AndroidUtils.decodeBase64List(adsInOrder);
        for (String type : splitArray) {
            switch (type) {
                case "1": //Millennial
                    hasShown = hasTypeCooldownPassed(context, "1");
                    break;
                case "2": //Smaato
                    hasShown = hasTypeCooldownPassed(context, "2");
                    break;
                case "3": //Mobfox
                    hasShown = hasTypeCooldownPassed(context, "3");
                    break;
                case "7":
                    hasShown = hasTypeCooldownPassed(context, "7");
                    break;
                case "9": //Applovin
                    hasShown = hasTypeCooldownPassed(context, "9");
                    break;
            }
            if (hasShown) {
                break;
            }
        }
        return hasShown;
    }

    /**
     * Starts a waterfall at index 0 that ignores per-network cooldowns but respects the app-wide
     * one, so a success writes only the global timestamp.
     */
    public static void showInterstitialsInOrder(final Context context, final String[] splitArray) {
        showInterstitialAt(context, splitArray, 0, false, true);
    }

    /**
     * Returns when ads is null or index is past the end, which is how a waterfall ends after every
     * entry has failed. Otherwise the entry is handled inside runOnUiThread, so SDK callbacks on
     * any thread can continue the chain through here.
     */
    static void showInterstitialAt(final Context context, final String[] ads, final int index, final boolean checkType, final boolean checkGlobal) {
        ErrorLogger.log("showSplashInterstitialByOrder() called with:    index " + index);

        if (ads == null || ads.length <= index) {
            ErrorLogger.log("showSplashInterstitialByOrder called but not ads found");
            return;
        }

        final String type = ads[index];
        GuiManager.getInstance().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                InterstitialAds.showInterstitialType(context, type, ads, index, checkType, checkGlobal);
            }
        });
    }

    /**
     * With checkType, a network still in its cooldown is skipped by moving to the next index. With
     * checkGlobal, an unexpired global cooldown ends the whole waterfall rather than skipping one
     * entry. Codes 1, 2 and 9 load an ad, and the callback either shows it and stamps the enabled
     * cooldown keys with the current time, or moves on when loading failed, the context is null or
     * MainActivity is not active. Unrecognized codes also move on.
     */
    private static void showInterstitialType(final Context context, String type, final String[] ads, final int index, final boolean checkType, final boolean checkGlobal) {
        if (checkType && !hasTypeCooldownPassed(context, type)) {
            InterstitialAds.showInterstitialAt(context, ads, index + 1, checkType, checkGlobal);
            return;
        }
        if (checkGlobal && !hasGlobalCooldownPassed(context)) {
            return;
        }

        switch (type) {
            case "1": //Millennial
                loadMillennialInterstitial(context, new Callbacks.Callback<com.millennialmedia.InterstitialAd>() {
                    @Override
                    public void onResult(com.millennialmedia.InterstitialAd result) {
                        if (result == null || context == null || !MainActivity.isActive) {
                            InterstitialAds.showInterstitialAt(context, ads, index + 1, checkType, checkGlobal);
                            return;
                        }

                        //Show the ad over the parent Activity.
                        try {
                            // A show failure is only logged, and the timestamps below are still
                            // written, so the network and the global slot enter cooldown anyway.
                            result.show(context);
                        } catch (MMException ex) {
                            ErrorLogger.logException(ex);
                        }
                        if (checkType) {
                            PreferenceStore.getInstance().putLong2(PrefKeys.lastMillmediaInterstitialShownKey, new Date().getTime());
                        }
                        if (checkGlobal) {
                            PreferenceStore.getInstance().putLong2(PrefKeys.lastAppStartInterstitialShownKey, new Date().getTime());
                        }
                    }
                });
                break;
            case "2": //Smaato
                loadSmaatoInterstitial(context, new Callbacks.Callback<com.smaato.sdk.interstitial.InterstitialAd>() {
                    @Override
                    public void onResult(com.smaato.sdk.interstitial.InterstitialAd result) {
                        if (result == null || context == null || !MainActivity.isActive) {
                            InterstitialAds.showInterstitialAt(context, ads, index + 1, checkType, checkGlobal);
                            return;
                        }

                        result.showAd(GuiManager.getInstance().getActivity());
                        if (checkType) {
                            PreferenceStore.getInstance().putLong2(PrefKeys.lastSmaatoInterstitialShownKey, new Date().getTime());
                        }

                        if (checkGlobal) {
                            PreferenceStore.getInstance().putLong2(PrefKeys.lastAppStartInterstitialShownKey, new Date().getTime());
                        }
                    }
                });
                break;
            case "3": //Mobfox

                break;
            case "7":

                break;
            case "9": //Applovin
                showAppLovinInterstitial(context, new Callbacks.Callback<AppLovinInterstitialAdDialog>() {
                    @Override
                    public void onResult(AppLovinInterstitialAdDialog result) {
                        if (result == null || context == null || !MainActivity.isActive) {
                            InterstitialAds.showInterstitialAt(context, ads, index + 1, checkType, checkGlobal);
                            return;
                        }

                        result.show();
                        if (checkType) {
                            PreferenceStore.getInstance().putLong2(PrefKeys.lastApplovinInterstitialShownKey, new Date().getTime());
                        }
                        if (checkGlobal) {
                            PreferenceStore.getInstance().putLong2(PrefKeys.lastAppStartInterstitialShownKey, new Date().getTime());
                        }
                    }
                });
                break;
            default:
                InterstitialAds.showInterstitialAt(context, ads, index + 1, checkType, checkGlobal);
                break;
        }

    }

    /**
     * Compares the current time with the last-shown timestamp saved for that network. For example,
     * a last show at 1,000,000 ms with a 240,000 ms cooldown passes from 1,240,000 ms on. Unknown
     * codes return false, so a checkType waterfall skips them and showFirstAvailable never picks
     * them.
     */
    static boolean hasTypeCooldownPassed(final Context context, final String type) {

        Date now = new Date();
        switch (type) {
            case "1": //Millennial
                long lastMillennialShownTimeStamp = PreferenceStore.getInstance().getLong(PrefKeys.lastMillmediaInterstitialShownKey);
                return now.getTime() - lastMillennialShownTimeStamp >= AdTiming.getCooldownMillis();
            case "2": //Smaato
                long lastSmaatoShownTimeStamp = PreferenceStore.getInstance().getLong(PrefKeys.lastSmaatoInterstitialShownKey);
                return now.getTime() - lastSmaatoShownTimeStamp >= AdTiming.getCooldownMillis();
            case "3": //Mobfox
                long lastMobfoxShownTimeStamp = PreferenceStore.getInstance().getLong(PrefKeys.lastMobfoxInterstitialShownKey);
                return now.getTime() - lastMobfoxShownTimeStamp >= AdTiming.getCooldownMillis();
            case "7":
                long lastStartappShownTimeStamp = PreferenceStore.getInstance().getLong(PrefKeys.lastStartappInterstitialShownKey);
                return now.getTime() - lastStartappShownTimeStamp >= AdTiming.getCooldownMillis();
            case "9": //Applovin
                long lastApplovinShownTimeStamp = PreferenceStore.getInstance().getLong(PrefKeys.lastApplovinInterstitialShownKey);
                return now.getTime() - lastApplovinShownTimeStamp >= AdTiming.getCooldownMillis();
            default:
                return false;
        }
    }

    /**
     * Applies the same comparison to lastAppStartInterstitialShownKey, which every successful show
     * writes when checkGlobal is on.
     */
    static boolean hasGlobalCooldownPassed(final Context context) {
        Date now = new Date();
        long lastShownTimeStamp = PreferenceStore.getInstance().getLong(PrefKeys.lastAppStartInterstitialShownKey);
        return now.getTime() - lastShownTimeStamp >= AdTiming.getCooldownMillis();
    }


    /**
     * Creates a Millennial interstitial for AdsManager.interstitialMillennialId and loads it. The
     * callback receives the ad on load, or null on load failure. An exception during setup is
     * logged and the callback is never called, so a waterfall waiting on it goes no further.
     */
    public static void loadMillennialInterstitial(final Context context, final Callbacks.Callback<InterstitialAd> callback) {
        try {
            // Guards against the callback being delivered more than once.
            final boolean[] done = {false};
            InterstitialAd millennialInterstitial = InterstitialAd.createInstance(AdsManager.interstitialMillennialId);
            millennialInterstitial.setListener(new InterstitialAd.InterstitialListener() {
                @Override
                public void onLoaded(InterstitialAd interstitialAd) {
                    if (!done[0]) {
                        done[0] = true;
                        callback.onResult(interstitialAd);
                    }
                }

                @Override
                public void onLoadFailed(InterstitialAd interstitialAd, InterstitialAd.InterstitialErrorStatus interstitialErrorStatus) {
                    if (!done[0]) {
                        done[0] = true;
                        callback.onResult(null);
                    }
                }

                @Override
                public void onShowFailed(InterstitialAd interstitialAd, InterstitialAd.InterstitialErrorStatus interstitialErrorStatus) {

                }

                @Override
                public void onClicked(InterstitialAd interstitialAd) {

                }

                @Override
                public void onAdLeftApplication(InterstitialAd interstitialAd) {

                }

                @Override
                public void onClosed(InterstitialAd interstitialAd) {

                }

                @Override
                public void onExpired(InterstitialAd interstitialAd) {

                }

                @Override
                public void onShown(InterstitialAd interstitialAd) {

                }
            });
            millennialInterstitial.load(context, null);
        } catch (Exception e){
            ErrorLogger.log(e);
        }
    }

    /**
     * Requests interstitialSmaatoId and reports the loaded ad, or null, to the callback once. The
     * one-element array lets the anonymous listener change the flag, because captured locals must
     * be effectively final. Setup exceptions are logged and produce no callback.
     */
    public static void loadSmaatoInterstitial(final Context context, final Callbacks.Callback<com.smaato.sdk.interstitial.InterstitialAd> callback) {
        try {
            final boolean[] done = {false};
            EventListener eventListener = new EventListener() {
                @Override
                public void onAdLoaded(@NonNull com.smaato.sdk.interstitial.InterstitialAd interstitialAd) {
                    if (!done[0]) {
                        done[0] = true;
                        callback.onResult(interstitialAd);
                    }
                }

                @Override
                public void onAdFailedToLoad(@NonNull InterstitialRequestError interstitialRequestError) {
                    if (!done[0]) {
                        done[0] = true;
                        callback.onResult(null);
                    }
                }

                @Override
                public void onAdImpression(@NonNull com.smaato.sdk.interstitial.InterstitialAd interstitialAd) {

                }

                @Override
                public void onAdOpened(@NonNull com.smaato.sdk.interstitial.InterstitialAd interstitialAd) {

                }

                @Override
                public void onAdClicked(@NonNull com.smaato.sdk.interstitial.InterstitialAd interstitialAd) {

                }

                @Override
                public void onAdClosed(@NonNull com.smaato.sdk.interstitial.InterstitialAd interstitialAd) {

                }

                @Override
                public void onAdTTLExpired(@NonNull com.smaato.sdk.interstitial.InterstitialAd interstitialAd) {

                }

                @Override
                public void onAdError(@NonNull com.smaato.sdk.interstitial.InterstitialAd interstitialAd, @NonNull InterstitialError interstitialError) {

                }
            };

            Interstitial.loadAd(AdsManager.interstitialSmaatoId, eventListener);
        } catch (Exception e){
            ErrorLogger.log(e);
        }
    }

    /**
     * Builds an AppLovin interstitial dialog from the SDK instance for context and calls show() on
     * it at once. The load listener then passes that same dialog to the callback on adReceived, or
     * null on failedToReceiveAd, and only once. The display, click and video listeners have empty
     * bodies. Setup exceptions are logged and produce no callback.
     */
    public static void showAppLovinInterstitial(final Context context, final Callbacks.Callback<AppLovinInterstitialAdDialog> callback) {
        try {
            final boolean[] done = {false};
            final AppLovinInterstitialAdDialog appLovinInterstitialAdDialog = AppLovinInterstitialAd.create(AppLovinSdk.getInstance(context), context);
            appLovinInterstitialAdDialog.setAdLoadListener(new AppLovinAdLoadListener() {
                @Override
                public void adReceived(AppLovinAd ad) {
                    if (!done[0]) {
                        done[0] = true;
                        callback.onResult(appLovinInterstitialAdDialog);
                    }
                }

                @Override
                public void failedToReceiveAd(int errorCode) {
                    if (!done[0]) {
                        done[0] = true;
                        callback.onResult(null);
                    }
                }
            });
            appLovinInterstitialAdDialog.setAdDisplayListener(new AppLovinAdDisplayListener() {
                @Override
                public void adDisplayed(AppLovinAd ad) {

                }

                @Override
                public void adHidden(AppLovinAd ad) {

                }
            });
            appLovinInterstitialAdDialog.setAdClickListener(new AppLovinAdClickListener() {
                @Override
                public void adClicked(AppLovinAd ad) {

                }
            });
            appLovinInterstitialAdDialog.setAdVideoPlaybackListener(new AppLovinAdVideoPlaybackListener() {
                @Override
                public void videoPlaybackBegan(AppLovinAd ad) {

                }

                @Override
                public void videoPlaybackEnded(AppLovinAd ad, double percentViewed, boolean fullyWatched) {

                }
            });
            appLovinInterstitialAdDialog.show();
        } catch (Exception e){
            ErrorLogger.log(e);
        }
    }
}
