/*
 * Base activity for billing screens: it connects a BillingManager, which tracks purchase state, to
 * a BillingHelper that talks to the billing client, and shows a BillingDialogFragment that is
 * refreshed through the notify methods when a purchase query finishes or fails. Subclasses get the
 * purchase checks that BillingHost requires.
 */
package org.evvolio.drony.billing.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import org.evvolio.drony.billing.ui.dialog.BillingDialogFragment;
import org.evvolio.drony.iab.util.BillingHelper;
import org.evvolio.drony.iab.util.BillingHost;

public abstract class BillingActivity extends AppCompatActivity implements BillingHost {

	private BillingDialogFragment dialog;

	private BillingManager billingManager;
	private BillingHelper billingHelper;

	@Override
	public boolean isSubscribed() {
		return billingManager.isSubscriptionActive();
	}

	@Override
	public BillingHelper getBillingHelper() {
		return billingHelper;
	}

	@Override
	public boolean isInAppPurchased() {
		return billingManager.isInAppActive();
	}

	/**
	 * Called from BillingManager's listener; does nothing when no dialog is attached.
	 */
	void notifyDialogError() {
		if (dialog != null)
			dialog.handleBillingError(this);
	}

	public void notifyDialogLoaded() {
		if (dialog != null)
			dialog.handlePurchasesLoaded();
	}

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		billingManager = new BillingManager(this);

		// On recreation the fragment manager restores the dialog fragment, so it is looked up by
		// its tag rather than added a second time.
		if (bundle != null)
			dialog = (BillingDialogFragment) getSupportFragmentManager().findFragmentByTag("dialog");
		// Built after billingManager because it needs the manager's listener to report purchase
		// results back.
		billingHelper = new BillingHelper(this, billingManager.getBillingHelper());

		if (dialog == null) {
			dialog = new BillingDialogFragment();
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, dialog, "dialog").commit();
		}
	}

	@Override
	public void onDestroy() {
		Log.d("BillingActivity", "Destroying helper.");
		if (billingHelper != null) {
			billingHelper.destroy();
		}

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// This ID represents the Home or Up button; go back.
			case android.R.id.home:
				onBackPressed();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Query purchases again when the billing client reports response code 0.
		if (billingHelper != null && billingHelper.getBillingClientResponseCode() == 0) {
			billingHelper.queryPurchases();
		}
	}
}
