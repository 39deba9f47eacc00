/*
 * Runs the VPN service that sends device traffic through local proxy listeners and keeps a
 * foreground notification describing the current network's proxy. A start command with VPNCMD 1
 * calls buildVpnConfig, which reads the network's local proxy chain from DronyDatabase, replaces
 * the ProxyManager, registers the stop and filter-event receiver, posts the notification and then
 * decides from stored purchase records and a billing query whether ads load. The ProxyManager and
 * DnsServerList are then handed to the ZennoRelVpnService superclass. The static vpnService field,
 * set on start and cleared on stop or destroy, lets protectSocket exempt sockets from the tunnel
 * from anywhere in the process.
 */
package org.evvolio.drony;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.evvolio.drony.billing.ui.model.BillingPeriods;
import org.evvolio.drony.database.DnsRecord;
import org.evvolio.drony.database.DronyDatabase;
import org.evvolio.drony.database.NetworkEntry;
import org.evvolio.drony.database.NetworkSettings;
import org.evvolio.drony.database.ProxyEntry;
import org.evvolio.drony.database.RateWindow;
import org.evvolio.drony.net.NetworkUtils;
import org.evvolio.drony.net.auth.ConfigUtils;
import org.evvolio.drony.net.http.HttpClientSettings;
import org.evvolio.drony.net.listener.ProxyManager;
import org.zennorel.vpn.lib.ClientResolver;
import org.zennorel.vpn.lib.DnsServer;
import org.zennorel.vpn.lib.DnsServerList;
import org.zennorel.vpn.lib.ZennoRelVpnService;
import org.zennorel.vpn.lib.VpnHost;

public class DronyVPNService extends ZennoRelVpnService implements Runnable {

	private static String TAG = DronyVPNService.class.getSimpleName();
	private static Logger logger = Logger.getLogger(DronyVPNService.class.getName());
	/**
	 * Holds this instance only after a start command with VPNCMD 1 has been handled; a stop
	 * command or onDestroy clears it, and protectSocket does nothing while it is null.
	 */
	private static ZennoRelVpnService vpnService = null;
	/**
	 * Hash of the network the proxy was last built for, used as the key for every database lookup
	 * in buildVpnConfig; reset to null in onDestroy.
	 */
	public static String activeNetworkId;
	/**
	 * Set true once buildVpnConfig has started the listeners and false again in onDestroy.
	 */
	public static boolean proxyStarted = false;
	
	/**
	 * startForeground and the filter-event updates both use this id, so each update replaces the
	 * foreground notification instead of adding a second one.
	 */
	public static int notificationId = 101;
    private int smallIconRes;
    private long startTime; // For the timeline display
    private String proxyType = "None";
    private String proxyDetail = "";
    /**
     * Proxy summary composed by buildVpnConfig; the receiver reuses it as the first part of the
     * expanded text.
     */
    private String notificationText = "";
    /**
     * Recent filter events, newest first and separated by newlines, filled only by the receiver.
     */
    private String recentEvents= "";
    private String proxyLabel = "";
    
    public static int startCmdCode = 101;
    public static int stopCmdCode = 102;
	/**
	 * Broadcast actions handled by the receiver that buildVpnConfig registers; the notification's
	 * Stop button sends stopProxyAction.
	 */
	public static String stopProxyAction = "app_broadcast_stop_proxy";
	public static String newFilterEventAction = "app_broadcast_new_filter_event";
	
	private BroadcastReceiver broadcastReceiver;

    /**
     * Static, so the retry count is shared across instances; it is reset to 0 each time a new
     * interstitial is set up.
     */
    private static int adFailureCount = 0;
	private InterstitialAd interstitialAd;
	
	/**
	 * Gates every debug log call in this class.
	 */
	private static boolean debugEnabled;
	
    static {
    	// Lets the logger pass FINEST records, so the fine() calls are not dropped by level when
    	// debugEnabled lets them run.
    	logger.setLevel(Level.FINEST);
    }
    
    /**
     * Owns the local proxy listeners; replaced on each start and stopped in onDestroy.
     */
    private ProxyManager proxyServer = null;
    /**
     * Chain of enabled local proxies for the current network, rebuilt by buildVpnConfig and also
     * given to the superclass as its DNS server list; if the database read throws it keeps its
     * previous value.
     */
    private DnsServerList proxyConfig;
    
