package com.google.ads.mediation.admob;

/**
 * Stand-in for the Google Mobile Ads SDK, which can't be had here: names the AdMob network whose
 * extras an AdRequest carries.
 */
public final class AdMobAdapter {
}
