package com.android.billingclient.api;

import java.util.List;

/**
 * Stand-in for Play Billing, which needs the Play Store app: a billing service is not rebuilt.
 */
public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
