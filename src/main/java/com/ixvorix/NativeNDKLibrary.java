/*
 * Bridges the game's native library and the Android app in both directions. Loading native-lib in
 * the static initializer makes the native methods callable once the class is initialized, and they
 * push assets, screen size, touches, pause state, purchases, ad results and server time into
 * native code. The private static methods run the other way: nothing in this class calls them from
 * Java, so, being private, they are reachable only through JNI or reflection. Most forward to the
 * one shared eventListener, which must be set before any of them run. UI-facing requests are
 * posted to the main looper, while the GDPR and analytics calls run on the caller's thread.
 */
package com.ixvorix;

import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Looper;

public class NativeNDKLibrary {
    static {
        // Runs once when the class is initialized; if the library cannot be loaded, the error
        // leaves the class unusable.
        System.loadLibrary("native-lib");
    }

    public static native void nativeInitAssetManager(AssetManager assetManager);
    public static native void nativeInitDocPath(String path);
    public static native void nativeInitGame(float fScreenScale);

    public static native void nativeShowPauseGameMenu();
    public static native void nativeShowGDPR();
    public static native void nativeAskReloadServerTime();
    public static native void nativeNotifyUserSharedApp();
    public static native void nativeNotifyPurchasesReloaded();
    public static native void nativeSetPauseGame(boolean pause);
    public static native void nativeSetAdRemoved(boolean adRemoved);
    /**
     * OpenGLView sets exactly one of isDown, isMove and isUp per call, and id is the platform
     * pointer id, so one finger keeps the same id from down to up while other fingers come and go.
     */
    public static native void nativeTouch(int id, float x, float y, boolean isDown, boolean isMove, boolean isUp);
    /**
     * OpenGLView calls this and nativeRender from the GL render thread, whereas nativeTouch and
     * nativeSetPauseGame come from the UI thread.
     */
    public static native void nativeResize(int w, int h);
    public static native void nativeRender();

    public static native void nativeNotifyPurchase(String shopItem);
    public static native void nativeSetPurchasePrice(String shopItem, String price);
    public static native void nativeNotifyGdprConsentFinished();

    public static native void nativeSetAdInterstitialFinished();
    public static native void nativeSetAdRewardedVideoFinished(boolean bRewarded);
    public static native void nativeSetServerTime(long serverTime);

    public static interface GameEventsListener {
        void ShowAdGDPRTerms();

        boolean UpdateGDPR(boolean isForbidAnalytics, boolean isForbidPersonalizedAds);
        boolean IsForbidAnalytics();
        boolean IsForbidPersonalizedAds();

        void ReloadPurchases();
        void RestorePurchases();
        void OpenBuy(String purchaseName);

        void ShowAdInterstitial();
        void LoadAdInterstitial();
        boolean IsInterstitialAdReady();
        void ShowAdRewardedVideo();
        void LoadAdRewardedVideo();
        boolean IsRewardAdReady();

        void DoVibrate();
        void ShowShareScreen(String text);
        void ShowRateDialog();
        void ShowTerms();
        void SyncServerTime();

        void ShowBrowser(String url);
    }
    /**
     * Shared target of the forwarding methods below. Posted Runnables read it only when they run,
     * so replacing it also redirects requests already queued, and a null value makes those
     * Runnables throw on the main thread.
     */
    public static GameEventsListener eventListener = null;

    /**
     * Both caches start false, so a readiness query made before any refresh has run returns false.
     */
    private static boolean IsInterstitialAdReadyCache = false;
    private static boolean IsRewardAdReadyCache = false;

    private static void ShowAdGDPRTerms(){
        // A new Handler bound to the main looper queues the call, so this method returns before
        // the listener runs, and the listener always runs on the main thread; the void methods
        // below follow the same pattern.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                eventListener.ShowAdGDPRTerms();
            }
        });
    }

    /**
     * Unlike the posted requests, the three GDPR queries call the listener directly on the
     * caller's thread, since their boolean result must be returned at once.
     */
    private static boolean UpdateGDPR(boolean isForbidAnalytics, boolean isForbidPersonalizedAds){
        return eventListener.UpdateGDPR(isForbidAnalytics, isForbidPersonalizedAds);
    }

    private static boolean IsForbidAnalytics(){
        return eventListener.IsForbidAnalytics();
    }

    private static boolean IsForbidPersonalizedAds(){
        return eventListener.IsForbidPersonalizedAds();
    }

    private static void ReloadPurchases(){
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                eventListener.ReloadPurchases();
            }
        });
    }

    private static void RestorePurchases(){
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                eventListener.RestorePurchases();
            }
        });
    }

    /**
     * purchaseName is final so the posted Runnable can capture it.
     */
    private static void OpenBuy(final String purchaseName){
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                eventListener.OpenBuy(purchaseName);
            }
        });
    }


    private static void ShowAdInterstitial(){
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                eventListener.ShowAdInterstitial();
            }
        });
    }

    private static void LoadAdInterstitial(){
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                eventListener.LoadAdInterstitial();
            }
        });
    }

    // Returns the last known state; the cache is refreshed asynchronously on the main thread.
    private static boolean IsInterstitialAdReady(){
        // Example: with an ad already loaded, the first call still returns false; a call made
        // after the main thread has run this Runnable returns true.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                IsInterstitialAdReadyCache = eventListener.IsInterstitialAdReady();
            }
        });

        return IsInterstitialAdReadyCache;
    }

    private static void ShowAdRewardedVideo(){
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                eventListener.ShowAdRewardedVideo();
            }
        });
    }

    private static void LoadAdRewardedVideo(){
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                eventListener.LoadAdRewardedVideo();
            }
        });
    }

    // Returns the last known state; the cache is refreshed asynchronously on the main thread.
    private static boolean IsRewardAdReady(){
        // Same lag as the interstitial check, using its own cache field.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                IsRewardAdReadyCache = eventListener.IsRewardAdReady();
            }
        });

        return IsRewardAdReadyCache;
    }

    private static void DoVibrate(){
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                eventListener.DoVibrate();
            }
        });
    }

    private static void ShowShareScreen(final String text){
       new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                eventListener.ShowShareScreen(text);
            }
        });
    }

    private static void ShowRateDialog(){
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                eventListener.ShowRateDialog();
            }
        });
    }

    private static void ShowTerms(){
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                eventListener.ShowTerms();
            }
        });
    }

    private static void TrackScreen(String pageTracking, String action) {
        // The four tracking methods call Analitics.Instance() on the caller's thread, without
        // posting and without going through eventListener.
        Analitics.Instance().trackScreen(pageTracking, action);
    }

    private static void TrackEvent(String action) {
        Analitics.Instance().trackEvent(action);
    }

    private static void TrackEventWithInfo(String action, String info) {
        Analitics.Instance().trackEventWithInfo(action, info);
    }

    private static void TrackEventWithValue(String action, float fValue) {
        Analitics.Instance().trackEventWithValue(action, fValue);
    }

    private static void SyncServerTime(){
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                eventListener.SyncServerTime();
            }
        });
    }

    private static void ShowBrowser(final String url){
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                eventListener.ShowBrowser(url);
            }
        });
    }
}
