package org.evvolio.drony.database;

/**
 * Plain holder with public fields; no ranges are enforced on the ports, type or order.
 * One row of the localproxychain table; each field notes its column.
 */
public class NetworkSettings {
	public long id; // _id
	
	public String packageName; // namespace (the app package)
	
	public int appUid; // app_uid
	
	public String netId; // net_id
	
	public String appName; // name (the app label)
	
	public int proxyType; // type (0 HTTP, 1 SOCKS4, 2 SOCKS4A)
	
	public int proxyPort; // port
	
	public boolean active; // enabled
	
	public int dnsPort; // dns_port
	
	public int orderNr; // order_nr
	
	public boolean useDns; // use_dns
}
