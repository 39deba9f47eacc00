/*
 * A plain record for one netfilter row. Matching fields name the app and target. allow and
 * dropConn hold the decision, and the activeUntil fields limit how long the rule applies.
 * proxyChain is carried along in memory only.
 */
package org.evvolio.drony.database;

/**
 * One row of the netfilter table: a rule for an app and/or host on a network (netId "ALL" for every network).
 */
public class FilterRule {
	public long id;
	public String netId;
	public String netType;
	public String hostName;
	public String hostIp;
	public String url;
	public int port;
	public String scheme;
	public String appNamespace;
	public String appName;
	public int appUid;
	public String method;
	public String dropConn;
	public int allow;
	public long tsCreated;
	public long tsModified;
	/**
	 * Limits on the rule's lifetime: until the network comes up, or until activeUntilTs when
	 * activeUntilTsFlag is set.
	 */
	public boolean activeUntilNetworkUp;
	public boolean activeUntilTsFlag;
	public long activeUntilTs;
	public boolean enabled;

	/** The local proxy chain a matching rule hands to the event; no column holds it. */
	public String proxyChain;
}
