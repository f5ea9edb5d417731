// Stand-in for the Millennial Media SDK's interstitial (com.millennialmedia.InterstitialAd), which no
// registry serves: every load answers "load failed" on the main thread, so it is never ready and
// there is nothing to show.
package com.millennialmedia;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Each instance keeps only its listener and ignores placement, context and metadata: load posts
 * onLoadFailed with LOAD_FAILED if a listener is set when it runs, isReady is always false, and
 * show always throws MMException.
 */
public class InterstitialAd {
    private InterstitialListener listener;

    private InterstitialAd() {
    }

    public static InterstitialAd createInstance(String placementId) {
        return new InterstitialAd();
    }

    public void setListener(InterstitialListener listener) {
        this.listener = listener;
    }

    public void load(Context context, InterstitialAdMetadata interstitialAdMetadata) {
        Log.i("MMSDK", "interstitial request: no fill");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onLoadFailed(InterstitialAd.this, new InterstitialErrorStatus(InterstitialErrorStatus.LOAD_FAILED));
                }
            }
        });
    }

    public boolean isReady() {
        return false;
    }

    public void show(Context context) throws MMException {
        throw new MMException("Unable to show interstitial, no ad is loaded");
    }

    public static class InterstitialAdMetadata {
    }

    public static class InterstitialErrorStatus {
        public static final int LOAD_FAILED = 5;

        private final int errorCode;

        public InterstitialErrorStatus(int errorCode) {
            this.errorCode = errorCode;
        }

        public int getErrorCode() {
            return errorCode;
        }
    }

    public interface InterstitialListener {
        void onLoaded(InterstitialAd interstitialAd);

        void onLoadFailed(InterstitialAd interstitialAd, InterstitialErrorStatus errorStatus);

        void onShown(InterstitialAd interstitialAd);

        void onShowFailed(InterstitialAd interstitialAd, InterstitialErrorStatus errorStatus);

        void onClicked(InterstitialAd interstitialAd);

        void onClosed(InterstitialAd interstitialAd);

        void onAdLeftApplication(InterstitialAd interstitialAd);

        void onExpired(InterstitialAd interstitialAd);
    }
}
