/*
 * Checks the ad flow the engine drives: loading after consent, readiness read through the cached
 * flags, showing interstitial and rewarded ads, shows that fail, banner placement,
 * non-personalised requests and removed ads. Loads are observed through the "Ads" log tag, where
 * each entry reads "load", the unit id and the request.
 */
package com.ixvorix;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class AdsTest extends GameTest {
    /**
     * The unit ids the load log reports for the banner, interstitial and rewarded ads.
     */
    private static final String BANNER = "ca-app-pub-3940256099942544/6300978111";
    private static final String INTERSTITIAL = "ca-app-pub-3940256099942544/1033173712";
    private static final String REWARDED = "ca-app-pub-3940256099942544/5224354917";

    /** The readiness the engine reads once the cache has caught up. */
    private static boolean ready(String call) throws Exception {
        // The first call refreshes the cached flag and returns the earlier value. The second
        // returns what the first fetched, as readinessReadsTheCachedValue shows with false and
        // then true.
        engine(call);
        return (Boolean) engine(call);
    }

    private static List<String> loads() {
        List<String> loads = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Ads")) {
            loads.add(item.msg);
        }
        return loads;
    }

    @Test
    public void interstitialLoadsShowsAndTellsTheEngine() throws Exception {
        start();
        consent(false, false);
        assertTrue(loads().contains("load " + INTERSTITIAL + " AdRequest{}"));
        assertTrue(ready("IsInterstitialAdReady"));
        engine("ShowAdInterstitial");
        assertTrue(heard("nativeSetAdInterstitialFinished()"));
        // A shown ad is used up until LoadAdInterstitial loads another.
        assertFalse(ready("IsInterstitialAdReady"));
        engine("LoadAdInterstitial");
        assertTrue(ready("IsInterstitialAdReady"));
    }

    @Test
    public void rewardedVideoLoadsShowsAndReportsTheReward() throws Exception {
        start();
        consent(false, false);
        assertTrue(ready("IsRewardAdReady"));
        engine("ShowAdRewardedVideo");
        assertTrue(heard("nativeSetAdRewardedVideoFinished(true)"));
        assertFalse(ready("IsRewardAdReady"));
        engine("LoadAdRewardedVideo");
        assertTrue(ready("IsRewardAdReady"));
    }

    @Test
    public void aShowThatFailsTellsTheEngineAndDropsTheAd() throws Exception {
        start();
        consent(false, false);
        assertTrue(ready("IsInterstitialAdReady"));
        assertTrue(ready("IsRewardAdReady"));
        // Once the activity is finishing, both shows fail. The engine is still told, with false
        // for the reward, and neither ad stays ready.
        activity.finish();
        engine("ShowAdInterstitial");
        engine("ShowAdRewardedVideo");
        assertTrue(heard("nativeSetAdInterstitialFinished()"));
        assertTrue(heard("nativeSetAdRewardedVideoFinished(false)"));
        assertFalse(ready("IsInterstitialAdReady"));
        assertFalse(ready("IsRewardAdReady"));
    }

    @Test
    public void bannerLandsFirstAndEveryRequestAsksForNonPersonalisedAds() throws Exception {
        start();
        consent(false, true);
        // The banner is inserted ahead of the main layout in the root layout.
        assertTrue(activity.rootLayout.getChildAt(0) instanceof AdView);
        assertSame(activity.mainLayout, activity.rootLayout.getChildAt(1));
        List<String> loads = loads();
        Collections.sort(loads);
        // Forbidding personalised ads adds npa=1 to every request. The list was sorted so the load
        // order doesn't matter.
        String npa = " AdRequest{AdMobAdapter=Bundle[{npa=1}]}";
        assertEquals(Arrays.asList("load " + INTERSTITIAL + npa, "load " + REWARDED + npa, "load " + BANNER + npa), loads);
    }

    @Test
    public void nothingLoadsBeforeConsentAndAShowWithNothingReadyTellsTheEngineAtOnce() throws Exception {
        start();
        engine("LoadAdInterstitial");
        engine("LoadAdRewardedVideo");
        // Before consent, load calls do nothing and no banner is added.
        assertEquals(Collections.emptyList(), loads());
        assertEquals(1, activity.rootLayout.getChildCount());
        // With nothing ready, each show reports finished at once.
        engine("ShowAdInterstitial");
        engine("ShowAdRewardedVideo");
        assertTrue(heard("nativeSetAdInterstitialFinished()"));
        assertTrue(heard("nativeSetAdRewardedVideoFinished(false)"));
    }

    @Test
    public void removedAdsDropTheBannerAndLoadOnlyTheRewardedVideo() throws Exception {
        start();
        consent(false, false);
        engine("ShowAdInterstitial");
        engine("ShowAdRewardedVideo");
        UserDefaults.setAdRemoved(true, activity);
        // Cleared so only loads after the removal count. After it, the engine hears the removal,
        // the banner is gone, and only the rewarded video loads, even after LoadAdInterstitial.
        ShadowLog.clear();
        engine("UpdateGDPR", false, false);
        engine("LoadAdInterstitial");
        assertTrue(heard("nativeSetAdRemoved(true)"));
        assertEquals(1, activity.rootLayout.getChildCount());
        assertEquals(Collections.singletonList("load " + REWARDED + " AdRequest{}"), loads());
    }

    @Test
    public void readinessReadsTheCachedValue() throws Exception {
        start();
        consent(false, false);
        for (String call : new String[] {"IsInterstitialAdReady", "IsRewardAdReady"}) {
            assertEquals(false, engine(call));
            assertEquals(true, engine(call));
        }
    }
}