    @Override
    public void onDestroy()
    {
     	// Shared state is cleared first so static readers stop treating the service as running
     	// while teardown continues.
     	activeNetworkId = null;
     	proxyStarted = false;
    	
     	stopForeground(true);
     	vpnService = null;

    	// The receiver exists only once buildVpnConfig has run; an exception from unregistering is
    	// caught so the rest of the teardown still happens.
    	if(broadcastReceiver!=null)
    	{
    		try {
    			unregisterReceiver(broadcastReceiver);
    		} catch(Exception ex) {
    			ex.printStackTrace();
    		}
    	}
    	
    	// HTTP client settings are reset before the listeners stop; an exception from either is
    	// caught so super.onDestroy always runs.
    	try {
        	HttpClientSettings.reset();
	        if (proxyServer != null) {
	            proxyServer.stopListeners();
	        }
        } catch (Exception ex) {
        	ex.printStackTrace();
    	}
        
        if(debugEnabled)Log.d(TAG, "DronyVPNService.proxyStarted = " + proxyStarted + " DronyVPNService.activeNetworkId =" + activeNetworkId);

        DronyApplication.sendScreenView(getApplicationContext(),"stopServiceVpn");
        
        super.onDestroy();
    }
    
    @Override
    public void onRevoke() {
    	
    	// Called when VPN permission is withdrawn; stopSelf leads to onDestroy, which releases the
    	// listeners and the receiver.
    	super.onRevoke();
    	stopSelf();
     }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		// The VPNCMD extra selects the action: 0 clears vpnService and lets the superclass handle
		// the stop, 1 builds the proxy configuration and starts the tunnel, and any other value
		// returns START_STICKY with nothing done.
		try {

			if (debugEnabled)
				Log.d(TAG, "onStartCommand flags " + flags);
			if (debugEnabled)
				Log.d(TAG, "onStartCommand startId " + startId);
			if (debugEnabled)
				Log.d(TAG, "onStartCommand intent.getExtras() " + intent.getIntExtra("VPNCMD", -1));
			
			// A null intent is treated as a start, so when the system restarts this sticky service
			// without its original intent the tunnel is rebuilt.
			if (intent == null){
				intent = new Intent();
				intent.putExtra("VPNCMD", 1);
			}

			if (intent != null) {
				int command = intent.getIntExtra("VPNCMD", -1);
				if (command == 0) {
					vpnService = null;
					if (debugEnabled)
						logger.fine("Stopping vpn service from VPN_STOP_CMD");
					super.onStartCommand(intent, flags, startId);
					return START_STICKY;
				} else if (command == 1) {
					
					// buildVpnConfig has to run before setDnsServerList because it is what assigns
					// proxyConfig.
					super.setProxyListener(buildVpnConfig());
					super.setDnsServerList(proxyConfig);
					
					// When the chain has the package named by DronyApplication.TOR_PACKAGE_NAME
					// active, ads and analytics are switched off app-wide.
					if (proxyConfig != null
							&& proxyConfig.isActive(DronyApplication.TOR_PACKAGE_NAME)) {
						DronyApplication.adsEnabled = false;
						DronyApplication.ANALYTICS_ALLOWED = false;
					}
					
					vpnService = this;
					if (debugEnabled)
						logger.fine("Setting vpn service from VPN_START_CMD");
					
					// The common proxy port comes from the preferences with 8020 as default, and
					// the transport port is always one below it, e.g. 8020 gives 8019; a
					// non-numeric setting throws, the catch prints it and START_STICKY is returned
					// without starting the superclass.
					int proxyPort = Integer.parseInt(ConfigUtils.getConfigValue(this
							.getResources().getString(
									R.string.preferences_key_proxy_common_port_text), "8020"));
					intent.putExtra("VPNPROXYPORT",
							proxyPort);
					intent.putExtra(
							"VPNPROXYTRANSPORT",
							proxyPort - 1);
					return super.onStartCommand(intent, flags, startId);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return START_STICKY;
	}

    /**
     * Registers the channel used by every notification in this class and returns its id; the
     * IMPORTANCE_HIGH given to the constructor is replaced by IMPORTANCE_NONE before registration,
     * and the same id is registered again on every start and every filter event.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private String createServiceNotificationChannel()
    {
    	String NOTIFICATION_CHANNEL_ID = "drony_service";
    	String channelName = "Drony Background Service";
    	NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_HIGH);
    	chan.setLightColor(Color.BLUE);
    	chan.setImportance(NotificationManager.IMPORTANCE_NONE);
    	chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
    	NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    	notificationManager.createNotificationChannel(chan);
    	return NOTIFICATION_CHANNEL_ID;

    }

    /**
     * Synchronized so two start commands cannot interleave the replacement of proxyServer or of
     * the receiver. In order it reads the local proxy chain, restarts ProxyManager, re-registers
     * the receiver, composes and posts the foreground notification, then runs the ad and
     * subscription checks; the returned ProxyManager becomes the superclass's proxy listener.
     */
    private synchronized VpnHost buildVpnConfig() {
    	
        Context context = this.getApplicationContext();
        // Cleared because the steps below append to it; otherwise a repeated start would repeat
        // the previous summary.
        notificationText = "";
        activeNetworkId = NetworkUtils.getCurrentNetworkHash();
        proxyLabel = NetworkUtils.getCurrentSsid();
        
        DronyDatabase db = DronyDatabase.getInstance(context);
        
        try
        {
        	// Whether the chain as a whole is on comes from isLocalProxyEnabled, while each
        	// enabled local proxy becomes one DnsServer entry with its package, ports, order
        	// number and type.
        	boolean proxyEnabled = db.isLocalProxyEnabled(activeNetworkId);
        	ArrayList<DnsServer> chainEntries = new ArrayList<DnsServer>();
        	List<NetworkSettings> localProxies = db.findEnabledLocalProxies(activeNetworkId);
        	Iterator<NetworkSettings> it = localProxies.iterator();
        	while(it.hasNext())
        	{
        		NetworkSettings localProxy = it.next();
        		chainEntries.add(new DnsServer(localProxy.active, localProxy.appName, localProxy.packageName, localProxy.useDns, localProxy.proxyPort, localProxy.dnsPort, localProxy.orderNr, localProxy.proxyType));
        	}

            proxyConfig = new DnsServerList(proxyEnabled, chainEntries);
        }
        catch(Exception ex)
        {
        	ex.printStackTrace();
        }

        ClientResolver cr = new ClientResolver(context);
        
        // A repeated start replaces the listeners of the previous one.
        if (proxyServer != null) {
            proxyServer.stopListeners();
        }
        // If the database read above threw, proxyConfig still holds the previous start's chain, or
        // null on the first start, and that is what the new manager receives.
        proxyServer = new ProxyManager(context,cr,activeNetworkId,proxyConfig);
        proxyServer.startListeners();
        proxyStarted = true;
        if(debugEnabled)Log.d(TAG, "DronyVPNService.proxyStarted = " + proxyStarted + " DronyVPNService.activeNetworkId =" + activeNetworkId);

        smallIconRes = R.drawable.ic_stat_notify;
        // Shared with the receiver so updated notifications keep the original start timestamp.
        startTime = System.currentTimeMillis();
    	
        // Here is the receiver for the stop button in the notification panel....
        IntentFilter filter = new IntentFilter();
        filter.addAction(stopProxyAction);
        filter.addAction(newFilterEventAction);
		
		// Unregistering first keeps a single receiver across repeated starts; otherwise every
		// event would be handled once per start.
		if (broadcastReceiver != null)
			unregisterReceiver(broadcastReceiver);
		broadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {

				String action = intent.getAction();
				if(action!=null)
				{
					if(action.equals(stopProxyAction))
					{
				    	shutdown();
				        stopService();
					}
					else if(action.equals(newFilterEventAction))
					{
						// Each distinct event string is added once; a string already present is
						// ignored and causes no notification update.
						String data = intent.getStringExtra("data");
						if(recentEvents!=null && !recentEvents.contains(data))
						{
							// Keep the list of recent events short
							if(recentEvents!=null && recentEvents.length()>512)
							{
								// Trimming happens before the prepend: a list over 512 characters
								// is cut to its first 256, which are the newest events, e.g. a
								// 600-character list keeps 256 characters and the new event goes
								// in front of them.
								recentEvents = recentEvents.substring(0, 256);
							}
							
							recentEvents = data + "\n" + recentEvents;
						
							// The expanded text shows the proxy summary above the event list,
							// while the collapsed text shows only the summary.
							String notificationFull = notificationText + "\n" + recentEvents;
					 		NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
					        Intent notificationIntent = new Intent(context, DronyMainActivity.class);
							notificationIntent.setAction(Intent.ACTION_MAIN);
					        // The open, Stop and Test PendingIntents are rebuilt here so the
					        // refreshed notification keeps all three actions.
					        PendingIntent contentIntent = PendingIntent.getActivity(context, (int)System.currentTimeMillis(), notificationIntent, 0);
		
					        // Create Close intent
					        Intent stopIntent = new Intent(stopProxyAction);
					        PendingIntent stopService = PendingIntent.getBroadcast(context, (int)System.currentTimeMillis(), stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					        
					        // Create View Intent
					        Intent viewIntent = new Intent(Intent.ACTION_VIEW);
					        viewIntent.setData(Uri.parse("https://testsite.example/drony-testing-site.html"));
					        PendingIntent viewSite = PendingIntent.getActivity(context, (int)System.currentTimeMillis(), viewIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					        
					        String channelId = "";
							if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
			                	channelId = createServiceNotificationChannel();
			                }
					        
					        NotificationCompat.Builder builder = new NotificationCompat.Builder(DronyVPNService.this.getApplicationContext(), channelId)
					        	.setTicker(getString(R.string.drony_activated_on) + proxyLabel, null)
					        	.setContentTitle("Drony " + proxyLabel)
					        	.setContentText(notificationText)
					        	.setContentIntent(contentIntent)
					        	.setWhen(startTime)
					        	.setSmallIcon(smallIconRes)
					        	.addAction(R.drawable.ic_menu_close_clear_cancel, "Stop", stopService) // Cancel Action
					        	.addAction(android.R.drawable.ic_menu_compass, "Test", viewSite); // View Action
					        
					        builder.build();
					        
					        // The big-text style shows the full multi-line text when expanded, and
					        // building through it produces the notification that is posted.
					        NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle(builder);
					        bigText.bigText(notificationFull);

					        Notification notification = bigText.build();
					        notificationManager.notify(notificationId,notification);
						}
					}
				}
			}
		};
		
		// (androidx.core here is 1.6, whose ContextCompat has no registerReceiver with flags)
		if (Build.VERSION.SDK_INT >= 33)
			registerReceiver(broadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(broadcastReceiver, filter);
        
		Context mContext = getApplicationContext();
		
        Intent notificationIntent = new Intent(mContext, DronyMainActivity.class);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        PendingIntent contentIntent = PendingIntent.getActivity(mContext, (int)System.currentTimeMillis(), notificationIntent, 0);

        
        // Create Close intent
        Intent stopIntent = new Intent(stopProxyAction);
        PendingIntent stopService = PendingIntent.getBroadcast(mContext, (int)System.currentTimeMillis(), stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        
        // BUILD NOTIFICATION TEXT
        String currentNetworkId = NetworkUtils.getCurrentNetworkHash();
        // The chain summary goes first and only when the chain is enabled; the network's proxy
        // type is appended after it.
        if(proxyConfig!=null && proxyConfig.getEnabled())
        {
        	notificationText+=proxyConfig.toString();
        }
        
        if(db!=null)
        {
	        NetworkEntry entry = db.findNetworkById(currentNetworkId);
	        if(entry!=null)
	        {
	        	// The stored network's proxy type decides the rest: none adds the type name,
	        	// manual adds host:port from the manual proxy record, script adds the script URL;
	        	// any other type, or a network with no stored entry, adds nothing.
	        	String ptype = entry.proxyType;
	        	if(ptype!=null)
	        	{
	        		if(ptype.equalsIgnoreCase("none"))
	        		{
	        			proxyType = getString(R.string.type_none);
	        			notificationText+=proxyType;
	        		}
	        		else if(ptype.equalsIgnoreCase("manual"))
	        		{
	        			proxyType = getString(R.string.type_manual);
	        			ProxyEntry proxy = db.findManualProxy(currentNetworkId);
	        			proxyDetail = proxy.host + ":" + proxy.port;
	        			notificationText+=proxyType + " " + proxyDetail;
	        		}
	        		else if(ptype.equalsIgnoreCase("script"))
	        		{
	        			proxyType = getString(R.string.type_script);
	        			proxyDetail = entry.psUrl;
	        			notificationText+=proxyType + " " + proxyDetail;
	        		}
	        	}
	        }
	        
        }
        
        Intent viewIntent = new Intent(Intent.ACTION_VIEW);
        viewIntent.setData(Uri.parse("https://testsite.example/drony-testing-site.html"));
        PendingIntent viewSite = PendingIntent.getActivity(context, (int)System.currentTimeMillis(), viewIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        
        String channelId = "";
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
        	channelId = createServiceNotificationChannel();
        }
        
        NotificationCompat.Builder builder = new NotificationCompat.Builder(DronyVPNService.this.getApplicationContext(), channelId)
        	.setTicker(getString(R.string.drony_activated_on) + proxyLabel, null)
        	.setContentTitle("Drony " + proxyLabel)
        	.setContentText(notificationText)
        	.setContentIntent(contentIntent)
        	.setWhen(startTime)
        	.setSmallIcon(smallIconRes)
        	.addAction(R.drawable.ic_menu_close_clear_cancel, "Stop", stopService) // Cancel Action
        	.addAction(android.R.drawable.ic_menu_compass, "Test", viewSite); // View Action
        
        builder.build();
        
        NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle(builder);
        bigText.bigText(notificationText);

        Notification notification = bigText.build();
        
        // FLAG_NO_CLEAR keeps the notification from being swiped away while the service runs.
        notification.flags |= Notification.FLAG_NO_CLEAR;
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
        	// The priority matters only before Android O; from O on, the channel importance set in
        	// createServiceNotificationChannel governs.
        	notification.priority=Notification.PRIORITY_MIN;
        }
        // Promotes the service to the foreground with the notification just built, under the same
        // id the receiver later reposts to.
        startForeground(notificationId,notification);

		DronyApplication.sendScreenView(getApplicationContext(),"startServiceVpn");
        
		// ADS Initialization
        try {     	
        	boolean adsEnabled = false;
        	
        	List<DnsRecord> subs = db.findTasks("subs");
        	List<DnsRecord> inApps = db.findTasks("inapp");
        	
        	// A first inapp record whose networkId is "active" keeps ads off; otherwise ads are
        	// tentatively on and the subscription records decide.
        	if(inApps.size()>0 && inApps.get(0).networkId.equals("active"))
        	{
        		// Perpetuo
        		DronyApplication.adsEnabled = false;
        		adsEnabled = false;
        	}
        	else
        	{
        		adsEnabled = true;
        	}
 
        	if(adsEnabled && subs.size()>0) {
        		// createdTs serves as the subscription expiry here: while it lies in the future
        		// and networkId is "active", ads stay off without contacting billing.
        		if(subs.get(0).createdTs>System.currentTimeMillis() && subs.get(0).networkId.equals("active")) {
	        		DronyApplication.adsEnabled = false;
	        		adsEnabled = false;
        		} else {
        			// Ads stay off for this start while the billing check runs asynchronously; its
        			// callback either extends the record or deletes all subs records and turns ads
        			// back on for later starts.
        			DronyApplication.adsEnabled = false;
	        		// Richiede l'elenco degli acquisti effettuati
	        		adsEnabled = false;
	        		final BillingClient billingClient = BillingClient.newBuilder(getApplicationContext()).enablePendingPurchases().setListener(new PurchasesUpdatedListener() {
	                    @Override
	                    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
	                    	if(debugEnabled)Log.d(TAG, "DronyVPNService.proxyStarted = " + String.valueOf(result));
	                    }
	                }).build();
	        		
	        		billingClient.startConnection(new BillingClientStateListener(){
	                    @Override
	                    public void onBillingServiceDisconnected() {

	                    	
	                    }

	                    @Override
	                    public void onBillingSetupFinished(BillingResult result) 
	                    {
	                        // A response code of 0 is BillingResponseCode.OK, required both for
	                        // setup and for the subscriptions feature check.
	                        if (result.getResponseCode() == 0 && billingClient.isFeatureSupported("subscriptions").getResponseCode() == 0) {
        
	                        	Purchase.PurchasesResult subPurchases = billingClient.queryPurchases("subs");

	                            if (subPurchases.getResponseCode() == 0) {
	                                List<Purchase> listPurchases = subPurchases.getPurchasesList();
	                                		                                
	                                if (listPurchases != null && listPurchases.size()>0) {
	                                    // Subscription still running: extend the stored expiry by one period
	                                	DnsRecord sub = subs.get(0);
	                                	// The new expiry is now plus
	                                	// BillingPeriods.Monthly.duration, so later starts skip
	                                	// the billing query until that time has passed.
	                                	sub.createdTs = System.currentTimeMillis()+ BillingPeriods.Monthly.duration;
	                                	DronyDatabase.getInstance(getApplicationContext()).saveTask(sub);
	                            		billingClient.endConnection();
	                            		return;
	                                }
	                            }
	                        }

	                        // Remove all subscription
	                        DronyDatabase.getInstance(getApplicationContext()).deleteTasksByType("subs");
	                        // Reached on every other outcome (setup error, no subscription
	                        // support, failed query or empty list), so the subs records are
	                        // deleted and ads enabled.
	                        DronyApplication.adsEnabled = true;
	                        billingClient.endConnection();
	                    }
	                 });

        		}
        	}
        	
        	if(adsEnabled && DronyApplication.adsEnabled)
        	{
        		// Counter shuts downs the ads after a while...
	        	RateWindow rw = db.getCounter();
	        	// Ads load only when the stored counter is 0 or below; a positive count is
	        	// decremented, clamped at 0, stamped and saved, so a count of 3 skips ads on three
	        	// starts and loads one on the fourth.
	        	if(rw.count<=0) 
	        	{
	        		// AD LOGIC START
	        		MobileAds.initialize(context, DronyApplication.ADMOB_APP_ID);
	        		
	        		interstitialAd = new InterstitialAd(context);
	        		
	        		adFailureCount = 0;
	        		interstitialAd.setAdUnitId(DronyApplication.AD_UNIT_ID_INTERSTITIAL);
	        		
	        		interstitialAd
	        		    .setAdListener(
	        		    		new AdListener() {
	        		    			@Override
	        		    			public void onAdLoaded() {
	        		    				
	        		    				// The interstitial is shown as soon as it finishes
	        		    				// loading.
	        		    				interstitialAd.show();
	        		    			}
	        		    			
	        		    			@Override
	        		    			public void onAdOpened() {
	        		    			}
	        		    			
	        		    			@Override
	        		    			public void onAdFailedToLoad(int errorCode) {
	        		    				// Retry loading until the failure limit is reached
	        		    				adFailureCount++;
	        		    				// A failure retries at once while the count stays under
	        		    				// 100, so the first load plus retries make at most 100
	        		    				// requests.
	        		    				if(adFailureCount<100)
	        		    				{
	        		    					interstitialAd.loadAd(
	        		    							new AdRequest.Builder()
	        		    								.build());
	        		    				}
	        		    			}
	        		    			
	        		    			
	        		    			@Override
	        		    			public void onAdLeftApplication() {
	        		    			}
	        		    			
	        		    			@Override
	        		    			public void onAdClosed() { }
	        		    		});
	        		
	        		interstitialAd.loadAd(
			    			new AdRequest.Builder()
								.build());
	        		// AD LOGIC END
	        	}
	        	else
	        	{
	        		rw.count--;
	        		
	        		if(rw.count<0)
	        			rw.count = 0;
	        		
	        		rw.startTs = System.currentTimeMillis();
	        		db.updateCounter(rw);
	        	}
        	}
        	
        } catch(Exception ex) {
        	// Errors in the ad and billing block are only printed, so they never keep the proxy
        	// from being returned.
        	ex.printStackTrace();
        }
        
        // [END] ADS Initialization
        
        return proxyServer;
    }
    
    /**
     * Delegates to protect on the recorded service so the given socket bypasses the tunnel;
     * returns false without protecting anything while no started service is recorded.
     */
    public static boolean protectSocket(Socket socket)
    {
    	boolean result = false;
    	if(vpnService!=null)
    	{
    		result = vpnService.protect(socket);
    	}
    	else
    	{
    		if(debugEnabled)logger.fine("vpn service is null so no protection to socket");
    	}
    	
    	if(debugEnabled)logger.fine("protectSocket result is "+result);
    	
    	return result;
    }
    
}
