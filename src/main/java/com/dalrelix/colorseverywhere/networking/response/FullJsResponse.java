/*
 * Gson fills the four string fields from the keys of the same name, and a missing key makes its
 * getter return null. Nothing here decodes jsSignature or jsSignatureUrl, so they must be
 * Base64-decoded before use.
 */
package com.dalrelix.colorseverywhere.networking.response;

/**
 * Gson model of FullJSV2.json. jsSignature and jsSignatureUrl arrive Base64 encoded.
 */
public class FullJsResponse {
    private String jsSignature;
    private String jsSignatureUrl;
    private String youtubeUrl;
    private String youtubeAdultUrl;

    public String getJsSignature() {
        return jsSignature;
    }

    public String getJsSignatureUrl() {
        return jsSignatureUrl;
    }

    public String getYoutubeUrl() {
        return youtubeUrl;
    }

    public String getYoutubeAdultUrl() {
        return youtubeAdultUrl;
    }
}
