/*
 * Keeps one process-wide map from a local TCP port to its ConnectionInfo, which concurrent writers
 * can update without locking.
 */
package org.zennorel.vpn.lib.connections;

import org.zennorel.vpn.lib.ConnectionInfo;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The app found for each local port of a TCP connection (ClientResolver.resolveTcp records it).
 */
public class ConnectionTracker {
    private static final ConnectionTracker INSTANCE = new ConnectionTracker();

    /**
     * ConcurrentHashMap rejects null values, which is why put turns a null info into a removal
     * instead of storing it.
     */
    private final ConcurrentHashMap<Integer, ConnectionInfo> byPort = new ConcurrentHashMap<>();

    public static ConnectionTracker getInstance() {
        return INSTANCE;
    }

    /**
     * A null info forgets the port.
     */
    public void put(int localPort, ConnectionInfo info) {
        if (info == null) {
            byPort.remove(localPort);
        } else {
            byPort.put(localPort, info);
        }
    }
}
