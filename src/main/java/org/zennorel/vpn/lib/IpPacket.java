/*
 * Builds and parses IPv4 packets that carry UDP or TCP, using one reusable 2000-byte buffer. The
 * two build methods write a 20-byte IPv4 header without options, then an 8-byte UDP header or a
 * 20-byte TCP header. They also fill in both checksums and set packetLength. The payload must
 * already be in the buffer after the headers, because the transport checksum covers it. parse
 * reads the buffer back into the package-visible fields: addresses, ports, sequence numbers, flags
 * and payloadOffset. Every checksum here is the 16-bit ones'-complement sum done by
 * computeChecksum.
 */
package org.zennorel.vpn.lib;

import android.util.Log;

import java.util.Arrays;

/**
 * A very simple IP/UDP/TCP parser
 *
 */
public class IpPacket {

    private static final String TAG = "l";
    private int ipVersion;
    int headerLength;
    int protocol;
    /**
     * Total IP length, set by buildUdpPacket and buildTcpPacket. parse only reads it, in its UDP
     * length check.
     */
    int packetLength = 0;
    int totalLength;
    int srcPort;
    int dstPort;
    int udpLength;

    byte[] dstAddr = null;
    byte[] srcAddr = null;

    // TCP specific Header
    int seqNumber;
    int ackNumber;
    int payloadOffset;
    byte tcpFlags;

    /**
     * Shared by parse and both build methods. Checksumming past index 1999 throws
     * ArrayIndexOutOfBoundsException, so headers plus data must fit in 2000 bytes.
     */
    final byte[] buffer = new byte[2000];

    /**
     * Adds buf[start, start+length) to sum as big-endian 16-bit words, with an odd last byte taken
     * as the high byte of a word whose low byte is zero. It then folds the carries into the low 16
     * bits and returns the complement. Example: 0x4500 + 0xFFFF = 0x144FF, which folds to 0x4500,
     * giving 0xBAFF.
     */
    public static short computeChecksum(int sum, byte[] buf, int start, int length) {
        int i = start;
        // length & ~1 rounds down to an even count, so after the loop i points at a trailing odd
        // byte if there is one.
        for (; i < start + (length & ~1); i += 2) {
            sum += ((buf[i] & 0xFF) << 8) | (buf[i + 1] & 0xFF);
        }

        if ((length & 1) > 0) {
            sum += ((buf[i] & 0xFF) << 8);
        }

        // Two folds are needed because the first can carry again. For example, 0x1FFFF folds to
        // 0x10000, and the second step adds that carry back, leaving 0x0001 in the low 16 bits
        // that the short cast keeps.
        sum = ((sum >> 16) & 0xFFFF) + (sum & 0xFFFF);
        sum += (sum >> 16) & 0xFFFF;
        return (short) ~sum;
    }

    /**
     * Starts the sum with the IPv4 pseudo-header: each address as two 16-bit words, protocol 17
     * and the UDP length. It then adds the UDP header and data. Both addresses need at least 4
     * bytes.
     */
    private static short udpChecksum(byte[] buf, int start, int length, byte[] srcAddr, byte[] dstAddr) {
        int sum = ((srcAddr[0] & 0xFF) << 8 | (srcAddr[1] & 0xFF))
                + ((srcAddr[2] & 0xFF) << 8 | (srcAddr[3] & 0xFF))
                + ((dstAddr[0] & 0xFF) << 8 | (dstAddr[1] & 0xFF))
                + ((dstAddr[2] & 0xFF) << 8 | (dstAddr[3] & 0xFF))
                + 17 // protocol number = 17
                + length;

        return computeChecksum(sum, buf, start, length);
    }

    public static short checksum(byte[] buf, int start, int length) {
        return computeChecksum(0, buf, start, length);
    }

    /**
     * The same pseudo-header as udpChecksum, but with protocol 6. Here length is the TCP header
     * plus data.
     */
    public static short tcpChecksum(byte[] buf, int start, int length, byte[] srcAddr, byte[] dstAddr) {
        int sum = ((srcAddr[0] & 0xFF) << 8 | (srcAddr[1] & 0xFF))
                + ((srcAddr[2] & 0xFF) << 8 | (srcAddr[3] & 0xFF))
                + ((dstAddr[0] & 0xFF) << 8 | (dstAddr[1] & 0xFF))
                + ((dstAddr[2] & 0xFF) << 8 | (dstAddr[3] & 0xFF))
                + 6 // protocol number = 6
                + length;

        return computeChecksum(sum, buf, start, length);
    }

