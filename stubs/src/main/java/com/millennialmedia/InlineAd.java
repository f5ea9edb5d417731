// Stand-in for the Millennial Media SDK's inline ad (com.millennialmedia.InlineAd), which no registry
// serves: every request answers "load failed" on the main thread; nothing is fetched, shown or
// refreshed.
package com.millennialmedia;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;

/**
 * Each instance keeps only its listener: createInstance ignores the placement and container and
 * never throws, and request ignores its metadata, posting onRequestFailed with LOAD_FAILED only if
 * a listener is set when the post runs.
 */
public class InlineAd {
    private InlineListener listener;

    private InlineAd() {
    }

    public static InlineAd createInstance(String placementId, ViewGroup adContainer) throws MMException {
        return new InlineAd();
    }

    public void setListener(InlineListener listener) {
        this.listener = listener;
    }

    // No ad is ever shown, so there is nothing to refresh.
    public void setRefreshInterval(int refreshInterval) {
    }

    public void request(InlineAdMetadata inlineAdMetadata) {
        Log.i("MMSDK", "inline request: no fill");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onRequestFailed(InlineAd.this, new InlineErrorStatus(InlineErrorStatus.LOAD_FAILED));
                }
            }
        });
    }

    public static class AdSize {
        public static final AdSize BANNER = new AdSize(320, 50);

        public final int width;
        public final int height;

        public AdSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    public static class InlineAdMetadata {
        private AdSize adSize;

        public InlineAdMetadata setAdSize(AdSize adSize) {
            this.adSize = adSize;
            return this;
        }
    }

    public static class InlineErrorStatus {
        public static final int LOAD_FAILED = 5;

        private final int errorCode;

        public InlineErrorStatus(int errorCode) {
            this.errorCode = errorCode;
        }

        public int getErrorCode() {
            return errorCode;
        }
    }

    public interface InlineListener {
        void onRequestSucceeded(InlineAd inlineAd);

        void onRequestFailed(InlineAd inlineAd, InlineErrorStatus errorStatus);

        void onClicked(InlineAd inlineAd);

        void onResize(InlineAd inlineAd, int width, int height);

        void onResized(InlineAd inlineAd, int width, int height, boolean toOriginalSize);

        void onExpanded(InlineAd inlineAd);

        void onCollapsed(InlineAd inlineAd);

        void onAdLeftApplication(InlineAd inlineAd);
    }
}
