/*
 * Plays the store from static state that every client in the process shares: launchBillingFlow
 * adds a Purchase to owned only while pays is set, consumeAsync removes one by its token and
 * acknowledgePurchase flags one, while each catalog entry is read as a price in micros, then a
 * currency code. Every listener is called through a main-looper post, so a test must let that
 * looper run.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
 * Stand-in for Play Billing, which needs the Play Store app: a billing service is not rebuilt.
 * This client plays the store. Its catalog is catalog.properties beside it; nothing is owned at
 * first, and a purchase flow is answered as cancelled (unpaid) unless a test's own call to
 * TestStore has told the store to pay. Callbacks come on the main looper.
 */
public class BillingClient {
    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_ALREADY_OWNED = 7;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    /** What the store owns for this device's account, kept while the process lives. */
    static final List<Purchase> owned = Collections.synchronizedList(new ArrayList<Purchase>());
    /** Set only by a test's own call, through TestStore. */
    static boolean pays = false;

    private final PurchasesUpdatedListener listener;
    private final Properties catalog = new Properties();
    private boolean ready = false;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
        try (InputStream in = BillingClient.class.getResourceAsStream("catalog.properties")) {
            catalog.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("The store's catalog can't be read", e);
        }
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Setup here always succeeds, and this class never calls onBillingServiceDisconnected, unlike
     * the library, whose connection to the Play Store service can fail or drop.
     */
    public void startConnection(final BillingClientStateListener stateListener) {
        post(new Runnable() {
            @Override
            public void run() {
                ready = true;
                stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
            }
        });
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        final List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.skus) {
            String entry = catalog.getProperty(sku);
            if (entry != null) {
                String[] priceAndCurrency = entry.trim().split("\\s+");
                details.add(new SkuDetails(sku, Long.parseLong(priceAndCurrency[0]), priceAndCurrency[1]));
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), details);
            }
        });
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener responseListener) {
        final List<Purchase> purchases = new ArrayList<>(owned);
        post(new Runnable() {
            @Override
            public void run() {
                responseListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), purchases);
            }
        });
    }

    private static Purchase ownedPurchase(String sku, String purchaseToken) {
        synchronized (owned) {
            for (Purchase purchase : owned) {
                if (purchase.getSkus().contains(sku) || purchase.getPurchaseToken().equals(purchaseToken)) {
                    return purchase;
                }
            }
        }
        return null;
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String sku = params.skuDetails.getSku();
        if (ownedPurchase(sku, null) != null) {
            return new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED);
        }
        final List<Purchase> bought;
        final int responseCode;
        if (pays) {
            Purchase purchase = new Purchase(sku);
            owned.add(purchase);
            bought = Collections.singletonList(purchase);
            responseCode = BillingResponseCode.OK;
        } else {
            bought = null;
            responseCode = BillingResponseCode.USER_CANCELED;
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchasesUpdated(new BillingResult(responseCode), bought);
            }
        });
        return new BillingResult(BillingResponseCode.OK);
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener responseListener) {
        owned.remove(ownedPurchase(null, params.purchaseToken));
        post(new Runnable() {
            @Override
            public void run() {
                responseListener.onConsumeResponse(new BillingResult(BillingResponseCode.OK), params.purchaseToken);
            }
        });
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener responseListener) {
        ownedPurchase(null, params.purchaseToken).acknowledged = true;
        post(new Runnable() {
            @Override
            public void run() {
                responseListener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK));
            }
        });
    }
}
