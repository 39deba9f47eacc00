/*
 * Indexes live SocketHandler sessions in a HashMap under a 17-byte key made of both IPv4
 * addresses, both ports and the protocol. Sessions are added and removed by their own endpoint
 * values, while a lookup from a packet swaps the sides, since the packet's source is the session's
 * destination.
 */
package org.zennorel.vpn.lib;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

public class SessionMap {
    private final HashMap<SessionKey, SocketHandler> sessions = new HashMap<>();

    public static final class SessionKey {
        /**
         * The array is kept without copying, so it must not change while the key is in a map;
         * equals and hashCode go by its contents.
         */
        private final byte[] keyBytes;

        public SessionKey(final byte[] keyBytes) {
            if (keyBytes == null)
                throw new NullPointerException();
            this.keyBytes = keyBytes;
        }

        @Override
        public boolean equals(final Object o) {
            return o instanceof SessionKey
                    && Arrays.equals(keyBytes, ((SessionKey) o).keyBytes);
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(keyBytes);
        }
    }

    /**
     * Bytes 0-3 source address, 4-7 destination address, 8-11 and 12-15 the ports big-endian, 16
     * the protocol's low byte; only four address bytes are read, and shorter arrays throw.
     */
    private SessionKey buildKey(byte[] sourceAddr, int sourcePort, byte[] destAddr, int destPort, int protocol) {
        byte[] tuple = new byte[17];
        System.arraycopy(sourceAddr, 0, tuple, 0, 4);
        System.arraycopy(destAddr, 0, tuple, 4, 4);
        tuple[8]=(byte) (sourcePort >> 24);
        tuple[9]=(byte) (sourcePort >> 16);
        tuple[10]=(byte) (sourcePort >> 8);
        tuple[11]=(byte) (sourcePort);
        tuple[12]=(byte) (destPort >> 24);
        tuple[13]=(byte) (destPort >> 16);
        tuple[14]=(byte) (destPort >> 8);
        tuple[15]=(byte) (destPort);
        tuple[16]= (byte) protocol;

        return new SessionKey(tuple);
    }

    public void removeSession(SocketHandler session) {
        sessions.remove(buildKey(session.getSourceAddress(), session.getSourcePort(), session.getDestinationAddress(), session.getDestinationPort(), session.getProtocol()));
    }

    public SocketHandler findSession(IpPacket ipPacket) {
        return sessions.get(buildKey(ipPacket.dstAddr, ipPacket.dstPort, ipPacket.srcAddr, ipPacket.srcPort, ipPacket.protocol));
    }

    public Iterator<SocketHandler> sessionIterator() {
        return sessions.values().iterator();
    }

    public void addSession(SocketHandler session) {
        sessions.put(buildKey(session.getSourceAddress(), session.getSourcePort(), session.getDestinationAddress(), session.getDestinationPort(), session.getProtocol()), session);
    }
}
