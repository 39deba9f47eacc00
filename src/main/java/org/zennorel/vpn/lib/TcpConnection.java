/*
 * Relays one TCP connection between an app, seen as raw IP packets from the tunnel, and a server
 * socket held by TcpRelay, acting as the TCP endpoint toward the app. Server bytes are read into
 * readBuf and sent to the app as segments. They stay there until the app ACKs them, so they can be
 * resent on timeout or on a third duplicate ACK. App bytes go into writeBuf and are ACKed only
 * once written to the socket. seqBase and ackBase are the sequence numbers of the first byte of
 * each buffer, and every outgoing header is built from them plus the buffer positions.
 */
package org.zennorel.vpn.lib;

import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.NotYetConnectedException;
import java.util.Random;

public class TcpConnection {
    public static final String LOG_TAG = "s";

    private final TcpRelay socket;
    public final SockEventCounters stats;

    final byte[] dstAddr;
    final int dstPort;
    final byte[] srcAddr;
    final int srcPort;

    private int seqBase;  // seq no of readBuf[0]
    private int ackBase;  // seq no of writeBuf[0]
    private boolean finReceivedFromApp = false;
    private boolean shutdownSent = false;
    private boolean finSentToApp = false;
    private boolean finAckReceivedFromApp = false;
    public ConnectionState state;
    private ByteBuffer readBuf;        // data read from socket, not yet ACKed by app
    private ByteBuffer writeBuf;       // data from app, not yet written to socket

    /**
     * Starts at ten minutes, drops to 10000 ms once app data is written, resets to 200 ms on every
     * socket read, and doubles on each retransmit; a timer firing at 60000 ms or more aborts the
     * connection.
     */
    private long retransmitTimeout;

    /**
     * Cast to int this starts as Integer.MIN_VALUE, so the first real ACK number normally differs
     * and starts a fresh duplicate count.
     */
    private long lastReceivedAck = 0x80000000L;
    private int sameAckCount = 0;


    public static enum ConnectionState{
       CONNECT_PENDING,
       CONNECTING_TO_SERVER,
       CONNECTING_TO_PROXY_SOCKS4,
       CONNECTING_TO_PROXY_SOCKS4A,
       CONNECTING_TO_PROXY_SOCKS5,
       CONNECTING_TO_PROXY_SOCKS5_1,
       CONNECTING_TO_PROXY_CONNECT,
       CONNECTED_TO_SERVER,
       DISCONNECTED,
       HALF_CLOSED_BY_APP,
       HALF_CLOSED_BY_SERVER,
    }

    private TcpConnection(TcpRelay socket, byte[] dstAddr, int dstPort, byte[] srcAddr, int srcPort, int seq){
        this.socket = socket;
        stats = socket.counters;
        this.dstAddr = dstAddr;
        this.dstPort = dstPort;
        this.srcAddr = srcAddr;
        this.srcPort = srcPort;
        // The app's SYN takes one sequence number, so the first app data byte is expected at seq +
        // 1.
        this.ackBase = seq + 1;
        readBuf = ByteBufferPool.acquireBuffer();
        writeBuf = ByteBufferPool.acquireBuffer();
        state = ConnectionState.CONNECT_PENDING;

        // Because this value is at least 60000, a timer that fires before any data is exchanged
        // makes onRetransmitTimeout abort with a RST.
        retransmitTimeout = 1000 * 60 * 10L;  // 10min
        socket.scheduleTimer(retransmitTimeout);
    }

    public static  TcpConnection create(TcpRelay socket, byte[] dstAddr, int dstPort, byte[] srcAddr, int srcPort, int seq){
        return new TcpConnection(socket, dstAddr,dstPort,srcAddr,srcPort, seq);
    }

    // counts duplicate ACKs; true on the third one (fast retransmit)
    private boolean handleAck(IpPacket packet){
        // Called after onTunInput has advanced seqBase, so for a valid ACK the offset below is
        // zero. Only a repeated ACK with unACKed bytes still in readBuf counts as a duplicate.
        if((int) lastReceivedAck != packet.ackNumber) {
            lastReceivedAck = packet.ackNumber;
            sameAckCount = 0;
            return false;
        }
        int readBufOffset = ((int) lastReceivedAck) - seqBase;
        if (readBufOffset < 0) {
            Log.i(LOG_TAG, "retrans invalid ack");
            sameAckCount = 0;
            return false;
        }
        // An offset at or past the buffered data means nothing is waiting to be resent, so the
        // count restarts.
        if (readBufOffset >= readBuf.position()) {
            sameAckCount = 0;
            return false;
        }
        // Only the third duplicate returns true; a fourth or later returns false until a new ACK
        // number resets the count.
        sameAckCount++;
        return sameAckCount == 3;
    }

