/*
 * Totals for one row of the connections tab. The row is created with its identity fixed, and each
 * ConnectionStats belonging to it is passed to addStats once. The counters only grow; nothing
 * resets them.
 */
package org.evvolio.drony.connections;

/**
 * One row of the connections tab: the connections of one app (uid above 0), or of one key (a client
 * address) when no app is known, with their totals.
 */
public class AppConnectionItem {
    private final int uid;
    private final String label;
    private final String packageName;
    private final String key;
    /**
     * These four counters start at 0 and change only in addStats.
     */
    private int count;
    private int activeCount;
    private long bytesIn;
    private long bytesOut;

    public AppConnectionItem(int uid, String label, String packageName, String key) {
        this.uid = uid;
        this.label = label;
        this.packageName = packageName;
        this.key = key;
    }

    /**
     * Each call counts one more connection, so passing the same stats twice counts it twice. Byte
     * totals add the connection's received and sent counts.
     */
    public void addStats(ConnectionStats stats) {
        count++;
        if (stats.isActive()) {
            activeCount++;
        }
        bytesIn += stats.getBytesReceived();
        bytesOut += stats.getBytesSent();
    }

    public boolean isApp() {
        // Both 0 and negative uids count as no app, including ConnectionStats's default of -1;
        // such rows are keyed by client address.
        return uid > 0;
    }

    /** Bytes in and out together; the list is sorted by it. */
    public long getTotal() {
        // For example, 1000 bytes in and 500 out give 1500.
        return bytesIn + bytesOut;
    }

    public String getLabel() {
        return label;
    }

    public String getPackageName() {
        return packageName;
    }

    public int getUid() {
        return uid;
    }

    public String getKey() {
        return key;
    }

    public int getCount() {
        return count;
    }

    public int getActiveCount() {
        return activeCount;
    }

    public long getBytesIn() {
        return bytesIn;
    }

    public long getBytesOut() {
        return bytesOut;
    }
}
