/*
 * Holds one shared, size-bounded map from IPv4 address to queried name. Single lookups and stores
 * go through the synchronized instance methods, while the static setEntries and getEntries lock
 * the same INSTANCE monitor to replace or copy the whole content.
 */
package org.zennorel.vpn.lib.dns;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Names learnt from DNS answers: IPv4 address -> the name that was queried. Shared by the worker
 * threads, so every access locks the instance. The oldest entries go once 1024 are held.
 */
public class DnsCache {
    private static final int MAX_ENTRIES = 1024;
    private static final DnsCache INSTANCE = new DnsCache();

    private final LinkedHashMap<String, String> entries = new LinkedHashMap<String, String>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
            // Runs after each put. The map keeps insertion order, so get does not refresh an
            // entry, and the 1025th distinct address evicts the first one stored. Putting an
            // address that is already held keeps its old position.
            return size() > MAX_ENTRIES;
        }
    };

    public static DnsCache getInstance() {
        return INSTANCE;
    }

    public synchronized String get(String ip) {
        return entries.get(ip);
    }

    public synchronized void put(String ip, String hostname) {
        entries.put(ip, hostname);
    }

    /**
     * Replaces the content; null clears it.
     */
    public static void setEntries(LinkedHashMap<String, String> newEntries) {
        synchronized (INSTANCE) {
            INSTANCE.entries.clear();
            if (newEntries != null) {
                INSTANCE.entries.putAll(newEntries);
            }
        }
    }

    /**
     * A copy, in insertion order.
     */
    public static LinkedHashMap<String, String> getEntries() {
        synchronized (INSTANCE) {
            // Copying under the lock lets the caller iterate the result while worker threads keep
            // writing.
            return new LinkedHashMap<>(INSTANCE.entries);
        }
    }
}
