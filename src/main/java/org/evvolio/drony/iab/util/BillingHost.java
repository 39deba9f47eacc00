/*
 * Implemented by a billing screen, so its dialog can read the last queried purchase state and
 * start purchases through the screen's helper.
 */
package org.evvolio.drony.iab.util;

/**
 * What a billing screen offers its dialog: the purchase state found by the last query and the helper
 * that starts a purchase.
 */
public interface BillingHost {

	boolean isSubscribed();

	BillingHelper getBillingHelper();

	boolean isInAppPurchased();
}
