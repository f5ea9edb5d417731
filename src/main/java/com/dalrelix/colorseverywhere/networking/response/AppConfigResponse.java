/*
 * Gson fills the private fields by reflection, and the rest of the app reads them through the
 * getters. No setter exists, so a parsed object keeps its values, and fresh values need a new
 * parse. Each string field and its int partner, such as cacheFlag and cacheFlagAlt, or
 * overAgeSwitchValue and overAgeSwitchAlt, is read independently under its own key, so the two can
 * disagree. Renaming a field changes the key it is read from, and the old key is then ignored
 * without any error.
 */
package com.dalrelix.colorseverywhere.networking.response;

import com.dalrelix.colorseverywhere.networking.api.response.AdKeyEntry;

import java.util.List;

/**
 * Gson model of the app config. The JSON keys are the field names below, e.g. "specialCheck",
 * "adsOrderL", "adsOrderList". A missing key leaves a String or a list null and an int 0.
 */
public class AppConfigResponse {
    /**
     * Text values are kept exactly as sent. Nothing in this class trims, decodes, splits or checks
     * them, so any parsing of flags, order strings, keys or URLs is up to the reader. Any of these
     * getters can return null.
     */
    private String specialCheck;
    private String specialLink;
    private String specialTarget;
    private String playStoreFlag;
    private String youtubeFlag;
    private String youtubeUrl1;
    private String youtubeUrl2;
    private String youtubeKeyValue;
    private String adsOrders;
    private String splashOrder;
    private String innerOrder;
    private String exitOrder;
    private String interstitialOrder;
    private String linkUrl1;
    private String linkUrl2;
    private String promoUrl1;
    private String promoUrl2;
    private String cacheFlag;
    private String backgroundPlayFlag;
    private String extractor;
    private String overAgeSwitchValue;
    private String storeUrlValue;
    private String jsSignatureVersion;
    private String adsFlagA;
    private String adsFlagB;
    private String adsFlagC;
    private String v3DevKey;
    private String v3SearchKey;
    private String clientId;
    private String clientSecret;
    private String searchType;
    private String urlExtractorValue;
    private String segmentedArrayValue;
    private String loginType;
    private String customStr1;
    private String customStr2;
    private String customStr3;
    private String customStr4;
    /**
     * Like the other string keys, this one is independent: if it is missing, only its own getter
     * returns null and every other field keeps its value.
     */
    private String signatureUserAgentValue;
    private String valueOne;
    private String valueTwo;
    private String valueThree;
    private String valueFour;
    private String valueFive;
    /**
     * The player values are separate keys with no link to each other. A config that sends only
     * some of them leaves the rest null, so a reader that needs the whole set must check each one.
     */
    private String playerUrl;
    private String playerJsInterface;
    private String playerLoadVideo;
    private String playerSeekTo;
    private String playerPlayVideo;
    private String playerPauseVideo;
    private String playerStopVideo;
    private String playerSetQuality;
    /**
     * For these int fields, Gson also accepts a number sent as a JSON string such as "3". A value
     * that is not a number makes the whole parse fail instead of leaving the field at 0, so one
     * bad key loses the entire config.
     */
    private int adsOrderL;
    private int decryptionKeyVersion;
    private int backgroundPlayFlagAlt;
    private int cacheFlagAlt;
    private int overAgeSwitchAlt;
    private int adsOrderMValue;
    private int adsOrderNValue;
    private int adsOrderOValue;
    private int lyricsModeValue;
    private int adsBannerFlag;
    private int v3SearchKeyAlt;
    private int customFlag;
    private int minSongsBeforeSplash;
    private int minVersionCode;
    /**
     * Gson reads the element type from this field's declared generic type and builds one
     * AdsOrderEntry for each array element. A missing key or a JSON null leaves the list null, not
     * empty, so a reader should check for null before looping over it.
     */
    private List<AdsOrderEntry> adsOrderList;
    private List<AdKeyEntry> mobfoxKeys;
    /**
     * This list holds plain strings. A number element is turned into its text, but an object or
     * array element makes parsing fail.
     */
    private List<String> adsList;
    /**
     * This int field sits between the lists but behaves like the other int fields: it defaults to
     * 0 when absent and fails the parse when the value is not a number.
     */
    private int interstitialMinSongs;
    /**
     * Each element keeps event, active and limit as text, so a reader must parse limit before
     * comparing it with a count.
     */
    private List<InterstitialEventCount> interstitialEventCounts;

    /**
     * Every getter returns its field as stored, with no copy, default or fallback.
     */
    public String getSpecialCheck() {
        return specialCheck;
    }

    public String getSpecialLink() {
        return specialLink;
    }

    public String getSpecialTarget() {
        return specialTarget;
    }

    public String getPlayStoreFlag() {
        return playStoreFlag;
    }

    public String getYoutubeFlag() {
        return youtubeFlag;
    }

    public String getYoutubeUrl1() {
        return youtubeUrl1;
    }