    /**
     * A segment is accepted only if it starts exactly at the next byte not yet buffered, for
     * example ackBase 1000 with 300 bytes buffered expects seq 1300.
     */
    private boolean isInSequence(IpPacket packet){
        int writeBufPos = writeBuf.position();
        int writeTail = ackBase + writeBufPos;
        return packet.seqNumber == (writeTail);
    }

    /**
     * Buffered but unwritten bytes are ACKed ahead of the socket write; with ackBase 1000 and 300
     * buffered bytes this returns 1300, or 1301 once the app's FIN has been taken.
     */
    private int getCurrentAck(){
        int writeBufPos = writeBuf.position();
        int writeTail = ackBase + writeBufPos;
        if(finReceivedFromApp){
            writeTail++;
        }
        return writeTail;
    }

    private boolean isFullyClosed(){
        return shutdownSent && finAckReceivedFromApp;
    }

    /**
     * Resends every unACKed byte in readBuf from seqBase, then the FIN if one was already sent;
     * the advertised window is always the free space in writeBuf.
     */
    private void sendBufferedData(){
        readBuf.flip();
        int remaining = readBuf.limit();
        int truesize = 0;
        for(int i = 0; i < remaining;){
            IpPacket send = IpPacketPool.obtain();
            // Chunks of at most 1360 bytes are copied to offset 40 of the packet buffer; 3000
            // bytes go out as 1360, 1360 and 280 at seqBase, seqBase+1360 and seqBase+2720.
            truesize = Math.min(remaining - i, 1360);
            readBuf.get(send.buffer, 40, truesize);
            sendData(seqBase + i, writeBuf.remaining(), send, truesize);
            i+=truesize;
        }
        if(finSentToApp){
            sendFin(writeBuf.remaining());
        }

        // Restores write mode with the unACKed bytes kept, since flip and the gets above moved
        // position and limit.
        readBuf.clear();
        readBuf.position(remaining);

        System.currentTimeMillis();
    }


    /**
     * Drains writeBuf into the socket and ACKs the app for what was written. It also finishes the
     * app side of the close. A false return means the channel has been closed, either gracefully
     * or after a RST.
     */
    public boolean onSockWriteReady(){
        try {
            if (writeBuf.position() > 0) {
                writeBuf.flip();
                int sizeToAck = this.socket.write(writeBuf);
                writeBuf.compact();
                // Written bytes leave writeBuf through compact, so ackBase must advance by the
                // same count to keep naming writeBuf[0].
                ackBase += sizeToAck;
                // Only lowers the long initial timeout, so a shorter data-driven timeout already
                // running is not lengthened.
                if(retransmitTimeout > 10000) {
                    retransmitTimeout = 10000;
                    socket.scheduleTimer(retransmitTimeout);
                }
                if(sizeToAck > 0){
                    sendAck(writeBuf.remaining());
                }
            }
            if (writeBuf.position() > 0) {
                socket.setWriteEventEnabled(true);
            }else {
                socket.setWriteEventEnabled(false);
                // The app's FIN is acted on only after all of its data has reached the socket, so
                // the output shutdown never cuts off buffered bytes.
                if (finReceivedFromApp) {
                    shutdownSent = true;
                    // If the app already ACKed our FIN, both directions are done and the channel
                    // is closed; otherwise only the output side is shut down.
                    if(isFullyClosed()) {
                        stats.closeGracefullyCount++;
                        socket.closeChannel();
                        return false;
                    }else{
                        stats.sockShutdownCount++;
                        socket.shutdownOutput();
                    }
                }
            }
        }catch (IOException e) {
            e.printStackTrace();
            stats.ioExceptionCount++;
            Log.i(LOG_TAG, "onSockWriteReady() IO exception " + e);
            socket.closeChannel();
            sendRst();
            return false;
        }catch (Exception e) {
            e.printStackTrace();
            Log.i(LOG_TAG, "onSockWriteReady() IO exception " + e);
            socket.closeChannel();
            sendRst();
            return false;
        }
        return true;
    }

    /**
     * Returns false after aborting; the timeout is checked before resending, so a resend never
     * happens at 60000 ms or more.
     */
    public boolean onRetransmitTimeout(){

        // From 200 ms, resends happen at 200, 400, 800 up to 51200 ms, nine in all; the timer then
        // set to 102400 ms aborts on firing.
        if(retransmitTimeout >= 60000){
            socket.closeChannel();
            sendRst();
            return false;
        }
        sendBufferedData();
        sameAckCount = 0;
        retransmitTimeout *= 2;
        socket.scheduleTimer(retransmitTimeout);
        return true;
    }

