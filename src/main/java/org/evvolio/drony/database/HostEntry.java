package org.evvolio.drony.database;

/**
 * Plain holder; toString below deliberately yields only type.
 * One row of the dnslocallisturls table (a download URL of a local DNS list); each field notes its column.
 */
public class HostEntry {
	public String id; // _id
	public String host; // name
	public String address; // unique_id (the network id)
	public String type; // dns_local_id
	public String label; // value (the URL)
	public long createdTs; // ts_created
	public long expiresTs; // ts_modified
	
	@Override
	public String toString()
	{
		// Returns type alone, which is null if type was never set.
		return type;
	}
}
