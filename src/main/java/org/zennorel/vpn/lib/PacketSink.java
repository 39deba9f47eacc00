/*
 * Runs the VPN's packet loop on one thread. Packets from TunReader queue in tunInput; each pass of
 * run() waits on the selector for a socket event, a wakeup or the next timer. It then handles
 * socket events, drains the queued packets, fires due timers, sweeps closed UDP relays and hands
 * the pass's outgoing packets to TunWriter as one batch. A TCP flow starts only on a bare SYN and
 * is checked with ClientResolver and VpnHost; a UDP flow gets a UdpRelay on its first packet.
 * Sessions, timers and the selector belong to the loop thread; only the two packet queues are
 * shared, each under its own lock.
 */
package org.zennorel.vpn.lib;

import android.net.Network;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import org.zennorel.vpn.lib.dns.DnsCache;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.PriorityQueue;

/**
 * The VPN worker. TunReader hands it the packets read from the tun device; its own thread runs the
 * selector loop that owns every session (SessionMap is single-threaded): it relays TCP through
 * TcpRelay and UDP through UdpRelay, runs their timers, and passes their answers to TunWriter.
 */
class PacketSink extends Thread {
    private static final String LOG_TAG = PacketSink.class.getSimpleName();

    private final VpnService vpnService;
    private final ParcelFileDescriptor tun;
    private final ParcelFileDescriptor tunOut;
    private final boolean proxyEnabled;
    private final int proxyPort;
    private final VpnHost host;
    private final DnsServerList dnsServers;

    private final Selector selector;
    private final ClientResolver resolver;
    private final SessionMap sessions = new SessionMap();
    /**
     * Ordered by deadline, so peek() gives the earliest; a handler owns at most one TimedItem.
     */
    private final PriorityQueue<TimedItem> timers = new PriorityQueue<>(16, TimedItem.BY_TIMESTAMP);
    private final VpnStatistics status = new VpnStatistics();
    private final TunReader reader;
    private final TunWriter writer;

    /** Packets read from tun, not yet handled; filled by the reader thread. */
    private final ArrayDeque<IpPacket> tunInput = new ArrayDeque<>();
    /** Packets for tun, handed to the writer once per loop. */
    private ArrayDeque<IpPacket> tunOutput = new ArrayDeque<>();

    /**
     * Written by shutdown() from any thread and read on every pass of the loop.
     */
    private volatile boolean running = true;
    /**
     * Set by pause(), cleared by the loop before it sweeps.
     */
    private volatile boolean udpTimeout = false;

    /**
     * proxyPort is the app's HTTP proxy listener (TcpRelay sends the apps' TCP there); the
     * transport port and the proxy host are not used by the relays (the listener is reached on
     * this machine's wildcard address). A null list is an empty, disabled local proxy chain.
     */
    PacketSink(VpnService vpnService, ParcelFileDescriptor tun, boolean proxyEnabled, int proxyPort,
               int transportPort, String proxyHost, VpnHost host, DnsServerList dnsServers) throws IOException {
        super("ZennoRelVpn worker");
        this.vpnService = vpnService;
        this.tun = tun;
        this.proxyEnabled = proxyEnabled;
        this.proxyPort = proxyPort;
        this.host = host;
        this.dnsServers = dnsServers != null ? dnsServers : new DnsServerList(false, new ArrayList<DnsServer>());
        this.selector = Selector.open();
        this.resolver = new ClientResolver(vpnService);
        Callback onTunClosed = new Callback() {
            @Override
            public void onComplete() {
                shutdown();
            }
        };
        // The writer has a descriptor of its own, so the reader closing its one on shutdown does
        // not pull it from under a write.
        this.tunOut = tun.dup();
        // Reader and writer get the same callback, so whichever of them calls it runs shutdown()
        // and stops the whole worker.
        this.reader = new TunReader(tun.getFileDescriptor(), this, onTunClosed);
        this.writer = new TunWriter(tunOut.getFileDescriptor(), onTunClosed);
    }

    VpnStatistics getStatus() {
        return status;
    }

    VpnHost getVpnHost() {
        return host;
    }

    int getProxyPort() {
        return proxyPort;
    }

    boolean isProxyEnabled() {
        return proxyEnabled;
    }

