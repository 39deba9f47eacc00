/*
 * A plain record for one dnscryptlocal row: a user-named resolver with its address, provider name
 * and public key, tied to a network.
 */
package org.evvolio.drony.database;

/**
 * One row of the dnscryptlocal table: a user-defined dnscrypt resolver.
 */
public class CustomResolver {
	public String uniqueId;
	public String networkId;
	public String customName;
	public String resolverAddress;
	public String resolverName;
	public String resolverPkey;
	public long tsCreated;
	public long tsModified;
}
