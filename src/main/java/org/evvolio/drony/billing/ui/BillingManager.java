/*
 * Holds the ad-free purchase state for the billing screen and mirrors it into the local database.
 * Construction loads any stored subscription and in-app records; each purchase query then arrives
 * through the inner listener, which sets the active flags, calls syncRecords to save or delete
 * records and clear DronyApplication.adsEnabled, and finally tells the activity to refresh its
 * dialog.
 */
package org.evvolio.drony.billing.ui;

import com.android.billingclient.api.Purchase;

import java.util.List;

import org.evvolio.drony.DronyApplication;
import org.evvolio.drony.billing.ui.model.BillingPeriods;
import org.evvolio.drony.database.DnsRecord;
import org.evvolio.drony.database.DronyDatabase;
import org.evvolio.drony.iab.util.BillingHelper;

public class BillingManager {

	/**
	 * Handed to BillingHelper by BillingActivity; its callbacks write this manager's fields.
	 */
	private final BillingQueryListener billingHelper = new BillingQueryListener();
	private BillingActivity activity;

	private DnsRecord inAppRecord;
	private DnsRecord subscriptionRecord;
	private Purchase inAppPurchase;
	private Purchase subscriptionPurchase;
	private boolean inAppActive;
	private boolean subscriptionActive;

	public BillingManager(BillingActivity activity) {
		this.activity = activity;

		init();
	}

	private void init() {
		 loadRecords();
	}

	/**
	 * Runs after each purchase query; an active purchase creates or updates its record and
	 * disables ads, while an inactive one deletes the stored records of that type.
	 */
	private void syncRecords() {

		if (isInAppActive()) {
			if (inAppRecord == null) {
				inAppRecord = new DnsRecord();

				inAppRecord.host = "inapp";
				inAppRecord.modifiedTs = System.currentTimeMillis();
				inAppRecord.expiresTs = System.currentTimeMillis();
				inAppRecord.createdTs = 0;
				inAppRecord.networkId = "active";
				inAppRecord.uniqueId = inAppPurchase.getPurchaseToken();

			} else {
				inAppRecord.expiresTs = System.currentTimeMillis();
				inAppRecord.createdTs = 0;
				inAppRecord.networkId = "active";
				inAppRecord.uniqueId = inAppPurchase.getPurchaseToken();
			}

			DronyApplication.adsEnabled = false;

			DronyDatabase.getInstance(activity).saveTask(inAppRecord);
		} else {
			DronyDatabase.getInstance(activity).deleteTasksByType("inapp");
		}

		if (isSubscriptionActive()) {
			if (subscriptionRecord == null) {
				subscriptionRecord = new DnsRecord();

				subscriptionRecord.host = "subs";
				subscriptionRecord.modifiedTs = subscriptionPurchase.getPurchaseTime();
				subscriptionRecord.expiresTs = subscriptionPurchase.getPurchaseTime();
				// createdTs holds the next renewal point, one monthly period after the purchase
				// time.
				subscriptionRecord.createdTs = subscriptionPurchase.getPurchaseTime() + BillingPeriods.Monthly.duration;
				subscriptionRecord.networkId = "active";
				subscriptionRecord.uniqueId = subscriptionPurchase.getPurchaseToken();

			} else {
				// Advances the renewal point by one period per sync; with purchase time T and
				// period D, a sync at T + D + 1 moves it to T + 2D, but a sync long after that
				// still moves it by only one D.
				if (System.currentTimeMillis() > subscriptionRecord.createdTs) {
					subscriptionRecord.createdTs +=  BillingPeriods.Monthly.duration;
				}

				subscriptionRecord.host = "subs";
				subscriptionRecord.expiresTs = subscriptionPurchase.getPurchaseTime();
				subscriptionRecord.networkId = "active";
				subscriptionRecord.uniqueId = subscriptionPurchase.getPurchaseToken();
			}

			DronyApplication.adsEnabled = false;

			DronyDatabase.getInstance(activity).saveTask(subscriptionRecord);
		} else {
			DronyDatabase.getInstance(activity).deleteTasksByType("subs");
		}
	}

	private void loadRecords() {
		// Only the first stored record of each type is kept; any further records are ignored.
		List<DnsRecord> subsRecords = DronyDatabase.getInstance(activity).findTasks("subs");
		List<DnsRecord> inAppRecords = DronyDatabase.getInstance(activity).findTasks("inapp");

		if (subsRecords.size() > 0) {
			subscriptionRecord = subsRecords.get(0);
		}

		if (inAppRecords.size() > 0) {
			inAppRecord = inAppRecords.get(0);
		}
	}

	public boolean isInAppActive() {
		return inAppActive;
	}

	public BillingQueryListener getBillingHelper() {
		return billingHelper;
	}

	public boolean isSubscriptionActive() {
		return subscriptionActive;
	}

	class BillingQueryListener implements BillingHelper.BillingListener {
		private BillingQueryListener() {}

		@Override
		public void onBillingError() {
			activity.notifyDialogError();
		}

		@Override
		public void onPurchasesQueried(List<Purchase> list) {
			// Only subscriptionActive is reset for each query; inAppActive is never set back to
			// false here, so once an in-app purchase is seen it stays active for this manager's
			// lifetime.
			subscriptionActive = false;

			for (Purchase purchase : list) {
				// Only the first SKU of each purchase decides its type; purchases with other SKUs
				// are skipped, and a matching purchase is stored even when it is not in the
				// purchased state.
				switch (purchase.getSkus().get(0)) {
					case "ads_free_subscription_1_month":
						// purchase state 1 means purchased
						if (purchase.getPurchaseState() == 1)
							subscriptionActive = true;

						subscriptionPurchase = purchase;
						break;
					case "ads_free_app":
						if (purchase.getPurchaseState() == 1)
							inAppActive = true;

						inAppPurchase = purchase;
						break;
				}
			}

			syncRecords();

			activity.notifyDialogLoaded();
		}
	}

}
