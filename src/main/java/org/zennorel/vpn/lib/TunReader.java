/*
 * Runs a thread that reads raw packets from the tunnel descriptor into pooled IpPacket objects and
 * passes each to the sink. The sink field, guarded by lock, is the shared end-of-life flag.
 * Whichever path first finds it non-null clears it and calls closeListener, whether the loop's
 * interrupt check, the I/O error handler or shutdown, so the callback runs at most once. shutdown
 * may be called from another thread while run is blocked in a read.
 */
package org.zennorel.vpn.lib;

import android.util.Log;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;

class TunReader extends Thread {
    private static final String LOG_TAG = TunReader.class.getSimpleName();

    private final FileInputStream tunIn;
    private final Callback closeListener;
    /**
     * Set to null by whichever close path wins; a null sink means the reader has been closed.
     */
    private PacketSink sink;
    private final Object lock = new Object();

    public TunReader(FileDescriptor fd, PacketSink sinkIn, Callback closeListener){
        this.tunIn = new FileInputStream(fd);
        this.sink = sinkIn;
        this.closeListener = closeListener;
    }

    /**
     * Sends one UDP datagram to port 53 of the host named by the system property, using a new
     * socket that is closed at once; failures are only logged.
     */
    private void sendDnsProbe() {
        // A public DNS server, reached through the tunnel; the setting points it at a host where
        // nothing leaves this machine.
        InetSocketAddress probeInet = new InetSocketAddress(System.getProperty("zennorel.vpn.probe.address", "8.8.8.8"), 53);
        byte[] packet = "".getBytes();
        try (DatagramSocket dns = new DatagramSocket()) {
            dns.send(new DatagramPacket(packet, packet.length, probeInet));
        } catch (SocketException e) {
            Log.i(LOG_TAG, "caught exception. " + e);
        } catch (IOException e) {
            Log.i(LOG_TAG, "caught exception. " + e);
        }
    }

    @Override
    public void run() {
        Thread.currentThread().setName(TunReader.class.getSimpleName());
        try {
            int empty = 0;
            while (true) {
                // Checked only between reads, so an interrupt takes effect after the current read
                // returns.
                if(isInterrupted()){
                    tunIn.close();
                    synchronized(this.lock){
                        if(this.sink != null){
                            this.sink = null;
                            if(this.closeListener != null){
                                this.closeListener.onComplete();
                            }
                        }
                    }
                    Log.i(LOG_TAG, "finished(actual). close fd. in=" + tunIn);
                    return;
                }
                IpPacket payload = IpPacketPool.obtain();
                // The buffer is filled from the descriptor and the length read becomes the packet
                // length; the sink takes over the packet.
                int len = tunIn.read(payload.buffer);
                if (len > 0) {
                    empty = 0;
                    payload.packetLength = len;
                    // Holding lock during handlePacket keeps shutdown from clearing the sink while
                    // a packet is being passed on.
                    synchronized (lock){
                        if(sink!=null) {
                            sink.handlePacket(payload);
                        }else{
                            // no sink attached: close fd
                            try {
                                tunIn.close();
                            } catch (IOException e) {
                            }
                            synchronized (lock){
                                if(sink != null) {
                                    sink = null;
                                    if(closeListener !=null){
                                        closeListener.onComplete();
                                    }
                                }
                            }
                            Log.i(LOG_TAG, "finished(actual). close fd. in="+tunIn);
                            return;
                        }
                    }
                } else {
                    // back off while nothing is read
                    empty++;
                    // Sleeps grow by 10 ms per empty read up to 990 ms, then drop back to 10 ms;
                    // any packet read resets the count.
                    if(empty >= 100){
                        empty = 1;
                    }
                    try {
                        Thread.sleep(10 * empty);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (IOException e) {
            Log.i(LOG_TAG, "IO error. close fd. " + e.toString());
            e.printStackTrace();
            try {
                tunIn.close();
            } catch (IOException f) {
                f.printStackTrace();
            }
            synchronized (lock){
                if(sink != null) {
                    sink = null;
                    if(closeListener !=null){
                        closeListener.onComplete();
                    }
                }
            }
            Log.i(LOG_TAG, "finished(actual). close fd. in="+tunIn);
        }
    }

    /**
     * Clears the sink, closes the descriptor, sends the probe on a new thread and calls
     * closeListener, but only if the sink was still set.
     */
    public void shutdown() {
        this.interrupt();
        boolean actual_shutdown = false;
        synchronized (lock){
            if(sink != null) {
                sink = null;
                actual_shutdown = true;
            }
        }
        if(actual_shutdown) {
            try {
                tunIn.close();
            } catch (IOException e) {
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    sendDnsProbe();
                }
            }).start();

            {
                if(closeListener !=null){
                    closeListener.onComplete();
                }
            }
            Log.i(LOG_TAG, "finished(as) in="+tunIn);
        }
    }
}
