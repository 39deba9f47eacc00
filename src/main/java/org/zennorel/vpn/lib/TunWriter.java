/*
 * Runs a thread that writes batches of packets to the tunnel descriptor in order and releases each
 * packet to the pool once written. Producers hand over whole batches through enqueue, which
 * appends under the queue monitor and wakes the writer. The writer holds that monitor while
 * writing, so enqueue waits until the current writes finish. An interrupt or an I/O error closes
 * the descriptor and calls closeListener.
 */
package org.zennorel.vpn.lib;

import android.util.Log;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;

class TunWriter extends Thread {
    private static final String LOG_TAG = TunWriter.class.getSimpleName();

    private final FileOutputStream tunOut;

    /**
     * Each element is a batch given over by enqueue, and the monitor of this deque guards the
     * whole queue.
     */
    private final ArrayDeque<ArrayDeque<IpPacket>> queue = new ArrayDeque<>();
    private final Callback closeListener;

    public TunWriter( FileDescriptor fd, Callback closeListener){
        super();
        tunOut = new FileOutputStream(fd);
        this.closeListener = closeListener;
    }

    public void shutdown() {
        interrupt();
        try {
            tunOut.close();
        }catch(IOException e){
        }
    }

    @Override
    public void run() {
        Thread.currentThread().setName(TunWriter.class.getSimpleName());
        try {
            synchronized(queue) {
                while(true){
                    ArrayDeque<IpPacket> batch = queue.pollFirst();
                    if(batch == null){
                        // wait releases the monitor so enqueue can add a batch; an interrupt
                        // during the wait ends up in the InterruptedException handler.
                        this.queue.wait();
                        if (isInterrupted()) {
                            try {
                                tunOut.close();
                            }catch(IOException e){
                            }
                            if(closeListener !=null){
                                closeListener.onComplete();
                            }
                            Log.i(LOG_TAG, "finished");
                            return;
                        }
                        continue;
                    }
                    while(true){
                        IpPacket p = batch.pollFirst();
                        if(p == null){
                            break;
                        }
                        // Packets are written one at a time using packetLength, and each goes back
                        // to the pool right after its write.
                        tunOut.write(p.buffer,0, p.packetLength);
                        IpPacketPool.release(p);
                    }
                }
            }
        }catch(InterruptedException e){
            // Reached when shutdown interrupts a writer that is waiting for work.
            Log.i(LOG_TAG, "interrupted. close fd");
            try {
                tunOut.close();
            }catch(IOException f){
                f.printStackTrace();
            }
            if(closeListener !=null){
                closeListener.onComplete();
            }
            Log.i(LOG_TAG, "finished");
            return;
        } catch(IOException e){
            // A write on a descriptor already closed by shutdown also ends here.
            Log.i(LOG_TAG, "IO error. close fd. " + e.toString());
            try {
                tunOut.close();
            }catch(IOException f){
                f.printStackTrace();
            }
            if(closeListener !=null){
                closeListener.onComplete();
            }
            Log.i(LOG_TAG, "finished");
            return;
        }
    }

    /**
     * Queues a batch of packets for writing to tun. The writer releases the packets after writing.
     */
    public void enqueue(ArrayDeque<IpPacket> packets) {
        // The caller hands over the packets with the batch and must not use them afterwards.
        synchronized (queue) {
            queue.addLast(packets);
            queue.notify();
        }
    }


}
