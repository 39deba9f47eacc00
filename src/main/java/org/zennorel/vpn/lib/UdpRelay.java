/*
 * Carries one UDP flow between the tun side and a DatagramChannel registered for reads on the
 * shared selector. Packets arriving from the tun go through handlePacket, which may steer DNS
 * queries to local ports or answer A queries itself, then sends the payload on the channel.
 * Replies picked up by handleSelection are wrapped back into IP packets addressed to the app and
 * handed to the sink. Answers that pass through are mined for A records, whose addresses are
 * mapped to the queried host name in DnsCache. Call create, then allowConnection before either
 * handler, because both use the channel it opens.
 */
package org.zennorel.vpn.lib;

import android.net.Network;
import android.net.VpnService;
import android.os.Build;
import android.util.Log;

import org.xbill.DNS.AAAARecord;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.RRset;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

import org.zennorel.vpn.lib.dns.DnsCache;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.DatagramSocket;
import java.net.DatagramSocketImpl;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Relays UDP between packets from the tun device and one DatagramChannel registered on the shared
 * selector. DNS queries can be sent to local ports or answered locally on the way.
 */
public class UdpRelay implements SocketHandler {

    private static final String TAG = "v";
    private final VpnService vpnService;
    private final Selector selector;
    private ConnectionInfo app;
    /**
     * remoteAddr and remotePort are the far end and appAddr and appPort the app end; every packet
     * written back to the sink uses the far end as source and the app end as destination.
     */
    private final byte[] remoteAddr;
    private final int remotePort;
    private final byte[] appAddr;
    private final int appPort;
    private final PacketSink sink;

    /**
     * Fetched once in the constructor; dnsServer stays null when no ConnectionInfo is given, which
     * keeps the policy route in handlePacket off for the whole relay.
     */
    DnsServerList dnsPolicy = null;
    DnsServer dnsServer = null;

    /**
     * Gates the DNS parsing of replies in handleSelection; it starts true and is only ever set to
     * true.
     */
    private boolean dnsParsing = true;

    /**
     * These ports are used only when a VpnHost exists to overwrite them.
     */
    private boolean dnscryptEnabled = false;
    private int dnscryptPort = 8053;
    private boolean dnsCacheEnabled = false;
    private int dnsCachePort = 8054;
    private boolean localDnsEnabled = false;

    /**
     * True only for the namespace matched in the constructor; when set, it disables the local
     * answer, cache and dnscrypt routes for this relay.
     */
    private boolean isDronyApp = false;

    private static final int DNS_PORT = 53;

    private static Logger LOG = Logger.getLogger(UdpRelay.class.getName());
    static {
        LOG.setLevel(Level.FINEST);
    }

    /**
     * Reads the DNS policy and host settings once, so later changes to the sink's configuration do
     * not reach an existing relay.
     */
    private UdpRelay(VpnService vpnService, PacketSink sink, Selector selector,
                     ConnectionInfo app, byte[] remoteAddr, int remotePort, byte[] appAddr, int appPort) {
        System.currentTimeMillis();

        this.vpnService = vpnService;
        this.sink = sink;
        this.selector = selector;
        this.app = app;
        this.remoteAddr = remoteAddr;
        this.remotePort = remotePort;
        this.appAddr = appAddr;
        this.appPort = appPort;

        // getDnsServerList must not return null, because nextDns here and getEnabled in allowConnection
        // and handlePacket use it unchecked.
        dnsPolicy = sink.getDnsServerList();
        // The DNS server is chosen once per relay from the app namespace; a null namespace never
        // sets isDronyApp.
        if (app != null) {
            dnsServer = dnsPolicy.nextDns(app.getNamespace());
            if (app != null) {
                String namespace = app.getNamespace();
                if (namespace!=null) {
                    isDronyApp = namespace.equalsIgnoreCase("org.evvolio.drony");
                }
            }
        }

        VpnHost vpnHost = sink.getVpnHost();
        this.config = vpnHost;
        // Without a host, the dnscrypt, DNS cache and local DNS routes stay off, and ports 8053 and
        // 8054 remain as defaults.
        if (vpnHost != null) {
            this.dnsCacheEnabled = vpnHost.isDnsCacheEnabled();
            this.dnsCachePort = vpnHost.getDnsCachePort();
            this.dnscryptEnabled = vpnHost.isDnscryptEnabled();
            this.dnscryptPort = vpnHost.getDnscryptPort();
            this.localDnsEnabled = vpnHost.isHostMapEnabled();
            this.config.isTunnelEnabled();
            this.config.getSocksPort();
        }
    }

