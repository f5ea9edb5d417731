// Stand-in for the AppLovin SDK's video listener (com.applovin.sdk.AppLovinAdVideoPlaybackListener),
// which no registry serves.
package com.applovin.sdk;

public interface AppLovinAdVideoPlaybackListener {
    void videoPlaybackBegan(AppLovinAd ad);

    void videoPlaybackEnded(AppLovinAd ad, double percentViewed, boolean fullyWatched);
}
