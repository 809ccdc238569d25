package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for Google's User Messaging Platform, which can't be had here. Consent is required only
 * where a request's debug settings put a test device in the EEA; the answer is kept in the app's
 * preferences, as the real platform keeps it on the device.
 */
public class ConsentInformation {
    private static final String REQUIRED = "consentRequired";
    private static final String OBTAINED = "consentObtained";
    private static final String UPDATED = "consentInfoUpdated";

    final SharedPreferences preferences;

    ConsentInformation(Context context) {
        preferences = context.getSharedPreferences("user_messaging_platform", Context.MODE_PRIVATE);
    }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError formError);
    }

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                         final OnConsentInfoUpdateSuccessListener successListener,
                                         OnConsentInfoUpdateFailureListener failureListener) {
        ConsentDebugSettings debugSettings = params.consentDebugSettings;
        boolean inEea = debugSettings != null && !debugSettings.testDeviceHashedIds.isEmpty()
                && debugSettings.debugGeography == ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA;
        preferences.edit().putBoolean(REQUIRED, inEea).putBoolean(UPDATED, true).commit();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                successListener.onConsentInfoUpdateSuccess();
            }
        });
    }

    boolean isConsentRequired() {
        return preferences.getBoolean(REQUIRED, false);
    }

    void obtainConsent() {
        preferences.edit().putBoolean(OBTAINED, true).commit();
    }

    public boolean canRequestAds() {
        return preferences.getBoolean(UPDATED, false) && (!isConsentRequired() || preferences.getBoolean(OBTAINED, false));
    }
}
