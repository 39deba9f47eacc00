/*
 * Evaluates a proxy auto-config script and returns the proxy choice for a URL. The constructor
 * builds the script text once, in this order: JavaScript wrappers that forward to a Java
 * ScriptFunctions object, the helper library from the assets, then the given PAC content. Each
 * getProxyFromUrl call creates a fresh Duktape engine. It binds ScriptFunctionsImpl under that
 * name, evaluates the script, defines appNamespace and appName, calls getProxyTypeFromUrl(host,
 * url) and closes the engine. isValid compares the script's age with its creation time.
 */
package org.evvolio.drony.script;

import android.content.Context;
import android.util.Log;

import com.squareup.duktape.Duktape;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.evvolio.drony.DronyApplication;
import org.evvolio.drony.net.auth.PacUrl;
import org.zennorel.vpn.lib.ConnectionInfo;

public class DuktapeScriptHelper {
	private static boolean LOGD;

	private static String TAG = DuktapeScriptHelper.class.getSimpleName();
	private static String TAG_FULL_NAME = "org.evvolio.drony.script.DuktapeScriptHelper"; 

	private static String ASSETS_JAVASCRIPTSCRIPT_FUNCTIONS = "wpad/scripts/wpad_functions.js";
	public static String PROXY_TYPE_DIRECT = "DIRECT";
    public static String PROXY_TYPE_PROXY = "PROXY";
    public static String PROXY_TYPE_PROXY_HTTPS = "HTTPS";
	
    private String scriptPacContent;
	private Context mContext;
	private long scriptTs;

	private String script;

