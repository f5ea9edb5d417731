// Stand-in for the Smaato SDK's failed interstitial request
// (com.smaato.sdk.interstitial.InterstitialRequestError), which no registry serves.
package com.smaato.sdk.interstitial;

public class InterstitialRequestError {
    private final InterstitialError interstitialError;

    public InterstitialRequestError(InterstitialError interstitialError) {
        this.interstitialError = interstitialError;
    }

    public InterstitialError getInterstitialError() {
        return interstitialError;
    }
}
