/*
 * Configures the launcher activity by giving the game shell an anonymous BaseGameActivityDelegate
 * with fixed answers: the title, share and rate texts, ad and analytics identifiers, purchase
 * list, terms address, background colour, debug flag and restore texts. The delegate is assigned
 * before super.onCreate runs, and the rate screen is requested only after that.
 */
package com.ixvorix;

import android.graphics.Color;
import android.os.Bundle;

/**
 * The launcher activity: hands the game shell this app's settings. The app has no production ad
 * units of its own, so it is a debug build and AdManager uses its test units.
 */
public class GameActivity extends BaseGameActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate below, so the delegate is already in place for anything
        // the shell's onCreate reads from it.
        gameDelegate = new BaseGameActivityDelegate() {
            @Override
            public String appTitle() {
                return "Ixvorix";
            }

            @Override
            public String shareDialogTitle() {
                return "Share the game";
            }

            @Override
            public RateAlertStrings rateAlertStrings() {
                return new RateAlertStrings("Enjoying the game? Rate it!", "Rate now", "Later", "Never");
            }

            @Override
            public AdManager.AdIdentifiers adIdentifiers() {
                return new AdManager.AdIdentifiers("", "", "", "");
            }

            @Override
            public String analyticsApiKey() {
                return "";
            }

            @Override
            public String removeAdPurchaseName() {
                return "RemoveAds";
            }

            @Override
            public BillingEngine.PurchaseInfo[] allPurchaseInfos() {
                // The third argument is true for Coins, which PurchasesTest shows is consumed
                // after payment. It is false for RemoveAds, which stays owned and is acknowledged.
                return new BillingEngine.PurchaseInfo[] {
                        new BillingEngine.PurchaseInfo("RemoveAds", "com.ixvorix.removeads", false),
                        new BillingEngine.PurchaseInfo("Coins", "com.ixvorix.coins", true)
                };
            }

            @Override
            public String termsUrl() {
                return "https://ixvorix.example/terms";
            }

            @Override
            public int backgroundColor() {
                return Color.rgb(0x20, 0x30, 0x60);
            }

            @Override
            public boolean isDebug() {
                return true;
            }

            @Override
            public BillingEngine.RestoreAlertStrings restoreAlertStrings() {
                return new BillingEngine.RestoreAlertStrings("Purchases restored", "The store can't be reached. Try again?", "Yes", "No");
            }
        };
        super.onCreate(savedInstanceState);
        // On a first launch this only schedules the rate prompt a day ahead. The dialog appears on
        // a later launch, once that time has passed.
        showRateScreenIfNeedByDefault();
    }
}
