package org.zennorel.vpn.lib;

import java.util.Arrays;

import tunhost.TunDevice;

/** Plays the apps behind the stand-in TUN: writes IPv4 packets in, reads the worker's replies. */
class TunDriver {
    /**
     * Source address of every packet this driver writes.
     */
    static final byte[] APP = {10, 0, 0, 1};

    final TunDevice tun;

    TunDriver(TunDevice tun) {
        this.tun = tun;
    }

    /** Waits for the device that the service's establish() opens after {@code before}. */
    static TunDriver await(TunDevice before) throws InterruptedException {
        for (int i = 0; i < 3000; i++) {
            TunDevice now = TunDevice.current();
            // Comparing with before skips a device left over from an earlier start.
            if (now != null && now != before) {
                return new TunDriver(now);
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no TUN device established");
    }

    void tcp(int appPort, byte[] remote, int remotePort, int seq, int ack, int flags, byte[] data) throws Exception {
        IpPacket p = new IpPacket();
        // The payload goes at offset 40, past a 20-byte IPv4 header and a 20-byte TCP header.
        // buildTcpPacket then fills in the headers, with a window of 65535.
        System.arraycopy(data, 0, p.buffer, 40, data.length);
        p.buildTcpPacket(APP, appPort, remote, remotePort, seq, ack, flags, 65535, data.length);
        send(p);
    }

    void udp(int appPort, byte[] remote, int remotePort, byte[] data) throws Exception {
        IpPacket p = new IpPacket();
        // Offset 28 is a 20-byte IPv4 header plus an 8-byte UDP header.
        System.arraycopy(data, 0, p.buffer, 28, data.length);
        p.buildUdpPacket(APP, appPort, remote, remotePort, data.length);
        send(p);
    }

    private void send(IpPacket p) throws Exception {
        // Only packetLength bytes are written. The write waits up to 10 s and returns false if no
        // reader took the packet.
        if (!tun.write(Arrays.copyOf(p.buffer, p.packetLength), 10000)) {
            throw new AssertionError("the worker read no packet");
        }
    }

    /** The next packet written to tun, parsed; null if none comes within timeoutMs. */
    IpPacket read(long timeoutMs) throws Exception {
        byte[] b = tun.read(timeoutMs);
        if (b == null) {
            return null;
        }
        IpPacket p = new IpPacket();
        System.arraycopy(b, 0, p.buffer, 0, b.length);
        p.packetLength = b.length;
        p.parse();
        return p;
    }

    static byte[] payload(IpPacket p) {
        // UDP ends at the IP header plus udpLength, which includes the 8-byte UDP header, and TCP
        // ends at totalLength. For example, a 20-byte IP header and a udpLength of 40 end at 60,
        // so with a payloadOffset of 28 the payload is 32 bytes.
        int end = p.protocol == 17 ? p.headerLength + p.udpLength : p.totalLength;
        return Arrays.copyOfRange(p.buffer, p.payloadOffset, end);
    }
}
