package com.android.billingclient.api;

/**
 * Stand-in for Play Billing, which needs the Play Store app: a billing service is not rebuilt.
 */
public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
