package org.evvolio.drony.database;

/**
 * Plain holder; toString below deliberately yields only dnsLocalId.
 * One row of the dnslocallisturls table (a download URL of a local DNS list); each field notes its column.
 */
public class HostEntry {
	public String id; // _id
	public String name; // name
	public String uniqueId; // unique_id (the network id)
	public String dnsLocalId; // dns_local_id
	public String url; // value (the URL)
	public long createdTs; // ts_created
	public long modifiedTs; // ts_modified
	
	@Override
	public String toString()
	{
		// Returns dnsLocalId alone, which is null if it was never set.
		return dnsLocalId;
	}
}