    public void sendRst(){
        int readBufPos = readBuf.position();

        // The RST carries the next unused sequence number: after the unACKed data in readBuf, plus
        // one for a FIN already sent.
        int seq = seqBase + readBufPos;
        if(finSentToApp){
            seq ++;
        }

        IpPacket p = IpPacketPool.obtain();
        p.buildTcpPacket(dstAddr, dstPort, srcAddr, srcPort, seq,
                getCurrentAck(), 20, 0, 0); // RST|ACK
        socket.enqueue(p);
    }

    @Override
    public String toString(){
        String tcStr = "";
        // Only four address bytes are printed, so the output assumes IPv4 addresses.
        tcStr += String.format("  src=%d.%d.%d.%d:%d dst=%d.%d.%d.%d:%d\n",
                srcAddr[0] & 0xFF, srcAddr[1] & 0xFF, srcAddr[2]& 0xFF, srcAddr[3]& 0xFF, srcPort,
                dstAddr[0] & 0xFF, dstAddr[1] & 0xFF, dstAddr[2]& 0xFF, dstAddr[3]& 0xFF, dstPort);
        // The buffers are nulled by releaseBuffers, so the dump has to cope with either being
        // gone.
        if(writeBuf != null) {
            tcStr += String.format("sockWriteBuf pos=%d(=bytes not sent) limit=%d cap=%d\n",
                    writeBuf.position(), writeBuf.limit(), writeBuf.capacity());
            tcStr += String.format("ack: base=0x%08X(%d)(=sockWriteBuf[0]), cur=0x%08X(%d)(base+writeBufPos)\n",
                    ackBase, ackBase , getCurrentAck(), getCurrentAck());
        }else {
            tcStr += String.format("sockWriteBuf: null\n");
            tcStr += String.format("ack: base=0x%08X(%d)(=sockWriteBuf[0])\n", ackBase, ackBase);
        }

        tcStr += String.format("isFinReceivedFromApp: " + finReceivedFromApp + "\n");
        tcStr += "isShutdownSent: " + shutdownSent + "(=is SockClose or SockShutdown called)\n";
        if(readBuf != null) {
            tcStr += String.format("sockReadBuf pos=%d(=bytes not ACKed by app) limit=%d cap=%d\n",
                    readBuf.position(), readBuf.limit(), readBuf.capacity());
            tcStr += String.format("seq: base=0x%08X(%d)(=sockReadBuf[0]) cur=0x%08X(%d)(base+readBufPos)\n",
                    seqBase, seqBase , seqBase + readBuf.position(), seqBase + readBuf.position());
        }else {
            tcStr += String.format("sockReadBuf: null\n");
            tcStr += String.format("seq: base=0x%08X(%d)(=sockReadBuf[0])\n", seqBase, seqBase);
        }
        tcStr += "isFinSentToApp: " + finSentToApp + "\n";
        tcStr += "isFinAckReceivedFromApp: " + finAckReceivedFromApp + "\n";
        tcStr += String.format("lastReceivedAck: 0x%08X(%d), sameAckCount=%d\n", lastReceivedAck, lastReceivedAck, sameAckCount);
        return tcStr;
    }

    /**
     * Uses the same sequence rule as sendRst so a pure ACK never seems to carry data the app has
     * not seen.
     */
    private void sendAck(int rwin){
        int readBufPos = readBuf.position();

        int seq = seqBase + readBufPos;
        if(finSentToApp){
            seq ++;
        }
        IpPacket p = IpPacketPool.obtain();
        p.buildTcpPacket(dstAddr, dstPort, srcAddr, srcPort, seq,
                getCurrentAck(), 16, rwin, 0); // ACK
        socket.enqueue(p);
    }

