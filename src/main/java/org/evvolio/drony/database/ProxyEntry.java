package org.evvolio.drony.database;

/**
 * Plain holder with public fields; nothing here checks expiresTs against createdTs.
 */
public class ProxyEntry {
	public String host;
	public String proxy;
	public String pattern;
	public long createdTs;
	public long expiresTs;
}
