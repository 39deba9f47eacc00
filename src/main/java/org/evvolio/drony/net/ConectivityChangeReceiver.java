/*
 * Decides, on each connectivity broadcast, whether DronyService should run for the network now in
 * use. onReceive drops Wi-Fi state changes and VPN events, reads the common port from ConfigUtils,
 * and looks up the stored NetworkEntry for the current network hash. It then hands the result to
 * manageActivation, which starts, restarts or stops the service. Static fields on DronyService,
 * DronyVPNService and DronyApplication carry shared state: which network the service serves,
 * whether VPN mode runs, and whether a restart is in progress.
 */
package org.evvolio.drony.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.evvolio.drony.DronyApplication;
import org.evvolio.drony.DronyService;
import org.evvolio.drony.DronyVPNService;
import org.evvolio.drony.R;
import org.evvolio.drony.net.auth.ConfigUtils;
import org.evvolio.drony.database.NetworkEntry;

/**
 * Broadcast receiver which listens for the network events.
 */
public class ConectivityChangeReceiver extends BroadcastReceiver
{
   
    /**
     * Gates every debug log in this class; as a static boolean it starts out false.
     */
    private static boolean verbose;

	static {
		String[] localHosts = new String[] {
				"localhost", "127.0.0.1" };
	}

    /**
     * Evaluates to "DronyConectivityChangeReceiver".
     */
    private static String logTag = "Drony" + ConectivityChangeReceiver.class.getSimpleName();

    /** URL used when asking the system which proxy to use. */
    private static String probeUrl = "http://www.google.com";

    /**
     * Dumps the action, the component and every extra as key and value, but only when verbose is
     * set.
     */
    private void logIntent(Intent intent, String logTag) {
        if (verbose) {
            Log.d(logTag, "action: " + intent.getAction());
            Log.d(logTag, "component: " + intent.getComponent());
            Bundle extras = intent.getExtras();
            if (extras != null) {
                for (String key: extras.keySet()) {
                    if (verbose)
                        Log.d(logTag, "key [" + key + "]: " + extras.get(key));
                }
            } else if (verbose)
                Log.d(ConectivityChangeReceiver.logTag, "no extras");
        }
    }

    /**
     * {@link BroadcastReceiver} function which receives network changes and passes them
     * on to {@link #manageActivation}.
     * @param context the current application context
     * @param intent the intent which triggered the {@link BroadcastReceiver}
     */
	@Override
    public void onReceive(Context context, Intent intent)
    {
		// The whole handler runs only on API level 12 and above; on older devices events pass
		// without effect.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
	        try {

	            if (ConectivityChangeReceiver.verbose) {
	    			Log.d(ConectivityChangeReceiver.logTag, "Activating intent is " + intent.getAction());
	    		}

	        	if (intent != null && intent.getAction()!=null &&  intent.getAction().endsWith("android.net.wifi.STATE_CHANGE")) {
	        		// wifi STATE_CHANGE events are ignored
	                	return;
	        	}

                if (intent != null && intent.getExtras() != null) {
                    // Events about a VPN network are skipped. A missing type defaults to 0
                    // (TYPE_MOBILE), so it never matches TYPE_VPN.
                    if (intent.getExtras().getInt(ConnectivityManager.EXTRA_NETWORK_TYPE, 0) == ConnectivityManager.TYPE_VPN)
                        return;
                }

	            logIntent(intent, logTag);

	            // Must come before getConfigValue below, which reads from ConfigUtils.
	            ConfigUtils.init(context);

				// Fills the shared application context only if nothing has set it yet.
				if (DronyApplication.appContext == null) {
					DronyApplication.appContext = context;
				}

				// Without a configured common port the event ends here. A non-numeric value makes
				// parseInt throw, and the catch below logs it.
				final String commonPort = ConfigUtils.getConfigValue(
						context.getResources().getString(R.string.preferences_key_proxy_common_port_text), null);
				if (commonPort == null) {
					return;
				}
				final int port = Integer.parseInt(commonPort);

	            // Only the first proxy the system selector returns for the probe URL is passed on;
	            // an empty list gives null.
	            ProxySelector selector = ProxySelector.getDefault();
	            List<Proxy> proxyList = new ArrayList<Proxy>();
	            proxyList = selector.select(new URI(probeUrl));
	            // check proxy
	            Proxy proxy = null;
	            if(proxyList.size()  > 0 )
	                proxy = proxyList.get(0);

	            // Without the network-info extra, networkInfo stays null, so isConnected and
	            // statusActive stay false and manageActivation can only stop the service.
	            NetworkInfo networkInfo = null;
	            if (intent!=null && intent.getExtras() != null)
	            	networkInfo = (NetworkInfo) intent.getExtras().get(ConnectivityManager.EXTRA_NETWORK_INFO);

	            boolean isConnected = false;
	            if (networkInfo!=null) {
	            	isConnected = networkInfo.isConnected();
	            	boolean isAvailable = networkInfo.isAvailable();
	            }

	            String netHash = NetworkUtils.getCurrentNetworkHash();
	            boolean mobile = false;
	            if (intent != null && intent.getExtras() != null) {
		            // Any type other than Wi-Fi counts as mobile, and a missing type defaults to
		            // 0. For example, TYPE_WIFI (1) keeps the current hash, while TYPE_MOBILE (0)
		            // switches to the shared "NOT LISTED NETWORKS" key. With no extras, mobile
		            // stays false.
		            mobile = intent.getExtras().getInt(ConnectivityManager.EXTRA_NETWORK_TYPE, 0) != ConnectivityManager.TYPE_WIFI;
		           if (mobile) {
		        	   netHash = "NOT LISTED NETWORKS";
		           }
	            }
	            NetworkEntry storedEntry = NetworkUtils.getStoredEntry(netHash);
	            
	            // Needs both a stored entry and network info; the entry's startAllways flag then
	            // decides.
	            boolean statusActive = (storedEntry!=null && networkInfo != null)?storedEntry.startAllways:false;

	            // On Lollipop and later, Wi-Fi events end here and only mobile events go on.
	            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !mobile) {
	            	return;
	            }

	            // A mobile event is ignored while a network is active and either the VPN proxy or
	            // the service is bound to a network other than "NOT LISTED NETWORKS". This keeps
	            // such a session from being replaced.
	            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && mobile) {
		            NetworkInfo activeNi = DronyApplication.getActiveNetworkInfo();
		            if (activeNi!=null && (
		            		(DronyVPNService.proxyStarted && 
		            				DronyVPNService.activeNetworkId != null &&
		            				!DronyVPNService.activeNetworkId.equals("NOT LISTED NETWORKS")) 
		            		||
		            		(DronyService.running && DronyService.networkName != null && !DronyService.networkName.equals("NOT LISTED NETWORKS")))) {
		            	if (ConectivityChangeReceiver.verbose) {
				        	Log.d(logTag, "Stop event we have active wifi network" + activeNi);
				        }
		            	return;
		            }
	            }

