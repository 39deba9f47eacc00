/*
 * Process-wide holder for the single PacketSink worker. start replaces any running worker with a
 * new one built from the given tunnel descriptor and settings. pause and stop forward to the
 * current worker, and toString reports its status. Every instance method is synchronized on the
 * one instance, so a start, stop or pause never overlaps another.
 */
package org.zennorel.vpn.lib;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.IOException;

public class VpnController
{
    private static final VpnController INSTANCE = new VpnController();

    private PacketSink worker = null;

    public static VpnController getInstance() {
        synchronized (VpnController.class) {
            synchronized (VpnController.class) {
                return INSTANCE;
            }
        }

    }

    public synchronized void pause() {
        if (worker != null) {
            worker.pause();
        }
    }

    /**
     * Shuts the worker down, closes it and clears the reference. With no worker it only sets the
     * field to null again.
     */
    public synchronized void stop() {
        if (worker != null) {
            worker.shutdown();
            worker.close();
        }
        worker = null;
    }

    @Override
    public synchronized String toString() {
        if (worker != null) {
            return worker.getStatus().toString();
        }
        return "(no worker)";
    }

    public synchronized boolean start(   VpnService vpnService,
                                         ParcelFileDescriptor fileDescriptor,
                                         boolean proxyEnabled,
                                         int proxyPort,
                                         int transportPort,
                                         String proxyHost,
                                         VpnHost host,
                                         DnsServerList dnsServerList) {
        // The old worker is shut down and closed before the new one is created, so this object
        // holds at most one worker at a time.
        if (worker != null) {
            worker.shutdown();
            worker.close();
        }
        worker = null;
        try {
            worker = new PacketSink(vpnService, fileDescriptor, proxyEnabled,
                    proxyPort, transportPort, proxyHost, host, dnsServerList);
            worker.start();

        } catch (IOException e) {
            return false;
        }

        return true;
    }
}
