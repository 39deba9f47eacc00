/*
 * Sets up the application process and holds the static state the rest of the app reads: the
 * context, filter rule constants, cipher and bypass lists, and the ad and analytics flags.
 * onCreate stores the context and initialises ads and config. It then turns ads off when a license
 * or purchase record allows it, loads the default filter rule and starts tracking Wi-Fi networks.
 * Last, it migrates old chain-proxy preferences and seeds per-network local proxy rows. Wi-Fi
 * callbacks update activeNetwork, its NetworkInfo, its hash and its link properties together
 * through setActiveNetwork, and pass changes to ConectivityChangeReceiver.manageActivation through
 * manageConnectivity. The start methods copy ABI-specific helper binaries from assets into the
 * data directory, write their configs and keep one process handle per helper for the stop methods.
 */
package org.evvolio.drony;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.ProxyInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.ViewGroup;

import androidx.multidex.MultiDexApplication;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;

import org.evvolio.drony.crypto.LicenseChecker;
import org.evvolio.drony.net.ConectivityChangeReceiver;
import org.evvolio.drony.net.NetworkUtils;
import org.evvolio.drony.net.auth.ConfigUtils;
import org.evvolio.drony.net.auth.DirUtils;
import org.evvolio.drony.database.DnsCacheEntry;
import org.evvolio.drony.database.DnsCryptConfig;
import org.evvolio.drony.database.DnsRecord;
import org.evvolio.drony.database.DronyDatabase;
import org.evvolio.drony.database.NetworkEntry;
import org.evvolio.drony.database.NetworkSettings;
import org.evvolio.drony.database.ProxyEntry;
import org.evvolio.drony.database.ProxyOptions;
import org.evvolio.drony.process.ProcessRunner;
import org.zennorel.vpn.lib.SystemUtils;

/**
 * Static members let code without a Context reach the app context and the tracked network state.
 * They only work after onCreate has run.
 */
public class DronyApplication extends MultiDexApplication {
    /**
     * Assigned first in onCreate. The static helpers below call getSystemService and read assets
     * through it, and throw NullPointerException if they are used before then.
     */
    public static Context appContext;

    public static String CACHE_TIMEOUT_KEY = "cacheTimeout";
    public static String FETCH_INTERVAL_KEY = "fetchInterval";
    public static String NO_GUI_KEY = "noGui";
    public static String PACKAGE_NAME = "org.evvolio.drony";

    /**
     * Marks an unset int value; the seeded local proxy rows use the same -1 for appUid.
     */
    public static int UNSET_VALUE = -1;

    public static String ALL_NETWORKS_KEY = "ALL_NETWORKS";

    /**
     * onCreate maps the saved preference names ALLOW_ALL, DENY_ALL, DIRECT_ALL and
     * LOCAL_PROXY_CHAIN_ALL onto the first four of these values.
     */
    public static int RULE_DENY_ALL = 0;
    public static int RULE_ALLOW_ALL = 1;
    public static int RULE_DIRECT_ALL = 2;
    public static int RULE_LOCAL_PROXY_CHAIN_ALL = 3;
    public static int RULE_ONLY_ACTIVE_APP = 4;
    /** The rule a NetFilterManager applies until its network's own default is loaded. */
    public static int RULE_DEFAULT = RULE_ALLOW_ALL;
    public static int NET_INFO_DENIED = 0;
    public static int NET_INFO_ALLOWED = 1;

    public static String GA_TRACKING_ID = "UA-00000000-0";
    public static boolean ANALYTICS_ALLOWED = true;
    /**
     * Set only through setAnalyticsEnabled, and checked by sendScreenView before any hit is sent.
     */
    public static boolean analyticsEnabled = false;

    public static String AD_UNIT_ID_BANNER = "ca-app-pub-0000000000000000/0000000001";
    public static String ADMOB_APP_ID = "ca-app-pub-0000000000000000~0000000000";

    public static String AD_UNIT_ID_INTERSTITIAL = "ca-app-pub-0000000000000000/0000000002";
    public static String ADMOB_APP_ID_ALT = "ca-app-pub-0000000000000000~0000000000";

    public static String AD_UNIT_ID_REWARD = "ca-app-pub-0000000000000000/0000000003";
    public static String TOR_PACKAGE_NAME = "org.torproject.android";

    /**
     * Starts true. onCreate clears it when the license check passes or when the first stored inapp
     * or subs record qualifies.
     */
    public static boolean adsEnabled = true;
    public static boolean connectionFailed = false;



    public static String NETWORK_ID_KEY = "networkId";
    public static String NETWORK_DOMAIN_KEY = "networkDomainName";
    public static String NETWORK_SCRIPT_URL_KEY = "networkScriptUrl";
    public static String NETWORK_SCRIPT_CONTENT_KEY = "networkScriptContent";
    public static String APP_UID_KEY = "appUid";
    public static String HOSTNAME_KEY = "hostname";
    public static String PORT_KEY = "port";
    public static String METHOD_KEY = "method";
    public static String NETFILTER_ACTION_KEY = "netfilter_action";
    public static String NETFILTER_ACTION_DEFAULT_KEY = "netfilter_action_default";
    public static String NETFILTER_ITEM_ID_KEY = "netfilter_item_id";
    public static String NETFILTER_ITEM_ID_TS_KEY = "netfilter_item_id_ts";
    public static String DNS_ITEM_ID_KEY = "dns_item_id";
    public static String CLIENT_IP_KEY = "clientIp";
    public static String CONNECTIVITY_CHANGE_ACTION = "drony_conn_change";

