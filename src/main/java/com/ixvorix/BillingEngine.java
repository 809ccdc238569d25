/*
 * Wraps the Play Billing client so the app can load prices, buy and restore in-app products named
 * by a fixed PurchaseInfo table. Each public operation (reloadPurchases, restorePurchases, buy)
 * first checks whether the client is ready; if not, it connects through startConnection and then
 * calls itself again. When ready, it queries SKU details for every configured SKU and continues
 * from the async callback. Purchases that arrive through the update listener, a restore or a buy
 * of an already-owned item all go through consumeIfNeedAndNotify. That method consumes or
 * acknowledges the purchase and reports it to the EventsListener. Failures go to a retry dialog on
 * the main thread.
 */
package com.ixvorix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingEngine {

    /**
     * One configured product: name is the key that buy and price take from the app, SKU is
     * compared case-insensitively against store ids, and isConsumeble chooses between consuming
     * and acknowledging in consumeIfNeedAndNotify.
     */
    public static class PurchaseInfo {
        public String name;
        public String SKU;
        public boolean isConsumeble;

        public PurchaseInfo(String name, String SKU, boolean isConsumeble) {
            this.name = name;
            this.SKU = SKU;
            this.isConsumeble = isConsumeble;
        }
    }

    /**
     * Texts for the two dialogs: sucessTitle is prefixed to the list of restored product names,
     * and failedTitle with yes/no forms the retry prompt, where yes re-runs the failed operation.
     */
    public static class RestoreAlertStrings {
        public String sucessTitle;
        public String failedTitle;
        public String yes;
        public String no;

        public RestoreAlertStrings(String sucessTitle, String failedTitle, String yes, String no) {
            this.sucessTitle = sucessTitle;
            this.failedTitle = failedTitle;
            this.yes = yes;
            this.no = no;
        }
    }

    /**
     * Single client built in the constructor and never connected there; the first public call that
     * finds it not ready starts the connection.
     */
    private BillingClient mBillingClient;
    public final PurchaseInfo[] purchaseInfos;
    private Context mContext;
    /**
     * Formatted prices filled by reloadPurchases, keyed both by product name and by SKU, so
     * price() accepts either.
     */
    private Map<String, String> prices = new HashMap<>();
    private EventsListener eventListener;
    private RestoreAlertStrings restoreAlertStrings;

    /**
     * The purchases-updated listener is attached at build time, so purchases finished in the
     * billing flow launched by buy arrive here rather than in buy itself.
     */
    BillingEngine(Context context, final PurchaseInfo[] purchaseInfos, RestoreAlertStrings alertStrings, EventsListener eventListener) {
        this.eventListener = eventListener;
        mContext = context;
        this.purchaseInfos = purchaseInfos;
        this.restoreAlertStrings = alertStrings;

        mBillingClient = BillingClient
                .newBuilder(context)
                .enablePendingPurchases()
                .setListener(new PurchasesUpdatedListener() {
                    @Override
                    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
                        // Only a successful result with a list is processed; each SKU of each
                        // purchase is matched against every PurchaseInfo, so a purchase is handed
                        // on once per matching entry.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
                            for (Purchase purchase : list) {
                                List<String> skus = purchase.getSkus();
                                for (String sku : skus) {
                                    for (PurchaseInfo info : purchaseInfos) {
                                        if (sku.equalsIgnoreCase(info.SKU)) {
                                            consumeIfNeedAndNotify(purchase, info);
                                        }
                                    }
                                }
                            }
                        }
                        else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                        }
                        else {
                        }
                        // Logged for every result code, including cancellations and errors,
                        // together with any SKUs delivered.
                        Log.i("billing", "onPurchasesUpdated: "+billingResult.getResponseCode());
                        if (list != null) {
                            for (Purchase purchase : list) {
                                List<String> skus = purchase.getSkus();
                                for (String sku : skus) {
                                    Log.i("billing", "onPurchasesUpdated: sku = "+ sku);
                                }
                            }
                        }
                    }
                }).build();
    }

    /**
     * Settles one purchase for one configured product and reports it by product name. Restore, buy
     * and the update listener all share this path.
     */
    private void consumeIfNeedAndNotify(Purchase purchase, final PurchaseInfo purchaseInfo) {
        // Pending or unspecified purchases are only logged; they reach this method again when a
        // later update reports them as PURCHASED.
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            Log.i("billing", "consumeIfNeedAndNotify: purchase state = " + purchase.getPurchaseState());
            return;
        }
        // Consumables are consumed so they can be bought again, and the listener is told only
        // after the consume call reports OK.
        if (purchaseInfo.isConsumeble) {
            ConsumeParams consumeParams = ConsumeParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build();
            mBillingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                    Log.i("billing", "onConsumeResponse: "+billingResult.getResponseCode());
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        eventListener.onBoughtPurchaseSuccesefully(purchaseInfo.name);
                    }
                }
            });
        } else {
            // Non-consumables are acknowledged once; an already acknowledged purchase, as seen on
            // restore, skips the call but is still reported.
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgeParams = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
                mBillingClient.acknowledgePurchase(acknowledgeParams, new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                        Log.i("billing", "onAcknowledgePurchaseResponse: " + billingResult.getResponseCode());
                    }
                });
            }
            // Reported right away, without waiting for the acknowledge result, which is only
            // logged.
            eventListener.onBoughtPurchaseSuccesefully(purchaseInfo.name);
        }
    }

    interface StartConnectionCompletionHandler {
        void started(boolean success);
    }

    interface ShowErrorCompletionHandler {
        void retry();
    }

    /**
     * Turns the setup callback into a yes/no for the caller: any response code other than OK
     * counts as failure.
     */
    private void startConnection(final StartConnectionCompletionHandler completion) {
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    completion.started(true);
                } else {
                    completion.started(false);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.i("billing", "onBillingServiceDisconnected");
                // Try to restart the connection on the next request to
                // Google Play by calling the startConnection() method.
            }
        });
    }

    /**
     * Builds the SKU list sent with every details query; entries whose SKU is empty are left out.
     */
    private List<String> allSkuList() {
        List<String> ret = new ArrayList<>();
        for (PurchaseInfo info : this.purchaseInfos) {
            if (info.SKU.length() > 0) {
                ret.add(info.SKU);
            }
        }
        return ret;
    }

    /**
     * Returns null for names or SKUs that reloadPurchases has not priced yet.
     */
    public String price(String name) {
        return this.prices.get(name);
    }

    /**
     * Restores owned in-app products, re-delivers each matching one through
     * consumeIfNeedAndNotify, and shows a dialog listing their names. The details query is used
     * only as a check that the store answers with at least one product before owned purchases are
     * queried.
     */
    public void restorePurchases() {
        if (mBillingClient.isReady()) {
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(allSkuList()).setType(BillingClient.SkuType.INAPP);
            mBillingClient.querySkuDetailsAsync(params.build(),
                    new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(BillingResult billingResult,
                                                         List<SkuDetails> skuDetailsList) {

                            Log.i("billing", "launchBillingFlow " + billingResult.getResponseCode());

                            // An empty details list is treated like an error, so it leads to the
                            // retry dialog as well.
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList.size() > 0) {
                                mBillingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.SkuType.INAPP).build(), new PurchasesResponseListener() {
                                    @Override
                                    public void onQueryPurchasesResponse(BillingResult result, List<Purchase> list) {
                                        // Names are joined in match order, e.g. matches for
                                        // products "coins" then "noads" give "coins, noads".
                                        String purchaseNames = "";
                                        if (list != null) {
                                            for (Purchase purchase : list) {
                                                List<String> skus = purchase.getSkus();
                                                for (String sku : skus) {
                                                    for (PurchaseInfo info : purchaseInfos) {
                                                        if (sku.equalsIgnoreCase(info.SKU)) {
                                                            Log.i("billing", "launchBillingFlow: Restored purchases");
                                                            consumeIfNeedAndNotify(purchase, info);
                                                            if (!purchaseNames.isEmpty()) {
                                                                purchaseNames += ", ";
                                                            }
                                                            purchaseNames += info.name;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        // The suffix appended to sucessTitle is "(-)" when nothing
                                        // matched, otherwise the list in brackets with a leading
                                        // space, e.g. " (coins, noads)".
                                        if (purchaseNames.isEmpty()) {
                                            purchaseNames = "(-)";
                                        } else {
                                            purchaseNames = " ("+purchaseNames+")";
                                        }
                                        showSuccessRestoreAlert(purchaseNames);
                                    }
                                });

                            } else {
                                // Choosing yes repeats the whole restore, including the details
                                // query.
                                showErrorAlert(new ShowErrorCompletionHandler() {
                                    @Override
                                    public void retry() {
                                        restorePurchases();
                                    }
                                });
                            }
                        }
                    });
        } else {
            // After a successful connection the method re-enters and takes the ready branch; a
            // failed connection offers the same retry dialog.
            startConnection(new StartConnectionCompletionHandler() {
                @Override
                public void started(boolean success) {
                    if (success) {
                        restorePurchases();
                    } else {
                        showErrorAlert(new ShowErrorCompletionHandler() {
                            @Override
                            public void retry() {
                                restorePurchases();
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Fetches store details for all configured SKUs, caches their formatted prices, then signals
     * onReloadedPurchases. Nothing is reported if the query fails or returns no products.
     */
    public void reloadPurchases() {
        if (mBillingClient.isReady()) {
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(allSkuList()).setType(BillingClient.SkuType.INAPP);
            mBillingClient.querySkuDetailsAsync(params.build(),
                    new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(BillingResult billingResult,
                                                         List<SkuDetails> skuDetailsList) {

                            Log.i("billing", "launchBillingFlow " + billingResult.getResponseCode());

                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList.size() > 0) {

                                for (SkuDetails skuDetails : skuDetailsList) {
                                    String sku = skuDetails.getSku();

                                    for (PurchaseInfo info : purchaseInfos) {
                                        if (sku.equalsIgnoreCase(info.SKU)) {
                                            // Micros are divided by one million and printed with
                                            // two decimals and the currency code, e.g. 1990000
                                            // micros in USD gives "1.99 USD"; the format uses the
                                            // default locale, so the decimal separator follows it.
                                            String price = String.format("%.2f %s", skuDetails.getPriceAmountMicros()/1000000.0, skuDetails.getPriceCurrencyCode());
                                            prices.put(info.name, price);
                                            prices.put(info.SKU, price);
                                        }
                                    }
                                }

                                // Fired once per successful reload, after all prices in this
                                // response are stored.
                                eventListener.onReloadedPurchases();
                            }
                        }
                    });
        } else {
            // If connecting fails, the reload stops here with no dialog and no event.
            startConnection(new StartConnectionCompletionHandler() {
                @Override
                public void started(boolean success) {
                    if (success) {
                        reloadPurchases();
                    }
                }
            });
        }
    }

    /**
     * Buys the product whose name matches purchaseName case-insensitively. If the store already
     * lists it among owned purchases, it is settled through consumeIfNeedAndNotify instead of
     * opening the purchase screen. A consumable left unconsumed is therefore consumed and reported
     * here.
     */
    public void buy(final String purchaseName) {

        PurchaseInfo purchaseInfoTemp = null;

        // The loop does not stop at the first hit, so if several entries share the name, the last
        // one is used.
        for (PurchaseInfo purchaseInfoI : purchaseInfos) {
            if (purchaseName.equalsIgnoreCase(purchaseInfoI.name)) {
                purchaseInfoTemp = purchaseInfoI;
            }
        }

        final PurchaseInfo finalPurchaseInfo = purchaseInfoTemp;

        if (mBillingClient.isReady()) {
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(allSkuList()).setType(BillingClient.SkuType.INAPP);
            mBillingClient.querySkuDetailsAsync(params.build(),
                    new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(BillingResult billingResult,
                                                         List<SkuDetails> skuDetailsList) {

                            Log.i("billing", "launchBillingFlow " + billingResult.getResponseCode());

                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList.size() > 0) {
                                // Owned purchases are checked before launching the flow, so an
                                // item bought earlier but never settled is handled without
                                // charging again.
                                mBillingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.SkuType.INAPP).build(), new PurchasesResponseListener() {
                                    @Override
                                    public void onQueryPurchasesResponse(BillingResult result, List<Purchase> list) {
                                        boolean isFindedRestored = false;
                                        if (list != null) {
                                            for (Purchase purchase : list) {
                                                List<String> skus = purchase.getSkus();
                                                for (String sku : skus) {
                                                    if (sku.equalsIgnoreCase(finalPurchaseInfo.SKU)) {
                                                        Log.i("billing", "launchBillingFlow: Restored purchases");
                                                        consumeIfNeedAndNotify(purchase, finalPurchaseInfo);
                                                        isFindedRestored = true;
                                                    }
                                                }
                                            }
                                        }
                                        // The flow is launched only for the details entry whose
                                        // SKU matches the chosen product; its outcome is delivered
                                        // to the update listener set in the constructor.
                                        if (!isFindedRestored) {
                                            for (SkuDetails skuDetails : skuDetailsList) {
                                                String sku = skuDetails.getSku();
                                                if (sku.equalsIgnoreCase(finalPurchaseInfo.SKU)) {
                                                    BillingFlowParams.Builder params = BillingFlowParams.newBuilder()
                                                            .setSkuDetails(skuDetails);
                                                    // launchBillingFlow needs an Activity, so this path
                                                    // requires the engine to have been built with an
                                                    // Activity context.
                                                    BillingResult billingResult = mBillingClient.launchBillingFlow((Activity) mContext, params.build());
                                                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                                        // When the store says the item is already owned, a
                                                        // full restore is run so the purchase is settled and
                                                        // the restore dialog is shown.
                                                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                                                            restorePurchases();
                                                        }
                                                        Log.i("billing", "launchBillingFlow Error: " + billingResult.getResponseCode());
                                                    }
                                                }
                                            }
                                        }
                                    }
                                });
                            } else {
                                // Yes on the error dialog repeats buy with the same name from the
                                // start.
                                showErrorAlert(new ShowErrorCompletionHandler() {
                                    @Override
                                    public void retry() {
                                        buy(purchaseName);
                                    }
                                });
                            }
                        }
                    });
        } else {
            startConnection(new StartConnectionCompletionHandler() {
                @Override
                public void started(boolean success) {
                    if (success) {
                        buy(purchaseName);
                    } else {
                        showErrorAlert(new ShowErrorCompletionHandler() {
                            @Override
                            public void retry() {
                                buy(purchaseName);
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Builds the dialog inside a Runnable posted to the main looper, because billing callbacks
     * that call it may run on another thread. Yes invokes the given retry, and No just closes the
     * dialog.
     */
    private void showErrorAlert(final ShowErrorCompletionHandler showErrorCompletionHandler) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                new AlertDialog.Builder(mContext, android.R.style.Theme_Material_Dialog_Alert).
                        setMessage(restoreAlertStrings.failedTitle).
                        setPositiveButton(restoreAlertStrings.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                showErrorCompletionHandler.retry();
                            }
                        }).
                        setNegativeButton(restoreAlertStrings.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).
                        show();
            }
        });
    }

    /**
     * Posted to the main looper like the error dialog; the message is sucessTitle followed by the
     * suffix built in restorePurchases, with a fixed "OK" button.
     */
    private void showSuccessRestoreAlert(final String info) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                new AlertDialog.Builder(mContext, android.R.style.Theme_Material_Dialog_Alert).
                        setMessage(restoreAlertStrings.sucessTitle + info).
                        setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).show();
            }
        });
    }

    /**
     * onBoughtPurchaseSuccesefully receives the PurchaseInfo name, not the SKU;
     * onReloadedPurchases signals that price() now has values.
     */
    public interface EventsListener {
        void onBoughtPurchaseSuccesefully(String name);
        void onReloadedPurchases();
    }
}
