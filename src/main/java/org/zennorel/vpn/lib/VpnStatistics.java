/*
 * Plain counters for events in the packet loop, grouped into tunnel reads, select wake-ups, TCP
 * handling and UDP handling. The fields are package-private ints with no locking, so any code in
 * this package can change them directly. toString prints them indented, so each detailed count
 * appears under the broader count it breaks down.
 */
package org.zennorel.vpn.lib;

public class VpnStatistics
{

    /**
     * Each counter is an int, so it wraps to a negative value after 2^31 - 1 increments.
     */
    int tunInputPacket = 0;
    int tunReadQueueProcessed = 0;
    int tunPacketInvalid = 0;
    int tunPacketParseFailed = 0;

    int socketEvent = 0;
    int notifyUdpTimeout = 0;
    int interrupted = 0;

    int selectUnblocked = 0;


    int tunPacketTcp = 0;
    int tunPacketTcpSyn = 0;

    int tunNoNetInfoForSyn = 0;

    int tunCannotGetPackageInfo = 0;
    int tcpSynDenied = 0;
    int tcpClientCreated = 0;
    int tcpClientRemoved = 0;
    int tcpSynAllowed = 0;
    int tcpSynPending = 0;
    int tcpSynPendingDuplicate = 0;
    int tcpSynRetransmission = 0;
    int tunPacketTcpNoClient = 0;
    int tunPacketTcpNoClientWithFin = 0;

    int tunPacketUdp = 0;
    int udpClientCreated = 0;
    int udpClientRemoved = 0;

    int unknownProtocol = 0;

    /**
     * Indentation in the output shows nesting. For example, socketEvent, notifyUdpTimeout and
     * interrupted print under selectUnblocked, and the SYN outcomes print under tunPacketTcpSyn. A
     * new field appears in the output only if it is also added here.
     */
    @Override
    public String toString() {
        return "Event:\n" +
                "  tunInputPacket:" + tunInputPacket + "\n" +
                "  tunReadQueueProcessed:" + tunReadQueueProcessed + "\n" +
                "    tunPacketInvalid:" + tunPacketInvalid + "\n" +
                "    tunPacketParseFailed:" + tunPacketParseFailed + "\n" +
                "\n" +
                "  selectUnblocked:" + selectUnblocked + "\n" +
                "    socketEvent:" + socketEvent + "\n" +
                "    notifyUdpTimeout:" + notifyUdpTimeout + "\n" +
                "    interrupted:" + interrupted + "\n" +
                "\n" +
                "  tunPacketTcp:" + tunPacketTcp + "\n" +
                "    tunPacketTcpSyn:" + tunPacketTcpSyn + "\n" +
                "      tunNoNetInfoForSyn:" + tunNoNetInfoForSyn + "\n" +
                "      tunCannotGetPackageInfo:" + tunCannotGetPackageInfo + "\n" +
                "      tcpSynDenied:" + tcpSynDenied + "\n" +
                "      tcpClientCreated:" + tcpClientCreated + "\n" +
                "      tcpClientRemoved:" + tcpClientRemoved + "\n" +
                "      tcpSynAllowed:" + tcpSynAllowed + "\n" +
                "      tcpSynPending:" + tcpSynPending + "\n" +
                "      tcpSynPendingDuplicate:" + tcpSynPendingDuplicate + "\n" +
                "      tcpSynRetransmission:" + tcpSynRetransmission + "\n" +
                "    tunPacketTcpNoClient:" + tunPacketTcpNoClient + "\n" +
                "    tunPacketTcpNoClientWithFin:" + tunPacketTcpNoClientWithFin + "\n" +
                "\n" +
                "  tunPacketUdp:" + tunPacketUdp + "\n" +
                "    udpClientCreated:" + udpClientCreated + "\n" +
                "    udpClientRemoved:" + udpClientRemoved + "\n" +
                "\n" +
                "  unknownProtocol:" + unknownProtocol + "\n";
    }
}
