/*
 * Relays bytes between a client socket and a server socket in both directions, each direction on
 * its own daemon thread, and blocks the caller until both copies end. forward checks the sockets,
 * clears their read timeouts, marks the shared ConnectionStats active and reports the start to the
 * ProxyManager. It then starts a client-to-server copier with no limit and a server-to-client
 * copier bounded by answerLength. Both threads write their byte counts and activity times into the
 * same stats object and queue it to the listener after each chunk. Each thread closes its own
 * streams and reports the end of traffic when it stops.
 */
package org.evvolio.drony.net.listener;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.evvolio.drony.connections.ConnectionStats;

public class SocketForwarder extends Thread {

    private static String TAG = SocketForwarder.class.getSimpleName();
    private static boolean DEBUG = false;

    private InputStream input;
    private OutputStream output;
    private ProxyManager listener;
    /**
     * 0 copies server to client and counts received bytes; 1 copies client to server and counts
     * sent bytes.
     */
    private int direction;
    private ConnectionStats stats;
    /** The bytes still to copy before the connection is closed; -1 copies until a side closes. */
    private long limit;


    public SocketForwarder(int direction, String name, InputStream input, OutputStream output, ProxyManager pListener, ConnectionStats pStats, long limit) {
        this.input = input;
        this.limit = limit;
        this.output = output;
        this.listener = pListener;
        this.direction = direction;
        this.stats = pStats;
        this.setName(name);
        this.setDaemon(true);
    }

    /*---- PUBLIC API ---------------------------------------------------------------------------------------------*/

    /** answerLength: the bytes from the server after which both sides are closed (an answer with Connection: close), or -1. */
    public static void forward(String name, Socket client, Socket server, ProxyManager pListener, ConnectionStats pStats, long answerLength) throws IOException {


        // If either socket is missing or unconnected, it closes whichever one is still connected
        // and returns without starting any thread.
        if (client == null || server == null || !client.isConnected() || !server.isConnected()) {
            if(DEBUG) Log.d(TAG, "skipping socket forwarding because of invalid sockets");
            if(client != null && client.isConnected()) client.close();
            if(server != null && server.isConnected()) server.close();
            return;
        }

        // A timeout of 0 makes reads block without limit, so an idle connection is not dropped by
        // a read timeout.
        client.setSoTimeout(0);
        server.setSoTimeout(0);


        // Stats are optional; when they are null, no traffic start, update or end is reported to
        // the listener.
        if (pStats != null) {
            pStats.setStartTime(System.currentTimeMillis());
            pStats.setLastActivityTime(System.currentTimeMillis());
            pStats.setActive(true);
            pListener.startTraffic(pStats);
        }


        Thread clientToServer = new SocketForwarder(1, name + "_clientServer", client.getInputStream(), server.getOutputStream(), pListener, pStats, -1);
        // Only the answer direction is bounded, so the request side copies until a stream ends.
        Thread serverToClient = new SocketForwarder(0, name + "_serverClient", server.getInputStream(), client.getOutputStream(), pListener, pStats, answerLength);

        clientToServer.start();
        serverToClient.start();

        // Each join is retried after an interrupt, so forward returns only once both threads have
        // ended.
        while(clientToServer.isAlive()) {
            try {
                clientToServer.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        while(serverToClient.isAlive()) {
            try {
                serverToClient.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }



    public void run() {
        try {
            byte buffer[] = new byte[8192];
	    // Counting continues from what the stats already hold for this direction rather than from
	    // zero.
	    long total = stats == null ? 0 : direction == 0 ? stats.getBytesReceived() : stats.getBytesSent();
            while(limit != 0) {
                // The read size is capped at the remaining limit, so it never reads past the
                // answer; with limit 100 it asks for at most 100 bytes.
                int read = input.read(buffer, 0, limit < 0 ? buffer.length : (int) Math.min(limit, buffer.length));
                // A negative count means the peer closed its side and there is no more data.
                if(read <= -1) {
    	        break;
                }
                // When limit drops to 0, the loop ends and the finally block closes both streams.
                if (limit > 0)
                    limit -= read;
                output.write(buffer, 0, read);
            	if (stats != null) {
                    // This is a running total for this direction, from what the route already
                    // counted, so the setter gets cumulative counts, e.g. 8192 and then 16384.
                    total += read;
                    if(this.direction==0)
                        stats.setBytesReceived(total);
                    else
                        stats.setBytesSent(total);
                    stats.setLastActivityTime(System.currentTimeMillis());
                    listener.enqueueTrafficStats(stats);
            	}
            }
        } catch (IOException e) {
            if(DEBUG) Log.d(TAG, "error on reading sockets: " + e.getMessage() + " " + Thread.currentThread().getName());
        }
        finally {
            // Closing a socket's stream closes the socket itself, which also ends the blocked read
            // in the opposite thread.
            try {
                input.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                output.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Both threads run this block, so with stats present endTraffic is called once per
            // direction.
            if (stats != null) {
                    stats.setLastActivityTime(System.currentTimeMillis());
                    stats.setEndTime(System.currentTimeMillis());
                    stats.setActive(false);
            	    listener.endTraffic(stats);
			}
        }

	if(DEBUG) Log.d(TAG, "closing sockets: " + Thread.currentThread().getName());

    }
}
