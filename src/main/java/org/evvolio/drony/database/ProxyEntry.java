package org.evvolio.drony.database;

/**
 * One row of the proxy table: an upstream proxy or a script host with its credentials (plain here, encrypted in the table).
 */
public class ProxyEntry {
	public String proxyId;
	public String networkId;
	public String type;
	public String host;
	public int port;
	public String domainRealm;
	public String username;
	public String password;
	public String workstation;
	public boolean active;
	public int authType;
	public int handshakeType;
	public int handTypeHttpsTrustAll;
}
