// Stand-in for Google's User Messaging Platform consent information
// (com.google.android.ump.ConsentInformation), which no registry serves: an update succeeds at once
// and finds consent not required and no form available; reset() clears it.
package com.google.android.ump;

import android.app.Activity;

public class ConsentInformation {
    // ConsentInformation.ConsentStatus values
    private static final int UNKNOWN = 0;
    private static final int NOT_REQUIRED = 1;

    private int consentStatus = UNKNOWN;

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                         OnConsentInfoUpdateSuccessListener successListener,
                                         OnConsentInfoUpdateFailureListener failureListener) {
        consentStatus = NOT_REQUIRED;
        successListener.onConsentInfoUpdateSuccess();
    }

    public int getConsentStatus() {
        return consentStatus;
    }

    public boolean isConsentFormAvailable() {
        return false;
    }

    public void reset() {
        consentStatus = UNKNOWN;
    }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError formError);
    }
}
