/*
 * Sets up and runs the local proxy side for one network profile. The constructor reads the
 * profile, starts a database-inserter thread fed by two queues, and records listener addresses. It
 * then configures the shared HTTP client settings and credentials, starts the DNS cache, DNSCrypt
 * and chained-proxy helpers and loads host overrides as the profile flags ask. startListeners()
 * must follow to bind each address on its own daemon thread, and stopListeners() stops the helpers
 * and the tasks. Each registered connection becomes a NetInfoEvent whose count field carries the
 * verdict from the foreground check and filter rules, while resolveDns answers from the host map
 * through hit and miss caches.
 */
package org.evvolio.drony.net.listener;

import android.content.Context;
import android.net.Network;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.evvolio.drony.DronyApplication;
import org.evvolio.drony.R;
import org.evvolio.drony.connections.ConnectionStats;
import org.evvolio.drony.database.DatabaseInserter;
import org.evvolio.drony.database.DnsCacheEntry;
import org.evvolio.drony.database.DnsCryptConfig;
import org.evvolio.drony.database.DnsEntry;
import org.evvolio.drony.database.DronyDatabase;
import org.evvolio.drony.database.NetworkEntry;
import org.evvolio.drony.database.ProxyEntry;
import org.evvolio.drony.database.ProxyOptions;
import org.evvolio.drony.filter.NetFilterManager;
import org.evvolio.drony.net.NetworkUtils;
import org.evvolio.drony.net.http.HttpClientConfig;
import org.evvolio.drony.net.http.HttpClientSettings;
import org.evvolio.drony.net.auth.BasicEntry;
import org.evvolio.drony.net.auth.ConfigUtils;
import org.evvolio.drony.net.auth.ConnectionCloser;
import org.evvolio.drony.net.auth.ConnectionHandler;
import org.evvolio.drony.net.auth.CredentialManager;
import org.evvolio.drony.net.auth.DigestEntry;
import org.evvolio.drony.net.auth.NtlmEntry;
import org.evvolio.drony.netinfo.NetInfoEvent;
import org.evvolio.drony.process.ForegroundAppChecker;
import org.zennorel.vpn.lib.ClientResolver;
import org.zennorel.vpn.lib.ConnectionInfo;
import org.zennorel.vpn.lib.DnsServerList;
import org.zennorel.vpn.lib.SystemUtils;
import org.zennorel.vpn.lib.VpnHost;

public class ProxyManager implements VpnHost {

    private static String logTag = "d";
    private static boolean debug = false;

    // configs
    private Map<String, String> hostCache;
    /**
     * Domain names, minus their first character, mapped to their answers; the profile's entries
     * are loaded before the "ALL" ones, so the profile's value wins on a shared name.
     */
    private Map<String,String> hostOverrides;
    /**
     * Names with no answer, stored with null values so containsKey can tell a known miss from a
     * name not yet seen.
     */
    private Map<String,String> missCache;

    private String profileName;

    private boolean verbose;
    private int uid;
    private Context context;
    private DronyDatabase store = null;
    private boolean running = false;

    /**
     * The rule given to connections from this process; configureUpstream replaces it with the
     * current network's default filter rule.
     */
    private int appMode = DronyApplication.RULE_ALLOW_ALL;
    private NetworkEntry profile = null;
    private CredentialManager credentials;

    private Logger logger = Logger.getLogger(ProxyManager.class.getName());
    /**
     * Both queues are drained by the DatabaseInserter thread started in the constructor;
     * connection events go to the first and finished-traffic stats to the second.
     */
    private ConcurrentLinkedQueue<NetInfoEvent> connectionInfoQueue;
    private ConcurrentLinkedQueue<ConnectionStats> trafficQueue;
    private DatabaseInserter inserter = null;
    /**
     * createListeners puts keys with null values; a ListenerTask is put in only when
     * startListeners finds the address bindable. Order follows ListenerAddress.compareTo, which
     * compares the text forms.
     */
    private TreeMap<ListenerAddress, ListenerTask> listeners = new TreeMap<ListenerAddress, ListenerTask>();
    private NetFilterManager router = null;

