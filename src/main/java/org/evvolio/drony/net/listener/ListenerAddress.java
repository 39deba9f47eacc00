/*
 * Names one host and port for a listener, with an optional upstream and primary and fallback
 * flags. Ordering, equality and hashing all go through toString(), which leaves out the fallback
 * flag, so two addresses that differ only in that flag are one key in a map or set.
 */
package org.evvolio.drony.net.listener;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.evvolio.drony.net.auth.PacUrl;

public class ListenerAddress implements Comparable {

    private String host;
    private int port;
    private PacUrl upstream = null;
    private boolean primary = false;
    private boolean fallback = false;

    private InetSocketAddress cachedAddress = null;

    public ListenerAddress(String host, int port, PacUrl upstream, boolean primary, boolean fallback) {
        this.host = (host != null) ? host : "*";
        if (port < 1 || port > 65535) {
            throw new IllegalArgumentException("port must be between 0 and 65536");
        }
        this.port = port;
        this.upstream = upstream;
        this.primary = primary;
        this.fallback = fallback;
    }

    public String getHost() {
        return host;
    }

    public PacUrl getUpstream() {
        return upstream;
    }

    /**
     * Built on the first call and reused, so any name resolution InetSocketAddress does happens
     * once.
     */
    public InetSocketAddress getSocketAddress() {
        if (cachedAddress == null) {
            cachedAddress = new InetSocketAddress(host, port);
        }

        return cachedAddress;
    }

    /**
     * Compares the text forms, so ports order as strings: "h:10" sorts before "h:9".
     */
    public int compareTo(Object o) {
        return toString().compareTo(o.toString());
    }

    public int getPort() {
        return port;
    }

    public boolean getFallback() {
        return fallback;
    }

    public boolean equals(Object o) {
        return (o != null && toString().equals(o.toString()));
    }

    /**
     * Probes the port by opening and closing a ServerSocket with a backlog of 5; an address
     * already in use throws IOException to the caller.
     */
    public void checkBindable() throws IOException {
        InetSocketAddress sa = getSocketAddress();
        ServerSocket s = new ServerSocket(sa.getPort(), 5, sa.getAddress());
        s.close();
    }

    public int hashCode() {
        return toString().hashCode();
    }

    public String toString() {
        return host + ":" + port + ((upstream != null) ? " => " + upstream : "") + ((primary) ? " Primary" : "");
    }
}
