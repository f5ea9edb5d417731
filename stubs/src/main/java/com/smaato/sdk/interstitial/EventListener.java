// Stand-in for the Smaato SDK's interstitial listener (com.smaato.sdk.interstitial.EventListener),
// which no registry serves.
package com.smaato.sdk.interstitial;

/**
 * Interstitial callbacks; the stub loader only ever calls onAdFailedToLoad.
 */
public interface EventListener {
    void onAdLoaded(InterstitialAd interstitialAd);

    void onAdFailedToLoad(InterstitialRequestError interstitialRequestError);

    void onAdImpression(InterstitialAd interstitialAd);

    void onAdOpened(InterstitialAd interstitialAd);

    void onAdClicked(InterstitialAd interstitialAd);

    void onAdClosed(InterstitialAd interstitialAd);

    void onAdTTLExpired(InterstitialAd interstitialAd);

    void onAdError(InterstitialAd interstitialAd, InterstitialError interstitialError);
}
