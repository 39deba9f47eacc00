/*
 * Keeps a database of saved wifi networks, loads proxy scripts and mapping files from disk or over
 * HTTP, and resolves host names. updateNetworkState walks the saved wifi configurations and
 * inserts or updates one entry per network, keyed by networkKeyHash over SSID plus security type.
 * It then adds a catch-all entry. getCurrentNetworkHash returns the same key for the live
 * connection, or the catch-all id, so the getters and refreshScript can find that network's
 * settings. resolveAddress reads two pieces of static state, searchDomains and addressCache, which
 * setSearchDomains replaces; set the domains before resolving for suffix expansion to apply.
 */
package org.evvolio.drony.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.SocketFactory;

import org.evvolio.drony.DronyApplication;
import org.evvolio.drony.DronyVPNService;
import org.evvolio.drony.database.NetworkEntry;
import org.evvolio.drony.database.DronyDatabase;
import org.evvolio.drony.crypto.LicenseChecker;

/**
 * Network helpers: wifi network bookkeeping, proxy script fetching,
 * DNS mapping downloads and host resolution with search-domain expansion.
 */
public class NetworkUtils {

	private static Logger LOGGER = Logger.getLogger(NetworkUtils.class.getName());
	private static String LOG_TAG = "org.evvolio.drony.net.a"; 
	/**
	 * Suffixes split from the string given to setSearchDomains; null until a non-null string is
	 * given. resolveAddress tries them only after a plain lookup fails.
	 */
	private static String[] searchDomains = null;
	/**
	 * Maps a bare host to the address found through a search domain. Only suffix hits are stored,
	 * so direct lookups and dotted IPv4 literals are never cached. setSearchDomains replaces the
	 * whole map.
	 */
	private static Map<String,InetAddress> addressCache = new HashMap<String, InetAddress>();

	/**
	 * Linear scan of the saved wifi configurations for the one whose networkId equals the given
	 * id. Returns null when the wifi service or its list is unavailable, or when nothing matches.
	 */
	private static WifiConfiguration findConfiguredNetwork(int networkId) {
		WifiManager wm = (WifiManager) DronyApplication.appContext.getSystemService(Context.WIFI_SERVICE);
		if (wm == null) return null;
		List<WifiConfiguration> configs = wm.getConfiguredNetworks();
		if (configs == null) return null;
		for (WifiConfiguration config : configs) {
			if (config.networkId == networkId) return config;
		}
		return null;
	}

	/**
	 * Prefers the network info cached by the application and falls back to the connectivity
	 * service. Only a wifi connection whose id is among the saved configurations yields a key,
	 * computed as updateWifiEntries stores it. Every other case returns the id that
	 * ensureDefaultEntry gives the catch-all entry.
	 */
	public static String getCurrentNetworkHash() {
		Context context = DronyApplication.appContext;
		ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = DronyApplication.getActiveNetworkInfo() == null ? conMan.getActiveNetworkInfo() : DronyApplication.getActiveNetworkInfo();

		if (activeNetwork!=null && (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)) {
			WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			if (wm != null) {
				WifiConfiguration wc = findConfiguredNetwork(wm.getConnectionInfo().getNetworkId());
				if (wc != null) return String.valueOf(networkKeyHash(wc));
			}
		}

		return "NOT LISTED NETWORKS";
	}

	/**
	 * Same lookup path as getCurrentNetworkHash, but returns the saved SSID with its double quotes
	 * stripped, so "\"Home\"" becomes Home. The fallback equals the type given to the catch-all
	 * entry.
	 */
	public static String getCurrentSsid() {
		Context context = DronyApplication.appContext;
        ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = DronyApplication.getActiveNetworkInfo() == null ? conMan.getActiveNetworkInfo() : DronyApplication.getActiveNetworkInfo();

		if (activeNetwork!=null && (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)) {
            WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (wm != null) {
                WifiConfiguration wc = findConfiguredNetwork(wm.getConnectionInfo().getNetworkId());
                if (wc != null) return wc.SSID.replace("\"", "").trim();
            }
        }

        return "NOT LISTED";
    }
	