    DnsServerList getDnsServers() {
        return dnsServers;
    }

    DnsServerList getDnsServerList() {
        return dnsServers;
    }

    Network getNetwork() {
        // Null when there is no host.
        return host != null ? host.getActiveNetwork() : null;
    }

    /**
     * From the reader thread: queues the packet for the selector loop, which releases it.
     */
    void handlePacket(IpPacket packet) {
        // Locked because the reader thread adds while the loop thread polls.
        synchronized (tunInput) {
            status.tunInputPacket++;
            tunInput.addLast(packet);
        }
        // A select with no timer pending blocks without limit, so the wakeup makes the loop see
        // the packet at once.
        selector.wakeup();
    }

    /**
     * Queues a packet for tun; the loop hands the batch to the writer.
     */
    void enqueue(IpPacket packet) {
        // Pairs with the lock in flush(). No wakeup is done here, so a packet queued from another
        // thread waits for the loop's next pass.
        synchronized (this) {
            tunOutput.addLast(packet);
        }
    }

    void writePacket(IpPacket packet) {
        enqueue(packet);
    }

    /**
     * (Re)arms the handler's one timer; on expiry the loop calls handler.onTimeout(), and false
     * ends the session.
     */
    void scheduleTimer(SocketHandler handler, long delayMs) {
        // Must run on the loop thread, as timers has no lock. An armed item is taken out and
        // re-added, because a PriorityQueue does not reorder an entry whose timestamp changes in
        // place.
        TimedItem item = handler.getTimer();
        if (item != null) {
            timers.remove(item);
        } else {
            item = new TimedItem();
            item.owner = handler;
            handler.schedule(item);
        }
        // For example, delayMs 30000 at time 1000 gives a deadline of 31000.
        item.timestamp = System.currentTimeMillis() + delayMs;
        timers.add(item);
    }

    /**
     * A UDP relay's lifetime ended: the loop sweeps the closed ones.
     */
    void pause() {
        // The flag is read after the current select returns, and the wakeup makes that happen now.
        udpTimeout = true;
        selector.wakeup();
    }

    void shutdown() {
        // Cleared before the wakeup, so the loop sees it right after select returns.
        running = false;
        reader.shutdown();
        writer.shutdown();
        selector.wakeup();
    }

