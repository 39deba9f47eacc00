/*
 * Holds a request count, its limit and the window start time.
 */
package org.evvolio.drony.database;

public class RateWindow {
	public int count;
	public int limit;
	public long startTs;
}
