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
import com.dalrelix.colorseverywhere.util.ErrorLogger;
import com.millennialmedia.InterstitialAd;
import com.smaato.sdk.interstitial.EventListener;
import com.smaato.sdk.interstitial.Interstitial;
import com.smaato.sdk.interstitial.InterstitialError;
import com.smaato.sdk.interstitial.InterstitialRequestError;

/**
 * Static helpers that each request one interstitial from an ad network and report the outcome
 * through a single callback: the ad object on success, null on failure.
 */
public class InterstitialAds2 {

    /**
     * If creating or loading throws, the error is only logged and the callback is never called, so
     * callers must not wait on it unconditionally.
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

                // Display and interaction events are ignored; only the load outcome reaches the
                // callback.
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
            // The listener is attached before loading starts, so the load result is delivered to
            // it.
            millennialInterstitial.load(context, null);
        } catch (Exception e){
            ErrorLogger.log(e);
        }
    }

    /**
     * Same contract as the Millennial loader. The context parameter is not used here, because
     * loading needs only the ad space id and the listener.
     */
    public static void loadSmaatoInterstitial(final Context context, final Callbacks.Callback<com.smaato.sdk.interstitial.InterstitialAd> callback) {
        try {
            // One-shot guard: whichever of load success or load failure arrives first decides the
            // single callback.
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

                // Errors on an ad that has already loaded are not forwarded; the callback reports
                // only the load outcome.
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
     * The callback receives the dialog when an ad is received, or null on failure. show() is
     * called right away, so the caller does not call show() for this ad. Exceptions are only
     * logged and the callback is then never called.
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
                        // The dialog is passed rather than the received ad, so the caller keeps
                        // the object that displays it.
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
            // Every listener is set before show(), so the load result is delivered to the listener
            // above.
            appLovinInterstitialAdDialog.show();
        } catch (Exception e){
            ErrorLogger.log(e);
        }
    }
}
