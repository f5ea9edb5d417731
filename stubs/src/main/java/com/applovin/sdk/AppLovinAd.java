// Stand-in for the AppLovin SDK's ad (com.applovin.sdk.AppLovinAd), which no registry serves.
package com.applovin.sdk;

public interface AppLovinAd {
}
