/*
 * Host-app callbacks the VPN library queries: feature flags, local service ports, DNS resolution,
 * the active network and connection registration.
 */
package org.zennorel.vpn.lib;

import android.net.Network;

public interface VpnHost {
    boolean isHostMapEnabled();

    boolean isDnscryptEnabled();

    String resolveDns(String name);

    int registerConnection(ConnectionInfo info);

    boolean isTunnelEnabled();

    Network getActiveNetwork();

    int getDnsCachePort();

    int getDnscryptPort();

    int getSocksPort();

    boolean isDnsCacheEnabled();
}
