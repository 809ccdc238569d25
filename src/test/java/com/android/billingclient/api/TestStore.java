package com.android.billingclient.api;

/**
 * Stand-in for Play Billing, test side only: the one way to make the stand-in store pay, and to
 * empty what it owns, since its state outlives a test. Nothing on the app's class path reaches it.
 */
public class TestStore {
    public static void pay(boolean pays) {
        BillingClient.pays = pays;
    }

    public static void reset() {
        BillingClient.pays = false;
        BillingClient.owned.clear();
    }
}
