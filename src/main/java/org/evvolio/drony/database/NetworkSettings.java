package org.evvolio.drony.database;

/**
 * Plain holder with public fields; no ranges are enforced on port, timeout, retries or maxSize.
 * One row of the localproxychain table; each field notes its column.
 */
public class NetworkSettings {
	public long id; // _id
	
	public String networkId; // namespace (the app package)
	
	public int port; // app_uid
	
	public String name; // net_id
	
	public String address; // name (the app label)
	
	public int timeout; // type (0 HTTP, 1 SOCKS4, 2 SOCKS4A)
	
	public int retries; // port
	
	public boolean verbose; // enabled
	
	public int maxSize; // dns_port
	
	public int flags; // order_nr
	
	public boolean enabled; // use_dns
}
