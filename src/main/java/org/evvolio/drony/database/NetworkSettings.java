package org.evvolio.drony.database;

/**
 * Plain holder with public fields; no ranges are enforced on port, timeout, retries or maxSize.
 */
public class NetworkSettings {
	public long id;
	
	public String networkId;
	
	public int port;
	
	public String name;
	
	public String address;
	
	public int timeout;
	
	public int retries;
	
	public boolean verbose;
	
	public int maxSize;
	
	public int flags;
	
	public boolean enabled;
}
