/*
 * Wraps the already-connected upstream socket so the forwarder can reach it and later close it;
 * close ignores the error from a socket that is already closed.
 */
package org.evvolio.drony.net.auth;

import java.io.IOException;
import java.net.Socket;

/**
 * The upstream side of one handled request: the socket to the origin server or to the upstream
 * proxy, already past its handshake, to be forwarded to the client and closed at the end.
 */
public class ConnectionCloser {

    private final Socket socket;

    public ConnectionCloser(Socket socket) {
        this.socket = socket;
    }

    public Socket getSocket() {
        return socket;
    }

    public void close() {
        try {
            socket.close();
        } catch (IOException ex) {
            // already closed
        }
    }
}
