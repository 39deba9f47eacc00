package org.zennorel.vpn.lib;

import android.net.Network;

/**
 * Passed to VpnController.start as the service's proxyListener.
 */
public interface VpnHost {
    boolean isRunning();

    boolean isLoggingEnabled();

    String resolveDns(String logTag);

    int registerConnection(ConnectionInfo info);

    boolean isTunnelEnabled();

    Network getActiveNetwork();

    int getProxyPort();

    int getTransportPort();

    int getTimeoutSeconds();

    boolean isDnsCacheEnabled();
}
