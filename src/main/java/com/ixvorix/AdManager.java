/*
 * Manages a banner, an interstitial and a rewarded video ad from the Google Mobile Ads SDK for one
 * activity, and reports how the full-screen ads end to native code through NativeNDKLibrary. The
 * constructor takes the unit ids and the debug flag. initAdBlocks must run next, because every
 * later call uses the activity and layout it stores. updateBunners passes the ad-removed flag to
 * native code and loads any ad kind that is missing. A full-screen ad can be shown only after its
 * load callback stores it in a field; show and failure callbacks clear that field, so the next
 * load fetches a fresh ad.
 */
package com.ixvorix;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewManager;
import android.widget.LinearLayout;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

public class AdManager {

    /**
     * Created once and reused for every reload. It is null only before the first creation or after
     * ads were removed or consent was withdrawn.
     */
    private AdView adBannerView = null;
    /**
     * Null means no ad is ready to show. The load callback sets it, and the full-screen callbacks
     * clear it once the ad has been used.
     */
    private InterstitialAd adInterstitialView = null;
    private RewardedAd adRewardedVideoView = null;

    private LinearLayout rootLayout;
    private Activity context = null;
    /**
     * Set by the reward listener during a show and read when the ad is dismissed.
     */
    private boolean userWasWatchedTheRewardAd = false;
    private AdIdentifiers adIdentifiers;
    private boolean isDebug;

    /**
     * Holds the production unit ids: the banner uses AdMobBannerID, the interstitial AdMobSplashID
     * and the rewarded video AdMobAwardID. AdPublisherID is not read in this class.
     */
    public static class AdIdentifiers {
        public String AdMobBannerID;
        public String AdMobSplashID;
        public String AdMobAwardID;
        public String AdPublisherID;

        public AdIdentifiers(String AdMobBannerID, String AdMobSplashID, String AdMobAwardID, String AdPublisherID) {
            this.AdMobBannerID = AdMobBannerID;
            this.AdMobSplashID = AdMobSplashID;
            this.AdMobAwardID = AdMobAwardID;
            this.AdPublisherID = AdPublisherID;
        }
    }

    public AdManager(AdIdentifiers adIdentifiers, boolean isDebug)
    {
        this.adIdentifiers = adIdentifiers;
        this.isDebug = isDebug;
    }

