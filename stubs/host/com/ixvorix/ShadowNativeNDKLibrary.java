/*
 * Every shadowed native method hands its name and arguments to record, which builds a line such as
 * nativeResize(1080, 1920), adds it to the synchronized calls list that tests can read and prints
 * it with an engine: prefix.
 */
package com.ixvorix;

import android.content.res.AssetManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the native game engine (native-lib), which isn't here and isn't rebuilt: a
 * Robolectric shadow of NativeNDKLibrary, named in robolectric.properties. It skips loading the
 * library, and each native method records its call, name and arguments, in calls and prints it as
 * one line. It returns nothing and calls nothing back.
 */
@Implements(NativeNDKLibrary.class)
public class ShadowNativeNDKLibrary {
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    private static void record(String name, Object... args) {
        StringBuilder call = new StringBuilder(name).append('(');
        for (int i = 0; i < args.length; i++) {
            call.append(i > 0 ? ", " : "").append(args[i]);
        }
        calls.add(call.append(')').toString());
        System.out.println("engine: " + call);
    }

    /**
     * Robolectric runs this in place of the real class's static initializer, so none of that
     * initializer's code runs.
     */
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static void nativeInitAssetManager(AssetManager assetManager) {
        record("nativeInitAssetManager", assetManager);
    }

    @Implementation
    protected static void nativeInitDocPath(String path) {
        record("nativeInitDocPath", path);
    }

    @Implementation
    protected static void nativeInitGame(float fScreenScale) {
        record("nativeInitGame", fScreenScale);
    }

    @Implementation
    protected static void nativeShowPauseGameMenu() {
        record("nativeShowPauseGameMenu");
    }

    @Implementation
    protected static void nativeShowGDPR() {
        record("nativeShowGDPR");
    }

    @Implementation
    protected static void nativeAskReloadServerTime() {
        record("nativeAskReloadServerTime");
    }

    @Implementation
    protected static void nativeNotifyUserSharedApp() {
        record("nativeNotifyUserSharedApp");
    }

    @Implementation
    protected static void nativeNotifyPurchasesReloaded() {
        record("nativeNotifyPurchasesReloaded");
    }

    @Implementation
    protected static void nativeSetPauseGame(boolean pause) {
        record("nativeSetPauseGame", pause);
    }

    @Implementation
    protected static void nativeSetAdRemoved(boolean adRemoved) {
        record("nativeSetAdRemoved", adRemoved);
    }

    @Implementation
    protected static void nativeTouch(int id, float x, float y, boolean isDown, boolean isMove, boolean isUp) {
        record("nativeTouch", id, x, y, isDown, isMove, isUp);
    }

    @Implementation
    protected static void nativeResize(int w, int h) {
        record("nativeResize", w, h);
    }

    @Implementation
    protected static void nativeRender() {
        record("nativeRender");
    }

    @Implementation
    protected static void nativeNotifyPurchase(String shopItem) {
        record("nativeNotifyPurchase", shopItem);
    }

    @Implementation
    protected static void nativeSetPurchasePrice(String shopItem, String price) {
        record("nativeSetPurchasePrice", shopItem, price);
    }

    @Implementation
    protected static void nativeNotifyGdprConsentFinished() {
        record("nativeNotifyGdprConsentFinished");
    }

    @Implementation
    protected static void nativeSetAdInterstitialFinished() {
        record("nativeSetAdInterstitialFinished");
    }

    @Implementation
    protected static void nativeSetAdRewardedVideoFinished(boolean bRewarded) {
        record("nativeSetAdRewardedVideoFinished", bRewarded);
    }

    @Implementation
    protected static void nativeSetServerTime(long l) {
        record("nativeSetServerTime", l);
    }
}
