/*
 * A plain record for one network row. It holds how the network is recognised (type, MAC, SSID,
 * BSSID), the proxy setup (a manual proxy id, or a PAC script by content or URL with caching
 * flags), the wifi's own system proxy, the default filter decision and the DNS and shadowsocks
 * switches. Only isManualProxy adds behaviour.
 */
package org.evvolio.drony.database;

/**
 * One row of the network table: a network profile with its proxy mode, PAC script, filter default and DNS switches.
 */
public class NetworkEntry {
	public String networkId;
	public String networkName;
	public String description;
	public String type;
	public String macAddress;
	public String wifiSsid;
	public String wifiBssid;
	public String wifiNetworkId;
	public String domainName;
	public String proxyType;
	public String proxyManualId;
	/**
	 * The ps fields describe the proxy script: its type, content, content hash and time, source
	 * URL, and caching and trust switches.
	 */
	public int psType;
	public String psContent;
	public String psContentHash;
	public long psContentTs;
	public String psUrl;
	public int psResultCacheTimeout;
	public int psFetchCache;
	public int psTypeHttpsTrustAll;
	public String settingsProxyType;
	public String settingsProxyHost;
	public int settingsProxyPort;
	/** New rows take the columns' defaults: allow all, and the common DNS list in use. */
	public int defaultFilterRule = 1;
	public boolean startAllways;
	public boolean dnsUseCache;
	public boolean dnsUseDnscrypt;
	public boolean dnsUseLocal;
	public boolean dnsUseLocalCommon = true;
	public boolean shadowsocksUse;

	/** No column holds these; 0 keeps the client defaults. */
	public int connectTimeout;
	public int readTimeout;
	public int networkType;

	/** True when the system proxy of the wifi (settings_proxy_type) is a manual one. */
	public boolean isManualProxy() {
		// Case is ignored, so "Manual" counts; a null type gives false rather than throwing.
		return "manual".equalsIgnoreCase(settingsProxyType);
	}
}
