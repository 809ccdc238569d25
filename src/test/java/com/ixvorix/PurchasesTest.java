/*
 * Exercises BillingEngine against the test store through the engine's purchase calls: reloading
 * prices, buying consumable and non-consumable items, restoring, and the retry alert shown when
 * the store lacks the app's products. TestStore.pay decides whether a purchase goes through, and
 * owned() asks the store what it still holds.
 */
package com.ixvorix;

import android.app.AlertDialog;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.TestStore;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PurchasesTest extends GameTest {

    /** The engine's calls heard since the given count of calls. */
    private static List<String> heardSince(int count) {
        List<String> calls = ShadowNativeNDKLibrary.calls;
        // Copied so that later calls don't change the returned list.
        return new ArrayList<>(calls.subList(count, calls.size()));
    }

    private static String latestAlertMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** What the store owns for this device, asked as any app asks it. */
    private List<Purchase> owned() {
        // Queries the store through a separate client. The result arrives on the main looper, so
        // idle() must run before the list is read.
        final List<Purchase> owned = new ArrayList<>();
        BillingClient.newBuilder(activity).setListener((result, purchases) -> { }).build().queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.SkuType.INAPP).build(),
                (result, purchases) -> owned.addAll(purchases));
        idle();
        return owned;
    }

    @Test
    public void reloadSendsEveryPriceThenNotifies() throws Exception {
        start();
        // Counted after launch so the launch calls are left out.
        int count = ShadowNativeNDKLibrary.calls.size();
        engine("ReloadPurchases");
        assertEquals(Arrays.asList(
                "nativeSetPurchasePrice(RemoveAds, " + String.format("%.2f USD", 1.99) + ")",
                "nativeSetPurchasePrice(Coins, " + String.format("%.2f USD", 0.99) + ")",
                "nativeNotifyPurchasesReloaded()"), heardSince(count));
    }

    @Test
    public void buyNotifiesOnlyPaidItemsConsumedOrAcknowledged() throws Exception {
        start();
        int count = ShadowNativeNDKLibrary.calls.size();
        engine("OpenBuy", "Coins");
        // Without paying, the buy flow delivers nothing to the engine.
        assertTrue(heardSince(count).isEmpty());
        TestStore.pay(true);
        engine("OpenBuy", "Coins");
        engine("OpenBuy", "RemoveAds");
        // Coins only notifies the purchase. RemoveAds first sets ads removed, then notifies.
        assertEquals(Arrays.asList("nativeNotifyPurchase(Coins)", "nativeSetAdRemoved(true)",
                "nativeNotifyPurchase(RemoveAds)"), heardSince(count));
        assertTrue(UserDefaults.isAdRemoved(activity));
        List<Purchase> owned = owned();
        // Coins was consumed, so only RemoveAds is still owned, and it has been acknowledged.
        assertEquals(1, owned.size());
        assertEquals(Arrays.asList("com.ixvorix.removeads"), owned.get(0).getSkus());
        assertTrue(owned.get(0).isAcknowledged());
    }

    @Test
    public void restoreRedeliversOwnedItemsAndNamesThem() throws Exception {
        start();
        engine("RestorePurchases");
        // With nothing owned, the alert shows "(-)".
        assertEquals("Purchases restored(-)", latestAlertMessage());
        TestStore.pay(true);
        engine("OpenBuy", "RemoveAds");
        // The flag is cleared so the restore has to set it again.
        UserDefaults.setAdRemoved(false, activity);
        int count = ShadowNativeNDKLibrary.calls.size();
        engine("RestorePurchases");
        assertEquals(Arrays.asList("nativeSetAdRemoved(true)", "nativeNotifyPurchase(RemoveAds)"), heardSince(count));
        assertTrue(UserDefaults.isAdRemoved(activity));
        // The alert names each restored item.
        assertEquals("Purchases restored (RemoveAds)", latestAlertMessage());
    }

    @Test
    public void buyRedeliversAnOwnedItemInsteadOfANewFlow() throws Exception {
        start();
        TestStore.pay(true);
        engine("OpenBuy", "RemoveAds");
        int count = ShadowNativeNDKLibrary.calls.size();
        engine("OpenBuy", "RemoveAds");
        // Buying an item already owned redelivers it directly, and no restore alert appears.
        assertEquals(Arrays.asList("nativeSetAdRemoved(true)", "nativeNotifyPurchase(RemoveAds)"), heardSince(count));
        // A new flow for an owned item would fall back to a restore, which shows its alert.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aStoreWithoutTheAppsSkusOffersARetryThatYesRepeatsAndNoDismisses() throws Exception {
        start();
        // A separate engine whose only product the store doesn't sell. Its listener fails the test
        // if anything is bought or reloaded.
        final BillingEngine billing = new BillingEngine(activity,
                new BillingEngine.PurchaseInfo[] {new BillingEngine.PurchaseInfo("Gems", "com.ixvorix.gems", true)},
                activity.gameDelegate.restoreAlertStrings(), new BillingEngine.EventsListener() {
                    @Override
                    public void onBoughtPurchaseSuccesefully(String name) {
                        throw new AssertionError("bought " + name);
                    }

                    @Override
                    public void onReloadedPurchases() {
                        throw new AssertionError("reloaded");
                    }
                });
        // Buying and restoring both end in the same retry alert.
        for (Runnable operation : new Runnable[] {() -> billing.buy("Gems"), billing::restorePurchases}) {
            operation.run();
            idle();
            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("The store can't be reached. Try again?", latestAlertMessage());
            // Yes repeats the operation, which fails again and shows a new alert.
            alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            AlertDialog retried = ShadowAlertDialog.getLatestAlertDialog();
            assertNotSame(alert, retried);
            assertEquals("The store can't be reached. Try again?", latestAlertMessage());
            // No closes the alert and shows nothing further.
            retried.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            idle();
            assertFalse(retried.isShowing());
            assertSame(retried, ShadowAlertDialog.getLatestAlertDialog());
        }
    }
}