    public static String NETWORK_ID_LOWER_KEY = "networkid";
    public static String TYPE_KEY = "type";

    public static String MANUAL_MODE = "manual";
    public static String SCRIPT_MODE = "script";

    /**
     * These share the string values of HOSTNAME_KEY and PORT_KEY, so in one map or bundle both
     * names reach the same entry.
     */
    public static String CHAIN_HOSTNAME_KEY = "hostname";
    public static String CHAIN_PORT_KEY = "port";
    public static String USERNAME_KEY = "username";
    public static String PASSWORD_KEY = "password";
    public static String DOMAIN_OR_REALM_KEY = "domainOrRealm";
    public static String WORKSTATION_KEY = "workstation";
    public static String SCRIPT_URL_KEY = "scriptUrl";


    /**
     * onCreate overwrites this from the saved default-rule preference when that value is one of
     * the four recognised names.
     */
    public static int filterDefaultRule  = RULE_ALLOW_ALL; //Initial default rule set to ALLOW_ALL = 1


    /**
     * Entries are picked by ProxyOptions.routeType and also serve as ACL asset file names, so keep
     * their order and spelling. Index 0 means no ACL is used.
     */
    public final static List<String> BYPASS_MODES = new ArrayList<String>() {{
        // For example, routeType 2 yields "bypass-lan", and startSsLocal then copies and passes
        // bypass-lan.acl; routeType 0 yields "All" and ss-local runs without --acl.
        add("All");
        add("bypass-china");
        add("bypass-lan");
        add("bypass-lan-china");
        add("gfwlist");
    }};

    /**
     * Entries are picked by ProxyOptions.cipher, so reordering changes which cipher an
     * existing index selects. Add new methods at the end.
     */
    public final static List<String> CIPHER_METHODS = new ArrayList<String>() {{
        // For example, index 3 selects aes-256-gcm, which startSsLocal and startSsTunnel write
        // into their config as the cipher name.
        add("rc4-md5");
        add("aes-128-gcm");
        add("aes-192-gcm");
        add("aes-256-gcm");
        add("aes-128-cfb");
        add("aes-192-cfb");
        add("aes-256-cfb");
        add("aes-128-ctr");
        add("aes-192-ctr");
        add("aes-256-ctr");
        add("camellia-128-cfb");
        add("camellia-192-cfb");
        add("camellia-256-cfb");
        add("bf-cfb");
        add("chacha20-ietf-poly1305");
        add("salsa20");
        add("chacha20");
        add("chacha20-ietf");
    }};

    /**
     * Holds the value returned by LicenseChecker.hashDeviceId, not the raw Android ID. It stays
     * empty until onCreate sets it.
     */
    public static String deviceId = "";

    /**
     * Gates most Log.d calls in this class; onLost and the callback registration messages log
     * regardless.
     */
    private static boolean debugLogging = false;

    private static String TAG = DronyApplication.class.getSimpleName();

    private static Logger LOGGER = Logger.getLogger(DronyApplication.class.getName());

    /**
     * Caches trackers by tracking ID, so sendScreenView builds one only on first use. Access
     * happens under the class lock that sendScreenView holds.
     */
    private static HashMap<String, Tracker> trackers = new HashMap<>();

    /**
     * Each of the four process fields keeps only the handle its start method created most
     * recently; the matching stop method destroys that one.
     */
    private static ProcessRunner dnscryptProcess = null;

    private static ProcessRunner pdnsdProcess = null;

    private static ProcessRunner ssLocalProcess = null;

    private static ProcessRunner ssTunnelProcess = null;

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // The context must be stored before the next calls, since ConfigUtils.init receives it
            // and registerNetworkCallbacks reads it through this static field.
            appContext = getApplicationContext();

            MobileAds.initialize(this, ADMOB_APP_ID);

            ConfigUtils.init(appContext);

            ensureAsyncTaskLoaded();

            registerNetworkCallbacks();

            // A null Android ID falls back to a fixed literal before hashing, so hashDeviceId
            // never gets null. The raw value, which may be null, still goes to verifyLicense as
            // its second argument.
            String deviceId = null;
            deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

            DronyApplication.deviceId = LicenseChecker.hashDeviceId(deviceId == null ? "deviceId" : deviceId);

            if (LicenseChecker.verifyLicense(DronyApplication.deviceId, deviceId)) {
                DronyApplication.adsEnabled = false;
            }

            // Only the first record of each list is checked. An inapp record needs networkId
            // "active". A subs record also needs a createdTs later than the current time, so once
            // that time has passed it no longer turns ads off.
            List<DnsRecord> subsRecords = DronyDatabase.getInstance(appContext).findTasks("subs");

            List<DnsRecord> inappRecords = DronyDatabase.getInstance(appContext).findTasks("inapp");

            if (inappRecords.size() > 0 && inappRecords.get(0).networkId.equals("active")) {
                DronyApplication.adsEnabled = false;
            }

            if (subsRecords.size() > 0 && subsRecords.get(0).createdTs > System.currentTimeMillis() && subsRecords.get(0).networkId.equals("active")) {
                DronyApplication.adsEnabled = false;
            }

