/*
 * Runs the app's banner ad slot and holds shared ad configuration. Ad-network identifiers are read
 * into static fields from asset files when the class initializes. initSdks then sets up the
 * AppLovin SDK, the Millennial Media SDK and, optionally, the Smaato SDK, starts
 * InterstitialAdManager and calls showNextAd. showNextAd walks a comma-separated rotation list,
 * which setRotationOrder decodes from Base64, and loads either a Millennial inline ad or a Smaato
 * banner into adFrame. A load failure waits ten seconds, tears the view down and calls showNextAd
 * again for the next entry. Mode accessors and order setters let other classes in the package
 * steer ads.
 */
package com.dalrelix.colorseverywhere.login;

import android.content.res.AssetManager;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.applovin.sdk.AppLovinSdk;
import com.dalrelix.colorseverywhere.R;
import com.dalrelix.colorseverywhere.activities.MainActivity;
import com.dalrelix.colorseverywhere.networking.api.response.AdKeyEntry;
import com.dalrelix.colorseverywhere.util.AndroidUtils;
import com.dalrelix.colorseverywhere.util.ErrorLogger;
import com.millennialmedia.AppInfo;
import com.millennialmedia.InlineAd;
import com.millennialmedia.MMException;
import com.millennialmedia.MMSDK;
import com.smaato.sdk.banner.ad.BannerAdSize;
import com.smaato.sdk.banner.widget.BannerError;
import com.smaato.sdk.banner.widget.BannerView;
import com.smaato.sdk.core.Config;
import com.smaato.sdk.core.SmaatoSdk;
import com.smaato.sdk.core.log.LogLevel;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class AdsManager {
    private static final String TAG = "AdsManager";
    /**
     * Delay in milliseconds (10 s) before a failed banner or inline ad is torn down and the
     * rotation advances. It is used as both the total time and the tick interval of the
     * CountDownTimer, so only onFinish does work.
     */
    private static final int DEFAULT_REFRESH_AFTER_FAILED = 10000;
    private static AdsManager instance;
    /**
     * Rotation entries after Base64 decoding and comma splitting. The field stays null until
     * setRotationOrder runs, and while it is null showNextAd only hides the ad area. It is static,
     * so it outlives any single instance.
     */
    private static String[] rotationOrder;
    private static String[] fallbackOrder;
    private static String[] extraOrder;
    /**
     * These initializers run at class load, and each one calls loadKeyFromAssets, which
     * dereferences MainActivity.appContext. The class must not be touched before that context is
     * set, or initialization throws. A missing asset leaves the field as an empty string.
     */
    public static String fullKey = loadKeyFromAssets("F");
    private static String mmSiteId = loadKeyFromAssets("M");
    private static String mmPlacementId = loadKeyFromAssets("M_P");
    /**
     * Package-visible and mutable, because loadSavedMobfoxKey and updateMobfoxKey replace the
     * asset value with one from preferences or from the server.
     */
    static String mobfoxKey = loadKeyFromAssets("MF");
    static String smaatoPublisherId = loadKeyFromAssets("SMP");
    static String smaatoAdUnitId = loadKeyFromAssets("SMA");
    public static String interstitialSmaatoId = loadKeyFromAssets("I_SMA");
    public static String interstitialMillennialId = loadKeyFromAssets("I_M");
    private InlineAd inlineAd;
    private BannerView bannerView;
    /**
     * Position in rotationOrder of the ad last requested. -1 means none yet, so the first
     * showNextAd call starts at 0.
     */
    private int rotationIndex = -1;
    /**
     * Only the value "1" lets showNextAd load ads. The getters report disabledValue instead of
     * these fields whenever adsEnabled is false.
     */
    private String mode = "1";
    private String secondaryMode = "1";
    private String tertiaryMode = "1";
    public static String enabledValue = "1";
    public static String disabledValue = "0";
    /**
     * Limits SmaatoSdk.init to one call per instance, even if initSdks runs again with true.
     */
    private boolean smaatoInitialized = false;
    public static boolean adsEnabled = true;
    /**
     * Container view looked up by initSdks. loadBanner uses it without a null check, so initSdks
     * must run before the rotation reaches a banner.
     */
    private FrameLayout adFrame;

    /**
     * Creates the single shared instance on the first call. There is no reset, so state such as
     * rotationIndex lasts for the whole process.
     */
    public static AdsManager getInstance() {
        if (instance == null) {
            instance = new AdsManager();
        }
        return instance;
    }


    /**
     * Maps a type code to one fixed asset file, opens it, passes the stream to readKeyFromStream
     * and trims the result. An unknown code matches no case and returns the empty string. An
     * IOException from a missing asset is logged and also yields the empty string.
     */
    private static String loadKeyFromAssets(String type) {
        AssetManager assetManager = MainActivity.appContext.getAssets();
        InputStream open = null;
        String key = "";
        try {
            switch (type) {
                case "AM":
                    open = assetManager.open("ic_launcher_am.png");
                    key = readKeyFromStream(open, type);
                    key = key.trim();
                    break;
                case "MPID":
                    open = assetManager.open("ic_launcher_mpid.png");
                    key = readKeyFromStream(open, type);
                    key = key.trim();
                    break;
                case "MPAK":
                    open = assetManager.open("ic_launcher_mpak.png");
                    key = readKeyFromStream(open, type);
                    key = key.trim();
                    break;
                case "M_P":
                    open = assetManager.open("ic_launcher_m_p.png");
                    key = readKeyFromStream(open, type);
                    key = key.trim();
                    break;
                case "F":
                    open = assetManager.open("ic_launcher_f.png");
                    key = readKeyFromStream(open, type);
                    key = key.trim();
                    break;
                case "SA":
                    open = assetManager.open("ic_launcher_sa.png");
                    key = readKeyFromStream(open, type);
                    key = key.trim();
                    break;
                case "SMP":
                    open = assetManager.open("ic_launcher_sm_pi.png");
                    key = readKeyFromStream(open, type);
                    key = key.trim();
                    break;
                case "SMA":
                    open = assetManager.open("ic_launcher_sm_adi.png");
                    key = readKeyFromStream(open, type);
                    key = key.trim();
                    break;
                case "MF":
                    open = assetManager.open("ic_launcher_mf.png");
                    key = readKeyFromStream(open, type);
                    key = key.trim();
                    break;
                case "M":
                    open = assetManager.open("ic_launcher_m.png");
                    key = readKeyFromStream(open, type);
                    key = key.trim();
                    break;
                case "I":
                    open = assetManager.open("ic_launcher_i.png");
                    key = readKeyFromStream(open, type);
                    key = key.trim();
                    break;
                case "I_SMA":
                    open = assetManager.open("ic_launcher_inter_sma.png");
                    key = readKeyFromStream(open, type);
                    key = key.trim();
                    break;
                case "I_M":
                    open = assetManager.open("ic_launcher_inter_m.png");
                    key = readKeyFromStream(open, type);
                    key = key.trim();
                    break;
                case "I_MF":
                    open = assetManager.open("ic_launcher_inter_mf.png");
                    key = readKeyFromStream(open, type);
                    key = key.trim();
                    break;
            }
        } catch (IOException e) {
            ErrorLogger.logException(e);
        }
        return key;
    }

    /**
     * Picks a byte count per type code and hands the stream to AndroidUtils.readLastBytes; for
     * example, "SMA" asks for 8 and "I_M" for 16. The cases must match those in loadKeyFromAssets,
     * because an unmatched code returns the empty string.
     */
    private static String readKeyFromStream(InputStream open, String type) {
        String key = "";
        switch (type) {
            case "AM":
                key = AndroidUtils.readLastBytes(open, 32);
                break;
            case "MPID":
                key = AndroidUtils.readLastBytes(open, 7);
                break;
            case "MPAK":
                key = AndroidUtils.readLastBytes(open, 32);
                break;
            case "M_P":
                key = AndroidUtils.readLastBytes(open, 20);
                break;
            case "F":
                key = AndroidUtils.readLastBytes(open, 20);
                break;
            case "SA":
                key = AndroidUtils.readLastBytes(open, 9);
                break;
            case "SMP":
                key = AndroidUtils.readLastBytes(open, 9);
                break;
            case "SMA":
                key = AndroidUtils.readLastBytes(open, 8);
                break;
            case "MF":
                key = AndroidUtils.readLastBytes(open, 32);
                break;
            case "M":
                key = AndroidUtils.readLastBytes(open, 32);
                break;
            case "I":
                key = AndroidUtils.readLastBytes(open, 32);
                break;
            case "I_SMA":
                key = AndroidUtils.readLastBytes(open, 9);
                break;
            case "I_M":
                key = AndroidUtils.readLastBytes(open, 16);
                break;
            case "I_MF":
                key = AndroidUtils.readLastBytes(open, 32);
                break;
        }
        return key;
    }

    /**
     * Sets up the ad SDKs and starts both ad flows. adFrame must be looked up before showNextAd,
     * which may add a banner view to it. Any exception is logged and skips the remaining steps, so
     * an early SDK failure means no ad is requested. A repeat call re-runs AppLovin init and
     * advances the rotation by one.
     */
    public void initSdks(boolean initSmaato) {
        try {
            adFrame = ((FrameLayout) GuiManager.getInstance().getActivity().findViewById(R.id.adFrame));

            AppLovinSdk.initializeSdk(GuiManager.getInstance().getActivity().getApplication());

            // Initialize the Millennial Media SDK.
            if (!MMSDK.isInitialized()) {
                MMSDK.initialize(GuiManager.getInstance().getActivity().getApplication());

                AppInfo appInfo = new AppInfo();
                appInfo.setSiteId(mmSiteId);
                MMSDK.setAppInfo(appInfo);
            }

            if (initSmaato && !smaatoInitialized) {
                // Logs only errors and allows plain HTTP ad traffic.
                Config config = Config.builder()
                        .setLogLevel(LogLevel.ERROR)
                        .setHttpsOnly(false)
                        .build();

                SmaatoSdk.init(GuiManager.getInstance().getActivity().getApplication(), config, smaatoPublisherId);
                SmaatoSdk.setGPSEnabled(true);
                smaatoInitialized = true;
            }

            InterstitialAdManager.getInstance().start();
            showNextAd();
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Restores a key that updateMobfoxKey saved earlier. An empty or absent stored value leaves
     * the asset-loaded mobfoxKey as it is.
     */
    void loadSavedMobfoxKey() {
        String s = PreferenceStore.getInstance().getStringWithDefault("mobfox_prefs_key", "");
        if (!TextUtils.isEmpty(s)) {
            mobfoxKey = s;
        }
    }

    /**
     * Scans server-provided entries for key "3". Each match replaces mobfoxKey and persists it
     * under "mobfox_prefs_key", so loadSavedMobfoxKey can restore it later, and with several
     * matches the last one wins. A null list is ignored. An entry whose getKey returns null
     * throws, which is logged and ends the scan.
     */
    void updateMobfoxKey(final List<AdKeyEntry> adKeyEntries) {
        if (adKeyEntries == null) {
            return;
        }
        try {
            for (final AdKeyEntry adKeyEntry : adKeyEntries) {
                if (adKeyEntry.getKey().equals("3")) {
                    mobfoxKey = adKeyEntry.getValue();
                    PreferenceStore.getInstance().putString2("mobfox_prefs_key", adKeyEntry.getValue());
                }
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Advances the rotation one step and loads the type found there: "1" loads a Millennial inline
     * ad and "2" loads a Smaato banner. Any other entry loads nothing and schedules no retry. The
     * index wraps: with ["1","2"], successive calls use indexes 0, 1, 0, giving inline, banner,
     * inline. When ads are off, no order is set or mode is not "1", the ad area is hidden instead.
     */
    public void showNextAd() {
        boolean b = adsEnabled && rotationOrder != null && mode.equals("1");
        if (b) {
            if (rotationIndex == -1) {
                rotationIndex = 0;
            } else if (rotationIndex < rotationOrder.length - 1) {
                rotationIndex++;
            } else {
                rotationIndex = 0;
            }
            String currentType = rotationOrder[rotationIndex];
            switch (currentType) {
                case "1":
                    loadInlineAd();
                    break;
                case "2":
                    loadBanner();
                    break;
                default:
                    break;
            }
        } else {
            GuiManager.getInstance().updateAdVisibility(false);
        }
    }

    /**
     * Creates a new BannerView, replaces adFrame's content with it and requests a 320x50 ad for
     * smaatoAdUnitId. A successful load only shows the ad area and does not advance the rotation.
     * A failure hides the area and schedules the next rotation step.
     */
    private void loadBanner() {
        bannerView = new BannerView(GuiManager.getInstance().getActivity());
        bannerView.setEventListener(new BannerView.EventListener() {
            @Override
            public void onAdLoaded(@NonNull BannerView bannerView) {
                GuiManager.getInstance().updateAdVisibility(true);
            }

            @Override
            public void onAdFailedToLoad(@NonNull BannerView view, @NonNull BannerError bannerError) {
                // Moved to the UI thread so that the visibility change, the view removal and the
                // CountDownTimer's handler all run on the main looper.
                GuiManager.getInstance().getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        GuiManager.getInstance().updateAdVisibility(false);
                        new CountDownTimer(DEFAULT_REFRESH_AFTER_FAILED, DEFAULT_REFRESH_AFTER_FAILED) {
                            @Override
                            public void onTick(long millisUntilFinished) {
                            }

                            @Override
                            public void onFinish() {
                                try {
                                    // Detaches and destroys the failed banner and clears the
                                    // field, so the next loadBanner starts from a new view. Errors
                                    // here are logged, but showNextAd still runs.
                                    if (bannerView != null) {
                                        adFrame.removeView(bannerView);
                                        bannerView.setEventListener(null);
                                        bannerView.destroy();
                                        bannerView = null;
                                    }
                                } catch (Exception ex) {
                                    ErrorLogger.logException(ex);
                                }
                                showNextAd();
                            }
                        }.start();

                    }
                });
            }

            @Override
            public void onAdImpression(@NonNull BannerView bannerView) {

            }

            @Override
            public void onAdClicked(@NonNull BannerView bannerView) {

            }

            @Override
            public void onAdTTLExpired(@NonNull BannerView bannerView) {

            }
        });
        // adFrame holds one ad at a time, so any earlier inline ad or banner is removed before the
        // new banner is added.
        if (adFrame.getChildCount() > 0) {
            adFrame.removeAllViews();
        }
        adFrame.addView(bannerView);
        bannerView.loadAd(smaatoAdUnitId, BannerAdSize.XX_LARGE_320x50);
    }

    /**
     * Replaces adFrame's content with a banner-sized Millennial inline ad for mmPlacementId and
     * requests it. The SDK is told to refresh every 30000 ms (30 s) on its own, so success never
     * calls showNextAd. Only a failure hides the area and, 10 s later, clears the frame and moves
     * to the next entry. An MMException during setup is only logged, and no next step is
     * scheduled.
     */
    private void loadInlineAd() {
        try {
            if (adFrame != null && adFrame.getChildCount() > 0) {
                adFrame.removeAllViews();
            }
            inlineAd = InlineAd.createInstance(mmPlacementId, adFrame);

            InlineAd.InlineAdMetadata inlineAdMetadata = new InlineAd.InlineAdMetadata()
                    .setAdSize(InlineAd.AdSize.BANNER);

            inlineAd.setListener(new InlineAd.InlineListener() {
                @Override
                public void onRequestSucceeded(InlineAd inlineAd) {
                    // Posted to the UI thread so the view change runs there, whatever thread the
                    // SDK calls back on.
                    GuiManager.getInstance().getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            GuiManager.getInstance().updateAdVisibility(true);
                        }
                    });
                }

                @Override
                public void onRequestFailed(InlineAd ad, final InlineAd.InlineErrorStatus inlineErrorStatus) {
                    GuiManager.getInstance().getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            GuiManager.getInstance().updateAdVisibility(false);
                            new CountDownTimer(DEFAULT_REFRESH_AFTER_FAILED, DEFAULT_REFRESH_AFTER_FAILED) {
                                @Override
                                public void onTick(long millisUntilFinished) {
                                }

                                @Override
                                public void onFinish() {
                                    try {
                                        // Skips teardown when inlineAd was already cleared.
                                        // showNextAd runs either way.
                                        if (inlineAd != null) {
                                            adFrame.removeAllViews();
                                            inlineAd.setListener(null);
                                            inlineAd = null;
                                        }
                                    } catch (Exception ex) {
                                        ErrorLogger.logException(ex);
                                    }
                                    showNextAd();
                                }
                            }.start();

                        }
                    });
                }

                @Override
                public void onClicked(InlineAd inlineAd) {

                }

                @Override
                public void onResize(InlineAd inlineAd, int i, int i1) {

                }

                @Override
                public void onResized(InlineAd inlineAd, int i, int i1, boolean b) {

                }

                @Override
                public void onExpanded(InlineAd inlineAd) {

                }

                @Override
                public void onCollapsed(InlineAd inlineAd) {

                }

                @Override
                public void onAdLeftApplication(InlineAd inlineAd) {

                }
            });

            inlineAd.setRefreshInterval(30000);
            inlineAd.request(inlineAdMetadata);
        } catch (MMException e) {
            ErrorLogger.logException(e);
        }
    }

    public String[] getRotationOrder() {
        return rotationOrder;
    }

    /**
     * Base64-decodes the argument, builds a string with the platform default charset and splits it
     * on commas, so decoded text "1,2" becomes ["1","2"]. Malformed Base64 makes Base64.decode
     * throw IllegalArgumentException, which is not caught here. The new list is used from the next
     * showNextAd on, and rotationIndex is kept.
     */
    public void setRotationOrder(String rotationOrder64) {
        byte[] bytes = Base64.decode(rotationOrder64, Base64.DEFAULT);
        String rotationOrder = new String(bytes);
        AdsManager.rotationOrder = rotationOrder.split(",");
    }

    /**
     * Uses the same decode-and-split as setRotationOrder and stores the result in fallbackOrder.
     */
    void setFallbackOrder(final String fallbackOrder64) {
        byte[] bytes = Base64.decode(fallbackOrder64, Base64.DEFAULT);
        String fallbackOrder = new String(bytes);
        AdsManager.fallbackOrder = fallbackOrder.split(",");
    }

    /**
     * Uses the same decode-and-split and stores the result in extraOrder.
     */
    void setExtraOrder(final String extraOrder64) {
        byte[] bytes = Base64.decode(extraOrder64, Base64.DEFAULT);
        String extraOrder1 = new String(bytes);
        AdsManager.extraOrder = extraOrder1.split(",");
    }

    /**
     * Decodes and splits in the same way, then hands the list to AdsExitManager.setAdOrder instead
     * of keeping it here.
     */
    void applyOrderToB(final String applyOrderBase64) {
        byte[] bytes = Base64.decode(applyOrderBase64, Base64.DEFAULT);
        String mOrderB = new String(bytes);
        String[] splitArray = mOrderB.split(",");
        AdsExitManager.getInstance().setAdOrder(splitArray);
    }

    /**
     * Decodes and splits in the same way, with the list going to
     * InterstitialAdManager.setAdSequence.
     */
    void applyOrderToC(final String applyOrderBase64) {
        byte[] bytes = Base64.decode(applyOrderBase64, Base64.DEFAULT);
        String mOrderC = new String(bytes);

        String[] splitArray = mOrderC.split(",");

        InterstitialAdManager.getInstance().setAdSequence(splitArray);
    }

    /**
     * Returns disabledValue ("0") whenever adsEnabled is false, whatever mode is stored. Otherwise
     * it returns the last value set, "1" by default.
     */
    public String getMode() {
        if (!adsEnabled) {
            return disabledValue;
        }
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    /**
     * Masked by adsEnabled in the same way as getMode.
     */
    public String getSecondaryMode() {
        if (!adsEnabled) {
            return disabledValue;
        }
        return secondaryMode;
    }

    public void setSecondaryMode(String secondaryMode) {
        this.secondaryMode = secondaryMode;
    }

    /**
     * Masked by adsEnabled in the same way as getMode.
     */
    String getTertiaryMode() {
        if (!adsEnabled) {
            return disabledValue;
        }
        return tertiaryMode;
    }

    public void setTertiaryMode(String tertiaryMode) {
        this.tertiaryMode = tertiaryMode;
    }

    public FrameLayout getAdFrame() {
        return adFrame;
    }

    /**
     * Empties the container and hides it with GONE, and does nothing if initSdks has not found
     * adFrame yet. It leaves inlineAd, bannerView and any pending failure timer untouched, and
     * that timer can still call showNextAd later.
     */
    public void clearAdFrame() {
        if (adFrame != null) {
            adFrame.removeAllViews();
            adFrame.setVisibility(View.GONE);
        }
    }
}
