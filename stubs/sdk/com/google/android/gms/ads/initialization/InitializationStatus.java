package com.google.android.gms.ads.initialization;

/**
 * Stand-in for the Google Mobile Ads SDK, which can't be had here: the stand-in has no adapters,
 * so it is always ready.
 */
public class InitializationStatus {
    @Override
    public String toString() {
        return "InitializationStatus: stand-in ads ready";
    }
}
