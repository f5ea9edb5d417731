// Stand-in for the Smaato SDK's banner size (com.smaato.sdk.banner.ad.BannerAdSize), which no
// registry serves.
package com.smaato.sdk.banner.ad;

public enum BannerAdSize {
    XX_LARGE_320x50
}