            // Matching ignores case. Unknown values leave filterDefaultRule at its current value,
            // and RULE_ONLY_ACTIVE_APP is never set from here.
            String filterRule = PreferenceManager.getDefaultSharedPreferences(appContext).getString(getString(R.string.preferences_key_filter_default_rule), "ALLOW_ALL");
            if (filterRule != null) {
                if (filterRule.equalsIgnoreCase("ALLOW_ALL")) {
                    filterDefaultRule = RULE_ALLOW_ALL;
                } else if (filterRule.equalsIgnoreCase("DENY_ALL")) {
                    filterDefaultRule = RULE_DENY_ALL;
                } else if (filterRule.equalsIgnoreCase("DIRECT_ALL")) {
                    filterDefaultRule = RULE_DIRECT_ALL;
                } else if (filterRule.equalsIgnoreCase("LOCAL_PROXY_CHAIN_ALL")) {
                    filterDefaultRule = RULE_LOCAL_PROXY_CHAIN_ALL;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // These steps run outside the try, so they go ahead even if the setup above threw; an
        // exception thrown by them escapes onCreate.
        NetworkUtils.updateNetworkState();

        migrateChainProxySettings();

        // getExternalFilesDir returns null when shared storage is unavailable; the base directory
        // then stays as DirUtils already had it.
        File file = getExternalFilesDir(null);

        if (file != null) {
            DirUtils.setBaseDir(file.getAbsolutePath());
        }

        initLocalProxyData();
    }

    /**
     * Seeds four inactive local proxy presets for every Wi-Fi network and every unlisted network,
     * once per install. The LOCALPROXY_INIT_DATA_SET flag is written only after the loops finish.
     * An exception before then leaves the flag unset, so seeding runs again on the next launch, on
     * top of any rows already inserted.
     */
    private void initLocalProxyData() {
        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(DronyApplication.appContext);
            if (preferences.getBoolean("LOCALPROXY_INIT_DATA_SET", false) == false) {
                DronyDatabase dronyDatabase = DronyDatabase.getInstance(appContext);
                List<NetworkSettings> networkSettingsList = new ArrayList();

                // The presets differ only in package, name, proxyType, ports and DNS use. appUid
                // -1 matches UNSET_VALUE, and orderNr numbers them 1 to 4 in insertion order.
                NetworkSettings adblockPlusSettings = new NetworkSettings();
                adblockPlusSettings.packageName = "org.adblockplus.android";
                adblockPlusSettings.appName = "Adblock Plus";
                adblockPlusSettings.active = false;
                adblockPlusSettings.proxyType = 0;
                adblockPlusSettings.proxyPort = 2020;
                adblockPlusSettings.dnsPort = 0;
                adblockPlusSettings.useDns = false;
                adblockPlusSettings.appUid = -1;
                adblockPlusSettings.orderNr = 1;
                networkSettingsList.add(adblockPlusSettings);

                NetworkSettings torSettings = new NetworkSettings();
                torSettings.packageName = TOR_PACKAGE_NAME;
                torSettings.appName = "Orbot";
                torSettings.active = false;
                torSettings.proxyType = 2;
                torSettings.proxyPort = 9050;
                torSettings.dnsPort = 5400;
                torSettings.useDns = true;
                torSettings.appUid = -1;
                torSettings.orderNr = 2;
                networkSettingsList.add(torSettings);

                NetworkSettings psiphonSettings = new NetworkSettings();
                psiphonSettings.packageName = "com.psiphon3";
                psiphonSettings.appName = "Psiphon";
                psiphonSettings.active = false;
                psiphonSettings.proxyType = 1;
                psiphonSettings.proxyPort = 1080;
                psiphonSettings.dnsPort = 0;
                psiphonSettings.useDns = false;
                psiphonSettings.appUid = -1;
                psiphonSettings.orderNr = 3;
                networkSettingsList.add(psiphonSettings);

                NetworkSettings connectBotSettings = new NetworkSettings();
                connectBotSettings.packageName = "org.connectbot";
                connectBotSettings.appName = "ConnectBot";
                connectBotSettings.active = false;
                connectBotSettings.proxyType = 2;
                connectBotSettings.proxyPort = 8050;
                connectBotSettings.dnsPort = 0;
                connectBotSettings.useDns = false;
                connectBotSettings.appUid = -1;
                connectBotSettings.orderNr = 4;
                networkSettingsList.add(connectBotSettings);



                for (NetworkEntry networkEntry : dronyDatabase.findWifiNetworks()) {
                    // The same four objects are reused for every network; only netId changes
                    // between inserts.
                    for (NetworkSettings set : networkSettingsList) {
                        set.netId = networkEntry.networkId;
                        dronyDatabase.insertLocalProxy(set);
                    }

                }

                // Unlisted networks get the same four presets, reusing the same objects with netId
                // changed before each insert.
                for (NetworkEntry networkEntry : dronyDatabase.findUnlistedNetworks()) {
                    for (NetworkSettings set : networkSettingsList) {
                        set.netId = networkEntry.networkId;
                        dronyDatabase.insertLocalProxy(set);
                    }
                }
            }
            preferences.edit().putBoolean("LOCALPROXY_INIT_DATA_SET",true).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates a socket that ignores any JVM default proxy. When a Wi-Fi network is tracked, the
     * socket is bound to it, so its traffic leaves over that network rather than the system
     * default route. A bind failure is only logged, and the unbound socket is still returned.
     * Below API 21 activeNetwork is never set, so the socket is never bound.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static Socket newProxySocket() {
        Socket result = new Socket(Proxy.NO_PROXY);
        if (activeNetwork != null) {
            try {
                activeNetwork.bindSocket(result);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Below API 16 this loads AsyncTask on the calling thread, which is the main thread when
     * called from onCreate. The class's static handler then binds to that thread's looper rather
     * than to whichever worker thread first touches the class.
     */
    public static void ensureAsyncTaskLoaded() {
        if (Build.VERSION.SDK_INT < 16) {
            try {
                Class.forName("android.os.AsyncTask");
            } catch (Throwable e) { // give up
                e.printStackTrace();
            }
        }
    }

    /**
     * Listens for Wi-Fi and cellular networks through ConnectivityManager callbacks, then reads
     * the networks already present. Only the Wi-Fi callback changes state: it sets or clears the
     * tracked network and calls manageConnectivity. The cellular callback only logs. Nothing is
     * registered below API 21, and any failure during registration is only logged.
     */
    @TargetApi(21)
    public static void registerNetworkCallbacks() {

        //Default ConnectivityManager to WIFI
        if (Build.VERSION.SDK_INT >= 21) {
            try {
                ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkRequest.Builder builder = new NetworkRequest.Builder();
                builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
                Log.d(TAG, "Setting default ConnectivityManager to get WIFI network events");
                // onAvailable stores the network without link properties, so on this path
                // manageConnectivity finds no system HTTP proxy to pass on.
                cm.registerNetworkCallback(builder.build(), new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(Network network) {
                        if (debugLogging) {
                            Log.d(TAG, "onAvailable Setting default network to " + network);
                        }
                        try {
                            setActiveNetwork(network, null);
                            if (Build.VERSION.SDK_INT >= 21) {
                                manageConnectivity(false);
                            }
                            super.onAvailable(network);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
                        try {
                            if (debugLogging) {
                                Log.d(TAG, "onLinkPropertiesChanged network from " + network + " " + linkProperties);
                            }
                            // Acts only while no network is tracked and the link has at least one
                            // address. Once onAvailable has set a network, later link changes are
                            // not stored.
                            if (activeNetwork == null && linkProperties != null && linkProperties.getLinkAddresses().size() > 0) {
                                setActiveNetwork(network, linkProperties);
                                manageConnectivity(false);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        super.onLinkPropertiesChanged(network, linkProperties);
                    }

                    @Override
                    public void onLosing(Network network, int maxMsToLive) {
                        if (debugLogging) {
                            Log.d(TAG, "onLosing network from " + network);
                        }
                        super.onLosing(network, maxMsToLive);
                    }

                    @Override
                    public void onLost(Network network) {
                        Log.d(TAG, " onLost Release default network from " + network);
                        try {
                            // manageConnectivity must run before the state is cleared, because it
                            // reads activeNetworkInfo and returns at once when that is null.
                            // Losing any Wi-Fi network clears the tracked one, whichever network
                            // is being tracked.
                            manageConnectivity(true);
                            //Clearing active network stuff
                            setActiveNetwork(null, null);
                            super.onLost(network);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                NetworkRequest.Builder builderCellular = new NetworkRequest.Builder();
                builderCellular.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
                Log.d(TAG, "Setting default ConnectivityManager to get TRANSPORT_CELLULAR network events");
                // The cellular callback only logs. Mobile networks are looked up directly by
                // manageConnectivity when Wi-Fi is lost.
                cm.registerNetworkCallback(builderCellular.build(), new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(Network network) {
                        if (debugLogging) {
                            Log.d(TAG, "Setting default network to " + network);
                        }
                    }

                    @Override
                    public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
                        try {
                            if (debugLogging) {
                                Log.d(TAG, "onLinkPropertiesChanged network from " + network + " " + linkProperties);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        super.onLinkPropertiesChanged(network, linkProperties);
                    }

                    @Override
                    public void onLosing(Network network, int maxMsToLive) {
                        if (debugLogging) {
                            Log.d(TAG, "onLosing network from " + network);
                        }
                        super.onLosing(network, maxMsToLive);
                    }

                    @Override
                    public void onLost(Network network) {
                        Log.d(TAG, "Release default network from " + network);
                    }
                });
                // Fills the tracked state from networks that exist at registration time, without
                // calling manageConnectivity.
                updateActiveNetwork();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The Wi-Fi network the callbacks last reported, or null when none is tracked. It is always
     * null below API 21, since every path that sets it sits behind that version check.
     */
    private static Network activeNetwork = null;
    public static Network getActiveNetwork() {
        return activeNetwork;
    }

    /**
     * Network hash taken from NetworkUtils when the network was set. manageConnectivity uses it on
     * loss to look up the stored entry.
     */
    private static String activeNetworkId = null;

    private static NetworkInfo activeNetworkInfo = null;

    /**
     * Source of the system HTTP proxy that manageConnectivity passes on; null when the network was
     * set without link properties.
     */
    private static LinkProperties activeLinkProperties = null;

    public static NetworkInfo getActiveNetworkInfo() {
        return activeNetworkInfo;
    }

    /**
     * Last value that reportNetworkConnectivity recorded. It is reset to false when the tracked
     * network is cleared.
     */
    private static boolean connectivityReported = false;


    private void migrateChainProxySettings() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(DronyApplication.appContext);
        String commonPortString = preferences.getString("preferences_key_proxy_common_port_text", null);
        boolean enabled = preferences.getBoolean("preferences_key_chain_proxy_enabled_checkbox", false);
        String chainServer = preferences.getString("preferences_key_chain_proxy_server_text", null);
        String chainUsername = preferences.getString("preferences_key_chain_proxy_username_text", null);
        String chainPassword = preferences.getString("preferences_key_chain_proxy_password_text", null);
        // Everything below runs only when a server value is stored. The old values are cleared
        // afterwards even if the migration threw, so it is attempted only once. The common port
        // preference is left in place.
        if (chainServer != null) {
            try {
                String[] hostAndPort = chainServer.split(":");
                if (hostAndPort != null && hostAndPort.length == 2) {
                    String[] usernameDomainArray = null;
                    if (chainUsername != null) {
                        usernameDomainArray = chainUsername.split("\\\\");
                    }

                    DronyDatabase dronyDatabase = DronyDatabase.getInstance(appContext);
                    List<NetworkEntry> unlistedNetworks = dronyDatabase.findUnlistedNetworks();
                    if (unlistedNetworks != null && unlistedNetworks.size() > 0) {
                        // Only the first unlisted network receives an entry, and only that entry
                        // gets proxyId set to the old server string.
                        NetworkEntry n = unlistedNetworks.get(0);

                        ProxyEntry pEntry = new ProxyEntry();
                        pEntry.networkId = n.networkId;
                        pEntry.host = hostAndPort[0];
                        pEntry.port = Integer.valueOf(hostAndPort[1]);
                        pEntry.proxyId = chainServer;
                        if (chainUsername != null && usernameDomainArray != null) {
                            if (usernameDomainArray.length == 2) {
                                pEntry.username = usernameDomainArray[1];
                                pEntry.domainRealm = usernameDomainArray[0];
                            } else {
                                pEntry.username = usernameDomainArray[0];
                            }
                        }
                        pEntry.password = chainPassword;
                        pEntry.type = MANUAL_MODE;
                        dronyDatabase.insertProxy(pEntry);
                    }
                    List<NetworkEntry> localProxyNetworks = dronyDatabase.findNetworksBySettingsProxy("localhost", Integer.valueOf(commonPortString));
                    localProxyNetworks.addAll(dronyDatabase.findNetworksBySettingsProxy("127.0.0.1", Integer.valueOf(commonPortString)));
                    for (NetworkEntry n : localProxyNetworks) {
                        ProxyEntry pEntry = new ProxyEntry();
                        pEntry.networkId = n.networkId;
                        pEntry.host = hostAndPort[0];
                        pEntry.port = Integer.valueOf(hostAndPort[1]);
                        if (chainUsername != null && usernameDomainArray != null) {
                            if (usernameDomainArray.length == 2) {
                                pEntry.username = usernameDomainArray[1];
                                pEntry.domainRealm = usernameDomainArray[0];
                            } else {
                                pEntry.username = usernameDomainArray[0];
                            }
                        }
                        pEntry.password = chainPassword;
                        pEntry.type = MANUAL_MODE;
                        dronyDatabase.insertProxy(pEntry);
                        if(enabled) {
                            n.proxyType = MANUAL_MODE;
                            dronyDatabase.updateNetwork(n);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            //clear old values in setings
            preferences.edit().putString("preferences_key_chain_proxy_server_text", null).apply();
            preferences.edit().putString("preferences_key_chain_proxy_username_text", null).apply();
            preferences.edit().putString("preferences_key_chain_proxy_password_text", null).apply();
        }
    }

    /**
     * Scans all networks and tracks each available Wi-Fi network in turn, so with several the last
     * one in getAllNetworks order wins. When none qualifies, the tracked state is left as it was
     * rather than cleared.
     */
    public static void updateActiveNetwork() {
        if (Build.VERSION.SDK_INT >= 21) {
            ConnectivityManager connectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                for (Network network : connectivityManager.getAllNetworks()) {
                    NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
                    if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI && networkInfo.isAvailable()) {
                        LinkProperties linkProperties = connectivityManager.getLinkProperties(network);
                        if (linkProperties != null) {
                            setActiveNetwork(network, linkProperties);
                            LOGGER.fine("!!!active network is set with networkInfo: " + networkInfo + " linkProperties" + linkProperties);
                        } else {
                            LOGGER.fine("!!!active network is set with no linkProperties: " + networkInfo);
                            setActiveNetwork(network, null);
                        }
                    } else {
                        if (debugLogging) {
                            Log.d(TAG, "!!!active network is not set");
                        }
                    }
                }
            }
        }
    }

    /**
     * Does nothing unless ANALYTICS_ALLOWED is set. Enabling sets the local dispatch period to 60
     * seconds, and only on a switch from off. Disabling just clears the flag and leaves cached
     * trackers in place.
     */
    public static void setAnalyticsEnabled(boolean enable) {
        if (ANALYTICS_ALLOWED) {
            if (enable) {
                if (!analyticsEnabled) {
                    analyticsEnabled =true;
                    GoogleAnalytics instance = GoogleAnalytics.getInstance(appContext);
                    instance.setLocalDispatchPeriod(60);
                    Log.d(TAG, "Enabling GA events");
                }
            } else if (!enable && analyticsEnabled) {
                analyticsEnabled = false;
            }
        }
    }

    /**
     * Hands the current Wi-Fi state to ConectivityChangeReceiver.manageActivation. It acts only
     * when the tracked NetworkInfo is connected or connecting and of Wi-Fi type, so it does
     * nothing once the tracked state is cleared. useLocalProxy comes from the startAllways value
     * of the entry stored for the current network hash, and false when there is no entry.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static void manageConnectivity(boolean isLost) {
        if (debugLogging) {
            Log.d(TAG, "manageConectivity NetworkInfo: " + activeNetworkInfo);
        }

        if (activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting()) {
            if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                if (debugLogging) {
                    Log.d(TAG, "NetworkInfo: " + activeNetworkInfo);
                }

                boolean active = true;

                // When the link carries a system HTTP proxy, its host and port become a
                // java.net.Proxy of type HTTP for manageActivation. Otherwise proxy stays null.
                ProxyInfo proxyInfo = activeLinkProperties != null ? activeLinkProperties.getHttpProxy() : null;
                Proxy proxy = null;
                if (proxyInfo != null) {
                    proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyInfo.getHost(), proxyInfo.getPort()));
                }

                String networkHash = NetworkUtils.getCurrentNetworkHash();

                NetworkEntry networkEntry = NetworkUtils.getStoredEntry(networkHash);

                boolean useLocalProxy = false;
                if (networkEntry != null) {
                    useLocalProxy = networkEntry.startAllways;
                }

                // Missing config falls back to "0". A non-numeric value makes parseInt throw
                // before activation, and the calling callback's catch logs it.
                String commonPort = ConfigUtils.getConfigValue(appContext.getResources().getString(R.string.preferences_key_proxy_common_port_text), null);
                if (commonPort == null) {
                    commonPort = "0";
                }
                int commonPortInt = Integer.parseInt(commonPort);

                // On loss, the activation is sent with active set to false.
                if (isLost) {
                    active = false;
                }

                NetworkInfo networkInfo = activeNetworkInfo;

                if (debugLogging) {
                    Log.d(TAG, "Calling manageActivation from manageConectivity " );
                }

                boolean networkFound = false;
                // On loss, the first connected mobile network makes useLocalProxy follow the
                // stored "NOT LISTED NETWORKS" entry. networkFound and the mobile NetworkInfo are
                // taken only when both useLocalProxy and active hold. The loop stops at that first
                // mobile network either way.
                if (isLost) {
                    ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                    Network[] allNetworks = cm.getAllNetworks();
                    // only the first connected mobile network is considered
                    for (Network network : allNetworks) {
                        NetworkInfo networkInfoLoop = cm.getNetworkInfo(network);
                        if (networkInfoLoop != null && networkInfoLoop.getType() == ConnectivityManager.TYPE_MOBILE && networkInfoLoop.isConnected()) {

                            NetworkEntry netEntry =  NetworkUtils.getStoredEntry("NOT LISTED NETWORKS");
                            if(netEntry != null) {
                                useLocalProxy = netEntry.startAllways;
                                if (useLocalProxy && active) {
                                    networkFound = true;
                                    active = networkInfoLoop.isConnected();
                                    networkInfo = networkInfoLoop;
                                }
                            }
                            break;
                        }
                    }

                    // Without a mobile match, the entry is looked up by activeNetworkId, the hash
                    // saved when the Wi-Fi network was set. When found, that hash replaces the one
                    // just computed. This runs only when the computed hash is non-null.
                    if (!networkFound) {
                        if (networkHash != null) {
                            networkEntry = NetworkUtils.getStoredEntry(activeNetworkId);
                            if (networkEntry != null) {
                                useLocalProxy = networkEntry.startAllways;
                                networkHash = activeNetworkId;
                            }
                        }
                    }
                }
                try {
                    // Exceptions from activation are caught and logged here, so they never reach
                    // the network callback.
                    ConectivityChangeReceiver.manageActivation(appContext, commonPortInt, networkHash, networkInfo, useLocalProxy, proxy, active, true);
                } catch (Exception e) {
                    connectionFailed = false;
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Builds one tracker for GA_TRACKING_ID on first use, with exception reporting on, then sends
     * an app view hit named screenName. Nothing is sent while analyticsEnabled is false. The
     * method is synchronized, so concurrent callers cannot both create the tracker.
     */
    public static synchronized void sendScreenView(Context context, String screenName) {
        if (analyticsEnabled) {
            if (!trackers.containsKey(GA_TRACKING_ID)) {
                Tracker t = GoogleAnalytics.getInstance(appContext).newTracker(GA_TRACKING_ID);
                t.enableExceptionReporting(true);
                trackers.put(GA_TRACKING_ID, t);
            }
            Tracker t = trackers.get(GA_TRACKING_ID);
            t.setScreenName(screenName);
            t.send(new HitBuilders.AppViewBuilder().build());
        }
    }

    /**
     * Starts ss-tunnel forwarding to po.dnsServer. It listens on po.localPort + 1, the port next
     * to ss-local, so 1080 gives 1081. The asset config is a format template filled with server
     * address, server port, local port, password and cipher name, in that order, and rewritten on
     * every start. A cipher index outside CIPHER_METHODS throws and is only logged.
     */
    public static void startSsTunnel(ProxyOptions po) {
        try {
            String dataDir = appContext.getApplicationInfo().dataDir ;

            String binaryAbiPath = "ss-tunnel" + File.separator + "bin" + File.separator + SystemUtils.getAbi() + File.separator + "ss-tunnel";

            String binaryInfoPath = dataDir + File.separator + "ss-tunnel";
            String configAssetPath = "ss-tunnel" + File.separator + "ss-tunnel.conf";
            String configInfoPath = dataDir + File.separator + "ss-tunnel.conf";

            String configContent = SystemUtils.readAsset(appContext, configAssetPath);

            String serverAddress = po.serverAddress;
            String serverPort = String.valueOf(po.serverPort);
            String localPort = String.valueOf(po.localPort + 1);
            String password = po.password;
            String cipher = DronyApplication.CIPHER_METHODS.get(po.cipher);
            String verboseString = po.logging == true ? "-v":"";

            String tunnelTarget = po.dnsServer;

            configContent = String.format(configContent, serverAddress, serverPort, localPort, password, cipher);
            // In the logged copy, every occurrence of the password is replaced by xxx.
            Log.d(TAG, String.format("Starting ss-tunnel with config: %s", configContent.replace(password, "xxx")));

            SystemUtils.writeStringToFile(configContent, new File(configInfoPath));

            // The binary is copied from the ABI-specific asset and made executable with chmod 775
            // only when no copy exists yet, so an existing file is reused as it is.
            if (!(new File(binaryInfoPath)).exists())
            {
                SystemUtils.copyAsset(appContext, binaryAbiPath, binaryInfoPath);
                String chmodArgs [] = new String[] {"chmod", "775", binaryInfoPath };
                new ProcessRunner(chmodArgs, null,false,false);
            }

            String cmdArgs [] = new String [] { binaryInfoPath,
                    verboseString,
                    "-L", tunnelTarget,
                    "-c", configInfoPath};
            // Only this newest handle is kept; an ss-tunnel started earlier is no longer reachable
            // through stopSsTunnel.
            ssTunnelProcess = new ProcessRunner(cmdArgs, null, true, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void startDnscrypt(DnsCryptConfig dnsCryptConfig) {
        try {
            String dataDir = appContext.getApplicationInfo().dataDir ;

            String binaryAbiPath = "dnscrypt" + File.separator + "bin" + File.separator + SystemUtils.getAbi() + File.separator + "dnscrypt-proxy";

            String binaryInfoPath = dataDir + File.separator + "dnscrypt-proxy";

            // Follows the same copy-once rule as the other helpers; a binary already in the data
            // directory is not replaced.
            if (!(new File(binaryInfoPath)).exists())
            {
                SystemUtils.copyAsset(appContext, binaryAbiPath, binaryInfoPath);
                String chmodArgs [] = new String[] {"chmod", "775", binaryInfoPath };
                new ProcessRunner(chmodArgs, null,false,false);
            }

            String localAddress = String.format("127.0.0.1:%d", dnsCryptConfig.port);
            String tcpOnlyArg = dnsCryptConfig.tcpOnly == true ? "--tcp-only":"";

            String providerName = dnsCryptConfig.providerName;
            String address = dnsCryptConfig.resolverAddress;

            String localPublickKey = dnsCryptConfig.resolverPkey;
            String cmdArgs [] = new String [] {binaryInfoPath,
                    "--local-address", localAddress,
                    "--loglevel", dnsCryptConfig.verboseMode ? "10" : "0",
                    tcpOnlyArg,
                    "--provider-name", providerName,
                    "--resolver-address", address,
                    "--provider-key", localPublickKey
            };
            dnscryptProcess = new ProcessRunner(cmdArgs, null, true, false);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public static void startPdnsd(DnsCacheEntry dnsCacheEntry, int timeout, String serverIpAdress) {
        try {
            String dataDir = appContext.getApplicationInfo().dataDir ;

            String binaryAbiPath = "pdnsd" + File.separator + "bin" + File.separator + SystemUtils.getAbi() + File.separator + "pdnsd";

            String binaryInfoPath = dataDir + File.separator + "pdnsd";
            String configAssetPath = "pdnsd" + File.separator + "pdnsd.conf";
            String configInfoPath = dataDir + File.separator + "pdnsd.conf";

            String configContent = SystemUtils.readAsset(appContext, configAssetPath);

            String dataDirValue = dataDir + File.separator;
            String localAddress = "127.0.0.1";
            String tcpOnlyValue = dnsCacheEntry.tcpOnly == true ? "tcp_only" : "udp_tcp";
            String verboseValue = "";
            String serverIpAddressValue = serverIpAdress;

            // The verbosity block is only added when the entry asks for verbose output; otherwise
            // that template slot is filled with an empty string.
            if(dnsCacheEntry.verbose) {
                verboseValue= "verbosity=3;\n\rdebug=on;";
            }

            configContent = String.format(configContent, dataDirValue, localAddress, dnsCacheEntry.port, tcpOnlyValue, verboseValue, serverIpAddressValue, timeout, "" );
            Log.d(TAG, String.format("Starting pdnsd with config: %s", configContent));

            SystemUtils.writeStringToFile(configContent, new File(configInfoPath));

            if (!(new File(binaryInfoPath)).exists())
            {
                SystemUtils.copyAsset(appContext, binaryAbiPath, binaryInfoPath);
                String chmodArgs [] = new String[] {"chmod", "775", binaryInfoPath };
                new ProcessRunner(chmodArgs, null,false,false);
            }

            String cmdArgs [] = new String [] {binaryInfoPath, "-c", configInfoPath};
            pdnsdProcess = new ProcessRunner(cmdArgs, null, true, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps the four tracked fields in step. A non-null network stores its NetworkInfo, the
     * current network hash and the given link properties. null clears all of them and resets
     * connectivityReported. NetworkInfo and the hash are read at call time, so they reflect the
     * system state at that moment.
     */
    @TargetApi(21)
    private static void setActiveNetwork(Network network, LinkProperties linkProperties) {
        activeNetwork = network;
        if (network != null) {
            activeNetworkInfo = ((ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(network);
            activeNetworkId = NetworkUtils.getCurrentNetworkHash();
            activeLinkProperties = linkProperties;
        } else {
            activeNetworkInfo = null;
            activeNetworkId = null;
            activeLinkProperties = null;
            connectivityReported = false;
        }
    }

    /**
     * ss-local listens on po.localPort, and startSsTunnel takes the next port up. A cipher or
     * routeType out of range throws, and the error is only logged.
     */
    public static void startSsLocal(ProxyOptions po) {
        try {
            String dataDir = appContext.getApplicationInfo().dataDir ;

            String binaryAbiPath = "ss-local" + File.separator + "bin" + File.separator + SystemUtils.getAbi() + File.separator + "ss-local";

            String binaryInfoPath = dataDir + File.separator + "ss-local";
            String configAssetPath = "ss-local" + File.separator + "ss-local.conf";
            String configInfoPath = dataDir + File.separator + "ss-local.conf";

            String configContent = SystemUtils.readAsset(appContext, configAssetPath);

            String serverAddress = po.serverAddress;
            String serverPort = String.valueOf(po.serverPort);
            String localPort = String.valueOf(po.localPort);
            String password = po.password;
            String cipher = DronyApplication.CIPHER_METHODS.get(po.cipher);
            String verboseString= po.logging == true? "-v":"";
            int aclIndex = po.routeType;

            configContent = String.format(configContent, serverAddress, serverPort, localPort, password, cipher);
            Log.d(TAG, String.format("Starting ss-local with config: %s", configContent.replace(password, "xxx")));

            SystemUtils.writeStringToFile(configContent, new File(configInfoPath));

            if (!(new File(binaryInfoPath)).exists())
            {
                SystemUtils.copyAsset(appContext, binaryAbiPath, binaryInfoPath);
                String chmodArgs [] = new String[] {"chmod", "775", binaryInfoPath };
                new ProcessRunner(chmodArgs, null,false,false);
            }

            String aclString = "";

            String cmdArgs [];
            // A positive routeType copies the matching ACL asset into the data directory on every
            // start and passes it with --acl. 0 or a negative value runs without an ACL.
            if(aclIndex > 0) {
                String aclFileName = DronyApplication.BYPASS_MODES.get(aclIndex) + ".acl";
                aclString = dataDir + File.separator + aclFileName;
                String binaryAclInfoPath = "ss-local" + File.separator + "acl" + File.separator + aclFileName;

                SystemUtils.copyAsset(appContext, binaryAclInfoPath, aclString);
                cmdArgs= new String [] {binaryInfoPath, verboseString, "-c", configInfoPath, "--acl", aclString};
            } else {
                cmdArgs= new String [] {binaryInfoPath, verboseString, "-c", configInfoPath};
            }

            // Kept for stopSsLocal, replacing any handle from an earlier start.
            ssLocalProcess = new ProcessRunner(cmdArgs, null, true, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports to the system only when a Wi-Fi network is tracked and the value differs from the
     * last one recorded. So true, true, false sends true and then false. Below API 23 nothing is
     * sent, but the value is still recorded. After the network is cleared the recorded value is
     * false, so a first report of false is dropped.
     */
    public static void reportNetworkConnectivity(boolean connectivity) {
        if(activeNetwork != null && connectivityReported!= connectivity) {
            try {
                if(debugLogging)
                    Log.d(TAG, "HasConnectivityNetworkInfo: " + activeNetworkInfo);
                ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                if(cm != null) {
                    if (Build.VERSION.SDK_INT >= 23) {
                        cm.reportNetworkConnectivity(activeNetwork, connectivity);
                    }
                    connectivityReported = connectivity;
                }
             } catch (Exception e) {
                 e.printStackTrace();
             }
        }

    }

    /**
     * Destroys the last dnscrypt process if one was started. The field is not cleared, so a second
     * call destroys the same handle again.
     */
    public static void stopDnscrypt() {
        try {
            if (dnscryptProcess != null) {
                dnscryptProcess.destroy();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same pattern for pdnsd: only the handle from the latest startPdnsd is destroyed, and errors
     * are logged.
     */
    public static void stopPdnsd() {
        try {
            if (pdnsdProcess != null) {
                pdnsdProcess.destroy();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops the ss-local process from the latest startSsLocal, if any. The handle stays in the
     * field afterwards.
     */
    public static void stopSsLocal() {
        try {
            if (ssLocalProcess != null) {
                ssLocalProcess.destroy();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops the ss-tunnel process from the latest startSsTunnel, if any. A failure while
     * destroying it is only logged.
     */
    public static void stopSsTunnel() {
        try {
            if (ssTunnelProcess != null) {
                ssTunnelProcess.destroy();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public static void prepareGroupView(ViewGroup viewGroup) {
    }

    public static void releaseGroupView(ViewGroup viewGroup) {
    }
}
