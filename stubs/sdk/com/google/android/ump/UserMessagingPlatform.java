package com.google.android.ump;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Stand-in for Google's User Messaging Platform, which can't be had here. Its consent form is a
 * plain dialog with two choices, either of which obtains consent and then dismisses the form.
 */
public class UserMessagingPlatform {
    public static ConsentInformation getConsentInformation(Context context) {
        return new ConsentInformation(context);
    }

    public static void loadAndShowConsentFormIfRequired(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        ConsentInformation consentInformation = getConsentInformation(activity);
        if (consentInformation.isConsentRequired() && !consentInformation.canRequestAds()) {
            showConsentForm(activity, consentInformation, listener);
        } else {
            listener.onConsentFormDismissed(null);
        }
    }

    public static void showPrivacyOptionsForm(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        ConsentInformation consentInformation = getConsentInformation(activity);
        if (consentInformation.isConsentRequired()) {
            showConsentForm(activity, consentInformation, listener);
        } else {
            listener.onConsentFormDismissed(new FormError(1, "Privacy options are not required: consent is not required here."));
        }
    }

    private static void showConsentForm(Activity activity, final ConsentInformation consentInformation,
                                        final ConsentForm.OnConsentFormDismissedListener listener) {
        // Both buttons share this listener, so choosing "Do not consent" also marks consent
        // obtained and canRequestAds then returns true, whereas the real form stores which choice
        // was made.
        DialogInterface.OnClickListener choice = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                consentInformation.obtainConsent();
                listener.onConsentFormDismissed(null);
            }
        };
        new AlertDialog.Builder(activity)
                .setMessage("This app asks for your consent to use your personal data to personalise ads.")
                .setPositiveButton("Consent", choice)
                .setNegativeButton("Do not consent", choice)
                .setCancelable(false)
                .show();
    }
}
