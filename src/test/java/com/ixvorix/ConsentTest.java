/*
 * Covers the consent flow. It checks the form shown in the debug build, the storing and reading
 * back of the two forbid choices, analytics starting or stopping with those choices, a stored
 * agreement at launch, and the hashed device id.
 */
package com.ixvorix;

import android.content.ContentResolver;
import android.provider.Settings;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ConsentTest extends GameTest {

    private static List<ShadowLog.LogItem> analyticsLog() {
        return ShadowLog.getLogsForTag("FirebaseAnalytics");
    }

    @Test
    public void debugBuildAsksForConsentThenStoresTheChoices() throws Exception {
        start();
        // showIfNeed asks the engine once to show consent and stores nothing yet.
        GDPR.Instance().showIfNeed();
        idle();
        assertEquals(1, Collections.frequency(ShadowNativeNDKLibrary.calls, "nativeShowGDPR()"));
        assertFalse(UserDefaults.isAlreadyAgreeGDPR(activity));

        consent(true, false);
        assertTrue(UserDefaults.isAlreadyAgreeGDPR(activity));
        // The engine reads back the choices given to consent(true, false), and analytics stays off
        // while it is forbidden.
        assertEquals(true, engine("IsForbidAnalytics"));
        assertEquals(false, engine("IsForbidPersonalizedAds"));
        assertFalse(Analitics.Instance().canDoAnalytics());

        // With consent already stored, UpdateGDPR applies new choices directly, without the form.
        engine("UpdateGDPR", false, true);
        assertTrue(Analitics.Instance().canDoAnalytics());
        assertEquals(false, engine("IsForbidAnalytics"));
        assertEquals(true, engine("IsForbidPersonalizedAds"));

        // Cleared so the check sees the terms dialog rather than the earlier consent form.
        ShadowAlertDialog.reset();
        engine("ShowAdGDPRTerms");
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void storedAgreementSkipsTheUpdateAndRefreshesTheAds() throws Exception {
        // Agreement is stored before launch, so there is no consent request, analytics is on and
        // the banner is in place.
        UserDefaults.agreeGDPR(RuntimeEnvironment.getApplication());
        start();
        assertFalse(heard("nativeShowGDPR()"));
        assertTrue(Analitics.Instance().canDoAnalytics());
        assertTrue(activity.rootLayout.getChildAt(0) instanceof AdView);
    }

    @Test
    public void trackingLogsOnlyWhileAnalyticsIsStarted() throws Exception {
        start();
        engine("TrackEvent", "Level/Start");
        // Before consent, analytics isn't started, so the event leaves no log.
        assertTrue(analyticsLog().isEmpty());

        consent(false, true);
        engine("TrackScreen", "Menu", "open");
        engine("TrackEvent", "Level/Start");
        engine("TrackEventWithInfo", "Shop", "Coins");
        engine("TrackEventWithValue", "Score", 2.5f);
        List<ShadowLog.LogItem> log = analyticsLog();
        // Starting analytics first logs the personalised-ads property, then each tracked call in
        // order.
        assertEquals("user property allow_personalized_ads = NO", log.get(0).msg);
        assertEquals("event screen_view screen_name=Menu", log.get(1).msg);
        assertTrue(log.get(2).msg.startsWith("event select_content") && log.get(2).msg.contains("item_id=Level/Start"));
        assertTrue(log.get(3).msg.contains("item_name=Coins"));
        assertTrue(log.get(4).msg.contains("value=2.5"));

        // Forbidding analytics stops the logging, so the count stays at the five earlier entries.
        engine("UpdateGDPR", true, false);
        engine("TrackEvent", "Level/End");
        assertEquals(5, analyticsLog().size());
    }

    @Test
    public void hashedDeviceIdIsTheMd5OfAndroidIdOrOfEmulator() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ConsentInformationDeviceIdGenerator generator = new ConsentInformationDeviceIdGenerator(RuntimeEnvironment.getApplication());
        Settings.Secure.putString(resolver, "android_id", "id34");
        // The expected hashes are uppercase hex. With no android_id, the generator still returns a
        // fixed hash, different from the first.
        assertEquals("00E883AB809346226DFF6887080FB68B", generator.getHashedDeviceId());
        Settings.Secure.putString(resolver, "android_id", null);
        assertEquals("B3EEABB8EE11C2BE770B684D95219ECB", generator.getHashedDeviceId());
    }
}