    @Override
    public byte[] getDestinationAddress() {
        return appAddr;
    }

    private DatagramChannel channel = null;

    private final SockEventCounters stats = new SockEventCounters();

    /**
     * Volatile because the timer thread started in allowConnection writes it while other threads
     * may read it through isClosed.
     */
    private volatile boolean closed = false;

    /**
     * Marks the relay closed even when closing the channel throws, since that exception is
     * swallowed; a relay whose channel was never opened can be closed as well.
     */
    void close() {
        try {
            if (channel != null) {
                channel.close();
            }
        } catch (Exception e) {
        }

        closed = true;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("prot: UDP");
        sb.append("\n");

        sb.append(stats.toString());

        sb.append("isPending: " + isWaiting());
        sb.append("\n");

        sb.append("chan: ");
        sb.append(channel != null ? channel.toString() : "(none)");
        sb.append("\n");

        return sb.toString();
    }

    /**
     * Builds the relay without opening a channel; allowConnection does that.
     */
    public static UdpRelay create(VpnService vpnService, PacketSink sink, Selector selector,
                                  ConnectionInfo app, byte[] remoteAddr, int remotePort, byte[] appAddr, int appPort) {
        return new UdpRelay(vpnService, sink, selector, app,  remoteAddr, remotePort, appAddr, appPort);
    }

    /**
     * Reads the native descriptor through the private fields impl, fd and descriptor. A missing or
     * inaccessible field raises AssertionError, which is an Error, so it passes through the catch
     * (Exception) blocks in bindToNetwork and allowConnection.
     */
    private static int getSocketFd(DatagramSocket socket) {
        try {
            Field implField = DatagramSocket.class.getDeclaredField("impl");
            implField.setAccessible(true);
            DatagramSocketImpl impl = (DatagramSocketImpl)implField.get(socket);
            Field fdField = DatagramSocketImpl.class.getDeclaredField("fd");
            fdField.setAccessible(true);
            FileDescriptor fd = (FileDescriptor)fdField.get(impl);

            Field nativeFdField = FileDescriptor.class.getDeclaredField("descriptor");
            nativeFdField.setAccessible(true);
            return (int)nativeFdField.get(fd);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
            throw new AssertionError(e);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            throw new AssertionError(e);
        }
    }

