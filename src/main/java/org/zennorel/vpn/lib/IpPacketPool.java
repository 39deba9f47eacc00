/*
 * Keeps up to 100 spare IpPacket objects in one shared queue. obtain takes the oldest spare or
 * creates a new one, and release adds one back unless the pool is full. Reused packets keep their
 * old fields and buffer contents.
 */
package org.zennorel.vpn.lib;

import java.util.ArrayDeque;

/**
 * To reduce garbage collection usage pool IpPacket instances for
 * reuse
 *
 */
class IpPacketPool {
    private static final ArrayDeque<IpPacket> pool = new ArrayDeque<IpPacket>();

    public static IpPacket obtain() {
        IpPacket packet;
        synchronized (pool) {
            packet = pool.pollFirst();
        }
        if (packet == null) {
            packet = new IpPacket();
        }
        return packet;
    }

    public static void release(IpPacket packet) {
        synchronized (pool) {
            if (pool.size() < 100) {
                pool.addLast(packet);
            }
        }
    }
}
