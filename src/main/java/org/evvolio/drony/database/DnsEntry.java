/*
 * A plain record for one dnslocallist row. dnsLocalId links it to its list, and name is the key
 * the edit screen receives as the original hostname.
 */
package org.evvolio.drony.database;

/**
 * One row of the dnslocallist table: a local DNS rule, name resolving to value.
 */
public class DnsEntry {
	public String id;
	public String uniqueId;
	public String dnsLocalId;
	public String name;
	public String value;
	/**
	 * action is an int code; its meaning is not set here.
	 */
	public int action;
	public String description;
	public long tsCreated;
	public long tsModified;
}