    /**
     * Always returns an open, still-unbound channel; network binding failures are only printed,
     * never thrown, so the caller gets a plain channel instead.
     */
    private DatagramChannel bindToNetwork(Network network) throws IOException {
        DatagramChannel newChannel = DatagramChannel.open();
        if (Build.VERSION.SDK_INT < 21) {
            return newChannel;
        }
        if (network == null) {
            return newChannel;
        }
        // From API 29 the socket is not bound here; the network is instead set as the VpnService's
        // underlying network, and a failure there still returns the channel.
        if (Build.VERSION.SDK_INT >= 29 && network != null) {
            try {
                vpnService.setUnderlyingNetworks(new Network[]{network});
            } catch (Exception e) {
                e.printStackTrace();
            }
            return newChannel;
        }

        // For API 21 to 28 the hidden call takes the native descriptor and a network id parsed
        // from network.toString(); a nonzero result throws into the catch, which prints it and
        // falls through to return the channel anyway.
        try {
            // hidden API: bind the socket to the network id
            for (Method m : Class.forName("android.net.NetworkUtils").getDeclaredMethods()) {
                if (m.getName().equalsIgnoreCase("bindSocketToNetwork")) {
                    DatagramSocket socket = newChannel.socket();
                    socket.getReuseAddress();
                    int bindResult = (int) m.invoke(null, getSocketFd(socket), Integer.valueOf(network.toString()));
                    if (bindResult != 0) {
                        throw new Exception("Error binding socket to network");
                    }
                    return newChannel;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return newChannel;
    }

    @Override
    public boolean allowConnection() {
        try {
            channel = bindToNetwork(sink.getNetwork());
            // From API 22 the socket is bound to the active network; without a network it is
            // bound as below API 22.
            Network n = sink.getNetwork();
            if (Build.VERSION.SDK_INT >= 22 && n != null) {
                n.bindSocket(channel.socket());
            } else {
                // bind(null) picks an ephemeral local port on the wildcard address.
                channel.socket().bind(null);
            }
            // Non-blocking mode must be set before register, which rejects blocking channels.
            channel.configureBlocking(false);

            // close the channel after a fixed lifetime
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(5000);
                        channel.close();
                        closed = true;
                        VpnController.getInstance().pause();
                    } catch (Exception e) {
                    }
                }
            }).start();

            // The Drony app never takes the dnscrypt, DNS cache or local DNS routes.
            if (!isDronyApp && (dnscryptEnabled || dnsCacheEnabled || localDnsEnabled)) {
                channel.register(selector, SelectionKey.OP_READ, this);
            } else {
                if (dnsPolicy.getEnabled() && dnsServer != null) {
                    channel.register(selector, SelectionKey.OP_READ, this);
                } else {
                    // Only this last branch calls protect; the two branches above register without
                    // it. A false result becomes an IOException, which the catch turns into
                    // close() and false.
                    if (!vpnService.protect(channel.socket())) {
                        Log.i(TAG, "failed to protect DatagramChannel. ");
                        LOG.fine("failed to protect DatagramChannel. ");
                        throw new IOException("vpn protect failed");
                    }
                    channel.register(selector, SelectionKey.OP_READ, this);
                }
            }
            return true;
        } catch (Exception e) {
            Log.i(TAG, "IO error in allowConnection()");
            this.close();
            return false;
        }

    }

    /**
     * Called when the channel has data to be read.
     *
     * @param key the select key
     * @return <code>false</code> if reading has to stop (e.g. because the
     * socket is closed).
     */
    @Override
    public boolean handleSelection(SelectionKey key) {
        // Non-readable keys fall through and return true, so the relay stays registered.
        if (key.isReadable()) {
            stats.readEvents++;

            // A 1500-byte buffer; a longer datagram is cut to 1500 bytes by receive.
            ByteBuffer recvBuffer = ByteBuffer.allocate(1500);
            try {
                InetSocketAddress sender = (InetSocketAddress) channel.receive(recvBuffer);
                // On a non-blocking channel receive returns null and copies nothing when no
                // datagram is waiting, so that case and an empty datagram both end up here and
                // close the relay.
                if (recvBuffer.position() == 0) {
                    // Read returns 0 if no data left
                    Log.i(TAG, "onSockEvent: read no data");
                    close();

                    return false;
                }

                IpPacket ipPacket = IpPacketPool.obtain();
                int position = recvBuffer.position();
                // The copied payload is capped at 1372 bytes; a 1400-byte reply yields 1372 bytes
                // in the packet and the last 28 are dropped.
                if (position > 1372) {
                    position = 1372;
                }
                ((Buffer) recvBuffer).flip();
                // Payload bytes are placed from offset 28 of the pooled packet buffer, and
                // position is the length later passed to buildUdpPacket.
                recvBuffer.get(ipPacket.buffer, 28, position);

                // remember the addresses found in DNS answers
                if (dnsParsing) {
                    try {
                        ((Buffer) recvBuffer).flip();
                        byte[] array = recvBuffer.array();
                        // The whole 1500-byte backing array is parsed, trailing zeros included; a
                        // datagram that is not DNS throws, and that is swallowed so the packet is
                        // still forwarded.
                        Message msg = new Message(array);

                        RRset[] records = msg.getSectionRRsets(Section.ANSWER);
                        if (records != null) {
                            for (RRset r : records) {
                                String host = msg.getQuestion().getName().toString(true);
                                if (r.getType() == Type.A) {
                                    Iterator it = r.rrs();
                                    while (it.hasNext()) {
                                        ARecord next = (ARecord) it.next();
                                        String ip = next.rdataToString();
                                        // For each A address the question name is stored,
                                        // rewritten only when absent or different ignoring case;
                                        // an answer resolving example.com to two addresses adds
                                        // two entries pointing to example.com.
                                        String cache = DnsCache.getInstance().get(ip);
                                        if (cache == null || !cache.equalsIgnoreCase(host)) {
                                            DnsCache.getInstance().put(ip, host);
                                        }
                                    }
                                }
                                if (r.getType() == Type.AAAA) {
                                    ((AAAARecord) r.first()).rdataToString();
                                }
                            }
                        }
                    } catch (Exception e) {
                    }
                }
                // The reply is forwarded whether or not DNS parsing succeeded.
                ipPacket.buildUdpPacket(this.remoteAddr, this.remotePort, appAddr, appPort, position);
                sink.writePacket(ipPacket);

            } catch (Exception e) {
                Log.d(TAG, "onSockEvent: read error " + e.getMessage());
                LOG.fine("onSockEvent: read error " + e.getMessage());
                close();

                return false;
            }
        }
        return true;
    }

    /**
     * Extracts the UDP payload, picks a destination and sends it on the channel, unless a local A
     * answer is written straight back to the sink. Returns false only after an IOException has
     * closed the relay.
     */
    @Override
    public boolean handlePacket(IpPacket originalPacket) {
        ByteBuffer recvBuffer = ByteBuffer.allocate(1500);
        // For a 20-byte IP header and udpLength 40, the payload starts at 28 and is 32 bytes long.
        int dataLength = originalPacket.udpLength - 8;
        int dataOffset = originalPacket.headerLength + 8;
        // Malformed lengths drop the packet silently but return true, so the relay is kept; the
        // 1500 limit matches the buffer size.
        if (dataLength < 0 || dataLength > 1500|| dataOffset<0 || (dataOffset + dataLength)> originalPacket.buffer.length) {
            return true;
        }

        recvBuffer.put(originalPacket.buffer, dataOffset, dataLength);

        try {
            ((Buffer) recvBuffer).flip();

            // Precedence: the DNS policy server wins, then the local answer, then the DNS cache, then
            // dnscrypt. The last three apply only to port 53 and never to the Drony app.
            InetSocketAddress dstAddress;
            // DNS goes to the selected DNS server port on the local host
            if (dnsPolicy.getEnabled() && dnsServer != null &&
                    (originalPacket.dstPort == DNS_PORT || originalPacket.dstPort ==
                            dnsServer.getDnsPort())) {
                // Port 53 or the server's own port is redirected to that port on the local host,
                // whatever destination address the app used.
                dstAddress = new InetSocketAddress(InetAddress.getLocalHost(), dnsServer.getDnsPort());
            } else {
                if (!isDronyApp && localDnsEnabled && (originalPacket.dstPort == DNS_PORT)) {
                    // answer A queries locally when the host resolves the name
                    try {
                            String name;
                        byte[] payloadBuffer = recvBuffer.array();
                        Message request = new Message(payloadBuffer);

                        Record headerQuery = request.getQuestion();

                        // Only A queries are answered; any other type, a null resolveDns result or
                        // a parse error falls through to the original destination. This branch
                        // takes every port-53 query while local DNS is on, so the cache and
                        // dnscrypt routes are never reached in that case.
                        if (headerQuery.getType() == Type.A) {
                            // DNS A handle
                                name = headerQuery.getName().toString(true);
                            if (localDnsEnabled) {
                                // config is non-null here, because localDnsEnabled can only be
                                // true when the constructor found a VpnHost.
                                String ip = config.resolveDns(name);
                                if (ip != null) {
                                    // build reply packet
                                    ARecord record = new ARecord(headerQuery.getName(), DClass.IN, 10, InetAddress.getByName(ip));
                                    request.addRecord(record, Section.ANSWER);
                                    request.getHeader().setFlag(Flags.QR);
                                    // generate back the packet
                                    IpPacket ipPacket = IpPacketPool.obtain();
                                    // The reply is copied with the same 1372-byte cap and 28-byte
                                    // offset as in handleSelection, and nothing is sent to the
                                    // network.
                                    ByteBuffer replyBuffer = ByteBuffer.wrap(request.toWire());
                                    int position = replyBuffer.capacity();
                                    if (position > 1372) {
                                        position = 1372;
                                    }
                                    replyBuffer.get(ipPacket.buffer, 28, position);

                                    ipPacket.buildUdpPacket(this.remoteAddr, this.remotePort, this.appAddr, this.appPort, position);
                                    sink.writePacket(ipPacket);
                                    LOG.fine(String.format("DNS local: %s<->%s", name, ip));
                                    // reply to application
                                    return true;
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    dstAddress = new InetSocketAddress(InetAddress.getByAddress(originalPacket.dstAddr), originalPacket.dstPort);
                } else if (!isDronyApp && dnsCacheEnabled && (originalPacket.dstPort == DNS_PORT)) {
                    // DNS goes to the local DNS cache port
                    dstAddress = new InetSocketAddress(InetAddress.getLocalHost(), dnsCachePort);
                } else if (!isDronyApp && dnscryptEnabled && (originalPacket.dstPort == DNS_PORT)) {
                    // DNS goes to the local dnscrypt port
                    dstAddress = new InetSocketAddress(InetAddress.getLocalHost(), dnscryptPort);
                } else {
                    // other traffic
                    dstAddress = new InetSocketAddress(InetAddress.getByAddress(originalPacket.dstAddr), originalPacket.dstPort);
                }
            }

            // send writes the buffer from position to limit, which the flip above set to the
            // extracted payload.
            channel.send(recvBuffer, dstAddress);

            if ((originalPacket.dstPort == DNS_PORT) || (dnscryptEnabled && (originalPacket.dstPort == dnscryptPort)) ) {
                try {
                    ((Buffer) recvBuffer).flip();
                    dnsParsing = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if ((originalPacket.dstPort == DNS_PORT) || (dnsCacheEnabled && (originalPacket.dstPort == dnsCachePort))) {
                try {
                    ((Buffer) recvBuffer).flip();
                    dnsParsing = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (IOException e) {
            // Only IOException closes the relay here; runtime exceptions from this method
            // propagate to the caller.
            Log.i(TAG, "onTunInput: failed to write packet to server " + e);
            close();
            return false;
        }
        return true;
    }

    /**
     * Timeouts never end this relay; it goes away only through close.
     */
    @Override
    public boolean onTimeout() {
        return true;
    }

    @Override
    public void destroy() {

    }

    /**
     * Always false, so toString reports isPending as false.
     */
    @Override
    public boolean isWaiting() {
        return false;
    }

    /**
     * Holds whatever timer item the caller last scheduled, which getTimer hands back unchanged.
     */
    private TimedItem scheduledItem = null;
    @Override
    public void schedule(TimedItem job) {
        this.scheduledItem = job;
    }

    @Override
    public int getDestinationPort() {
        return appPort;
    }

    @Override
    public TimedItem getTimer() {
        return this.scheduledItem;
    }

    /**
     * The source is the far end and the destination is the app end, the same order the reply
     * packets use.
     */
    @Override
    public byte[] getSourceAddress() {
        return this.remoteAddr;
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public int getSourcePort() {
        return this.remotePort;
    }

    /**
     * 17 is the IP protocol number for UDP.
     */
    @Override
    public int getProtocol() {
        return 17;
    }

    /**
     * Set in the constructor from sink.getVpnHost() and may be null; it is used only by the local
     * A answer path.
     */
    private VpnHost config;

}
