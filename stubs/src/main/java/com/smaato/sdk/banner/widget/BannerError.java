// Stand-in for the Smaato SDK's banner error (com.smaato.sdk.banner.widget.BannerError), which no
// registry serves.
package com.smaato.sdk.banner.widget;

public enum BannerError {
    NO_AD_AVAILABLE
}
