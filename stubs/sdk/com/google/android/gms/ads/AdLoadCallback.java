package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Stand-in for the Google Mobile Ads SDK, which can't be had here: a full-screen ad's load
 * answers on the main looper, filled with a placeholder ad for a non-empty ad unit, else failed.
 */
public abstract class AdLoadCallback<AdT> {
    public void onAdLoaded(AdT ad) {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }

    public void answer(final String adUnitId, AdRequest request, final AdT placeholder) {
        Log.i("Ads", "load " + adUnitId + " " + request);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adUnitId == null || adUnitId.isEmpty()) {
                    onAdFailedToLoad(new LoadAdError("No ad unit id: no ad to fill."));
                } else {
                    onAdLoaded(placeholder);
                }
            }
        });
    }
}
