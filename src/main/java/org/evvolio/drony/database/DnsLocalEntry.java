/*
 * A plain record mapping one dnslocal row field by field, used to tie a local DNS list to its
 * network.
 */
package org.evvolio.drony.database;

/**
 * Plain holder with public fields; nothing here checks modifiedTs against createdTs.
 * One row of the dnslocal table (a network's local DNS list); each field notes its column.
 */
public class DnsLocalEntry {
	public String id; // _id
	public String uniqueId; // unique_id
	public String networkId; // network_id
	public long createdTs; // ts_created
	public long modifiedTs; // ts_modified
}
