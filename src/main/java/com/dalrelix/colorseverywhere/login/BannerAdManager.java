/*
 * Detects whether an ad-blocking app from a given list is installed, and only then loads a banner
 * whose outcome is watched. showFirstBanner takes the first installed package from the list, and
 * showBanner requests a banner for it. A load failure goes to trackAdBlockerUsage, which stores a
 * first-seen time in PreferenceStore under ADBLOCK_START_DATE and later raises adBlockDetected. A
 * successful load instead asks GuiManager to show the ad area.
 */
package com.dalrelix.colorseverywhere.login;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.dalrelix.colorseverywhere.util.AppUtils;
import com.smaato.sdk.banner.ad.BannerAdSize;
import com.smaato.sdk.banner.widget.BannerError;
import com.smaato.sdk.banner.widget.BannerView;

import java.util.List;

public class BannerAdManager {

    private static BannerAdManager instance;
    /**
     * History count below which a failed banner load is not tracked at all; with 14 watched videos
     * nothing is recorded.
     */
    private static final int MINIMUM_VIDEOS = 15;
    private boolean adBlockDetected=false;

    public static BannerAdManager getInstance() {
        if (instance == null) {
            instance = new BannerAdManager();
        }
        return instance;
    }

    /**
     * Returns without loading anything when no listed package is installed, because the empty
     * result means no match.
     */
    public void showFirstBanner(List<String> adBlockWhitelist) {
        String forLogAppName = findInstalledAdBlocker(adBlockWhitelist);
        if(TextUtils.isEmpty(forLogAppName))
            return;
        showBanner(forLogAppName);
    }

    /**
     * Checks packages in list order and returns the first installed one, or an empty string when
     * none is installed or the list is empty.
     */
    private String findInstalledAdBlocker(List<String> adBlockWhitelist) {
        for (String packageName : adBlockWhitelist)  {
            if (AppUtils.isAppInstalled(GuiManager.getInstance().getActivity(), packageName)) {
                return packageName;
            }
        }
        return "";
    }


    private void showBanner(final String packageName) {

        BannerView bannerView = new BannerView(GuiManager.getInstance().getActivity());
        bannerView.setEventListener(new BannerView.EventListener() {
            @Override
            public void onAdLoaded(@NonNull BannerView bannerView) {
                GuiManager.getInstance().updateAdVisibility(true);
            }

            // Only a failed load feeds the ad-blocker tracking; the other callbacks do nothing.
            @Override
            public void onAdFailedToLoad(@NonNull BannerView bannerView, @NonNull BannerError bannerError) {
                trackAdBlockerUsage(packageName);
            }

            @Override
            public void onAdClicked(@NonNull BannerView bannerView) {

            }

            @Override
            public void onAdImpression(@NonNull BannerView bannerView) {

            }

            @Override
            public void onAdTTLExpired(@NonNull BannerView bannerView) {

            }
        });
        bannerView.loadAd(AdsManager.smaatoAdUnitId, BannerAdSize.XX_LARGE_320x50);
    }

    /**
     * The first qualifying failure sends the analytics event and stores the current time; later
     * failures only compare against that stored time.
     */
    private void trackAdBlockerUsage(String packageName) {
        int videoCount = PlaylistDatabase.getInstance().getHistoryCount();
        if(videoCount< MINIMUM_VIDEOS)
            return;
        if (!PreferenceStore.getInstance().containsKey(PrefKeys.ADBLOCK_START_DATE)) {
            AnalyticsManager.instance.eventCustomWithAttribute("ad_blocker_user_event", "ad_blocker_app", packageName);
            PreferenceStore.getInstance().putLong2(PrefKeys.ADBLOCK_START_DATE, System.currentTimeMillis());
        } else {
            long howLong = PreferenceStore.getInstance().getLong(PrefKeys.ADBLOCK_START_DATE);
            long diff = System.currentTimeMillis() - howLong;
            // Milliseconds divided by 86,400,000 and truncated: 13.9 days gives 13, so the flag
            // waits until 14 full days have passed since the first stored failure.
            int diffInDays = (int) (diff / (1000 * 60 * 60 * 24));
            if(diffInDays< 14)
                return;
            setAdBlockDetected(true);

        }
    }


    public boolean getAdBlockDetected() {
        return adBlockDetected;
    }

    public void setAdBlockDetected(boolean adBlockDetected) {
        this.adBlockDetected = adBlockDetected;
    }


}