    /**
     * Must run before updateBunners or any load or show call, since they all use context and
     * rootLayout. It sends the stored ad-removed flag to native code before starting the SDK, and
     * the SDK's completion is only logged.
     */
    protected void initAdBlocks(Activity context, LinearLayout rootLayout) {
        this.context = context;
        this.rootLayout = rootLayout;

        NativeNDKLibrary.nativeSetAdRemoved(UserDefaults.isAdRemoved(this.context));
        MobileAds.initialize(this.context, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                    Log.i("ad", initializationStatus.toString());
            }
        });
    }


    /**
     * Re-reads the ad-removed flag so that native code sees any change since the last call. It
     * then refreshes the banner and tops up both full-screen ads; those loaders return early while
     * an ad is already held.
     */
    protected void updateBunners() {
        NativeNDKLibrary.nativeSetAdRemoved(UserDefaults.isAdRemoved(this.context));

        initAdBannerIfNeed();
        initAdInterstitialIfNeed();
        initAdRewardedVideoIfNeed();
    }

    private void initAdBannerIfNeed() {
        // When ads are removed or consent is missing, a banner already on screen is detached and
        // dropped, so a later call builds a fresh one.
        if (UserDefaults.isAdRemoved(context) || !UserDefaults.isAlreadyAgreeGDPR(context)) {
            if (adBannerView != null) {
                if (adBannerView.getParent() != null)
                    ((ViewManager) adBannerView.getParent()).removeView(adBannerView);
                adBannerView = null;
            }
            return;
        }

        // The view is built only on the first call; later calls skip to the load below and request
        // a new banner into the same view.
        if (adBannerView == null)
        {
            adBannerView = new AdView(context);
            adBannerView.setAdSize(AdSize.SMART_BANNER);
            // Debug builds use a fixed test unit id instead of the configured one.
            if (isDebug)
            {
                adBannerView.setAdUnitId("ca-app-pub-3940256099942544/6300978111");
            }
            else
            adBannerView.setAdUnitId(adIdentifiers.AdMobBannerID);

            adBannerView.setAdListener(new AdListener(){
                @Override
                public void onAdLoaded() {

                    // Inserts the banner at the top of rootLayout on its first successful load.
                    // The parent check stops a reload from adding the view a second time, which
                    // Android rejects with an exception. The ad-removed check covers ads removed
                    // while the load was in flight.
                    if (adBannerView.getParent() == null && !UserDefaults.isAdRemoved(context))
                        rootLayout.addView(adBannerView, 0);
                }

                @Override
                public void onAdOpened() {
                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                }

                @Override
                public void onAdClosed() {
                }
            });
        }

        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
        // When personalized ads are forbidden, the extra with npa set to 1 asks AdMob for
        // non-personalized ads. The same block is repeated for the other two ad kinds.
        if (GDPR.Instance().isForbidPersonalizedAds())
        {
            Bundle bundle = new Bundle();
            bundle.putString("npa", "1");
            adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, bundle);
        }
        adBannerView.loadAd(adRequestBuilder.build());
    }


    private void initAdInterstitialIfNeed() {
        // A held interstitial is never replaced by a new load.
        if (adInterstitialView != null)
            return;

        if (UserDefaults.isAdRemoved(context) || !UserDefaults.isAlreadyAgreeGDPR(context))
            return;

        String unitId = adIdentifiers.AdMobSplashID;
        if (isDebug)
            unitId = "ca-app-pub-3940256099942544/1033173712";

        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
        if (GDPR.Instance().isForbidPersonalizedAds()) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }

        InterstitialAd.load(context,unitId, adRequestBuilder.build(), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                // Storing the ad here is what makes isAdInterstitialReady return true.
                adInterstitialView = interstitialAd;
                Log.i("ad", "onAdLoaded");
                adInterstitialView.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // Called when fullscreen content is dismissed.
                        Log.d("ad", "The ad was dismissed.");
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        // Called when fullscreen content failed to show.
                        adInterstitialView = null;
                        // A failed show also reports finished, so native code does not wait for an
                        // ad that never appeared.
                        NativeNDKLibrary.nativeSetAdInterstitialFinished();
                        Log.d("ad", "The ad failed to show.");
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        // Called when fullscreen content is shown.
                        // Make sure to set your reference to null so you don't
                        // show it a second time.
                        adInterstitialView = null;
                        // Native code is told the interstitial finished as soon as it is shown,
                        // not when it is dismissed; dismissal only logs.
                        NativeNDKLibrary.nativeSetAdInterstitialFinished();
                        Log.d("ad", "The ad was shown.");
                    }
                });
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                Log.i("ad", loadAdError.getMessage());
                adInterstitialView = null;
            }
        });

    }
    boolean isAdInterstitialReady()
    {
        return adInterstitialView != null;
    }
    /**
     * Shows the cached ad only if one is ready and ads have not been removed. Otherwise it reports
     * finished at once, so the native caller gets a finished signal in both cases.
     */
    void showInterstitial()
    {
        if (isAdInterstitialReady() && !UserDefaults.isAdRemoved(context))
        {
            adInterstitialView.show(this.context);
        }
        else {
            NativeNDKLibrary.nativeSetAdInterstitialFinished();
        }
    }
    /**
     * Does nothing when an interstitial is already held, ads are removed or consent is missing.
     */
    void loadInterstitial()
    {
        initAdInterstitialIfNeed();
    }


    private void initAdRewardedVideoIfNeed() {

        if (adRewardedVideoView != null)
            return;

        // Unlike the interstitial, this path ignores the ad-removed flag, so rewarded videos stay
        // available after ads are removed. Only missing consent blocks them.
        if (!UserDefaults.isAlreadyAgreeGDPR(context))
            return;

        String unitId = adIdentifiers.AdMobAwardID;
        if (isDebug)
            unitId = "ca-app-pub-3940256099942544/5224354917";

        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
        if (GDPR.Instance().isForbidPersonalizedAds()) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }

        RewardedAd.load(context,unitId, adRequestBuilder.build(), new RewardedAdLoadCallback() {

            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                Log.d("ad", adError.getMessage());
                adRewardedVideoView = null;
            }

            @Override
            public void onAdLoaded(RewardedAd rewardedAd) {
                adRewardedVideoView = rewardedAd;

                Log.d("ad", "Ad was loaded.");
                adRewardedVideoView.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdShowedFullScreenContent() {
                        // Called when ad is shown.
                        Log.d("ad", "Ad was shown.");
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        // Called when ad fails to show.
                        adRewardedVideoView = null;
                        // A failed show reports that no reward was earned.
                        NativeNDKLibrary.nativeSetAdRewardedVideoFinished(false);
                        Log.d("ad", "Ad failed to show.");
                    }

                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // Called when ad is dismissed.
                        // Don't forget to set the ad reference to null so you
                        // don't show the ad a second time.
                        Log.d("ad", "Ad was dismissed.");
                        // Cleared on dismissal, or on a failed show, so the next loadAdRewardedVideo
                        // fetches a new ad.
                        adRewardedVideoView = null;
                        // Passes whether the reward listener fired during this show. For example,
                        // if the user closes the video early, the flag stays false and native code
                        // receives false.
                        NativeNDKLibrary.nativeSetAdRewardedVideoFinished(userWasWatchedTheRewardAd);
                    }
                });
            }
        });
    }

    boolean isAdRewardedVideoReady()
    {
        return adRewardedVideoView != null;
    }

    void showAdRewardedVideo()
    {
        // Reset before each show so that a reward from an earlier show does not carry over.
        userWasWatchedTheRewardAd = false;
        if (isAdRewardedVideoReady()) {
            adRewardedVideoView.show(this.context, new OnUserEarnedRewardListener() {
                @Override
                public void onUserEarnedReward(RewardItem rewardItem) {
                    userWasWatchedTheRewardAd = true;
                    Log.d("ad", "AdRewardedVideo onRewarded " + rewardItem.getType() + " "+ rewardItem.getAmount());
                }
            });
        }
        else
        {
            // No ad is ready, so this reports false, because the flag was just reset.
            NativeNDKLibrary.nativeSetAdRewardedVideoFinished(userWasWatchedTheRewardAd);
        }
    }
    /**
     * Does nothing when a rewarded ad is already held or consent is missing.
     */
    void loadAdRewardedVideo()
    {
        initAdRewardedVideoIfNeed();
    }


}
