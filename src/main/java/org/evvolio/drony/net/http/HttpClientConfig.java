/*
 * A mutable bean whose defaults mean no upstream and no network timeouts. HttpClientSettings reads
 * the mode to choose manual or script routing, and it prefers these timeouts over its own only
 * when they are above zero.
 */
package org.evvolio.drony.net.http;

/**
 * The current network's upstream mode ("none", "manual" or "script"), its network hash and its
 * timeouts in milliseconds (-1 when the network sets none).
 */
public class HttpClientConfig {

    private String proxyMode = "none";
    private String networkHash;
    private int connectTimeout = -1;
    /**
     * Held as a long, but HttpClientSettings casts it to int when it uses it.
     */
    private long readTimeout = -1;

    public String getProxyMode() {
        return proxyMode;
    }

    public void setProxyMode(String proxyMode) {
        this.proxyMode = proxyMode;
    }

    public String getNetworkHash() {
        return networkHash;
    }

    public void setNetworkHash(String networkHash) {
        this.networkHash = networkHash;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public long getReadTimeout() {
        return readTimeout;
    }

    public void setReadTimeout(long readTimeout) {
        this.readTimeout = readTimeout;
    }
}
