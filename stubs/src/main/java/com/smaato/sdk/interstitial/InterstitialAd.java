// Stand-in for the Smaato SDK's loaded interstitial (com.smaato.sdk.interstitial.InterstitialAd),
// which no registry serves. The stand-in loader never delivers one, so it is never available.
package com.smaato.sdk.interstitial;

import android.app.Activity;

public class InterstitialAd {
    public boolean isAvailableForPresentation() {
        return false;
    }

    // Nothing is available, so nothing is shown.
    public void showAd(Activity activity) {
    }
}
