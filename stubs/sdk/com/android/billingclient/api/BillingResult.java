package com.android.billingclient.api;

/**
 * Stand-in for Play Billing, which needs the Play Store app: a billing service is not rebuilt.
 */
public class BillingResult {
    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
