package com.google.android.ump;

/**
 * Stand-in for Google's User Messaging Platform, which can't be had here.
 */
public interface ConsentForm {
    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }
}
