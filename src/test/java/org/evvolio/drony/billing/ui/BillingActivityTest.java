/*
 * Checks the purchase screen against purchases that each test sets through
 * BillingClient.setPurchasesForTest. On opening, the screen shows owned or not owned for the
 * one-time item and for the subscription, disables buying what is owned, and stores each purchased
 * item as a DnsRecord row read back through findTasks by type. The tests cover an unpaid buy that
 * changes nothing, a recreate that leaves one fragment, an owned one-time item that turns ads off
 * when the application starts again, and a subscription stored with its expiry while a pending
 * purchase is ignored.
 */
package org.evvolio.drony.billing.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;


import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import java.util.Collections;
import java.util.List;

import org.evvolio.drony.DronyApplication;
import org.evvolio.drony.MainBillingActivity;
import org.evvolio.drony.R;
import org.evvolio.drony.billing.ui.model.BillingPeriods;
import org.evvolio.drony.database.DnsRecord;
import org.evvolio.drony.database.DronyDatabase;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The purchase screen against the Play Billing stand-in, which owns nothing unless a test says so. */
@RunWith(RobolectricTestRunner.class)
public class BillingActivityTest {

    @After
    public void clearStore() {
        // The purchase lists are static, so both types are cleared after each test; otherwise
        // ownership would leak into the next test.
        BillingClient.setPurchasesForTest(BillingClient.SkuType.INAPP, null);
        BillingClient.setPurchasesForTest(BillingClient.SkuType.SUBS, null);
    }

    private static Purchase purchase(String sku, int state, long time) throws Exception {
        // The purchase JSON holds product id, state, time and a token built as token- plus the
        // sku, so a stored row's uniqueId can be predicted from the sku alone. The signature is
        // passed as an empty string.
        return new Purchase("{\"productId\":\"" + sku + "\",\"purchaseState\":" + state + ",\"purchaseTime\":" + time
                + ",\"purchaseToken\":\"token-" + sku + "\"}", "");
    }

    private static Activity open() {
        Activity activity = Robolectric.buildActivity(MainBillingActivity.class).setup().get();
        // Idling the main looper lets the purchase query results posted after setup reach the
        // screen before the tests read its text.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static List<DnsRecord> tasks(String type) {
        // Stored purchases are read back as DnsRecord rows through findTasks, with the purchase
        // type such as inapp or subs as the key.
        return DronyDatabase.getInstance(RuntimeEnvironment.getApplication()).findTasks(type);
    }

    @Test
    public void unpaidScreenShowsNothingOwnedAndABuyEndsUnpaid() {
        Activity activity = open();
        assertEquals(activity.getString(R.string.billing_not_owned), text(activity, R.id.billingInAppState));
        assertEquals(activity.getString(R.string.billing_not_owned), text(activity, R.id.billingSubscriptionState));
        // With nothing owned the status line reports that ads are on.
        assertEquals(activity.getString(R.string.billing_ads_on), text(activity, R.id.billingStatus));
        assertTrue(activity.findViewById(R.id.billingBuyInApp).isEnabled());

        activity.findViewById(R.id.billingBuyInApp).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The buy flow ends with no purchase, and no toast is shown for it.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(activity.getString(R.string.billing_not_owned), text(activity, R.id.billingInAppState));
        assertTrue(tasks("inapp").isEmpty());
        assertTrue(tasks("subs").isEmpty());
    }

    @Test
    public void recreatingTheScreenKeepsOneDialog() {
        MainBillingActivity activity = Robolectric.buildActivity(MainBillingActivity.class).setup().recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        // After recreate the fragment manager holds a single fragment, so the dialog was not added
        // a second time.
        assertEquals(1, activity.getSupportFragmentManager().getFragments().size());
        assertEquals(activity.getString(R.string.billing_not_owned), text(activity, R.id.billingInAppState));
    }

    @Test
    public void ownedInAppPurchaseIsStoredAndKeepsAdsOffOnTheNextStart() throws Exception {
        BillingClient.setPurchasesForTest(BillingClient.SkuType.INAPP,
                Collections.singletonList(purchase("ads_free_app", Purchase.PurchaseState.PURCHASED, 1000)));
        Activity activity = open();

        assertEquals(activity.getString(R.string.billing_owned), text(activity, R.id.billingInAppState));
        assertFalse(activity.findViewById(R.id.billingBuyInApp).isEnabled());
        List<DnsRecord> rows = tasks("inapp");
        assertEquals(1, rows.size());
        // An owned one-time purchase is stored with networkId set to active and with its purchase
        // token as uniqueId.
        assertEquals("active", rows.get(0).networkId);
        assertEquals("token-ads_free_app", rows.get(0).uniqueId);

        DronyApplication.adsEnabled = true;
        ((DronyApplication) RuntimeEnvironment.getApplication()).onCreate();
        assertFalse(DronyApplication.adsEnabled);
    }

    @Test
    public void subscriptionIsStoredWithItsExpiryAndAPendingPurchaseOwnsNothing() throws Exception {
        // The current time is used as the purchase time, so the expected expiry is checked as
        // bought plus the monthly duration.
        long bought = System.currentTimeMillis();
        BillingClient.setPurchasesForTest(BillingClient.SkuType.INAPP,
                Collections.singletonList(purchase("ads_free_app", Purchase.PurchaseState.PENDING, 1000)));
        BillingClient.setPurchasesForTest(BillingClient.SkuType.SUBS,
                Collections.singletonList(purchase("ads_free_subscription_1_month", Purchase.PurchaseState.PURCHASED, bought)));
        Activity activity = open();

        assertEquals(activity.getString(R.string.billing_not_owned), text(activity, R.id.billingInAppState));
        assertEquals(activity.getString(R.string.billing_owned), text(activity, R.id.billingSubscriptionState));
        // The PENDING one-time purchase shows as not owned and stores no inapp row.
        assertTrue(tasks("inapp").isEmpty());
        List<DnsRecord> rows = tasks("subs");
        assertEquals(1, rows.size());
        // For a subscription createdTs holds the expiry, purchaseTime plus
        // BillingPeriods.Monthly.duration, not the purchase time itself.
        assertEquals(bought + BillingPeriods.Monthly.duration, rows.get(0).createdTs);
    }
}