    /**
     * Reads new server bytes in after the unACKed ones still in readBuf and forwards only the new
     * bytes to the app. A read of zero or less is treated as the server closing, and a FIN is
     * sent. A false return means the channel was closed after an exception.
     */
    public boolean onSockReadReady() {
        try {
            int rbp = readBuf.position();
            int rl = this.socket.read(readBuf);

            if (rl > 0) {
                int now = readBuf.position();
                readBuf.flip();
                // Limit is now the end of the new data and position its start, so the loop below
                // sends only the bytes just read.
                readBuf.position(rbp);
                int sl;
                int pos = 0;
                while (rl > 0) {
                    IpPacket send = IpPacketPool.obtain();
                    sl = Math.min(rl, 1360);
                    readBuf.get(send.buffer, 40, sl);
                    // Each segment's sequence number is seqBase plus its offset in readBuf; with
                    // 500 unACKed bytes and 2000 new ones, segments start at seqBase+500 and
                    // seqBase+1860.
                    sendData(seqBase + rbp + pos, writeBuf.remaining(), send, sl);
                    rl -= sl;
                    pos += sl;
                }
                readBuf.clear();
                readBuf.position(now);
                // Fresh data restarts retransmission at 200 ms, so unACKed bytes are resent
                // quickly if the app stays silent.
                retransmitTimeout = 200;
                socket.scheduleTimer(retransmitTimeout);
            } else {
                stats.sockReadZeroCount++;
                this.sendFin(writeBuf.remaining());
                // Set after sendFin so that its sequence number has no FIN offset; later ACKs,
                // RSTs and retransmits add one for it.
                finSentToApp = true;
            }
            // Reading stops when readBuf is full, so the app's ACKs act as flow control, and after
            // the FIN since no more data can follow it.
            if (readBuf.remaining() > 0 && !finSentToApp) {
                socket.setReadEventEnabled(true);
            } else {
                socket.setReadEventEnabled(false);
            }
        } catch (NotYetConnectedException e) {
            e.printStackTrace();
            stats.ioExceptionCount++;
            Log.i(LOG_TAG, "onSockReadReady() NotYetConnectedException " + e);
            socket.closeChannel();
            sendRst();
            return false;

        } catch (IOException e) {
            e.printStackTrace();
            stats.ioExceptionCount++;
            Log.i(LOG_TAG, "onSockReadReady() IO exception " + e);
            socket.closeChannel();
            sendRst();
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            Log.i(LOG_TAG, "onSockReadReady() IO exception " + e);
            socket.closeChannel();
            sendRst();
            return false;
        }
        return true;
    }

    private void sendData(int seq, int rwin, IpPacket send, int sl){
        send.buildTcpPacket(dstAddr, dstPort, srcAddr, srcPort, seq, getCurrentAck(),
                24, rwin, sl); // ACK|PSH
        socket.enqueue(send);
    }

    /**
     * Returns both buffers to the pool; the connection must not send or receive afterwards.
     */
    public void releaseBuffers(){
        ByteBufferPool.releaseBuffer(readBuf);
        ByteBufferPool.releaseBuffer(writeBuf);
        readBuf = null;
        writeBuf = null;
    }

    private void sendFin(int rwin){
        IpPacket send = IpPacketPool.obtain();
        int readBufPos = readBuf.position();
        // The FIN takes the sequence number right after the last data byte, and every later
        // segment counts it as one byte.
        send.buildTcpPacket(dstAddr, dstPort, srcAddr, srcPort, seqBase + readBufPos, getCurrentAck(),
                17, rwin, 0); // ACK|FIN
        socket.enqueue(send);
    }

    /**
     * Picks a random initial sequence number; the SYN uses it, so seqBase is raised by one for the
     * first data byte. Always returns true and moves to the given state.
     */
    public boolean  sendSynAck(ConnectionState connectedToServer) {
        stats.connectedCount++;
        this.seqBase = new Random().nextInt();
        IpPacket send = IpPacketPool.obtain();
        send.buildTcpPacket(this.dstAddr, this.dstPort, this.srcAddr, this.srcPort, seqBase, this.ackBase, 18, writeBuf.remaining(), 0); // SYN|ACK
        socket.enqueue(send);
        seqBase++;
        this.state = connectedToServer;
        return true;
    }

