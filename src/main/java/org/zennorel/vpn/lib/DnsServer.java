/*
 * Holds one server entry: active and DNS flags, a display name, a lookup key, two ports, a
 * priority and a type code. All of these are set by the constructor and read back through getters.
 */
package org.zennorel.vpn.lib;

import java.util.ArrayList;

/**
 * Holds info about dns server
 */
public class DnsServer {
    private boolean active;
    private String name;
    private String key;
    private boolean dns;

    private int dnsPort;
    private int port;
    private int priority;
    private int type;

    /**
     * Codes for the type field. The constructor stores type as a plain int, so it accepts any
     * other value without checking.
     */
    public static int TYPE_HTTP = 0;
    public static int TYPE_SOCKS4 = 1;
    public static int TYPE_SOCKS4A = 2;

    /**
     * The argument order is port first, then dnsPort, which is the reverse of the field
     * declarations.
     */
    public DnsServer(boolean active, String name, String key, boolean dns, int port, int dnsPort, int priority, int type) {
        this.active = active;
        this.name = name;
        this.key = key;
        this.dns = dns;

        this.port = port;
        this.dnsPort = dnsPort;
        this.priority = priority;
        this.type = type;

        new ArrayList<>();
    }

    public int getDnsPort() {
        return dnsPort;
    }

    public String getName() {
        return name;
    }

    public String getKey() {
        return key;
    }

    public int getPriority() {
        return priority;
    }

    public int getPort() {
        return port;
    }

    public int getType() {
        return type;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isDns() {
        return dns;
    }
}
