/*
 * A plain record for one connection table row, with public fields and no behaviour. The last three
 * fields have no column, so a row read back leaves them 0.
 */
package org.evvolio.drony.database;

/**
 * One row of the connection table: a connection with its app, target and traffic counters.
 */
public class Connection {
	public String uniqueId;
	public String conId;
	public String method;
	public String hostName;
	public String hostIp;
	public String url;
	public int port;
	public String scheme;
	public String appNamespace;
	public String appName;
	public int appUid;
	public String clientIp;
	public long tsCreated;
	public long tsModified;
	/**
	 * activeCon is the int column, and active is a separate boolean field; nothing here keeps them
	 * in step.
	 */
	public int activeCon;
	public String useProxy;
	public int denied;
	/**
	 * The id and timestamp of the filter rule applied to the connection.
	 */
	public long ruleId;
	public long ruleIdTs;
	public long dataReceived;
	public long dataSent;
	public boolean active;
	/**
	 * Start and close times; as with ConnectionStats, a close time of 0 reads as not closed.
	 */
	public long tsStarted;
	public long tsClosed;

	/** No column holds these; they read back as 0. */
	public long packetsIn;
	public long packetsOut;
	public int maxCount;
}
