/*
 * A process-wide singleton filled through setters. apply then turns the manual proxy, the
 * secondary proxy and the extra "host:port" entries into a fixed upstream list, and setter changes
 * take effect only at the next apply. route is called for each request and picks hops in priority
 * order: an active local chain entry alone, otherwise the manual list or the script's answer,
 * otherwise a single direct hop. The script helper is cached and rebuilt under the object's lock
 * when it goes stale. reset drops the instance, so the next getInstance starts from the defaults.
 */
package org.evvolio.drony.net.http;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.evvolio.drony.DronyApplication;
import org.evvolio.drony.database.NetworkEntry;
import org.evvolio.drony.net.NetworkUtils;
import org.evvolio.drony.net.auth.PacUrl;
import org.evvolio.drony.script.DuktapeScriptHelper;
import org.zennorel.vpn.lib.ConnectionInfo;
import org.zennorel.vpn.lib.DnsServer;
import org.zennorel.vpn.lib.DnsServerList;

/**
 * The upstream configuration of the current network, set by ProxyManager and read for every
 * request: the mode, the manual upstream proxy (with its fallbacks), the timeouts, the local proxy
 * chain and the credentials for proxy challenges.
 */
public class HttpClientSettings {

    /** Upstream types, as the network's "upper proxy type" setting numbers them. */
    public static final int TYPE_HTTP = 0;
    public static final int TYPE_HTTPS = 1;
    public static final int TYPE_SOCKS4A = 2;
    public static final int TYPE_SOCKS5 = 3;
    /** A local-chain proxy of type SOCKS4 (the target sent as an IPv4 address). */
    public static final int TYPE_SOCKS4 = 4;

    /**
     * Held statically; only the context of the first getInstance call is kept.
     */
    private static HttpClientSettings instance;

    /** One hop to the target: a proxy, or null for a direct connection. */
    public static class Upstream {
        public final String host;
        public final int port;
        public final int type;
        public final boolean trustAll;
        /** The manual proxy's stored user name and password (offered to a SOCKS5 one), else null. */
        public String user, password;

        public Upstream(String host, int port, int type, boolean trustAll) {
            this.host = host;
            this.port = port;
            this.type = type;
            this.trustAll = trustAll;
        }

        /**
         * Decides whether a hop gets a SOCKS handshake instead of an HTTP proxy request;
         * TYPE_HTTPS is not SOCKS and gets TLS instead.
         */
        public boolean isSocks() {
            return type == TYPE_SOCKS4A || type == TYPE_SOCKS5 || type == TYPE_SOCKS4;
        }

        @Override
        public String toString() {
            return host + ":" + port;
        }
    }

    private Context context;
    private HttpClientConfig config = new HttpClientConfig();
    private DnsServerList dnsServers;
    /**
     * Empty by default, so apply's loop runs even when setProxies was never called.
     */
    private String[] proxies = new String[0];
    /**
     * Used when the network sets no timeout: 30000 ms to connect, and a transfer timeout of 0,
     * which waits without limit.
     */
    private int connectTimeout = 30000;
    private int transferTimeout = 0;
    private int networkType;
    private int retryMode;
    private String proxyHost;
    /**
     * -1 means no proxy is set; apply adds a proxy only when its port is above zero.
     */
    private int proxyPort = -1;
    private String secondaryHost;
    private int secondaryPort = -1;
    private int upstreamType = TYPE_HTTP;
    private String proxyUser;
    private String proxyPassword;
    private int sslCheck = 0;
    private ChallengeResolver credentials;
    /**
     * Built by apply and replaced as a whole, so route never sees a half-built list.
     */
    private List<Upstream> upstreams = new ArrayList<Upstream>();
    /**
     * The cached proxy-script runtime, created on first use by scriptRoute and rebuilt when it
     * goes stale.
     */
    private DuktapeScriptHelper script;

    private HttpClientSettings(Context context) {
        this.context = context;
    }

    /**
     * synchronized, so two threads can't create two instances; a context passed after the first
     * call is ignored.
     */
    public static synchronized HttpClientSettings getInstance(Context context) {
        if (instance == null)
            instance = new HttpClientSettings(context);
        return instance;
    }

    /** Forgets the configuration (the proxy was switched off). */
    public static synchronized void reset() {
        // The next getInstance builds a fresh object with every setting back at its default.
        instance = null;
    }

    public void setConfig(HttpClientConfig config) {
        this.config = config;
    }