	            if (ConectivityChangeReceiver.verbose) {
	            	Log.d(logTag, "Calling manageActivation from onReceive " + networkInfo);
	            }
	            manageActivation(context, port, netHash, networkInfo, statusActive, proxy, isConnected, !mobile);

				// Reached only after manageActivation; every early return skips this broadcast.
				context.sendBroadcast(new Intent(DronyApplication.CONNECTIVITY_CHANGE_ACTION));
	        } catch (Exception e) {
				e.printStackTrace();
				Log.e(logTag, "Error on ConectivityChangeReceiver event: " + e.getMessage());
	            // Clears the flag so that manageActivation handles later events instead of
	            // skipping them.
	            DronyApplication.connectionFailed = false;
	        }
		}
    }


	/**
	 * The method is static and synchronized, so calls from separate events run one at a time.
	 * A connected network whose entry starts the proxy gets the proxy service (restarted when it
	 * serves another network); the proxy of a network that is lost or doesn't start it is
	 * stopped. Nothing happens without a common port or while the VPN mode runs.
	 */
	public static synchronized void manageActivation(Context context, int port, String netHash, NetworkInfo networkInfo, boolean statusActive, Proxy proxy, boolean isConnected, boolean newWifiNetwork) {
		// While connectionFailed is set, every event is dropped.
		if (DronyApplication.connectionFailed) {
			if (verbose) {
				Log.d(logTag, "Restarting... skipping this event");
			}
			return;
		}
		// A port of zero or below, or a running VPN proxy, leaves the service untouched.
		if (port <= 0 || DronyVPNService.proxyStarted) {
			return;
		}
		Intent service = new Intent(context, DronyService.class);
		if (statusActive && isConnected) {
			// Example: the service runs for network A and a connected event arrives for B. It is
			// stopped, running is cleared by hand so the next check passes, and then it is started
			// for B. For A itself, nothing happens.
			if (DronyService.running && !netHash.equals(DronyService.networkName)) {
				context.stopService(service);
				DronyService.running = false;
			}
			if (!DronyService.running) {
				ContextCompat.startForegroundService(context, service);
			}
		} else if (DronyService.running && netHash.equals(DronyService.networkName)) {
			context.stopService(service);
		}
	}

}