    public String getYoutubeUrl2() {
        return youtubeUrl2;
    }

    public String getYoutubeKeyValue() {
        return youtubeKeyValue;
    }

    public String getAdsOrders() {
        return adsOrders;
    }

    public String getSplashOrder() {
        return splashOrder;
    }

    public String getInnerOrder() {
        return innerOrder;
    }

    public String getExitOrder() {
        return exitOrder;
    }

    public String getInterstitialOrder() {
        return interstitialOrder;
    }

    public String getLinkUrl1() {
        return linkUrl1;
    }

    public String getLinkUrl2() {
        return linkUrl2;
    }

    public String getPromoUrl1() {
        return promoUrl1;
    }

    public String getPromoUrl2() {
        return promoUrl2;
    }

    public String getCacheFlag() {
        return cacheFlag;
    }

    public String getBackgroundPlayFlag() {
        return backgroundPlayFlag;
    }

    public String getExtractor() {
        return extractor;
    }

    public String getOverAgeSwitchValue() {
        return overAgeSwitchValue;
    }

    public String getStoreUrlValue() {
        return storeUrlValue;
    }

    public String getJsSignatureVersion() {
        return jsSignatureVersion;
    }

    public String getAdsFlagA() {
        return adsFlagA;
    }

    public String getAdsFlagB() {
        return adsFlagB;
    }

    public String getAdsFlagC() {
        return adsFlagC;
    }

    public String getV3DevKey() {
        return v3DevKey;
    }

    public String getV3SearchKey() {
        return v3SearchKey;
    }

    public String getClientId() {
        return clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public String getSearchType() {
        return searchType;
    }

    public String getUrlExtractorValue() {
        return urlExtractorValue;
    }

    public String getSegmentedArrayValue() {
        return segmentedArrayValue;
    }

    public String getLoginType() {
        return loginType;
    }

    public String getCustomStr1() {
        return customStr1;
    }

    public String getCustomStr2() {
        return customStr2;
    }

    public String getCustomStr3() {
        return customStr3;
    }

    public String getCustomStr4() {
        return customStr4;
    }

    public String getSignatureUserAgentValue() {
        return signatureUserAgentValue;
    }

    public String getValueOne() {
        return valueOne;
    }

    public String getValueTwo() {
        return valueTwo;
    }

    public String getValueThree() {
        return valueThree;
    }

    public String getValueFour() {
        return valueFour;
    }

    public String getValueFive() {
        return valueFive;
    }

    public String getPlayerUrl() {
        return playerUrl;
    }

    public String getPlayerJsInterface() {
        return playerJsInterface;
    }

    public String getPlayerLoadVideo() {
        return playerLoadVideo;
    }

    public String getPlayerSeekTo() {
        return playerSeekTo;
    }

    public String getPlayerPlayVideo() {
        return playerPlayVideo;
    }

    public String getPlayerPauseVideo() {
        return playerPauseVideo;
    }

    public String getPlayerStopVideo() {
        return playerStopVideo;
    }

    public String getPlayerSetQuality() {
        return playerSetQuality;
    }

    /**
     * A 0 from the int getters can mean either that the key was absent or that it was sent as 0.
     * Nothing here tells the two apart.
     */
    public int getAdsOrderL() {
        return adsOrderL;
    }

    public int getDecryptionKeyVersion() {
        return decryptionKeyVersion;
    }

    public int getBackgroundPlayFlagAlt() {
        return backgroundPlayFlagAlt;
    }

    public int getCacheFlagAlt() {
        return cacheFlagAlt;
    }

    public int getOverAgeSwitchAlt() {
        return overAgeSwitchAlt;
    }

    public int getAdsOrderMValue() {
        return adsOrderMValue;
    }

    public int getAdsOrderNValue() {
        return adsOrderNValue;
    }

    public int getAdsOrderOValue() {
        return adsOrderOValue;
    }

    public int getLyricsModeValue() {
        return lyricsModeValue;
    }

    public int getAdsBannerFlag() {
        return adsBannerFlag;
    }

    public int getV3SearchKeyAlt() {
        return v3SearchKeyAlt;
    }

    public int getCustomFlag() {
        return customFlag;
    }

    public int getMinSongsBeforeSplash() {
        return minSongsBeforeSplash;
    }

    public int getMinVersionCode() {
        return minVersionCode;
    }

    /**
     * The list getters return the list object this instance holds. A caller that changes the list
     * therefore changes what every later call sees.
     */
    public List<AdsOrderEntry> getAdsOrderList() {
        return adsOrderList;
    }

    public List<AdKeyEntry> getMobfoxKeys() {
        return mobfoxKeys;
    }

    public List<String> getAdsList() {
        return adsList;
    }

    public int getInterstitialMinSongs() {
        return interstitialMinSongs;
    }

    /**
     * This getter returns null, not an empty list, when the config carries no interstitial events.
     */
    public List<InterstitialEventCount> getInterstitialEventCounts() {
        return interstitialEventCounts;
    }
}
