/*
 * Holds one network event as shown in the event list and passed to the rule editor. An event
 * starts with a random UUID, and setUuid overwrites it with the stored record's id. setConnection
 * copies the connection's id, label and namespace into uid, appLabel and packageName. Several
 * getters are aliases: getHostName and getHostname return target, getAppName and getConfiguredName
 * return appLabel, getMethod returns protocol, getAppId returns uid, and getStatus returns count.
 */
package org.evvolio.drony.netinfo;

import java.util.UUID;

import org.zennorel.vpn.lib.ConnectionInfo;

public class NetInfoEvent {
	private String packageName;
	private String appLabel;
	private String network;
	private String target;
	private String host;
	private String remoteName;
	private ConnectionInfo connection;

	private String protocol;

	private String action;
	private long filterId;
	private long filterCreatedTs;
	private int port;
	/**
	 * Not a tally but the filter decision: the list menu compares it with RULE_DENY_ALL and
	 * RULE_ALLOW_ALL, and getStatus and setAction(int) read and write it too.
	 */
	private int count;

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	private long time;
	private int uid;
	private String url;
	private String uuid;
	private String proxyChain;

	/**
	 * Every event gets a UUID, so an event built in memory still has a key for deleting by id.
	 */
	public NetInfoEvent() {
		uuid = UUID.randomUUID().toString();
	}

	public void setAppLabel(String appLabel) {
		this.appLabel = appLabel;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getAppLabel() {
		return appLabel;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public ConnectionInfo getConnection() {
		return connection;
	}

	public String getTarget() {
		return target;
	}

	public String getHost() {
		return host;
	}

	public String getUuid() {
		return uuid;
	}

	public String getProtocol() {
		return protocol;
	}

	public String getNetwork() {
		return this.network;
	}

	public int getPort() {
		return port;
	}

	public long getFilterId() {
		return filterId;
	}

	public long getFilterCreatedTs() {
		return filterCreatedTs;
	}

	public String getRemoteName() {
		return remoteName;
	}

	public long getTime() {
		return time;
	}

	public String getAction() {
		return action;
	}

	/**
	 * The copy happens only for a non-null connection; passing null clears the reference but keeps
	 * the earlier uid, label and package. A later setUid, setAppLabel or setPackageName overrides
	 * the copied value.
	 */
	public void setConnection(ConnectionInfo connection) {
		this.connection = connection;
		if (connection != null) {
			this.uid = connection.getId();
			this.appLabel = connection.getLabel();
			this.packageName = connection.getNamespace();
		}
	}

	public int getUid() {
		return this.uid;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getPackageName() {
		return packageName;
	}

	public String getUrl() {
		return url;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public void setNetwork(String network) {
		this.network = network;
	}

	public void setRemoteName(String remoteName) {
		this.remoteName = remoteName;
	}

	public void setUid(int uid) {
		this.uid = uid;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public void setFilterCreatedTs(long filterCreatedTs) {
		this.filterCreatedTs = filterCreatedTs;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * Both spellings return target, the same value as getTarget.
	 */
	public String getHostName() {
		return target;
	}

	public String getHostname() {
		return target;
	}

	public String getAppName() {
		return appLabel;
	}

	/**
	 * The name shown for an event of no app package: the label its connection was resolved to.
	 */
	public String getConfiguredName() {
		return appLabel;
	}

	public String getMethod() {
		return protocol;
	}

	public int getAppId() {
		return uid;
	}

	/** The action applied to the event (RULE_*), which is kept in count. */
	public int getStatus() {
		return count;
	}

	/** Sets the action a filter rule decided (RULE_*); it is kept in count. */
	public void setAction(int action) {
		this.count = action;
	}

	/** The id of the rule that decided the event. */
	public void setFilterId(long filterId) {
		this.filterId = filterId;
	}

	/** The local proxy chain of the rule that decided the event. */
	public void setProxyChain(String proxyChain) {
		this.proxyChain = proxyChain;
	}
}
