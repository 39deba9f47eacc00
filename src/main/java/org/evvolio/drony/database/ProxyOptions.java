/*
 * Plain data holder with public mutable fields and no logic; callers fill and read every field
 * directly, and nothing here checks ranges or nulls.
 */
package org.evvolio.drony.database;

/**
 * One row of the shadowsocks table: the ss-local settings of a network (password plain here, encrypted in the table).
 */
public class ProxyOptions {
	public String uniqueId;
	public String networkId;
	public String serverAddress;
	public int serverPort;
	public String password;
	public int cipher;
	public int localPort;
	public boolean logging;
	public String dnsServer;
	public int routeType;
	public long tsCreated;
	public long tsModified;
}
