/*
 * Process-wide singleton that coordinates GDPR consent between the consent SDK, locally stored
 * choices in UserDefaults, analytics and the ad manager. setContext must run first because it
 * supplies the activity and the consent-information handle that every other method uses.
 * showIfNeed either applies stored choices or refreshes consent info and asks the native side to
 * show its GDPR screen. The user's answer comes back through updateAnalyticsAndPersonalizedAds,
 * which may first show the SDK consent form.
 */
package com.ixvorix;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.ump.ConsentDebugSettings;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

public class GDPR {

    private BaseGameActivity context;
    private ConsentInformation consentInformation;
    String publisherId;
    boolean isDebug;

    /**
     * isShowedViewController keeps the native GDPR screen from being requested twice, and
     * didPressAgreeToShowConsent limits the SDK consent form to one automatic showing.
     */
    boolean isShowedViewController = false;
    boolean didPressAgreeToShowConsent = false;

    private GDPR() { }

    private static GDPR instance;
    /**
     * Lazily creates the single instance; synchronized so concurrent first calls share one object.
     */
    static synchronized GDPR Instance() {
        if (instance==null) {
            instance=new GDPR();
        }
        return instance;
    }


    /**
     * Also fetches the SDK's consent information for this activity, which updatedConsentInfo and
     * updateAnalyticsAndPersonalizedAds depend on.
     */
    void setContext(BaseGameActivity context){
        this.context = context;
        consentInformation = UserMessagingPlatform.getConsentInformation(context);
    }

    public boolean isAlreadyAgreeGDPR() {
        return UserDefaults.isAlreadyAgreeGDPR(context);
    }

    public void agreeGDPR() {
        UserDefaults.agreeGDPR(context);
    }

    public boolean isForbidAnalytics(){
        return UserDefaults.isForbidAnalytics(this.context);
    }

    public boolean isForbidPersonalizedAds(){
        return UserDefaults.isForbidPersonalizedAds(this.context);
    }

    /**
     * Stores both choices, marks GDPR as agreed and applies the result immediately, in that order,
     * so updateAdMobAndAnalytics reads the new values.
     */
    public void forbidAnalyticsAndPersonalizedAds(Boolean analytics, Boolean personAds) {

        UserDefaults.forbidAnalyticsAndPersonalizedAds(analytics, personAds, this.context);
        this.agreeGDPR();
        this.updateAdMobAndAnalytics();
    }

    /**
     * Starts or stops analytics from the stored flag, then asks the activity's ad manager to
     * refresh banners under the current settings.
     */
    private void updateAdMobAndAnalytics(){

        if (this.isForbidAnalytics()) {
            Analitics.Instance().stop();
        } else {
            Analitics.Instance().start();
        }

        context.adManager.updateBunners();
    }


    /**
     * Applies the user's answer from the GDPR screen. Returns false when the SDK consent form must
     * be shown first, and true once saving is scheduled on the main thread.
     */
    public boolean updateAnalyticsAndPersonalizedAds(final boolean analytics, final boolean personAds) {

        final boolean isAdRemoved = UserDefaults.isAdRemoved(this.context);
        // E.g. ads not removed and the SDK not yet allowing ad requests: the first call shows the
        // form and returns false; a second call skips this branch even if consent is still
        // missing.
        if (!isAdRemoved && !consentInformation.canRequestAds() && !didPressAgreeToShowConsent) {
            this.didPressAgreeToShowConsent = true;
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                public void run() {
                    loadAndPresentAdConsentFormIfRequired();
                }
            });
            return false;
        }
        // Cleared so a later showIfNeed may request the native screen again if agreement was not
        // recorded.
        isShowedViewController = false;
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                forbidAnalyticsAndPersonalizedAds(analytics, personAds);
                if (isAdRemoved) {
                    Analitics.Instance().trackEvent("Store/RemovedAd/GDPR");
                }
            }
        });

        return true;
    }

    private void loadAndPresentAdConsentFormIfRequired() {
        // Loads the SDK form and shows it only when the SDK deems it required; an error is logged
        // and does not stop the flow.
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(context, loadAndShowError -> {
            if (loadAndShowError != null) {
                // Consent gathering failed.
                Log.w("GDPR", String.format("%s: %s", loadAndShowError.getErrorCode(), loadAndShowError.getMessage()));
            }
            // The native side is told the consent step finished whether the form succeeded, failed
            // or was not needed.
            NativeNDKLibrary.nativeNotifyGdprConsentFinished();
        });
    }

    public void ShowAdGDPRTerms() {
        // Shows the SDK privacy-options form; any error from it is ignored.
        UserMessagingPlatform.showPrivacyOptionsForm(context, privacyOptionsFormError -> {});
    }

    /**
     * Call once the activity is set: with prior agreement, stored choices are applied at once;
     * otherwise consent info is refreshed and the native screen requested, whatever the outcome of
     * the refresh.
     */
    public void showIfNeed(){
        if (isAlreadyAgreeGDPR()) {
            updateAdMobAndAnalytics();
        } else {
            updatedConsentInfo(new OnUpdatedConsentInfoListener() {
                @Override
                public void onFinished(Boolean isChanged) {
                    consentFinish();
                }
            });
        }
    }

    /**
     * Requests the native GDPR screen at most once until reset, and not at all if agreement was
     * recorded in the meantime.
     */
    private void consentFinish(){
        if (isShowedViewController || isAlreadyAgreeGDPR()) {
            return;
        }
        isShowedViewController = true;
        NativeNDKLibrary.nativeShowGDPR();
    }

    private void updatedConsentInfo(final OnUpdatedConsentInfoListener listener){
        // In debug mode, the request forces the EEA geography and registers this device's hashed
        // id as a test device; otherwise no debug settings are passed.
        ConsentRequestParameters params = new ConsentRequestParameters
                .Builder()
                .setConsentDebugSettings(isDebug ? new ConsentDebugSettings.Builder(context)
                        .setDebugGeography(ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA)
                        .addTestDeviceHashedId(new ConsentInformationDeviceIdGenerator(context).getHashedDeviceId())
                        .build() : null)
                .build();
        // Both outcomes call the listener: true on success, false after logging the error code and
        // message.
        consentInformation.requestConsentInfoUpdate(
                context,
                params,
                () -> listener.onFinished(true),
                requestConsentError -> {
                    Log.w("GDPR", String.format("%s: %s",
                            requestConsentError.getErrorCode(),
                            requestConsentError.getMessage()));
                    listener.onFinished(false);
                });
    }

}