    /**
     * Writes the headers for dataLength payload bytes that already sit at buffer[28]. For example,
     * dataLength 100 gives packetLength 128 and a UDP length of 108. Ports and lengths are cut to
     * their low 16 bits.
     */
    public void buildUdpPacket(byte[] srcAddr, int srcPort, byte[] dstAddr, int dstPort, int dataLength) {
        packetLength = dataLength + 20 + 8;
        // Ip Header

        // Version (4), Header length (4)
        buffer[0] = (byte) 0x45;
        // tos
        buffer[1] = 0x00;
        // Total length of ip packet
        buffer[2] = (byte) (packetLength >> 8);
        buffer[3] = (byte) (packetLength);
        // Identification
        buffer[4] = 0;
        buffer[5] = 0;
        // flags
        buffer[6] = 64;
        buffer[7] = 0;
        buffer[8] = 64; // TTL
        buffer[9] = 17; // Protocol UDP
        // zero Checksum
        buffer[10] = 0;
        buffer[11] = 0;
        // Source address
        buffer[12] = srcAddr[0];
        buffer[13] = srcAddr[1];
        buffer[14] = srcAddr[2];
        buffer[15] = srcAddr[3];
        // Destination address
        buffer[16] = dstAddr[0];
        buffer[17] = dstAddr[1];
        buffer[18] = dstAddr[2];
        buffer[19] = dstAddr[3];
        // ip checksum
        short cs = checksum(buffer, 0, 20);
        buffer[10] = (byte) (cs >> 8);
        buffer[11] = (byte) (cs);

        // udp header
        // source port
        buffer[20] = (byte) (srcPort >> 8);
        buffer[21] = (byte) (srcPort);
        // destination port
        buffer[22] = (byte) (dstPort >> 8);
        buffer[23] = (byte) (dstPort);
        // length of udp in byte
        buffer[24] = (byte) ((dataLength + 8) >> 8);
        buffer[25] = (byte) (dataLength + 8);

        // zero udp checksum
        buffer[26] = 0;
        buffer[27] = 0;

        // The UDP checksum covers the header plus payload from offset 20. It must come after the
        // ports and length are written, and while its own field is zero.
        short udpcs = udpChecksum(buffer, 20, dataLength + 8, srcAddr, dstAddr);
        buffer[26] = (byte) (udpcs >> 8);
        buffer[27] = (byte) (udpcs);
    }

    /**
     * Writes the same IPv4 header as buildUdpPacket with protocol 6, followed by a 20-byte TCP
     * header with no options. The payload is expected at buffer[40]. An ack of -1 is written as 0.
     * tcpFlags is cut to 8 bits and win to 16.
     */
    public void buildTcpPacket(byte[] srcAddr, int srcPort, byte[] dstAddr, int dstPort, int seq, int ack, int tcpFlags, int win, int dataLength) {
        // Real TCP packet
        int tcpOffset = 20;

        if (ack == -1) {
            ack = 0;
        }

        packetLength = dataLength + tcpOffset + 20;
        // Ip Header

        // Version (4), Header length (4)
        buffer[0] = (byte) 0x45;
        // tos
        buffer[1] = 0x00;
        // Total length of ip packet
        buffer[2] = (byte) (packetLength >> 8);
        buffer[3] = (byte) (packetLength);
        // Identification
        buffer[4] = 0;
        buffer[5] = 0;
        // Do not fragment flag
        buffer[6] = 64;
        buffer[7] = 0;
        buffer[8] = 64; // TTL
        buffer[9] = 6; // Protocol
        // zero Checksum
        buffer[10] = 0;
        buffer[11] = 0;
        // Source address
        buffer[12] = srcAddr[0];
        buffer[13] = srcAddr[1];
        buffer[14] = srcAddr[2];
        buffer[15] = srcAddr[3];
        // Destination address
        buffer[16] = dstAddr[0];
        buffer[17] = dstAddr[1];
        buffer[18] = dstAddr[2];
        buffer[19] = dstAddr[3];
        // ip checksum
        short cs = checksum(buffer, 0, 20);
        buffer[10] = (byte) (cs >> 8);
        buffer[11] = (byte) (cs);

        // tcp header
        // source port
        buffer[tcpOffset + 0] = (byte) (srcPort >> 8);
        buffer[tcpOffset + 1] = (byte) (srcPort);
        // destination port
        buffer[tcpOffset + 2] = (byte) (dstPort >> 8);
        buffer[tcpOffset + 3] = (byte) (dstPort);

        // Sequence number
        buffer[tcpOffset + 4] = (byte) (seq >> 24);
        buffer[tcpOffset + 5] = (byte) (seq >> 16);
        buffer[tcpOffset + 6] = (byte) (seq >> 8);
        buffer[tcpOffset + 7] = (byte) (seq);

        // Acknowledgment
        buffer[tcpOffset + 8] = (byte) (ack >> 24);
        buffer[tcpOffset + 9] = (byte) (ack >> 16);
        buffer[tcpOffset + 10] = (byte) (ack >> 8);
        buffer[tcpOffset + 11] = (byte) (ack);

        // Data offset: header of 5 words (20 bytes)
        buffer[tcpOffset + 12] = 0x50;
        // Flags
        buffer[tcpOffset + 13] = (byte) tcpFlags;
        // Window size
        buffer[tcpOffset + 14] = (byte) (win >> 8);
        buffer[tcpOffset + 15] = (byte) (win);
        // zero Checksum
        buffer[tcpOffset + 16] = 0;
        buffer[tcpOffset + 17] = 0;
        // Urgent data pointer
        buffer[tcpOffset + 18] = 0;
        buffer[tcpOffset + 19] = 0;

        // The length is the 20-byte TCP header plus data, the same value added into the
        // pseudo-header sum.
        short tcpcs = tcpChecksum(buffer, 20, dataLength + tcpOffset, srcAddr, dstAddr);
        buffer[tcpOffset + 16] = (byte) (tcpcs >> 8);
        buffer[tcpOffset + 17] = (byte) (tcpcs);
    }

