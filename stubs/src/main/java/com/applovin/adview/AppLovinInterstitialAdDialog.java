// Stand-in for the AppLovin SDK's interstitial dialog (com.applovin.adview.AppLovinInterstitialAdDialog),
// which no registry serves: show() answers "no fill" to the load listener on the main thread; no ad
// is fetched, so the display, click and video listeners are never called.
package com.applovin.adview;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;

public class AppLovinInterstitialAdDialog {
    // AppLovinErrorCodes.NO_FILL
    private static final int NO_FILL = 204;
    private AppLovinAdLoadListener adLoadListener;

    public void setAdLoadListener(AppLovinAdLoadListener adLoadListener) {
        this.adLoadListener = adLoadListener;
    }

    public void setAdDisplayListener(AppLovinAdDisplayListener adDisplayListener) {
    }

    public void setAdClickListener(AppLovinAdClickListener adClickListener) {
    }

    public void setAdVideoPlaybackListener(AppLovinAdVideoPlaybackListener adVideoPlaybackListener) {
    }

    public void show() {
        Log.i("AppLovinSdk", "interstitial request: no fill");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adLoadListener != null) {
                    adLoadListener.failedToReceiveAd(NO_FILL);
                }
            }
        });
    }
}
