/*
 * A mutable record of one connection, filled through setters and read by the adapters and
 * AppConnectionItem. Several setter and getter names share one field: bytes sent and out, received
 * and in, start and first-seen, activity and timestamp. Writing through any name changes what all
 * of its getters return. Nothing here is synchronized.
 */
package org.evvolio.drony.connections;

import java.util.UUID;

import org.zennorel.vpn.lib.ConnectionInfo;

/**
 * One proxied connection: the app that opened it, its target and its traffic. The listener fills
 * it and SocketForwarder counts the bytes; the database stores it and the Connections tab reads
 * it back. Where callers use several names for one value, they share one field.
 */
public class ConnectionStats {

    /**
     * A new object gets a random id; setSessionId can replace it.
     */
    private String uniqueId = UUID.randomUUID().toString();
    private String networkId;
    private ConnectionInfo connectionInfo;
    /**
     * -1 means the app is not known; AppConnectionItem.isApp treats any uid at or below 0 as no
     * app.
     */
    private int uid = -1;
    private String packageName;
    private String label;
    private String hostname;
    private String remoteHost;
    private int port;
    private String protocol;
    private String url;
    private String clientIp;
    private int state;
    private long bytesSent;
    private long bytesReceived;
    private long packetsIn;
    private long packetsOut;
    private int maxCount;
    private long startTime;
    private long lastActivityTime;
    private long endTime;
    private boolean active;

    /** Takes the app's uid, package and label from the connection's owner. */
    public void setConnectionInfo(ConnectionInfo info) {
        // A null info is stored but leaves uid, package and label as they were.
        this.connectionInfo = info;
        if (info != null) {
            uid = info.getId();
            packageName = info.getNamespace();
            label = info.getLabel();
        }
    }

    public ConnectionInfo getConnectionInfo() {
        return connectionInfo;
    }

    public String describe() {
        // For example: "[id] TCP example.com:443 (com.example)". Missing strings print as "null".
        return String.format("[%s] %s %s:%d (%s)", uniqueId, protocol, hostname, port, packageName);
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setSessionId(String id) {
        this.uniqueId = id;
    }

    public String getNetworkId() {
        return networkId;
    }

    public void setNetworkId(String networkId) {
        this.networkId = networkId;
    }

    public int getUid() {
        return uid;
    }

    /**
     * Same field as getUid.
     */
    public int getAppUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getLabel() {
        return label;
    }

    /** The app's label (ConnectionInfo calls it the address). */
    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * getHost and getHostname both read hostname.
     */
    public String getHost() {
        return hostname;
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public String getRemoteHost() {
        return remoteHost;
    }

    public void setRemoteHost(String remoteHost) {
        this.remoteHost = remoteHost;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    /** The requested URL (a CONNECT's "host:port"). */
    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getClientIp() {
        return clientIp;
    }

    public void setClientIp(String clientIp) {
        this.clientIp = clientIp;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public long getBytesSent() {
        return bytesSent;
    }

    /**
     * getBytesSent, getUploaded and getBytesOut all read bytesSent, and setBytesSent and
     * setBytesOut both write it.
     */
    public long getUploaded() {
        return bytesSent;
    }

    public void setBytesSent(long bytes) {
        this.bytesSent = bytes;
    }

    public long getBytesOut() {
        return bytesSent;
    }

    public void setBytesOut(long bytes) {
        this.bytesSent = bytes;
    }

    public long getBytesReceived() {
        return bytesReceived;
    }

    /**
     * getBytesReceived, getDownloaded and getBytesIn all read bytesReceived; setBytesReceived and
     * setBytesIn both write it.
     */
    public long getDownloaded() {
        return bytesReceived;
    }

    public void setBytesReceived(long bytes) {
        this.bytesReceived = bytes;
    }

    public long getBytesIn() {
        return bytesReceived;
    }

    public void setBytesIn(long bytes) {
        this.bytesReceived = bytes;
    }

    /**
     * Packet counts are kept per direction but can only be read as their sum, for example 10 in
     * and 4 out give 14.
     */
    public long getPackets() {
        return packetsIn + packetsOut;
    }

    public void setPacketsIn(long packets) {
        this.packetsIn = packets;
    }

    public void setPacketsOut(long packets) {
        this.packetsOut = packets;
    }

    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
    }

    /**
     * Returns startTime, which setStartTime and setFirstSeen both write.
     */
    public long getStartTs() {
        return startTime;
    }

    public void setStartTime(long ts) {
        this.startTime = ts;
    }

    public void setFirstSeen(long ts) {
        this.startTime = ts;
    }

    /** The time of the last traffic. */
    public long getLastActivityTime() {
        return lastActivityTime;
    }

    public void setLastActivityTime(long ts) {
        this.lastActivityTime = ts;
    }

    /**
     * Writes the same field as setLastActivityTime.
     */
    public void setTimestamp(long ts) {
        this.lastActivityTime = ts;
    }

    public void setEndTime(long ts) {
        this.endTime = ts;
    }

    public boolean isClosed() {
        // With the default endTime of 0 a connection counts as not closed. This is independent of
        // the active flag, so the two can disagree.
        return endTime > 0;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