	/**
	 * Collects the text form of every non-loopback address on every interface, IPv4 and IPv6
	 * alike. If enumeration throws a SocketException, it returns the addresses gathered up to that
	 * point.
	 */
	public static List<String> getLocalAddresses() {
		List<String> list = new ArrayList<String>();
		
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			
			while(interfaces.hasMoreElements()) {
				NetworkInterface n = interfaces.nextElement();
				Enumeration<InetAddress> enumInetAdd = n.getInetAddresses();
				
				while (enumInetAdd.hasMoreElements()) {
					InetAddress iaddr = enumInetAdd.nextElement();
					if (!iaddr.isLoopbackAddress()) {
						list.add(iaddr.getHostAddress());
					}
				}					
			}
		}
		catch (SocketException e) {
			LOGGER.warning(e.toString());
			Log.e(NetworkUtils.LOG_TAG,e.toString());
		}
		
		return list;
	}
	
	/**
	 * Order matters: wifi entries are synced first, then the catch-all entry is checked. Any
	 * exception is printed and swallowed, so a failure in the wifi sync also skips the
	 * default-entry check for this call.
	 */
	public static void updateNetworkState() {
		try {
			updateWifiEntries(DronyApplication.appContext);
			ensureDefaultEntry(DronyApplication.appContext);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * This getter and the two below look up by network id, the value from getCurrentNetworkHash or
	 * the catch-all id.
	 */
	public static String getStoredScript(String hash) {
		return DronyDatabase.getInstance(DronyApplication.appContext).findPsContent(hash);
	}

	public static NetworkEntry getStoredEntry(String hash) {
		return DronyDatabase.getInstance(DronyApplication.appContext).findNetworkById(hash);
	}

	public static long getStoredScriptTime(String hash) {
		return DronyDatabase.getInstance(DronyApplication.appContext).findPsContentTs(hash);
	}
	
	/**
	 * A null argument keeps the previous domains but still clears the cache. split keeps inner
	 * blanks, e.g. "a.com,,b.com" gives three items, and resolveAddress skips the blank one.
	 */
	public static void setSearchDomains(String str) {
		if (str!=null) searchDomains = str.split(",");
		addressCache = new HashMap<String, InetAddress>();
	}
	
	/**
	 * Accepts a bare path or a URI containing ":/", which goes through URL to a File. Lines are
	 * rejoined with \n, so CR-LF endings become LF and non-empty text ends with a newline. Any
	 * failure is logged and rethrown as an IOException carrying only the message.
	 */
	private static String readFileText(String path) throws IOException {
		try {
			File file;
			if (path.contains(":/"))
				file = new File(new URL(path).toURI()); 
			else 
				file = new File(path);
			BufferedReader reader = new BufferedReader(new FileReader(file));
			StringBuilder text = new StringBuilder();
			try {
			    String line;
			    while ((line = reader.readLine()) != null) {
			        text.append(line).append("\n");
			    }
			} finally {
				reader.close();
			}
			return text.toString();
		} catch (Exception e) {
			Log.e(NetworkUtils.LOG_TAG, "File reading error.", e);
			throw new IOException(e.getMessage());
		}
	}
	
	/**
	 * Builds a new OkHttp client on each call; its sockets come from createProtectedSocketFactory.
	 * Only status 200 succeeds, and the whole body is read into one string. Any other code or
	 * error is rethrown with an "error fetching script" message, and the response is closed in
	 * finally.
	 */
	private static String fetchUrlText(String url) throws Exception {
		OkHttpClient client = null;
		Request request = null;
		Response response = null;
		
		try {
			OkHttpClient.Builder builder = new OkHttpClient.Builder();
			builder.socketFactory(createProtectedSocketFactory());
			client = builder.build();
			Request.Builder requestBuilder = new Request.Builder();
			requestBuilder.url(url);
			request = requestBuilder.build();
			response = client.newCall(request).execute();
			if (response.code()!=200) 
				throw new Exception("http response code is " + response.code());
			else {
				return response.body().string();
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception("error fetching script: " + e.getMessage());
		} finally {
			if (response != null)
				response.close();
		}
	}

	/**
	 * Inserts the catch-all entry only when the database holds no unlisted network. Its id equals
	 * the fallback of getCurrentNetworkHash, so unmatched connections still find settings. The
	 * cache values match those given to new wifi entries: fetch cache 3600 and result cache
	 * timeout 3600 * 12 = 43200.
	 */
	private static void ensureDefaultEntry(Context context) {
		DronyDatabase db = DronyDatabase.getInstance(context);
		List<NetworkEntry> entries = db.findUnlistedNetworks();
		int count = entries.size();
		if (count == 0) {
			NetworkEntry defaultEntry = new NetworkEntry();
			defaultEntry.networkId = "NOT LISTED NETWORKS";
			defaultEntry.networkName = "NOT LISTED NETWORKS";
			defaultEntry.description = "";
			defaultEntry.wifiSsid = "";
			defaultEntry.wifiBssid = "";
            defaultEntry.wifiNetworkId = null;
            defaultEntry.psContent = null;
			defaultEntry.psContentHash = null;
			defaultEntry.psContentTs = 0;
			defaultEntry.psFetchCache = 3600;
			defaultEntry.psResultCacheTimeout = 3600 * 12;
			defaultEntry.type = "NOT LISTED";
			defaultEntry.proxyType = "none";
			defaultEntry.settingsProxyType = "none";
			db.insertNetworkSafe(defaultEntry);
		}
	}

	public static String readFileOrFetch(String url) throws Exception {
		// Any URL with a scheme other than file, such as http or https, is fetched. file: URLs and
		// bare paths are read locally.
		if (!url.startsWith("file:/") && url.contains(":/")) {
			return fetchUrlText(url);
		} else {
			return readFileText(url);
		}
	}

	/**
	 * For each saved configuration, derives its key and either inserts a new entry or updates the
	 * proxy, BSSID and MAC fields of the existing one. Live connection data is applied only to the
	 * configuration whose network id and unquoted SSID both match the current connection. Other
	 * configurations keep the BSSID from their saved configuration and get no MAC.
	 */
	private static void updateWifiEntries(Context context) {
		WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		if (wm == null) return;

		DronyDatabase db = DronyDatabase.getInstance(context);
		if (db == null) return;

		List<WifiConfiguration> configs = wm.getConfiguredNetworks();
		WifiInfo connectionInfo = wm.getConnectionInfo();
		String connectedNetworkId = null, BSSID = null, WLANMAC = null, SSID = null;
		boolean hasConnection = false;
		if (connectionInfo != null) {
			hasConnection = true;
			connectedNetworkId = String.valueOf(connectionInfo.getNetworkId());
			BSSID = connectionInfo.getBSSID();
			WLANMAC = connectionInfo.getMacAddress();
			if (connectionInfo.getSSID() != null) {
				SSID = connectionInfo.getSSID().replace("\"", "").trim();
			}
		}
		// When the saved list is unavailable, the method returns after reading connection info,
		// and nothing is inserted or updated.
		if (configs == null) return;

		for (WifiConfiguration config : configs) {
			String configSsid = config.SSID.replace("\"", "").trim();
			String configNetId = String.valueOf(config.networkId);
			String currentBssid = config.BSSID;
			String wlanMac = null;

			if (hasConnection && connectedNetworkId.equals(configNetId) && configSsid.equals(SSID)) {
				currentBssid = BSSID;
				wlanMac = WLANMAC;
			}

			// Read the configured HTTP proxy through reflection (LinkProperties below API 21)
			boolean hasProxy = false;
			String proxyHost = null;
			int proxyPort = -1;
			try {
				// Both branches give the same host and port. When the network has no proxy,
				// proxyPort stays -1 and proxyHost stays null.
				if (Build.VERSION.SDK_INT < 21) {
					@SuppressWarnings("deprecation") Object linkProperties = NetworkUtils.getFieldValue(config, "linkProperties");
					if (linkProperties != null) {
						Class<?> proxyInfoPropertiesClass = Class.forName("android.net.ProxyProperties");
						Class<?> linkPropertiesClass = Class.forName("android.net.LinkProperties");
						Method getHostMethod = proxyInfoPropertiesClass.getDeclaredMethod("getHost");
						Method getPortMethod = proxyInfoPropertiesClass.getDeclaredMethod("getPort");
						Method getHttpProxyMethod = linkPropertiesClass.getDeclaredMethod("getHttpProxy");
						getHttpProxyMethod.setAccessible(true);
						getHostMethod.setAccessible(true);
						getPortMethod.setAccessible(true);
						Object proxyProperties = getHttpProxyMethod.invoke(linkProperties);
						if (proxyProperties != null) {
							hasProxy = true;
							proxyHost = (String) getHostMethod.invoke(proxyProperties);
							proxyPort = (Integer) getPortMethod.invoke(proxyProperties);
                        }
					}
				} else {
					Class<?> wifiConfigurationClass = Class.forName("android.net.wifi.WifiConfiguration");
					Class<?> proxyInfoClass = Class.forName("android.net.ProxyInfo");
					Method getHttpProxyMethod = wifiConfigurationClass.getDeclaredMethod("getHttpProxy");
					Method getHostMethod = proxyInfoClass.getDeclaredMethod("getHost");
					Method getPortMethod = proxyInfoClass.getDeclaredMethod("getPort");
					getHttpProxyMethod.setAccessible(true);
					getHostMethod.setAccessible(true);
					getPortMethod.setAccessible(true);
					Object httpProxy = getHttpProxyMethod.invoke(config);
					if (httpProxy != null) {
						hasProxy = true;
						proxyHost = (String) getHostMethod.invoke(httpProxy);
						proxyPort = (Integer) getPortMethod.invoke(httpProxy);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				hasProxy = false;
			}

			int networkHash = networkKeyHash(config);
			// A configuration counts as known if either its key or its unquoted SSID is stored. A
			// network whose security type changed but whose name stayed therefore updates the old
			// entry instead of adding a second one.
			if (!db.networkExists(String.valueOf(networkHash))
					&& !db.networkNameExists(configSsid)) {
				NetworkEntry newEntry = new NetworkEntry();
				newEntry.networkId = String.valueOf(networkHash);
				newEntry.networkName = configSsid;
				newEntry.description = configSsid;
				newEntry.wifiSsid = configSsid;
				newEntry.wifiBssid = currentBssid;
				newEntry.wifiNetworkId = configNetId;
				newEntry.psContent = null;
				newEntry.psContentHash = null;
				newEntry.psContentTs = 0;
				newEntry.psFetchCache = 3600;
				newEntry.psResultCacheTimeout = 3600 * 12;
				newEntry.type = "wifi";
				newEntry.proxyType = "none";
				// A detected proxy seeds the settings as manual with its host and port; proxyType
				// stays none either way.
				if (hasProxy) {
					newEntry.settingsProxyType = "manual";
					newEntry.settingsProxyHost = proxyHost;
					newEntry.settingsProxyPort = proxyPort;
				} else {
					newEntry.settingsProxyType = "none";
				}
				db.insertNetworkSafe(newEntry);
			} else {
				boolean shouldSave = false;
				// Looks up by key first and falls back to the name, matching the existence test
				// above.
				NetworkEntry existingEntry = db.findNetworkById(String.valueOf(networkHash));
				if (existingEntry == null)
					existingEntry = db.findNetworkByName(configSsid);
				boolean currentlyManual = existingEntry.isManualProxy();
				String oldProxyHost = existingEntry.settingsProxyHost;
				int oldProxyPort = existingEntry.settingsProxyPort;

				// Three cases save: a proxy appeared, a proxy vanished, or the host or port
				// changed. Hosts compare case-insensitively, so a stored h1 port 8080 against a
				// detected H1 port 3128 saves, but H1 port 8080 does not.
				if (hasProxy && !currentlyManual) {
					existingEntry.settingsProxyType = "manual";
					existingEntry.settingsProxyHost = proxyHost;
					existingEntry.settingsProxyPort = proxyPort;
					shouldSave = true;
				} else if (!hasProxy && currentlyManual) {
					existingEntry.settingsProxyType = "none";
					existingEntry.settingsProxyHost = null;
					existingEntry.settingsProxyPort = -1;
					shouldSave = true;
				} else if (hasProxy && proxyHost != null) {
					if (oldProxyHost == null || !oldProxyHost.equalsIgnoreCase(proxyHost)
							|| oldProxyPort != proxyPort) {
						existingEntry.settingsProxyType = "manual";
						existingEntry.settingsProxyHost = proxyHost;
						existingEntry.settingsProxyPort = proxyPort;
						shouldSave = true;
					}
				}
				// BSSID and MAC are filled only while empty, so values already stored are not
				// overwritten here.
				if (existingEntry.wifiBssid == null && currentBssid != null) {
					existingEntry.wifiBssid = currentBssid;
					shouldSave = true;
				}
				if (existingEntry.macAddress == null && wlanMac != null) {
					existingEntry.macAddress = wlanMac;
					shouldSave = true;
				}
				// The database is written only when one of the checks above changed something.
				if (shouldSave) {
					db.updateNetwork(existingEntry);
				}
			}
		}
	}

	/**
	 * Returns the proxy script URL stored for the given network id, or null when the entry or its
	 * URL is missing.
	 */
	public static String getNetworkUrl(String name) {
		DronyDatabase db = DronyDatabase.getInstance(DronyApplication.appContext);
		NetworkEntry entry = db.findNetworkById(name);
		String url = null;
		if (entry != null) {
			url = entry.psUrl;
		}
		return url;
	}

	/**
	 * Uses getField, so only public fields, inherited ones included, are found. A missing field
	 * throws NoSuchFieldException, which updateWifiEntries catches and treats as no proxy.
	 */
	public static Object getFieldValue(Object obj, String fieldName) throws IllegalAccessException, NoSuchFieldException {
		Field field = obj.getClass().getField(fieldName);
		return field.get(obj);
	}

	/**
	 * Every create method goes through the no-argument createSocket. That socket bypasses any
	 * Java-level proxy and is passed to DronyVPNService.protectSocket before any connect. The
	 * local address and port arguments are ignored.
	 */
	private static SocketFactory createProtectedSocketFactory() {
		return new SocketFactory() {
			@Override
			public Socket createSocket(String host, int port) throws IOException {
				Socket socket = createSocket();
				socket.connect(new InetSocketAddress(host, port));
				return socket;
			}

			@Override
			public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
				Socket socket = createSocket();
				socket.connect(new InetSocketAddress(host, port));
				return socket;
			}

			@Override
			public Socket createSocket(InetAddress host, int port) throws IOException {
				Socket socket = createSocket();
				socket.connect(new InetSocketAddress(host, port));
				return socket;
			}

			@Override
			public Socket createSocket(InetAddress host, int port, InetAddress localHost, int localPort) throws IOException {
				Socket socket = createSocket();
				socket.connect(new InetSocketAddress(host, port));
				return socket;
			}

			@Override
			public Socket createSocket() throws SocketException {
				Socket socket = new Socket(Proxy.NO_PROXY);
				// Zero means reads wait indefinitely unless the caller later sets its own timeout.
				socket.setSoTimeout(0);
				DronyVPNService.protectSocket(socket);
				return socket;
			}
		};
	}

	/**
	 * Opens a direct HttpURLConnection with redirects followed and streams 8192-byte chunks into a
	 * new temp file with the dnsMapping prefix and cache suffix. Only status 200 produces a file.
	 * Any error is rethrown as "error " plus its message, and the streams and connection are
	 * closed in finally. The returned file is not deleted here.
	 */
	public static File downloadToTempFile(String url) throws Exception {
		InputStream is = null;
		HttpURLConnection urlConnection = null;
		FileOutputStream fileOutput = null;
		try {
			File tempFile;
			URL url2 = new URL(url);
			urlConnection = (HttpURLConnection) url2.openConnection(Proxy.NO_PROXY);
			urlConnection.setInstanceFollowRedirects(true);
			urlConnection.connect();
			is = urlConnection.getInputStream();
			if (urlConnection.getResponseCode()!=200) 
				throw new Exception("http response code is " + urlConnection.getResponseCode());
			else {
				tempFile = File.createTempFile("dnsMapping", "cache");
				fileOutput = new FileOutputStream(tempFile);
	
				byte[] buffer = new byte[8192];
				int bufferLength = 0;
				while ((bufferLength = is.read(buffer)) != -1) {
					fileOutput.write(buffer, 0, bufferLength);
				}
				fileOutput.close();
			}
			
			return tempFile;
		} catch (Exception e) {
			throw new Exception("error " + e.getMessage());
		} finally {
			if (fileOutput != null)
				fileOutput.close();
			if (is != null)
				is.close();
			if (urlConnection != null)
				urlConnection.disconnect();
		}
	}

	/**
	 * Copies each non-directory entry whose lowercased name contains name into one temp file,
	 * skipping entries whose names contain md5, .sha1 or .sha256. With several matches each one
	 * overwrites the last, so the final match wins. With no match the returned file exists but is
	 * empty. The test is a substring match, so name hosts also matches myhosts.txt.
	 */
	public static File extractZipEntry(File zipFile, String name) throws IOException {
		File fileToConvert = File.createTempFile("dnsMapping", name);
		try {
			FileInputStream fin = new FileInputStream(zipFile);
			ZipInputStream zin = new ZipInputStream(new BufferedInputStream(fin));
			ZipEntry zEntry = null;
			byte[] buffer = new byte[8192];
			while ((zEntry = zin.getNextEntry()) != null) {
				String fEntryName = zEntry.getName();
				if (!zEntry.isDirectory()) {
					String fEntryNameLower = fEntryName.toLowerCase(Locale.getDefault());
					if (fEntryNameLower.contains(name.toLowerCase(Locale.getDefault())) &&
							!fEntryNameLower.contains("md5") &&
							!fEntryNameLower.contains(".sha1") &&
							!fEntryNameLower.contains(".sha256")) {
						FileOutputStream fOut = new FileOutputStream(fileToConvert);
						int len;
						while ((len = zin.read(buffer)) != -1) {
							fOut.write(buffer, 0, len);
						}
						fOut.close();
					}
				}
				// Closing each entry moves the stream to the next one, whether or not its data was
				// copied.
				zin.closeEntry();

			}
			zin.close();
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
		return fileToConvert;
	}

	/**
	 * Builds the SSID plus a security label and returns its String.hashCode. WPA-PSK is checked
	 * first; then EAP and 802.1X share the WPA_EAP label; then WEP if key slot 0 is set; otherwise
	 * NONE. The SSID keeps its quotes, so a saved "\"Cafe\"" with WPA-PSK gives the text
	 * "\"Cafe\"WPA_PSK". Networks with equal SSID and label get the same key.
	 */
	private static int networkKeyHash(WifiConfiguration wc) {
		String key;
		if (wc.allowedKeyManagement.get( WifiConfiguration.KeyMgmt.WPA_PSK )) {
			key = wc.SSID + WifiConfiguration.KeyMgmt.strings[WifiConfiguration.KeyMgmt.WPA_PSK];
		} else if (wc.allowedKeyManagement.get( WifiConfiguration.KeyMgmt.WPA_EAP ) || wc.allowedKeyManagement.get( WifiConfiguration.KeyMgmt.IEEE8021X )) {
			key = wc.SSID + WifiConfiguration.KeyMgmt.strings[WifiConfiguration.KeyMgmt.WPA_EAP];
		} else {
			if ( wc.wepKeys[0] != null) {
				key = wc.SSID + "WEP";
			} else {
				key = wc.SSID + WifiConfiguration.KeyMgmt.strings[WifiConfiguration.KeyMgmt.NONE];
			}
		}
		return key.hashCode();
	}
	
	/**
	 * Resolves a host, parsing dotted IPv4 directly and falling back to the
	 * configured search domains; an unresolvable host rethrows its UnknownHostException.
	 */
	public static InetSocketAddress resolveAddress(String host, int port) {
		
		InetAddress addr = null;
		UnknownHostException resultException = null;
		
		try {
			
			// Cache hits come only from earlier search-domain expansions.
			if (addressCache.containsKey(host)) {
				addr = addressCache.get(host);
			} else {				
			
				String[] splittedAddr = (host != null) ? host.trim().split("\\.") : null;
				boolean isIP = true;
									
				if (splittedAddr != null && splittedAddr.length == 4) {
					byte[] ipAddr = new byte[4];
					for (int i=0;i<splittedAddr.length;i++) {
						try {
							ipAddr[i] = (byte) Integer.parseInt(splittedAddr[i]);
						} catch (Exception e) {
							isIP = false;
							break;
						}
					}
					if (isIP) addr = InetAddress.getByAddress(ipAddr);
				}
				
				// Everything not parsed as IPv4, names and IPv6 included, goes to the system
				// resolver. On failure, each non-blank search domain is appended in order: host db
				// with domains corp,lab tries db.corp and then db.lab. The first hit is cached
				// under the bare host.
				if (addr == null) {
					try {
						addr = InetAddress.getByName(host);
					} catch (UnknownHostException e2) {
						// Keeps the latest failure so it can be rethrown if no suffix resolves.
						resultException = e2;
						if (searchDomains != null && searchDomains.length > 0) {
							 for (String domain : searchDomains) {
								 if (domain != null && domain.trim().length() > 0) {
									try {
										addr = InetAddress.getByName(host + "." + domain.trim());
										addressCache.put(host, addr);
										break;
									} catch (UnknownHostException e3) {
										resultException = e3;
										Log.e(LOG_TAG, e3.getMessage());
									}
								}	
							}
						}					
						e2.printStackTrace();
					}
				}

			}
			
			// If nothing resolved, the last UnknownHostException is rethrown through sneakyThrow.
			// Callers can receive it even though the signature declares no checked exception.
			InetSocketAddress result = null;
			if (addr != null) {
				result = new InetSocketAddress(addr, port);
			} else if (resultException != null) {
				throw resultException;
			}			

			return result;	
			
		} catch (UnknownHostException any) {
			throw NetworkUtils.<RuntimeException>sneakyThrow(any);
		}
	}
	
	/**
	 * Rereads the script from the entry's psUrl through readFileOrFetch. The database is updated
	 * only when its LicenseChecker.hash differs from the stored psContentHash. Returns the text
	 * just read even when it is unchanged, and null when the entry or URL is missing. Read errors
	 * propagate to the caller.
	 */
	public static String refreshScript(String id) throws Exception {
		DronyDatabase db = DronyDatabase.getInstance(DronyApplication.appContext);
		String data = null;
		NetworkEntry entry = db.findNetworkById(id);
		if (entry != null) {
			String psUrl = entry.psUrl;
			if (psUrl != null) {
				data = NetworkUtils.readFileOrFetch(psUrl);
				if (data != null && !LicenseChecker.hash(data).equals(entry.psContentHash)) {
					db.updatePsContent(id, data, psUrl);
				}
			}
		}
		return data;
	}

	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is unchecked and erased, so the original checked exception is thrown as
		// is. The RuntimeException return type lets callers write throw so flow analysis accepts
		// the call.
		throw (T) thrown;
	}

}
