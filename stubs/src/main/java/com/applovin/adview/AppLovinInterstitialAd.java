// Stand-in for the AppLovin SDK's interstitial factory (com.applovin.adview.AppLovinInterstitialAd),
// which no registry serves.
package com.applovin.adview;

import android.content.Context;

import com.applovin.sdk.AppLovinSdk;

public class AppLovinInterstitialAd {
    public static AppLovinInterstitialAdDialog create(AppLovinSdk sdk, Context context) {
        return new AppLovinInterstitialAdDialog();
    }
}
