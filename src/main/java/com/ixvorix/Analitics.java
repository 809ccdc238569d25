/*
 * Wraps Firebase Analytics in a lazily created singleton that sends screen views and
 * item-selection events only between start and stop. setContext must be called before start,
 * because start creates the Firebase instance from the stored context; apiKey and application are
 * stored but not read here. start also records, as a user property, whether GDPR allows
 * personalized ads. stop turns collection off but keeps the instance for a later restart.
 */
package com.ixvorix;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class Analitics {
    private static Analitics instance;

    public static synchronized Analitics Instance() {
        if (instance == null)
            instance = new Analitics();

        return instance;
    }

    public void setContext(Context context, Application application, String key) {
        this.context = context;
        this.application = application;
        this.apiKey = key;
    }

    private Analitics() {
    }

    private String apiKey;

    private FirebaseAnalytics mFirebaseAnalytics = null;

    private Context context = null;
    private Application application = null;
    private Boolean wasStarted = false;

    /**
     * Every track method checks this, so none of them uses mFirebaseAnalytics before start has
     * created it.
     */
    public Boolean canDoAnalytics() {
        return wasStarted;
    }

    public void stop() {
        wasStarted = false;
        if (null != mFirebaseAnalytics)
            mFirebaseAnalytics.setAnalyticsCollectionEnabled(false);
    }

    /**
     * Does nothing while already started. The consent property is written on each fresh start, so
     * a consent change is picked up after stop and then start.
     */
    public void start() {
        if (wasStarted)
            return;
        wasStarted = true;

        if (null == mFirebaseAnalytics)
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(this.context);

        mFirebaseAnalytics.setUserProperty("allow_personalized_ads", GDPR.Instance().isForbidPersonalizedAds() ? "NO" : "YES");

        mFirebaseAnalytics.setAnalyticsCollectionEnabled(true);
    }

    public synchronized void trackScreen(String name, String value) {

        // Null or empty screen names are dropped.
        if (!canDoAnalytics() || name == null || name.length() == 0)
            return;

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, name);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
    }

    public synchronized void trackEvent(String name) {
        trackEventWithInfo(name, null);

    }

    /**
     * Both branches log SELECT_CONTENT with name as both the id and the category; info, when
     * given, is added as ITEM_NAME.
     */
    public synchronized void trackEventWithInfo(String name, String info) {
        if (!canDoAnalytics())
            return;

        if (info == null) {

            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, name);
            bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, name);

            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

        } else {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, name);
            bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, name);
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, info);
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        }

    }

    public synchronized void trackEventWithValue(String name, float value) {
        if (!canDoAnalytics())
            return;

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, name);
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, name);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, name);
        // The float is sent as text; for example, 2.5f becomes "2.5".
        bundle.putString(FirebaseAnalytics.Param.VALUE, String.valueOf(value));
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }
}