    /**
     * Decodes the buffer. It returns true for IPv4 TCP or UDP. It returns false for IPv6, any
     * other IP version, any other protocol, or UDP whose IP header plus UDP length exceeds
     * packetLength. Fields that a given call does not set keep their earlier values.
     */
    public boolean parse() {
        ipVersion = (buffer[0] >> 4) & 0xF;
        if (ipVersion == 4) {
            // IHL counts 32-bit words, so 0x45 gives 20 bytes. The transport fields below are read
            // relative to headerLength, which skips any IP options.
            headerLength = (buffer[0] & 0x0F) * 4;
            totalLength = (buffer[2] & 0xFF) << 8 | (buffer[3] & 0xFF);
            protocol = buffer[9] & 0xFF;
            srcAddr = Arrays.copyOfRange(buffer, 12, 16);
            dstAddr = Arrays.copyOfRange(buffer, 16, 20);
            if (protocol == 0x06) {

                srcPort = ((buffer[headerLength] & 0xFF) << 8) + (buffer[headerLength + 1] & 0xFF);
                dstPort = ((buffer[headerLength + 2] & 0xFF) << 8) + (buffer[headerLength + 3] & 0xFF);

                seqNumber = (buffer[headerLength + 4] & 0xff) << 24 | (buffer[headerLength + 5] & 0xff) << 16 | (buffer[headerLength + 6] & 0xff) << 8 | (buffer[headerLength + 7] & 0xff);
                ackNumber = (buffer[headerLength + 8] & 0xff) << 24 | (buffer[headerLength + 9] & 0xff) << 16 | (buffer[headerLength + 10] & 0xff) << 8 | (buffer[headerLength + 11] & 0xff);
                // headerlength of tcp 4 bits stored shifted
                payloadOffset = headerLength + ((buffer[headerLength + 12] >> 4) & 0xF) * 4;
                tcpFlags = buffer[headerLength + 13];
                // source port 2 bytes
                // destination port 2 bytes
                // sequence nr 4 bytes
                // Acknowledgement 4 bytes
                // data offset, low 4 bit shifted to left
                // Flags
                // Windows size
                // Checksum 2 bytes (16 bits)
                byte tcpCheksumHigh = buffer[headerLength + 16];
                byte tcpCheksumLow = buffer[headerLength + 17];

            } else if (protocol == 0x11) {

                // ip header length
                // source port 2 bytes
                srcPort = ((buffer[headerLength] & 0xFF) << 8) + (buffer[headerLength + 1] & 0xFF);
                // destination port 2 bytes
                dstPort = ((buffer[headerLength + 2] & 0xFF) << 8) + (buffer[headerLength + 3] & 0xFF);

                // UDP packet length 2 bytes
                udpLength = ((buffer[headerLength + 4] & 0xFF) << 8) + (buffer[headerLength + 5] & 0xFF);
                // Checksum is optional
                byte udpCheksumHigh = buffer[headerLength + 6];
                byte udpChecksumLow = buffer[headerLength + 7];
                // The UDP payload always starts right after the 8-byte UDP header.
                payloadOffset = headerLength + 8;
                // Shouldnt happen but check it
                if (packetLength < headerLength + udpLength) {
                    Log.i(TAG, "data too short. cropped??");
                    return false;
                }

            } else {
                // Icmp etc NO ICMP Protocol = 1, IGMP Protocol = 2
                Log.i(TAG, "unknown Protocol no " + protocol);
                return false;
            }
        } else if (ipVersion == 6) {
            // IPv6
            Log.i(TAG, "IPv6 not supported");
            return false;
        } else {
            // unknown IP version
            Log.i(TAG, "unknown IP version");
            return false;
        }

        return true;
    }
}