    private ForegroundAppChecker foregroundMonitor = null;
    private boolean foregroundEnabled = false;
    private ClientResolver resolver;
    private DnsServerList dnsServerList;
    private int dnscryptPort;
    private int dnsCachePort;
    private boolean dnsCacheEnabled = false;
    private boolean dnscryptEnabled = false;
    private boolean chainedProxy;

    private boolean hostMapEnabled = false;
    private boolean includeAllHosts = false;
    private int socksPort;


    /**
     * All setup runs in one try block, so an exception at any step skips every later step and
     * leaves the remaining fields at the defaults set here.
     */
    public ProxyManager(Context context,ClientResolver resolver, String profileName, DnsServerList dnsServerList) {
        DnsCryptConfig dc = null;
        dnsCachePort = 8054;
        dnscryptPort = 8053;
        socksPort = 1080;
        chainedProxy = false;
        verbose = false;
        hostCache = null;
        hostOverrides = null;
        missCache = null;

        try {
            logger.setLevel(Level.FINEST);
            this.context = context;
            this.profileName = profileName;
            this.resolver = resolver;
            this.dnsServerList = dnsServerList;

            store = DronyDatabase.getInstance(context);
            profile = store.findNetworkById(profileName);
            connectionInfoQueue = new ConcurrentLinkedQueue<NetInfoEvent>();
            trafficQueue = new ConcurrentLinkedQueue<ConnectionStats>();
            inserter = new DatabaseInserter(this.context, connectionInfoQueue, trafficQueue);
            router = new NetFilterManager(context, profileName);

            uid = android.os.Process.myUid();

            // The inserter thread runs from here until stopListeners calls inserter.stop().
            new Thread(inserter).start();
            // Only records addresses; nothing is bound until startListeners.
            createListeners();
            // With no stored profile every DNS and chained-proxy flag stays false, and none of the
            // helpers below start.
            if (profile != null) {
                dnsCacheEnabled = profile.dnsUseCache;
                dnscryptEnabled = profile.dnsUseDnscrypt;
                hostMapEnabled = profile.dnsUseLocal;
                includeAllHosts = profile.dnsUseLocalCommon;
                chainedProxy = profile.shadowsocksUse;
            }
            // configureUpstream looks up the profile for the current network hash, a separate
            // lookup from the profileName one above.
            configureUpstream();
            DronyApplication.updateActiveNetwork();
            // This must run before the dnsCacheEnabled block, because that block reads dc.port when
            // dnscrypt is on. A resolver config is created for the profile when none is
            // stored.
            if (dnscryptEnabled) {
                dc = store.findDnscryptResolver(profileName);
                if (dc == null) {
                    dc = store.newDnscryptResolver(profileName);
                }
                dnscryptPort = dc.port;
            }
            if (dnsCacheEnabled) {
                // start pdnsd
                DnsCacheEntry dns = store.findDnsCache(profileName);
                if (dns == null)
                    dns = store.newDnsCacheConfig(profileName);
                // Default upstream DNS port, used when the configured server gives none.
                int port = 53;
                String host = null;
                if (dnscryptEnabled) {
                    host = "127.0.0.1";
                    port = dc.port;
                } else {
                    if (dns.dnsServer != null) {
                        // A server written as "host:5353" gives host "host" and port 5353; a
                        // non-numeric port is printed and port 53 is kept.
                        String parts[] = dns.dnsServer.split(":");
                        host = parts[0];
                        if (parts.length > 1)
                            try {
                                port = Integer.valueOf(parts[1]);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                    } else {
                        // With no configured server, the first system DNS server is used at port
                        // 53. An empty list makes get(0) throw into the outer catch, so nothing
                        // after this runs.
                        host = SystemUtils.getDnsServers(context).get(0);
                    }
                }
                // The cache's own port becomes dnsCachePort, which getDnsCachePort() reports.
                dnsCachePort = dns.port;
                DronyApplication.startPdnsd(dns, port, host);
            }
            if (dnscryptEnabled) {
                // now start transparent DnsCrypt service
                DronyApplication.startDnscrypt(dc);
            }
            if (hostMapEnabled) {
                // read host map
                missCache = new HashMap<String,String>();
                hostCache = new HashMap<String,String>();
                hostOverrides = new HashMap<String,String>();
                // Each name loses its first character before it is used as a key, so
                // ".example.com" is stored as "example.com".
                List<DnsEntry> hostfileEntries = store.findDnsLocalRules(profileName, ".");
                for (DnsEntry de : hostfileEntries) {
                    String s = de.name.substring(1);
                    if (!hostOverrides.containsKey(s))
                        hostOverrides.put(s, de.value);
                }
                if (includeAllHosts) {
                    hostfileEntries = store.findDnsLocalRules("ALL", ".");
                    for (DnsEntry de : hostfileEntries) {
                        String s = de.name.substring(1);
                        if (!hostOverrides.containsKey(s))
                            hostOverrides.put(s, de.value);
                    }
                }
            }
            if (chainedProxy) {
                ProxyOptions so = store.findShadowsocks(profileName);
                if (so != null) {
                    // The chained proxy's local port replaces the 1080 default that getSocksPort()
                    // returns.
                    socksPort = so.localPort;
                    DronyApplication.startSsLocal(so);
                    if (so.dnsServer != null && so.dnsServer.length() > 0) {
                        DronyApplication.startSsTunnel(so);
                        // TCP-only pdnsd on the local port after the proxy port
                        DnsCacheEntry dns = new DnsCacheEntry();
                        dns.verbose = so.logging;
                        dns.tcpOnly = true;
                        dns.port = dnsCachePort;
                        // The cache listens on dnsCachePort, which is either 8054 or the port read
                        // from the cache config above, so both cache setups share that one value.
                        DronyApplication.startPdnsd(dns, so.localPort + 1, "127.0.0.1");
                        // Set so that isDnsCacheEnabled() reports this cache even when the profile
                        // left caching off.
                        dnsCacheEnabled = true;
                    }
                }
            }
        } catch (Exception ex) {
            // The failure is only printed; the object is still constructed, partly configured.
            ex.printStackTrace();
        }
    }

    /**
     * Pushes the current network's settings into the shared HttpClientSettings: filter mode and
     * foreground monitor, proxy mode and timeouts, then the manual proxy list and config timeouts,
     * then credentials and the manual proxy. apply() runs before the credentials are attached.
     */
    private void configureUpstream() {
        HttpClientSettings clientSettings = HttpClientSettings.getInstance(context);
        String lastNetHash = NetworkUtils.getCurrentNetworkHash();
        NetworkEntry netprofile = store.findNetworkById(lastNetHash);
        if (netprofile != null)
            appMode = netprofile.defaultFilterRule;
        // In RULE_ONLY_ACTIVE_APP a foreground-app checker thread is started, and
        // applyForegroundStatus() then allows only the foreground package.
        if (netprofile != null && netprofile.defaultFilterRule == DronyApplication.RULE_ONLY_ACTIVE_APP) {
            foregroundMonitor = new ForegroundAppChecker(context);
            new Thread(foregroundMonitor).start();
            foregroundEnabled = true;
        }

        // Script proxies for this network, handed to the CredentialManager below.
        List<ProxyEntry> proxyList = store.findScriptProxies(lastNetHash);

        String sTimeout = null;

        String proxyMode = "none";
        int connTimeout = -1;
        int readTimeout = -1;
        boolean useManual = false;
        boolean useScript = false;

        if (netprofile != null) {
            proxyMode = netprofile.proxyType;
            if (proxyMode != null && !proxyMode.equalsIgnoreCase("none")) {
                if (proxyMode.equalsIgnoreCase("manual"))
                    useManual = true;
                else if (proxyMode.equalsIgnoreCase("script"))
                    useScript = true;
            }
            // configure resolver
            NetworkUtils.setSearchDomains(netprofile.domainName);

            // Profile timeouts are in seconds and become milliseconds, so 15 gives 15000. Zero or
            // negative values pass through unchanged, and -1 stays when there is no profile.
            connTimeout = netprofile.connectTimeout;
            if (connTimeout > 0)
                connTimeout *= 1000;
            readTimeout = netprofile.readTimeout;
            if (readTimeout > 0)
                readTimeout *= 1000;
        }

        HttpClientConfig conf = new HttpClientConfig();
        conf.setProxyMode(proxyMode);
        conf.setNetworkHash(lastNetHash);
        conf.setConnectTimeout(connTimeout);
        conf.setReadTimeout(readTimeout);
        clientSettings.setConfig(conf);
        clientSettings.setDnsServers(dnsServerList);

        String sProperty = null;
        try {
            String tProxies = "";
            // Only manual mode reads a proxy list; otherwise the empty string splits into one
            // empty entry. A list such as "a:1 , b:2" splits into "a:1" and "b:2".
            if (useManual)
                tProxies = ConfigUtils.readConfig(ConfigUtils.DEFAULT_CONFIG);
            if (tProxies == null) {
                tProxies = "";
            }
            String[] proxies = tProxies.split(" *, *");
            clientSettings.setProxies(proxies);
            // The defaults of 30000 ms and 0 hold unless the config value parses as an integer;
            // the inner catch drops a bad value without a message.
            int connectTimeout = 30000;
            int transferTimeout = 0;
            sProperty = "HttpClient.connectTimeout";
            sTimeout = ConfigUtils.getConfigValue(sProperty, "");
            if (sTimeout != null && !sTimeout.equals("")) {
                try {
                    connectTimeout = Integer.parseInt(sTimeout);
                } catch (NumberFormatException e) {
                }
            }
            sProperty = "HttpClient.readTimeout";
            sTimeout = ConfigUtils.getConfigValue(sProperty, "");
            if (sTimeout != null && !sTimeout.equals("")) {
                try {
                    transferTimeout = Integer.parseInt(sTimeout);
                } catch (NumberFormatException e) {
                }
            }
            clientSettings.setTimeouts(connectTimeout, transferTimeout);
        } catch (NumberFormatException ex) {
            this.logger.warning("Error parsing property " + sProperty + ": " + ex);
        } catch (Exception ex) {
            this.logger.warning("Error configuring the HTTPClient property " + sProperty + ": " + ex);
        }

        // Built outside the try, so credentials exist even when reading the config failed.
        credentials = new CredentialManager(context, lastNetHash, proxyMode, proxyList);
        if (netprofile != null) {
            clientSettings.setNetworkType(netprofile.networkType);
            clientSettings.setRetryMode(netprofile.networkType);
        }
        if (useManual) {
            ProxyEntry manual = store.findManualProxy(lastNetHash);
            if (manual != null) {
                String host = manual.host;
                int port = manual.port;
                // A port of -1 marks the manual proxy as unset, and both the proxy and its
                // credentials are skipped.
                if (host != null && port != -1) {
                    String user = manual.username;
                    String domain = manual.domainRealm;
                    String pass = manual.password;
                    String workstation = manual.workstation;
                    int type = manual.authType;
                    // Credential entries are keyed by "host:port", for example "proxy:3128".
                    String target = host + ":" + String.valueOf(port);
                    clientSettings.setProxy(host, port);
                    clientSettings.setProxyCredentials(user, pass);
                    clientSettings.setSecondaryProxy(host, port);
                    clientSettings.setPrimaryOption(manual.handshakeType);
                    clientSettings.setPrimarySetting(manual.handshakeType);
                    clientSettings.setSecondarySetting(manual.handTypeHttpsTrustAll);
                    clientSettings.setSecondaryOption(manual.handTypeHttpsTrustAll);
                    if (target != null && !target.equals("")) {
                        // No credentials are added without a user name, though the proxy itself is
                        // already set.
                        if (user != null && !user.equals("")) {
                            // 1 = basic, 2 = digest, 3 = NTLM, anything else = all three
                            if (type == 1 || type == 2 || type == 3) {
                                if (type == 1) {
                                    credentials.addBasicEntry(new BasicEntry(target, domain, user, pass));
                                } else if (type == 2) {
                                    credentials.addDigestEntry(new DigestEntry(target, domain, user, pass));
                                } else if (type == 3) {
                                    credentials.addNtlmEntry(new NtlmEntry(target, domain, user, pass, workstation));
                                }
                            } else {
                                // For any other type, all three schemes get an entry for the same
                                // target.
                                credentials.addNtlmEntry(new NtlmEntry(target, domain, user, pass, workstation));
                                credentials.addBasicEntry(new BasicEntry(target, domain, user, pass));
                                credentials.addDigestEntry(new DigestEntry(target, domain, user, pass));
                            }
                        }
                    }
                }
            }
        }
        clientSettings.apply();
        clientSettings.setCredentials(credentials);
    }

    /**
     * Fills the listener map from the common port setting, default "8020": loopback always, plus
     * every local address when the visible-outside flag is set.
     */
    private void createListeners() {
        List<String> addresses = new ArrayList<String>();

        String defaultPort = ConfigUtils.getConfigValue(context.getResources().getString(R.string.preferences_key_proxy_common_port_text), "8020");
        boolean visibleOutside = ConfigUtils.getConfigFlag(context.getResources().getString(R.string.preferences_key_proxy_common_visible_outside_checkbox), false);
        addresses.add("127.0.0.1:"+defaultPort);
        if (visibleOutside) {
            Iterator iterator = NetworkUtils.getLocalAddresses().iterator();
            while (iterator.hasNext()) {
                addresses.add((String) iterator.next() + ":" + defaultPort);
            }
        }
        String rawAddresses[] = new String[addresses.size()];
        addresses.toArray(rawAddresses);

        for (String a : rawAddresses) {
            String[] s = a.split(":");
            String address = "";
            String port = null;

            // Joins every part but the last with colons, which splits the string at its last
            // colon: "::1:8020" gives the parts "", "", "1" and "8020", so host "::1" and port
            // "8020".
            for (int i = 0; i < s.length; i++) {
                if (i < s.length - 1) {
                    address += s[i];
                    if (i < s.length - 2) {
                        address += ":";
                    }
                } else {
                    port = s[i];
                }
            }

            int p;
            try {
                // A non-numeric port skips the address. A string with no colon ends up here,
                // because its whole text is taken as the port.
                p = Integer.parseInt(port.trim());
            } catch (NumberFormatException ex) {
                System.err.println("Error parsing port for " + a + ", skipping it!");
                continue;
            }

            if (address.equalsIgnoreCase("") || p == 0) {
                this.logger.fine("Warrning Skipping " + a);
                continue;
            }
            // Each address gets its port and, as fallback, the port below it, so 8020 and 8019. A
            // port outside 1 to 65535, such as the fallback 0 from port 1, throws
            // IllegalArgumentException into the constructor's catch and ends setup there.
            listeners.put(new ListenerAddress(address, p, null, false, false), null);
            // do the fallback port
            listeners.put(new ListenerAddress(address, p - 1, null, false, true), null);
        }
    }

    /**
     * Writes the rule verdict into the event's count field. Connections from this process's uid
     * get the chain-all rule when appMode is RULE_LOCAL_PROXY_CHAIN_ALL and allow-all otherwise,
     * and they skip the filter rules. Other connections first get the foreground verdict when that
     * mode is on, then router.applyRules receives the event with that verdict set.
     */
    public void applyForegroundStatus(NetInfoEvent info) {
        if (info.getConnection() != null && info.getConnection().getId() == getUid()) {
            if (appMode == DronyApplication.RULE_LOCAL_PROXY_CHAIN_ALL) {
                info.setCount(DronyApplication.RULE_LOCAL_PROXY_CHAIN_ALL);
            } else {
                info.setCount(DronyApplication.RULE_ALLOW_ALL);
            }
        } else {
            if (foregroundEnabled) {
                //check & update foreground app info
                String packageName = info.getPackageName();
                String foregroundApp = getForegroundApp();
                if (debug)
                    Log.d(logTag, "AppForeground check '" + packageName + "'<->'" + foregroundApp + "'");
                // Allowed only when the package matches the foreground app, ignoring case; a
                // missing package name or foreground app means deny.
                if (packageName != null && foregroundApp != null && packageName.equalsIgnoreCase(foregroundApp)) {
                    info.setCount(DronyApplication.RULE_ALLOW_ALL);
                } else {
                    info.setCount(DronyApplication.RULE_DENY_ALL);
                }
            }
            if (router != null && info != null)
                router.applyRules(info);
        }
    }

    public void queueNetInfo(NetInfoEvent info) {
        connectionInfoQueue.add(info);
    }

    /**
     * Started connections go to the inserter directly, while ended ones and traffic stats are
     * queued for it.
     */
    public void startTraffic(ConnectionStats c) {
        if (verbose)
            Log.d(logTag, c.describe() + " START");
        inserter.insertConnection(c);
    }

    @Override
    public Network getActiveNetwork() {
        return DronyApplication.getActiveNetwork();
    }

    @Override
    public int getDnscryptPort() {
        return dnscryptPort;
    }

    @Override
    public int getSocksPort() {
        return socksPort;
    }

    @Override
    public boolean isDnsCacheEnabled() {
        return dnsCacheEnabled;
    }

    @Override
    public boolean isDnscryptEnabled() {
        return dnscryptEnabled;
    }

    /**
     * Null unless configureUpstream started the foreground monitor for the network's
     * RULE_ONLY_ACTIVE_APP rule.
     */
    public String getForegroundApp() {
        if (foregroundEnabled && foregroundMonitor != null) {
            return foregroundMonitor.getForegroundPackage();
        }
        return null;
    }

    public ClientResolver getResolver() {
        return resolver;
    }

    public String getProfileName() {
        return profileName;
    }

    public int getUid() {
        return uid;
    }

    public void startListeners() {
        // a copy of the keys, as a failed address is removed from the map on the way
        Iterator<ListenerAddress> iter = new ArrayList<ListenerAddress>(listeners.keySet()).iterator();
        ListenerAddress addr;
        while (iter.hasNext()) {
            addr = iter.next();
            try {
                // The bind probe runs before any task is made. If the probe fails for an address
                // that has no task, removeListener returns false and the key stays in the map with
                // a null value.
                addr.checkBindable();
                ListenerTask task = listeners.get(addr);
                if (task == null) {
                    addListener(addr);
                    task = listeners.get(addr);
                }
                // Each started task runs on its own daemon thread named after its host and port.
                startListenerTask(task);
            } catch (IOException ex) {
                this.logger.warning("Unable to start listener " + addr);
                removeListener(addr);
            }
        }
        // Set even when some addresses failed to start.
        running = true;
    }

    /**
     * Stops the inserter, the foreground monitor, the four helper services and then every listener
     * task. The tasks stay in the map. Any task that fails to shut down makes the result false and
     * sets running back to true.
     */
    public boolean stopListeners() {
        boolean stopped = true;
        running = false;
        try {
            inserter.stop();
            if (foregroundMonitor != null)
                foregroundMonitor.stop();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        DronyApplication.stopDnscrypt();
        DronyApplication.stopPdnsd();
        DronyApplication.stopSsLocal();
        DronyApplication.stopSsTunnel();
        Iterator<ListenerAddress> iter = listeners.keySet().iterator();
        ListenerAddress addr;
        while (iter.hasNext()) {
            addr = iter.next();

            ListenerTask task = listeners.get(addr);
            if (task != null) {
                if (stopTask(task) == false) {
                    this.logger.severe("Failed to stop Listener-" + task.getAddress());
                    stopped = false;
                    running = true;
                }
            }
        }

        return stopped;
    }

    public void endTraffic(ConnectionStats c) {
        if (verbose)
            Log.d(logTag, c.describe() + " END");
        trafficQueue.add(c);
    }

    private String listenerKey(ListenerAddress addr) {
        return addr.getHost() + ":" + addr.getPort();
    }

    private boolean stopTask(ListenerTask task) {
        return task.shutdown();
    }

    @Override
    public boolean isTunnelEnabled() {
        return chainedProxy;
    }

    private void addListener(ListenerAddress addr) {
        ListenerTask task;

        task = new ListenerTask(this, addr);

        listeners.put(addr, task);
    }

    /**
     * Closes the handler before the closer and skips whichever is null.
     */
    protected void closeConnection(long id, ConnectionHandler handler, ConnectionCloser closer, boolean handlerStatus) {
        if (handler != null)
            handler.close();
        if (closer != null)
            closer.close();
    }

    /**
     * Uses the same close order as closeConnection.
     */
    protected void closeConnectionWithHost(ConnectionHandler handler, ConnectionCloser closer, long id, String host,
                                           boolean handlerStatus) {
        if (handler != null)
            handler.close();
        if (closer != null)
            closer.close();
    }

    @Override
    public int getDnsCachePort() {
        return dnsCachePort;
    }

    /**
     * Shares the finished-traffic queue with endTraffic; when verbose is set, the byte counts are
     * logged too.
     */
    public void enqueueTrafficStats(ConnectionStats stats) {
        trafficQueue.add(stats);
        if (verbose)
            Log.d(logTag, String.format("%s down:%d up:%d", stats.describe(), stats.getDownloaded(), stats.getUploaded()));
    }

    private void startListenerTask(ListenerTask task) {
        Thread t = new Thread(task, "Listener-" + listenerKey(task.getAddress()));

        // A daemon thread, so a listener thread does not keep the JVM alive on exit.
        t.setDaemon(true);
        t.start();
    }

    protected long getRetryDelay(ConnectionHandler handler) {
        return 1;
    }

    /**
     * Removes the map entry only after the task confirms its shutdown. It returns false when there
     * is no task or the shutdown fails, and leaves the entry in place.
     */
    public boolean removeListener(ListenerAddress addr) {
        ListenerTask task = listeners.get(addr);

        if (task == null)
            return false;

        if (stopTask(task)) {
            listeners.remove(addr);
            return true;
        }

        return false;
    }

    @Override
    public int registerConnection(ConnectionInfo connection) {
        // Always queues the event, unlike registerRequest in VPN mode.
        return registerConnection(connection, true);
    }

    /**
     * A request to the listener. In VPN mode (dnsServerList given) it comes from the worker, which
     * registered the connection, and queued its event, at the SYN: the filter answers again, but
     * no second event is queued.
     */
    int registerRequest(ConnectionInfo connection) {
        return registerConnection(connection, dnsServerList == null);
    }

    /**
     * Builds the event, takes its verdict from applyForegroundStatus and returns that verdict.
     * Port 80 is labelled http with GET and any other port https with CONNECT, so port 8080 counts
     * as https. Events for this process's uid are never queued.
     */
    private int registerConnection(ConnectionInfo connection, boolean queue) {
        int gate = 0;
        NetInfoEvent info = new NetInfoEvent();
        info.setConnection(connection);
        if (connection.getRemotePort() == 80) {
            info.setRemoteName("http");
            info.setProtocol("GET");
        } else {
            info.setRemoteName("https");
            info.setProtocol("CONNECT");
        }
        info.setPort(connection.getRemotePort());
        info.setTarget(connection.getRemoteHostname());
        info.setNetwork(this.getProfileName());
        info.setTime(System.currentTimeMillis());

        applyForegroundStatus(info);

        gate =  info.getCount();
        if (queue && connection.getId() != getUid())
            queueNetInfo(info);
        return gate;
    }

    @Override
    public boolean isHostMapEnabled() {
        return hostMapEnabled;
    }

    /**
     * Lookup order: miss cache, hit cache, profile rule, "ALL" rule when includeAllHosts is set,
     * then the overrides, each for its domain and its subdomains. The caches exist only when
     * hostMapEnabled was set in the constructor.
     */
    @Override
    public String resolveDns(String dns) {
        // Lowercased with the default locale, so cache keys and lookups share one case.
        dns = dns.toLowerCase(Locale.getDefault());
        // Misses are stored with null values, which is why containsKey is checked instead of
        // testing get for null.
        if (missCache.containsKey(dns)) {
            return missCache.get(dns);
        }
        if (hostCache.containsKey(dns))
            return hostCache.get(dns);
        else {
            DnsEntry e = store.findDnsLocalRuleByName(profileName, dns);
            if (e != null) {
                hostCache.put(dns, e.value);
                // Past 10000 entries the whole cache is emptied, so the 10001st put leaves it
                // empty.
                if (hostCache.size() > 10000)
                    hostCache.clear();
                return e.value;
            } else {
                if (includeAllHosts) {
                    e = store.findDnsLocalRuleByName("ALL", dns);
                    if (e != null) {
                        hostCache.put(dns, e.value);
                        if (hostCache.size() > 10000)
                            hostCache.clear();
                        return e.value;
                    }
                }
                // try the domains
                Set<String> keys = hostOverrides.keySet();
                // HashMap iteration order is unspecified, so when several keys are domains of the
                // name, which one answers is not fixed. Domain answers are not cached.
                for (String key : keys) {
                    // A key matches the name itself or the name's dot-separated suffix, so
                    // "example.com" answers "a.example.com" but not "badexample.com".
                    if (dns.equals(key) || dns.endsWith("." + key)) {
                        return hostOverrides.get(key);
                    }
                }
            }
        }
        // Every unanswered name is cached as a miss, so a rule added later for it is not seen
        // until the miss cache is cleared after 10000 entries.
        missCache.put(dns, null);
        if (missCache.size() > 10000)
            missCache.clear();
        return null;
    }


}
