package org.evvolio.drony.database;

/**
 * Plain holder with public fields; nothing here checks expiresTs against createdTs.
 * One row of the dnslocal table (a network's local DNS list); each field notes its column.
 */
public class ProxyEntry {
	public String host; // _id
	public String proxy; // unique_id
	public String pattern; // network_id
	public long createdTs; // ts_created
	public long expiresTs; // ts_modified
}
