package org.zennorel.vpn.lib;

import java.nio.channels.SelectionKey;

/**
 * Provides interface for generic processing sequence and failover action
 */
public interface SocketHandler {
    /**
     * SessionMap uses getBuffer and getState as the destination address and port in its session
     * key.
     */
    byte[] getBuffer();

    int getState();

    byte[] getSourceAddress();

    int getSourcePort();

    int getProtocol();

    void destroy();

    boolean isWaiting();

    boolean isReady();

    boolean handleSelection(SelectionKey selectionKey);

    boolean handlePacket(IpPacket ipPacket);

    boolean isClosed();

    void schedule(TimedItem item);

    TimedItem getTimer();
}
