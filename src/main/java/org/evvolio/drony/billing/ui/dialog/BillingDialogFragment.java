/*
 * Two buy buttons start purchases through the host's billing helper. The host calls
 * handlePurchasesLoaded when ownership is known and handleBillingError on failure. The host
 * activity must implement BillingHost; otherwise the casts throw ClassCastException.
 */
package org.evvolio.drony.billing.ui.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.billingclient.api.BillingClient;

import org.evvolio.drony.R;
import org.evvolio.drony.iab.util.BillingHost;

/**
 * The purchase screen: shows whether the one-time "ads_free_app" product and the monthly
 * "ads_free_subscription_1_month" subscription are owned, and starts buying the ones that are not.
 * Its host activity is a BillingHost.
 */
public class BillingDialogFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_billing_dialog, container, false);
		// Each button passes its product id and type; the BillingHost's helper runs the purchase
		// flow.
		view.findViewById(R.id.billingBuyInApp).setOnClickListener(v -> buy("ads_free_app", BillingClient.SkuType.INAPP));
		view.findViewById(R.id.billingBuySubscription).setOnClickListener(v -> buy("ads_free_subscription_1_month", BillingClient.SkuType.SUBS));
		return view;
	}

	private void buy(String sku, String skuType) {
		((BillingHost) getActivity()).getBillingHelper().launchPurchase(sku, skuType);
	}

	/**
	 * Called by the host once purchases are loaded. Does nothing if the view is not created yet or
	 * is already destroyed.
	 */
	public void handlePurchasesLoaded() {
		View view = getView();
		if (view == null)
			return;
		BillingHost host = (BillingHost) getActivity();
		((TextView) view.findViewById(R.id.billingStatus)).setText(host.isInAppPurchased() || host.isSubscribed() ? R.string.billing_ads_off : R.string.billing_ads_on);
		showState(view, R.id.billingInAppState, R.id.billingBuyInApp, host.isInAppPurchased());
		showState(view, R.id.billingSubscriptionState, R.id.billingBuySubscription, host.isSubscribed());
	}

	/**
	 * An owned product's buy button is disabled, so it cannot be bought a second time from here.
	 */
	private void showState(View view, int stateId, int buyId, boolean owned) {
		((TextView) view.findViewById(stateId)).setText(owned ? R.string.billing_owned : R.string.billing_not_owned);
		view.findViewById(buyId).setEnabled(!owned);
	}

	/**
	 * The toast uses the activity passed in, so it still shows when the fragment has no view; the
	 * status text changes only if the view exists.
	 */
	public void handleBillingError(Activity activity) {
		Toast.makeText(activity, R.string.billing_error, Toast.LENGTH_LONG).show();
		View view = getView();
		if (view != null)
			((TextView) view.findViewById(R.id.billingStatus)).setText(R.string.billing_error);
	}
}
