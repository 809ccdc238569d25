package com.android.billingclient.api;

/**
 * Stand-in for Play Billing, which needs the Play Store app: the stand-in store sells only
 * one-time products, so the type asks for all it owns.
 */
public class QueryPurchasesParams {
    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        public Builder setProductType(String productType) {
            return this;
        }

        public QueryPurchasesParams build() {
            return new QueryPurchasesParams();
        }
    }
}