    /**
     * Returns false if the connect call fails, leaving the state at CONNECTING_TO_SERVER.
     */
    public boolean connectToServer() {
        stats.allowedCount++;
        this.state = ConnectionState.CONNECTING_TO_SERVER;
        try {
            this.socket.connect();
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    /**
     * Handles one packet from the app: payload and FIN in one direction, ACK processing for the
     * server data in the other. Returns false once the channel is closed by a RST, a full close or
     * an I/O error.
     */
    public boolean onTunInput(IpPacket packet){
        stats.onTunInputCount++;
        // A RST from the app closes the socket without any reply packet.
        if((packet.tcpFlags & 4) != 0) { // RST
            stats.receivedRstCount++;
            Log.i(LOG_TAG, "RST received from tun. close socket");
            socket.closeChannel();
            return false;
        }
        try {
            int len = packet.totalLength - packet.payloadOffset;
            // After the app's FIN, further data is only counted, neither buffered nor ACKed.
            if (finReceivedFromApp) {
                stats.tunInputAfterFinCount++;
            } else {
                if (isInSequence(packet)){
                    stats.receivedSeqnoMatchCount++;
                    if(len > 0){
                        stats.receivedSeqnoHasDataCount++;
                        // write buf
                        this.writeBuf.put(packet.buffer, packet.payloadOffset, Math.min(writeBuf.remaining(), len));
                        socket.setWriteEventEnabled(true);
                    }else{
                        stats.receivedSeqnoHasNoDataCount++;
                    }

                    // Write interest is enabled even without data so onSockWriteReady runs and
                    // shuts down the socket output.
                    if ((packet.tcpFlags & 1) != 0) { // FIN
                        finReceivedFromApp = true;
                        socket.setWriteEventEnabled(true);
                    }
                    // The ACK carries getCurrentAck, so a FIN taken here is ACKed at once.
                    sendAck(writeBuf.remaining());
                } else {
                    // out of sequence: only ACK again
                    stats.receivedSeqnoMismatchCount++;
                    // Repeating the current ACK tells the app which byte is expected next.
                    this.sendAck(writeBuf.remaining());
                }
            }

            // bytes of readBuf ACKed by the app
            int sockAck = packet.ackNumber - this.seqBase;
            // sockAck is the ACK minus seqBase in int arithmetic, so it stays right across 32-bit
            // wraparound. Valid values run from zero to the unACKed count, plus one once our FIN
            // is out.
            if(finSentToApp){
                readBuf.flip();
                int remaining = readBuf.remaining();
                if(sockAck >= 0 && sockAck <= remaining +1) {
                    // Example: seqBase 5000, 100 unACKed bytes, FIN at 5100; ACK 5101 gives 101,
                    // drops 100 bytes and leaves seqBase at 5100, with the FIN counted through
                    // finSentToApp.
                    if(sockAck == remaining +1){
                        // our FIN is ACKed
                        finAckReceivedFromApp = true;
                        readBuf.position(sockAck - 1);
                        seqBase += (sockAck - 1);
                        if(isFullyClosed()) {
                            stats.closeGracefullyCount++;
                            socket.closeChannel();
                            // readBuf is still in read mode from flip, so it is compacted before
                            // returning.
                            readBuf.compact();
                            return false;
                        }
                    }else{
                        readBuf.position(sockAck);
                        seqBase += sockAck;
                    }
                } else{
                    // ignore invalid ack
                    stats.invalidAckNoCount++;
                    Log.i(LOG_TAG, String.format("invalid ack no. seqNo=%08X-%08X. but ack is %08X", seqBase, seqBase + remaining + 1, packet.ackNumber));
                }
                // An invalid ACK leaves position at zero after flip, so this compact keeps every
                // unACKed byte.
                readBuf.compact();

                if(this.handleAck(packet)){
                    stats.retransmitCount++;
                    sendBufferedData();
                }
                if(readBuf.remaining() > 0 && !finSentToApp) {
                    socket.setReadEventEnabled(true);
                }else{
                    socket.setReadEventEnabled(false);
                }
            }else {
                readBuf.flip();
                int remaining = readBuf.remaining();
                // Without a FIN sent, an ACK past the buffered data cannot be valid; for example,
                // 300 unACKed bytes accept 0 to 300.
                if(sockAck >= 0 && sockAck <= remaining) {
                    readBuf.position(sockAck);
                    seqBase += sockAck;
                } else{
                    // ignore invalid ack
                    stats.invalidAckNoCount++;
                    Log.i(LOG_TAG, String.format("invalid ack no. seqNo=%08X-%08X. but ack is %08X", seqBase, seqBase + remaining, packet.ackNumber));
                }
                readBuf.compact();
                // Duplicate checking runs after seqBase has moved, so the resend starts at the
                // data the app still lacks.
                if(this.handleAck(packet)){
                    stats.retransmitCount++;
                    sendBufferedData();
                }
                if(readBuf.remaining() > 0 && !finSentToApp) {
                    socket.setReadEventEnabled(true);
                }else{
                    socket.setReadEventEnabled(false);
                }
            }
        } catch(IOException e){
            stats.ioExceptionCount++;
            Log.i(LOG_TAG, "onTunInput() IO exception "+ e);
            socket.closeChannel();
            sendRst();
            return false;
        }

        return true;
    }


}