    public HttpClientConfig getConfig() {
        return config;
    }

    public void setDnsServers(DnsServerList dnsServers) {
        this.dnsServers = dnsServers;
    }

    /** Further upstream proxies ("host:port"), tried in order when the manual one fails. */
    public void setProxies(String[] proxies) {
        this.proxies = proxies;
    }

    public void setTimeouts(int connectMs, int transferMs) {
        this.connectTimeout = connectMs;
        this.transferTimeout = transferMs;
    }

    public void setNetworkType(int networkType) {
        this.networkType = networkType;
    }

    public void setRetryMode(int retryMode) {
        this.retryMode = retryMode;
    }

    public void setProxy(String host, int port) {
        this.proxyHost = host;
        this.proxyPort = port;
    }

    public void setProxyCredentials(String user, String password) {
        this.proxyUser = user;
        this.proxyPassword = password;
    }

    public void setSecondaryProxy(String host, int port) {
        this.secondaryHost = host;
        this.secondaryPort = port;
    }

    /** The upstream type (TYPE_*). */
    public void setPrimaryOption(int type) {
        this.upstreamType = type;
    }

    /**
     * Has the same effect as setPrimaryOption.
     */
    public void setPrimarySetting(int type) {
        this.upstreamType = type;
    }

    /** The TLS check of an HTTPS upstream: 0 the system's, 1 trust all. */
    public void setSecondarySetting(int sslCheck) {
        this.sslCheck = sslCheck;
    }

    /**
     * Has the same effect as setSecondarySetting.
     */
    public void setSecondaryOption(int sslCheck) {
        this.sslCheck = sslCheck;
    }

    public void setCredentials(ChallengeResolver credentials) {
        this.credentials = credentials;
    }

    public ChallengeResolver getCredentials() {
        return credentials;
    }

    /** Builds the manual upstream list: the proxy, the secondary one, then the further proxies. */
    public void apply() {
        List<Upstream> list = new ArrayList<Upstream>();
        // One TLS choice applies to every manual and extra upstream.
        boolean trustAll = sslCheck == 1;
        if (proxyHost != null && proxyPort > 0)
            list.add(new Upstream(proxyHost, proxyPort, upstreamType, trustAll));
        // A secondary with the same host and port as the primary is skipped, so one proxy isn't
        // tried twice.
        if (secondaryHost != null && secondaryPort > 0 && !(secondaryHost.equals(proxyHost) && secondaryPort == proxyPort))
            list.add(new Upstream(secondaryHost, secondaryPort, upstreamType, trustAll));
        // The stored credentials go to the manual and secondary proxies only, not to the extra
        // entries added below.
        for (Upstream u : list) {
            u.user = proxyUser;
            u.password = proxyPassword;
        }
        for (String p : proxies) {
            // lastIndexOf splits at the port colon; an entry with no colon, or with a colon at the
            // start, is skipped.
            int colon = p.lastIndexOf(':');
            if (colon > 0) {
                try {
                    list.add(new Upstream(p.substring(0, colon), Integer.parseInt(p.substring(colon + 1).trim()), TYPE_HTTP, trustAll));
                } catch (NumberFormatException ex) {
                    // not a "host:port" entry
                }
            }
        }
        upstreams = list;
    }

    /** The connect timeout in ms: the network's own, else the configured one. */
    public int getConnectTimeout() {
        // For example, a network timeout of 5000 wins over the configured 30000, while a network
        // value of -1 or 0 falls back to 30000.
        return config.getConnectTimeout() > 0 ? config.getConnectTimeout() : connectTimeout;
    }

    /** The read timeout in ms while a connection is set up (0 waits for ever). */
    public int getReadTimeout() {
        // Otherwise the transfer timeout from setTimeouts is used, 0 by default.
        return config.getReadTimeout() > 0 ? (int) config.getReadTimeout() : transferTimeout;
    }

