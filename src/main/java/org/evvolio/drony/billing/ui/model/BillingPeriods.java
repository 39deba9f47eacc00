/*
 * One constant per subscription length; duration is in milliseconds.
 */
package org.evvolio.drony.billing.ui.model;

/**
 * Lengths of the subscription periods on sale, in milliseconds.
 */
public enum BillingPeriods {
	/**
	 * 30 × 24 × 60 × 60 × 1000 = 2,592,000,000 ms. This is above the int maximum, which is why the
	 * first factor is a long.
	 */
	Monthly(30L * 24 * 60 * 60 * 1000);

	public final long duration;

	BillingPeriods(long duration) {
		this.duration = duration;
	}
}
