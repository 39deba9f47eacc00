/*
 * Holds one DNS cache setting: its ids, network, port, upstream server, TCP-only and verbose
 * flags, and timestamps. toString prints the flags as 1 or 0, and dnsServer is not part of that
 * string.
 */
package org.evvolio.drony.database;

import java.util.Locale;

public class DnsCacheEntry {
	public String id;
	public String uniqueId;
	public String networkId;
	public int port;
	public String dnsServer; // dns_server (the upstream "host:port")
	public boolean tcpOnly;
	public boolean verbose;
	public long createdTs;
	public long modifiedTs;
	
	@Override
	public String toString() {
		return String.format(Locale.getDefault(), "DNS_CACHE_ID=%s DNS_CACHE_UNIQUE_ID=%s DNS_CACHE_NETWORK_ID=%s DNS_CACHE_PORT=%d DNS_CACHE_TCP_ONLY=%d DNS_CACHE_VERBOSE_MODE=%d DNS_CACHE_CREATED_TS=%d DNS_CACHE_MODIFIED_TS=%d", 
				id, uniqueId, networkId, port, tcpOnly ? 1 : 0, verbose ? 1 : 0, createdTs, modifiedTs);
	}
}