    /**
     * Waits for the loop to end; the loop closes the sessions, the selector and tun.
     */
    void close() {
        shutdown();
        // The loop thread cannot join itself; other callers wait at most 5 s.
        if (Thread.currentThread() != this) {
            try {
                join(5000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    @Override
    public void run() {
        // Started by the worker itself, so they only run while the loop exists.
        reader.start();
        writer.start();
        try {
            while (running) {
                // 0 means select blocks until a wakeup or socket event; a due timer gives at least
                // 1 ms, never 0. For example, a deadline 3 ms past gives 1, not an endless wait.
                long wait = 0;
                TimedItem next = timers.peek();
                if (next != null) {
                    wait = Math.max(1, next.timestamp - System.currentTimeMillis());
                }
                selector.select(wait);
                status.selectUnblocked++;
                // Checked right after select, so a shutdown wakeup exits before any further work.
                if (!running) {
                    status.interrupted++;
                    break;
                }
                Iterator<SelectionKey> keys = selector.selectedKeys().iterator();
                while (keys.hasNext()) {
                    SelectionKey key = keys.next();
                    // Removed from the selected set, or the selector would report it again on the
                    // next pass.
                    keys.remove();
                    status.socketEvent++;
                    SocketHandler handler = (SocketHandler) key.attachment();
                    boolean keep;
                    try {
                        // A cancelled key or a thrown RuntimeException ends only that session.
                        keep = key.isValid() && handler.handleSelection(key);
                    } catch (RuntimeException e) {
                        Log.i(LOG_TAG, "socket event failed " + e);
                        keep = false;
                    }
                    if (!keep) {
                        remove(handler);
                    }
                }
                while (true) {
                    IpPacket packet;
                    synchronized (tunInput) {
                        // The lock is held only for the poll, so the reader is never blocked while
                        // a packet is handled.
                        packet = tunInput.pollFirst();
                    }
                    if (packet == null) {
                        break;
                    }
                    status.tunReadQueueProcessed++;
                    try {
                        handleTunPacket(packet);
                    } catch (RuntimeException e) {
                        Log.i(LOG_TAG, "tun packet failed " + e);
                    }
                    // Released whether handling succeeded or not; a handler must copy anything it
                    // needs from the packet before this.
                    IpPacketPool.release(packet);
                }
                runTimers();
                if (udpTimeout) {
                    // Cleared before the sweep, so a pause() arriving during it triggers another
                    // sweep on the next pass.
                    udpTimeout = false;
                    status.notifyUdpTimeout++;
                    Iterator<SocketHandler> it = sessions.sessionIterator();
                    while (it.hasNext()) {
                        SocketHandler s = it.next();
                        // Only relays that report themselves closed are swept; removing through
                        // the iterator keeps SessionMap consistent.
                        if (s instanceof UdpRelay && ((UdpRelay) s).isClosed()) {
                            it.remove();
                            status.udpClientRemoved++;
                            ((UdpRelay) s).close();
                            s.destroy();
                        }
                    }
                }
                // Runs at the end of each pass, so every answer from the pass reaches the writer
                // as one batch.
                flush();
            }
        } catch (Exception e) {
            Log.i(LOG_TAG, "worker stopped " + e);
        } finally {
            // Reached after a normal stop or a failure; each close ignores its own IOException so
            // the later steps still run.
            running = false;
            reader.shutdown();
            writer.shutdown();
            Iterator<SocketHandler> it = sessions.sessionIterator();
            while (it.hasNext()) {
                SocketHandler s = it.next();
                it.remove();
                closeChannel(s);
                s.destroy();
            }
            timers.clear();
            try {
                selector.close();
            } catch (IOException e) {
            }
            try {
                tunOut.close();
            } catch (IOException e) {
            }
            try {
                tun.close();
            } catch (IOException e) {
            }
        }
    }

    private void flush() {
        ArrayDeque<IpPacket> batch;
        // The deque is swapped under the lock, so the writer gets the batch to itself and
        // enqueue() carries on into the new deque.
        synchronized (this) {
            if (tunOutput.isEmpty()) {
                return;
            }
            batch = tunOutput;
            tunOutput = new ArrayDeque<>();
        }
        writer.enqueue(batch);
    }

    private void runTimers() {
        long now = System.currentTimeMillis();
        // Each item is polled before onTimeout runs, so rearming the timer from onTimeout puts it
        // back in the queue.
        while (!timers.isEmpty() && timers.peek().timestamp <= now) {
            TimedItem item = timers.poll();
            boolean keep;
            try {
                keep = item.owner.onTimeout();
            } catch (RuntimeException e) {
                // A failing timer ends its session like a false result.
                keep = false;
            }
            if (!keep) {
                remove(item.owner);
            }
        }
    }

    private void remove(SocketHandler handler) {
        TimedItem item = handler.getTimer();
        // Dropped first, so no timer can fire for a destroyed handler.
        if (item != null) {
            timers.remove(item);
        }
        sessions.removeSession(handler);
        closeChannel(handler);
        // Anything that is not a TcpRelay is counted as UDP.
        if (handler instanceof TcpRelay) {
            status.tcpClientRemoved++;
        } else {
            status.udpClientRemoved++;
        }
        handler.destroy();
    }

    private static void closeChannel(SocketHandler handler) {
        // Only the two relay types have a channel closed here.
        if (handler instanceof TcpRelay) {
            ((TcpRelay) handler).closeChannel();
        } else if (handler instanceof UdpRelay) {
            ((UdpRelay) handler).close();
        }
    }

    private static String dotted(byte[] addr) {
        try {
            return InetAddress.getByAddress(addr).getHostAddress();
        } catch (UnknownHostException e) {
            return "";
        }
    }

    private void handleTunPacket(IpPacket packet) {
        // 20 bytes is the minimum IPv4 header, so shorter packets are counted invalid without
        // parsing.
        if (packet.packetLength < 20) {
            status.tunPacketInvalid++;
            return;
        }
        if (!packet.parse()) {
            status.tunPacketParseFailed++;
            return;
        }
        SocketHandler session = sessions.findSession(packet);
        // 6 and 17 are the IP protocol numbers for TCP and UDP.
        if (packet.protocol == 6) {
            status.tunPacketTcp++;
            handleTcp(packet, session);
        } else if (packet.protocol == 17) {
            status.tunPacketUdp++;
            handleUdp(packet, session);
        } else {
            status.unknownProtocol++;
        }
    }

    private void handleTcp(IpPacket packet, SocketHandler session) {
        // Only a bare SYN (bit 2, without ACK bit 16) opens a flow: flags 0x02 count, 0x12 do not.
        boolean syn = (packet.tcpFlags & 2) != 0 && (packet.tcpFlags & 16) == 0;
        if (session != null) {
            if (syn) {
                // the app sent its SYN again before our SYN-ACK
                status.tcpSynPending++;
                // Either case is only counted; the packet is dropped.
                if (session.isWaiting()) {
                    status.tcpSynPendingDuplicate++;
                } else {
                    status.tcpSynRetransmission++;
                }
                return;
            }
            // False from the session ends it.
            if (!session.handlePacket(packet)) {
                remove(session);
            }
            return;
        }
        // Any non-SYN without a session is dropped; FIN (bit 1) is counted separately.
        if (!syn) {
            status.tunPacketTcpNoClient++;
            if ((packet.tcpFlags & 1) != 0) {
                status.tunPacketTcpNoClientWithFin++;
            }
            return;
        }
        status.tunPacketTcpSyn++;
        String appIp = dotted(packet.srcAddr);
        String remoteIp = dotted(packet.dstAddr);
        // The hostname comes from the DNS cache when the address was seen in an answer, else it is
        // the address itself.
        String hostname = DnsCache.getInstance().get(remoteIp);
        if (hostname == null) {
            hostname = remoteIp;
        }
        ConnectionInfo info = resolver.resolveTcp(appIp, packet.srcPort, remoteIp, hostname, packet.dstPort);
        // A SYN that cannot be tied to an app gets no answer at all.
        if (info == null) {
            status.tunNoNetInfoForSyn++;
            return;
        }
        if (info.getNamespace() == null || info.getNamespace().isEmpty()) {
            status.tunCannotGetPackageInfo++;
            return;
        }
        // Without a host every flow gets mode 1; mode 0 is a refusal.
        int mode = host != null ? host.registerConnection(info) : 1;
        if (mode == 0) {
            status.tcpSynDenied++;
            IpPacket rst = IpPacketPool.obtain();
            // Addresses and ports are swapped so the reset comes from the remote side; ack seq+1
            // acknowledges the SYN, and flags 20 are RST (4) plus ACK (16).
            rst.buildTcpPacket(packet.dstAddr, packet.dstPort, packet.srcAddr, packet.srcPort, 0,
                    packet.seqNumber + 1, 20, 0, 0); // RST|ACK
            enqueue(rst);
            return;
        }
        status.tcpSynAllowed++;
        TcpRelay relay = TcpRelay.create(vpnService, this, selector, info, mode,
                packet.dstAddr, packet.dstPort, packet.srcAddr, packet.srcPort, packet.seqNumber);
        status.tcpClientCreated++;
        // Added before allowConnection(), so remove() finds it in sessions if the check fails.
        sessions.addSession(relay);
        if (!relay.allowConnection()) {
            remove(relay);
        }
    }

    private void handleUdp(IpPacket packet, SocketHandler session) {
        // Any first UDP packet opens a relay, and that packet is relayed too.
        if (session == null) {
            String remoteIp = dotted(packet.dstAddr);
            String hostname = DnsCache.getInstance().get(remoteIp);
            ConnectionInfo info = resolver.resolveUdp(dotted(packet.srcAddr), packet.srcPort, remoteIp,
                    hostname != null ? hostname : remoteIp, packet.dstPort);
            UdpRelay relay = UdpRelay.create(vpnService, this, selector, info,
                    packet.dstAddr, packet.dstPort, packet.srcAddr, packet.srcPort);
            status.udpClientCreated++;
            // A rejected relay was never added to sessions, so it is only counted, and the packet
            // is dropped.
            if (!relay.allowConnection()) {
                status.udpClientRemoved++;
                return;
            }
            sessions.addSession(relay);
            session = relay;
        }
        if (!session.handlePacket(packet)) {
            remove(session);
        }
    }
}
