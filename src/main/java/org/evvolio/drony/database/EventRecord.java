/*
 * A plain record for one netinfo row: what was requested, by which app and client, and how it was
 * decided. ruleId and ruleIdTs point at the deciding filter rule.
 */
package org.evvolio.drony.database;

/**
 * One row of the netinfo table: a logged request with its app, target and the rule that decided it.
 */
public class EventRecord {
	public String id;
	public String netId;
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
	public long ts;
	public int activeCon;
	public String useProxy;
	/**
	 * denied is an int column, not a boolean.
	 */
	public int denied;
	public long ruleId;
	public long ruleIdTs;
}