	public DuktapeScriptHelper(String pacContent, long created) {
		mContext = DronyApplication.appContext;
		scriptTs = created;

		String scriptConstants = "";
		// to be used in JavaScript code
		scriptConstants = scriptConstants + "function wpadLog(msg){ScriptFunctions.wpadLog(msg);};\n";
		scriptConstants = scriptConstants + "function dnsResolveNative(host){return ScriptFunctions.dnsResolveNative(host);};\n";
		scriptConstants = scriptConstants + "function dnsResolveExNative(host){return ScriptFunctions.dnsResolveExNative(host);};\n";
		scriptConstants = scriptConstants + "function myIpAddressNative(){return ScriptFunctions.myIpAddressNative();};\n";
		scriptConstants = scriptConstants + "function myIpAddressExNative(){return ScriptFunctions.myIpAddressExNative()};\n";
		scriptConstants = scriptConstants + "function isInNetEx(ip, dst){return ScriptFunctions.isInNetEx(ip, dst);};\n";
		scriptConstants = scriptConstants + "function sortIpAddressList(list){return ScriptFunctions.sortIpAddressList(list)};\n";

		try {
			InputStream stream = mContext.getAssets().open(ASSETS_JAVASCRIPTSCRIPT_FUNCTIONS);
			BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
			String line;
			while ((line = reader.readLine()) != null) {
				scriptConstants = scriptConstants + line + "\n";
			}

			// If reading the asset throws, script stays null.
			script = scriptConstants + pacContent;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	@SuppressWarnings("unused")
	private ScriptFunctions scriptInterface;

	private class ScriptFunctionsImpl implements ScriptFunctions {

		// dst is a prefix such as "10.0.0.0/8" or "fe80::/10"; one that does not parse holds no
		// address.
		@Override
		public boolean isInNetEx(String ip, String dst) {
			try {
				String[] prefix = dst.split("/");
				byte[] x = InetAddress.getByName(ip.trim()).getAddress();
				byte[] y = InetAddress.getByName(prefix[0].trim()).getAddress();
				// Without a prefix length, the whole address must match: 32 bits for IPv4, 128 for
				// IPv6.
				int bits = prefix.length > 1 ? Integer.parseInt(prefix[1].trim()) : y.length * 8;
				// An IPv4 address never matches an IPv6 prefix, or the reverse.
				if (x.length != y.length) return false;
				for (int k = 0; k < bits; k++) {
					if (((x[k / 8] ^ y[k / 8]) & (0x80 >> (k % 8))) != 0) return false;
				}
				return true;
			} catch (Exception e) {
				// Malformed input, an unresolvable name and a prefix longer than the address all
				// end here as false.
				return false;
			}
		}

		@Override
		public void wpadLog(String msg) {
			if (LOGD) {
				Log.d(TAG, msg);
			}
		}

		@Override
		public String dnsResolveNative(String host) {
			// An unresolvable host yields the empty string.
			String result = "";

			try {
				InetAddress address = InetAddress.getByName(host);
				result = address.getHostAddress();
			} catch (UnknownHostException e) {
				if (LOGD) {
					Log.d(TAG, "DNS name not resolvable " + host);
				}
			}

			return result;
		}

		@Override
		public String dnsResolveExNative(String host) {
			StringBuilder result = new StringBuilder();
			String delimiter = "; ";

			try {
				InetAddress[] addresses = InetAddress.getAllByName(host);
				for (InetAddress a : addresses) {
					// Every address is followed by "; ", so two addresses give "a; b; " and a
					// failure gives "".
					result.append(a.getHostAddress() + delimiter);
				}
			} catch (UnknownHostException e) {
				if (LOGD) {
					Log.d(TAG, "DNS name not resolvable " + host);
				}
			}

			return result.toString();
		}

		@Override
		public String myIpAddressNative() {
			String result = "";

			try {
				InetAddress address = InetAddress.getLocalHost();
				result = address.getHostAddress();
			} catch (UnknownHostException e) {
				if (LOGD) {
					Log.d(TAG, "Local address not resolvable." );
				}			}

			return result;
		}

		@Override
		public String myIpAddressExNative() {
			// Resolves the name localhost rather than querying the network interfaces.
			return dnsResolveExNative("localhost");
		}

		@Override
		public String sortIpAddressList(String addrList) {
			String result = "";
			
			if (addrList == null || addrList.trim().length() == 0) {
				return result;
			}

			// Splitting on ";" and trimming accepts the "; "-delimited output of
			// dnsResolveExNative. Blank and unresolvable entries are dropped.
			String[] ips = addrList.split(";");
			List<InetAddress> addrs = new ArrayList<InetAddress>();
			for (String ip : ips) {
				if (ip.trim().length() == 0) continue;
				try {
					addrs.add(InetAddress.getByName(ip.trim()));
				} catch (UnknownHostException e) {
					if (LOGD) {
						e.printStackTrace();
						Log.d(TAG, e.getMessage());
					}
				}
			}
			Collections.sort(addrs, new Comparator<InetAddress>() {
				@Override
				public int compare(InetAddress a, InetAddress b) {
					byte[] x = a.getAddress(), y = b.getAddress();
					// Shorter addresses sort first, so IPv4 comes before IPv6.
					if (x.length != y.length) return x.length - y.length;
					for (int k = 0; k < x.length; k++) {
						int d = (x[k] & 0xff) - (y[k] & 0xff);
						if (d != 0) return d;
					}
					return 0;
				}
			});
			for (InetAddress a : addrs) {
				// Results are joined with ";" and no space.
				result = result.length() == 0 ? a.getHostAddress() : result + ";" + a.getHostAddress();
			}
			return result;
		}

	}

	public boolean isValid(long ageMs) {
		// An ageMs of zero or less means the script never expires. With created 1000 and ageMs
		// 500, the script is invalid from time 1500 on.
		if (ageMs > 0
				&& scriptTs + ageMs <= System.currentTimeMillis())
		{
			return false;
		}

		return true;
	}

	// Escapes a value for use inside a quoted JavaScript string literal
	private static String escapeJs(String value) {
		if (value == null) {
			return null;
		}
		// Backslashes are doubled first so that the backslashes added by the later replacements
		// are not doubled again.
		return value.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"")
				.replace("\n", "\\n").replace("\r", "\\r");
	}
	
	public String getProxyFromUrl(PacUrl url, ConnectionInfo appInfo) {
        String pacProxy = PROXY_TYPE_DIRECT;
        Duktape duktape;

        duktape = Duktape.create();
        try {
        	// escapeJs returns null for a null value, and %s then prints it as the text null.
        	String jsFunc = String.format("getProxyTypeFromUrl('%s','%s');", escapeJs(url.getHost()), escapeJs(url.getUrl()));

			duktape.set("ScriptFunctions", ScriptFunctions.class, new ScriptFunctionsImpl());
			
			duktape.evaluate(script);
			
			try {
				if (appInfo != null) {
					// A failure while defining these variables is caught on its own, so the lookup
					// still runs.
					duktape.evaluate(String.format("var appNamespace = \"%s\";", escapeJs(appInfo.getNamespace())));
					duktape.evaluate(String.format("var appName = \"%s\";", escapeJs(appInfo.getLabel())));
				}
				else {
					// Requests with no app info are labelled external.
					duktape.evaluate("var appNamespace = \"external\";");
					duktape.evaluate("var appName = \"external\";");
				}
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
			// A non-string result fails the cast and falls into the catch below.
			pacProxy = (String) duktape.evaluate(jsFunc);
        } catch (Exception e) {
			e.printStackTrace();
			if (LOGD) {
				Log.d(TAG, "Error fetching proxy with" + url.toString());
			}
			// On failure the caller gets a string starting with ERROR ex: instead of DIRECT.
			pacProxy = "ERROR ex:" + e.getMessage();
        } finally {
                // Each call owns its engine and closes it here, whatever the outcome.
                duktape.close();
        }

        return pacProxy;
	}
}
