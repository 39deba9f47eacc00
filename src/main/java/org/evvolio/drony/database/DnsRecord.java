/*
 * Holds one DNS record: its host, network and timestamps.
 */
package org.evvolio.drony.database;

public class DnsRecord {
	public String uniqueId;
	public long createdTs;
	public String networkId;
	public String host;
	public long modifiedTs;
	public long expiresTs;
}
