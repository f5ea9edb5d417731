// Stand-in for the Smaato SDK's interstitial error (com.smaato.sdk.interstitial.InterstitialError),
// which no registry serves.
package com.smaato.sdk.interstitial;

public enum InterstitialError {
    NO_AD_AVAILABLE
}
