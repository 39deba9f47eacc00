/*
 * Connects a Play BillingClient as soon as the helper is built and reports everything through one
 * listener. A successful set-up runs queryPurchases, whose merged list of in-app products and
 * subscriptions goes to onPurchasesQueried; every failed step calls onBillingError instead.
 * launchPurchase looks up the SKU's details asynchronously before it starts the flow. A finished
 * purchase re-runs the query rather than using the purchases handed to onPurchasesUpdated. The
 * response-code field tracks the connection for callers, and nothing here reconnects after a
 * disconnect or after destroy.
 */
package org.evvolio.drony.iab.util;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Wraps the Play billing client: connects on creation, queries the owned in-app products and
 * subscriptions together, and starts purchase flows. Results and errors go to one BillingListener.
 */
public class BillingHelper implements BillingClientStateListener, PurchasesUpdatedListener {

	public interface BillingListener {
		void onBillingError();

		void onPurchasesQueried(List<Purchase> purchases);
	}

	private final Activity activity;
	private final BillingListener listener;
	private final BillingClient billingClient;
	// Response code of the connection set-up; -1 (disconnected) until it has finished.
	private int billingClientResponseCode = BillingClient.BillingResponseCode.SERVICE_DISCONNECTED;

	public BillingHelper(Activity activity, BillingListener listener) {
		this.activity = activity;
		this.listener = listener;
		// The builder is given this helper as its PurchasesUpdatedListener, so the results of
		// purchase flows arrive in onPurchasesUpdated.
		billingClient = BillingClient.newBuilder(activity).enablePendingPurchases().setListener(this).build();
		// The connection finishes later, in onBillingSetupFinished; until then
		// getBillingClientResponseCode reports SERVICE_DISCONNECTED.
		billingClient.startConnection(this);
	}

	/**
	 * Lets a screen check whether the connection is up (OK) before it calls queryPurchases or
	 * launchPurchase.
	 */
	public int getBillingClientResponseCode() {
		return billingClientResponseCode;
	}

	@Override
	public void onBillingSetupFinished(BillingResult result) {
		billingClientResponseCode = result.getResponseCode();
		// The screen's onResume comes before the connection is ready, so the first query starts here.
		if (billingClientResponseCode == BillingClient.BillingResponseCode.OK)
			queryPurchases();
		else
			listener.onBillingError();
	}

	@Override
	public void onBillingServiceDisconnected() {
		// Only the recorded state changes; nothing here starts a new connection.
		billingClientResponseCode = BillingClient.BillingResponseCode.SERVICE_DISCONNECTED;
	}

	/**
	 * Passes the owned in-app products and subscriptions as one list, or reports an error.
	 */
	public void queryPurchases() {
		// This synchronous query form returns its result directly, so both queries and the
		// listener call run on the caller's thread.
		Purchase.PurchasesResult inApp = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
		// Any failure ends the query with one error callback and no partial list.
		if (inApp.getResponseCode() != BillingClient.BillingResponseCode.OK) {
			listener.onBillingError();
			return;
		}
		// Copied into a new list, so subscriptions can be appended without touching the list the
		// library returned.
		List<Purchase> purchases = new ArrayList<>(inApp.getPurchasesList());

		// Subscriptions are queried only where the feature is supported; otherwise the in-app list
		// is reported alone, without an error.
		if (billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).getResponseCode() == BillingClient.BillingResponseCode.OK) {
			Purchase.PurchasesResult subs = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
			// A failed subscription query throws away the in-app results already gathered.
			if (subs.getResponseCode() != BillingClient.BillingResponseCode.OK) {
				listener.onBillingError();
				return;
			}
			purchases.addAll(subs.getPurchasesList());
		}
		// For example, two in-app purchases and one subscription arrive as a single list of three.
		listener.onPurchasesQueried(purchases);
	}

	/**
	 * Starts buying one product (skuType is BillingClient.SkuType.INAPP or SUBS). A completed purchase
	 * comes back through onPurchasesUpdated as a new query.
	 */
	public void launchPurchase(String sku, String skuType) {
		// The flow needs SkuDetails rather than the SKU string, so the details are looked up first
		// and the flow starts in the callback.
		SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(Collections.singletonList(sku)).setType(skuType).build();
		billingClient.querySkuDetailsAsync(params, (result, details) -> {
			// A null or empty details list, for example for an unknown SKU, counts as an error, so
			// details.get(0) below always has an element.
			if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || details == null || details.isEmpty()) {
				listener.onBillingError();
				return;
			}
			BillingFlowParams flow = BillingFlowParams.newBuilder().setSkuDetails(details.get(0)).build();
			// Only the launch result is checked here; the outcome of the purchase arrives later in
			// onPurchasesUpdated.
			if (billingClient.launchBillingFlow(activity, flow).getResponseCode() != BillingClient.BillingResponseCode.OK)
				listener.onBillingError();
		});
	}

	@Override
	public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
		// The purchases argument is ignored; a fresh query reports the full owned set, including
		// earlier purchases.
		if (result.getResponseCode() == BillingClient.BillingResponseCode.OK)
			queryPurchases();
		else if (result.getResponseCode() != BillingClient.BillingResponseCode.USER_CANCELED)
			listener.onBillingError();
	}

	public void destroy() {
		billingClient.endConnection();
	}
}
