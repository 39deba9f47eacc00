package org.evvolio.drony.database;

/**
 * Plain holder; toString below deliberately yields only type.
 */
public class HostEntry {
	public String id;
	public String host;
	public String address;
	public String type;
	public String label;
	public long createdTs;
	public long expiresTs;
	
	@Override
	public String toString()
	{
		// Returns type alone, which is null if type was never set.
		return type;
	}
}
