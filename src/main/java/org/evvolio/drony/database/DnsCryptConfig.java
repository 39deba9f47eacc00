package org.evvolio.drony.database;

/**
 * One row of the dnscrypt table: the dnscrypt-proxy settings of a network.
 */
public class DnsCryptConfig {
	/**
	 * A plain record for one dnscrypt row: a network's port, resolver identity and flags.
	 * resolverName is filled from the resolver list and has no column of its own.
	 */
	public String uniqueId;
	public String networkId;
	public int port;
	public String resolverAddress;
	public String providerName;
	public String resolverPkey;
	/**
	 * Flags for TCP-only queries and verbose output of the DNS crypt proxy.
	 */
	public boolean tcpOnly;
	public boolean verboseMode;
	public long tsCreated;
	public long tsModified;

	/** Display name of the matching entry in the resolver list; no column holds it. */
	public String resolverName;
}
