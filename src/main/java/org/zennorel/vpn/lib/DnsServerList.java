/*
 * Sorts a list of servers once, in the constructor, into the active entries and the subset of
 * those that are also DNS entries. Both views are keyed by getKey() and kept in input order.
 * Afterwards it answers membership questions and picks a successor by priority. When the list is
 * built disabled, both views stay empty, so every lookup returns null or false. Callers pass the
 * key of the server they are using now and get back the next one to try.
 */
package org.zennorel.vpn.lib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Provides easy access to list of DNS servers
 *
 */
public class DnsServerList {

    private boolean enabled;
    private boolean hasDns;
    private boolean hasActive;
    private List<DnsServer> servers;
    private List<DnsServer> dnsServers;
    private HashMap<String, DnsServer> dnsByName;
    private HashMap<String, DnsServer> activeByName;

    public DnsServerList(boolean enabled, List<DnsServer> servers) {

        this.enabled = enabled;
        this.servers = servers;
        // LinkedHashMap keeps input order, which nextActive uses for its fallback and its priority
        // scan. A duplicate key replaces the stored server but keeps its first position.
        activeByName = new LinkedHashMap<>();
        dnsByName = new LinkedHashMap<>();
        hasDns = false;
        hasActive = false;
        dnsServers = new ArrayList<>();

        if (this.enabled) {
            for (DnsServer dnsServer : servers) {
                if (dnsServer.isActive()) {
                    hasActive = true;
                    activeByName.put(dnsServer.getKey(), dnsServer);
                    if (dnsServer.isDns()) {
                        hasDns = true;
                        dnsByName.put(dnsServer.getKey(), dnsServer);
                        dnsServers.add(dnsServer);
                    }
                }
            }
        }
    }

    /**
     * Finds the next DNS server. If old is not a known DNS key (null included), it returns the
     * first DNS server in input order. Otherwise it returns the first one, in input order, whose
     * priority is strictly higher than old's. For example, with priorities 1, 3, 2 and old at 1,
     * it returns the 3, not the 2. It returns null when there are no DNS servers or none with a
     * higher priority.
     */
    public DnsServer nextDns(String old) {
        DnsServer result = null;
        if (hasDns) {
            DnsServer current = dnsByName.get(old);
            if (current == null) {
                result = dnsServers.get(0);
            } else {
                int priority = current.getPriority();
                for (DnsServer dnsServer : dnsServers) {
                    if (dnsServer.getPriority() > priority) {
                        result = dnsServer;
                        break;
                    }
                }
            }
        }
        return result;
    }

    public DnsServer nextActive(String old) {
        DnsServer result = null;
        if (hasActive) {
            DnsServer current = activeByName.get(old);
            if (current == null) {
                // Falls back to the first active entry in input order.
                result = activeByName.values().iterator().next();
            } else {
                // The same strict greater-than scan as nextDns, but over all active entries. It
                // returns null when old already has the highest priority.
                int priority = current.getPriority();
                for (DnsServer server : activeByName.values()) {
                    if (server.getPriority() > priority) {
                        result = server;
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * True only when old is the key of an active entry, so always false when the list is disabled.
     */
    public boolean isActive(String old) {
        DnsServer current = null;
        if (hasActive) {
            current = activeByName.get(old);
        }
        return hasActive && (current != null);
    }

    @Override
    public String toString() {
        String result = "";
        // Prints one active server per line as name:port, adding " Dns:" and the DNS port for DNS
        // entries. The result is an empty string when the list is disabled or has no active
        // entries.
        if (this.getEnabled() && hasActive) {
            for (DnsServer dnsServer : activeByName.values()) {
                result += dnsServer.getName() + ":" + dnsServer.getPort();
                if (dnsServer.isDns()) {
                    result += " Dns:" + dnsServer.getDnsPort();
                }
                result += "\n";
            }
        }
        return result;
    }

    public boolean getEnabled() {
        return enabled;
    }
}