    /**
     * The hops that the network's proxy script answers for the URL, e.g. "PROXY h:p; SOCKS h:p;
     * DIRECT". The script is taken from the stored content, fetched again once it is older than
     * the network's fetch interval.
     */
    private synchronized List<Upstream> scriptRoute(PacUrl url, ConnectionInfo app) {
        String hash = config.getNetworkHash();
        NetworkEntry network = NetworkUtils.getStoredEntry(hash);
        // The script is rebuilt when there is none yet or when isValid rejects it for the
        // network's psFetchCache times 1000; a missing network entry passes 0.
        if (script == null || !script.isValid(network != null ? network.psFetchCache * 1000L : 0)) {
            // Only an existing, stale script triggers a refetch; the first build uses whatever is
            // stored.
            if (script != null) {
                try {
                    NetworkUtils.refreshScript(hash);
                } catch (Exception ex) {
                    // keep the stored script
                }
            }
            // The helper is always built from the stored content, so after a failed refresh the
            // previously stored script is used.
            script = new DuktapeScriptHelper(NetworkUtils.getStoredScript(hash), NetworkUtils.getStoredScriptTime(hash));
        }
        List<Upstream> route = new ArrayList<Upstream>();
        String answer = script.getProxyFromUrl(url, app);
        // A null answer gives an empty list, which route then turns into a direct hop.
        for (String entry : answer != null ? answer.split(";") : new String[0]) {
            // For example, "PROXY a:8080; SOCKS b:1080; DIRECT" gives an HTTP hop to a:8080, a
            // SOCKS5 hop to b:1080 and a direct hop, in that order.
            String[] parts = entry.trim().split("\\s+");
            if (parts[0].equalsIgnoreCase("DIRECT")) {
                route.add(null);
            } else if (parts.length == 2 && parts[1].lastIndexOf(':') > 0) {
                String kind = parts[0].toUpperCase();
                // SOCKS4 maps to SOCKS4a, which sends the host by name; SOCKS and SOCKS5 map to
                // SOCKS5; any other keyword, such as PROXY, maps to HTTP.
                int type = kind.equals("HTTPS") ? TYPE_HTTPS : kind.equals("SOCKS4") ? TYPE_SOCKS4A
                        : kind.startsWith("SOCKS") ? TYPE_SOCKS5 : TYPE_HTTP;
                int colon = parts[1].lastIndexOf(':');
                try {
                    // Script hops carry no user name or password, so a SOCKS5 hop from the script
                    // is offered no login.
                    route.add(new Upstream(parts[1].substring(0, colon), Integer.parseInt(parts[1].substring(colon + 1)), type, sslCheck == 1));
                } catch (NumberFormatException ex) {
                    // not a "host:port" entry
                }
            }
        }
        return route;
    }

    /**
     * The hops to try in order for a request that the filter let through with the given rule: a
     * null entry is a direct connection. The local proxy chain serves the app when the rule says
     * so or when the app is listed in the chain; "direct" skips the upstream; in manual mode the
     * upstream list comes next, in script mode what the proxy script answers.
     */
    public List<Upstream> route(int rule, ConnectionInfo app, PacUrl url) {
        List<Upstream> route = new ArrayList<Upstream>();
        // An app without connection info is checked against the chain with the empty namespace.
        String namespace = app != null ? app.getNamespace() : "";
        // The local chain comes before everything else, even RULE_DIRECT_ALL, when the rule asks
        // for it or the app's namespace is active in the chain.
        if (dnsServers != null && dnsServers.getEnabled()
                && (rule == DronyApplication.RULE_LOCAL_PROXY_CHAIN_ALL || dnsServers.isActive(namespace))) {
            // When no chain entry comes back, routing continues as if the chain were off.
            DnsServer chain = dnsServers.nextActive(namespace);
            if (chain != null) {
                // Only SOCKS4 and SOCKS4a chain entries keep their type; every other chain type is
                // used as an HTTP proxy.
                int type = chain.getType() == DnsServer.TYPE_SOCKS4 ? TYPE_SOCKS4
                        : chain.getType() == DnsServer.TYPE_SOCKS4A ? TYPE_SOCKS4A : TYPE_HTTP;
                // Chain proxies listen on the loopback address, so only the port comes from the
                // entry.
                route.add(new Upstream("127.0.0.1", chain.getPort(), type, false));
                // A chain hop is returned alone, with no fallback to an upstream or to a direct
                // connection.
                return route;
            }
        }
        // Mode "none" or any unknown value adds no upstream, which leaves the direct fallback
        // below.
        if (rule != DronyApplication.RULE_DIRECT_ALL && "manual".equalsIgnoreCase(config.getProxyMode()))
            route.addAll(upstreams);
        if (rule != DronyApplication.RULE_DIRECT_ALL && "script".equalsIgnoreCase(config.getProxyMode()))
            route.addAll(scriptRoute(url, app));
        // A null hop means direct, so every route has at least one entry; a non-empty manual list
        // ends without a direct hop.
        if (route.isEmpty())
            route.add(null);
        return route;
    }
}
