// Stand-in for the Smaato SDK's interstitial loader (com.smaato.sdk.interstitial.Interstitial),
// which no registry serves: every load answers "no ad available" on the main thread.
package com.smaato.sdk.interstitial;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class Interstitial {
    public static void loadAd(String adSpaceId, final EventListener eventListener) {
        Log.i("SmaatoSdk", "interstitial request: no fill");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                eventListener.onAdFailedToLoad(new InterstitialRequestError(InterstitialError.NO_AD_AVAILABLE));
            }
        });
    }
}
