package org.zennorel.vpn.lib;

import java.nio.channels.SelectionKey;

/**
 * Provides interface for generic processing sequence and failover action
 */
public interface SocketHandler {
    /**
     * The app's side of the flow, where the packets written to tun go; SessionMap keys a session
     * by it together with the source (remote) side and the protocol.
     */
    byte[] getDestinationAddress();

    int getDestinationPort();

    byte[] getSourceAddress();

    int getSourcePort();

    int getProtocol();

    void destroy();

    boolean isWaiting();

    boolean allowConnection();

    boolean handleSelection(SelectionKey selectionKey);

    boolean handlePacket(IpPacket ipPacket);

    boolean onTimeout();

    void schedule(TimedItem item);

    TimedItem getTimer();
}
