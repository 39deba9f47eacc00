/*
 * Runs the proxy listeners for the current network as a foreground service and keeps a status
 * notification up to date. Each start command calls startProxy, which records the network hash and
 * SSID and starts a ProxyManager. It also registers a receiver for the stop and filter-event
 * broadcasts, derives the status line from the database entry for the network and posts the
 * foreground notification. The stop action calls stopSelf, leading to onDestroy, which clears the
 * static state, stops the listeners, resets HttpClientSettings and unregisters the receiver.
 * Filter events are prepended to a short log, and the notification is reposted under the same ID
 * with that log appended.
 */
package org.evvolio.drony;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.util.logging.Logger;

import org.evvolio.drony.net.NetworkUtils;
import org.evvolio.drony.net.http.HttpClientSettings;
import org.evvolio.drony.net.listener.ProxyManager;
import org.evvolio.drony.database.NetworkEntry;
import org.evvolio.drony.database.ProxyEntry;
import org.evvolio.drony.database.DronyDatabase;
import org.zennorel.vpn.lib.ClientResolver;

/**
 * Foreground service that runs the proxy listeners for the current network.
 */
public class DronyService extends Service  {
    /**
     * Used by both startForeground and the receiver's notify, so each filter event replaces the
     * foreground notification instead of adding a second one.
     */
    public static int NOTIFICATION_ID = 100;
    /**
     * Action of the notification's stop button broadcast; the receiver answers it with stopSelf.
     */
    public static String STOP_PROXY_ACTION = "app_broadcast_stop_proxy";
    /**
     * Action whose "data" extra carries one filter event line for the notification log.
     */
    public static String NEW_FILTER_EVENT_ACTION = "app_broadcast_new_filter_event";
    /**
     * Set in startProxy and cleared in onDestroy; being static, it can be read without a reference
     * to the service.
     */
    public static boolean running = false;
    /**
     * Hash of the network the listeners were started for; null before startProxy runs and after
     * onDestroy.
     */
    public static String networkName = null;
	
    private static final Logger logger = Logger.getLogger(DronyService.class.getName());

    /** The proxy listeners used **/
    private ProxyManager proxy = null;

    /**
     * Display label for the proxy mode; stays "None" when the network has no database entry or an
     * unrecognised mode.
     */
    private String proxyType = "None";
    private String proxyHost = "";
    /**
     * Built once in startProxy and reused as the first part of every notification the receiver
     * posts.
     */
    private String statusText = "";
    /**
     * Filter events, newest first and one per line, bounded by the receiver.
     */
    private String eventLog = "";
    /**
     * Shown as the notification's timestamp, so it marks when the service started rather than the
     * latest event.
     */
    private long startTime;
    private int notificationIcon;
    private String networkLabel = "";

    /**
     * Kept so onDestroy can unregister it.
     */
    private BroadcastReceiver receiver;
    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound; returning null refuses binding.
        return null;
    }

    @Override
    public void onDestroy() {
        // Static state is cleared first, so it reads as stopped even if the cleanup below throws.
        networkName = null;
        running = false;
        stopForeground(true);

        // Both steps share one try. If stopListeners throws, HttpClientSettings.reset is skipped.
        try {
            if (proxy != null) {
                proxy.stopListeners();
            }
            HttpClientSettings.reset();

        } catch (Exception e) {
            e.printStackTrace();
        }
        DronyApplication.sendScreenView(this.getApplicationContext(), "stopService");

        if (this.receiver != null) {
            // Unregistering a receiver that is not registered throws IllegalArgumentException; the
            // catch keeps that from skipping super.onDestroy.
            try {
                unregisterReceiver(this.receiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // Runs on every start command, including the restart the system performs for a
        // START_STICKY service with a null intent; startProxy never reads the intent.
        startProxy();
        DronyApplication.adsEnabled = true;
        DronyApplication.ANALYTICS_ALLOWED = true;
        return Service.START_STICKY;
    }

    private void startProxy() {
        running = true;   
        Context context = getApplicationContext();
        networkName = NetworkUtils.getCurrentNetworkHash();
        this.networkLabel = NetworkUtils.getCurrentSsid();

        // Kept in proxy so onDestroy can stop these listeners.
        proxy = new ProxyManager(context, new ClientResolver(context), networkName, null);
        proxy.startListeners();
        running = true;
        this.notificationIcon = R.drawable.ic_stat_notify;

        this.startTime = System.currentTimeMillis();


        IntentFilter filter = new IntentFilter();
        filter.addAction(STOP_PROXY_ACTION);
        filter.addAction(NEW_FILTER_EVENT_ACTION);

        // Both actions arrive through this receiver on the main thread; the two checks are
        // separate, but an intent carries only one action.
        this.receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                if (action != null) {

                    if (action.equals(STOP_PROXY_ACTION)) {
                        stopSelf();
                    }
                    if (action.equals(NEW_FILTER_EVENT_ACTION)) {

                        String eventStr = intent.getStringExtra("data");
                        // Once the log exceeds 512 chars it is cut to its first 256, which hold
                        // the newest events since lines are prepended. E.g. a 600-char log becomes
                        // 256 chars, and a 40-char event then makes it 297 (40 + newline + 256).
                        if (eventLog != null && eventLog.length() > 512) {
                            eventLog = eventLog.substring(0, 256);
                        }
                        eventLog = eventStr + "\n" + eventLog;

                        // The expanded body is the status line followed by the event log; the
                        // collapsed text stays statusText.
                        String notificationText = statusText + "\n" + eventLog;
                        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                        // prepare intent which is triggered if the
                        // notification is selected
                        Intent mainIntent = new Intent(context, DronyMainActivity.class);
                        mainIntent.setAction(Intent.ACTION_MAIN);

                        // The request code is the current time cast to int, so posts made at
                        // different milliseconds get different codes.
                        PendingIntent contentIntent = PendingIntent.getActivity(context, (int)System.currentTimeMillis(), mainIntent, 0);

                        //prepare intent and pending intent for the notification action
                        Intent i = new Intent(STOP_PROXY_ACTION);
                        // FLAG_UPDATE_CURRENT reuses a matching PendingIntent with this intent's
                        // extras; the intent names no component and reaches the receiver through
                        // its action.
                        PendingIntent stopProxy = PendingIntent.getBroadcast(context, (int) System.currentTimeMillis(), i, PendingIntent.FLAG_UPDATE_CURRENT);

                        //create vpn mode intent
                        Intent vpnIntent = new Intent(context, DronyMainActivity.class);
                        // DronyMainActivity.onResume reads this extra and asks the system for VPN
                        // consent.
                        vpnIntent.putExtra("START_VPN_MODE", "true");
                        PendingIntent activateVPNMode = PendingIntent.getActivity(context, (int)System.currentTimeMillis(), vpnIntent, 0);

                        String channelId = "";
                        // Channels exist from Android 8 on; earlier versions ignore the channel
                        // ID, so it stays empty.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            // Registering an existing channel ID again updates that channel
                            // instead of adding a second one.
                            channelId = createNotificationChannel();
                        }

                        NotificationCompat.Builder b = new NotificationCompat.Builder(getApplicationContext(), channelId);
                        b.setTicker(getString(R.string.drony_activated_on) + networkLabel, null)
                                .setContentTitle("Drony " + networkLabel)
                                .setContentText(statusText)
                                .setContentIntent(contentIntent)
                                .setWhen(startTime)
                                .setSmallIcon(notificationIcon)
                                .addAction(R.drawable.ic_menu_close_clear_cancel, getString(R.string.stop), stopProxy)
                                .addAction(R.drawable.ic_menu_play_clip, getString(R.string.vpn_mode), activateVPNMode);

                        Notification notification = b.build();

                        // BigTextStyle wraps the builder, and its build() gives the notification
                        // actually posted, replacing the plain build() result above.
                        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle(b);
                        bigTextStyle.bigText(notificationText);
                        notification = bigTextStyle.build();

                        notificationManager.notify(NOTIFICATION_ID, notification);
                    }
                }
            }

        };
        // Because the receiver is not exported, only broadcasts from this app reach it, such as
        // the stop action's PendingIntent.
        // (androidx.core here is 1.6, whose ContextCompat has no registerReceiver with flags)
        if (Build.VERSION.SDK_INT >= 33)
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, filter);


        // create an Intent to open the main activity
        Intent main = new Intent(context, DronyMainActivity.class);
        // The main activity, stop and VPN-mode intents are built the same way as in the receiver.
        main.setAction(Intent.ACTION_MAIN);

        PendingIntent contentIntent = PendingIntent.getActivity(context, (int)System.currentTimeMillis(), main, 0);

        //prepare intent and pending intent for the notification action
        Intent i = new Intent(STOP_PROXY_ACTION);
        PendingIntent stopProxy = PendingIntent.getBroadcast(context, (int)System.currentTimeMillis(), i, PendingIntent.FLAG_UPDATE_CURRENT);

        //create vpn mode intent
        Intent vpnIntent = new Intent(context, DronyMainActivity.class);
        vpnIntent.putExtra("START_VPN_MODE", "true");
        PendingIntent activateVPNMode = PendingIntent.getActivity(context, (int)System.currentTimeMillis(), vpnIntent, 0);

        String networkHash = NetworkUtils.getCurrentNetworkHash();
        DronyDatabase dronyDatabase = DronyDatabase.getInstance(context);
        if (dronyDatabase != null) {
            NetworkEntry network = dronyDatabase.findNetworkById(networkHash);
            if (network != null) {
                String newProxyMode = network.proxyType;
                if (newProxyMode != null) {
                    if (newProxyMode.equalsIgnoreCase("none")) {
                        this.proxyType = getString(R.string.type_none);
                        statusText = this.proxyType;
                    } else if (newProxyMode.equalsIgnoreCase("manual")) {
                        this.proxyType = getString(R.string.type_manual);
                        ProxyEntry manualProxy = dronyDatabase.findManualProxy(networkHash);
                        this.proxyHost = manualProxy.host + ":" + manualProxy.port;
                        statusText = this.proxyType + " " + proxyHost;
                    } else if (newProxyMode.equalsIgnoreCase("script")) {
                        this.proxyType = getString(R.string.type_script);
                        this.proxyHost = network.psUrl;
                        statusText = this.proxyType + " " + proxyHost;
                    }
                }
            }
        }

        String channelId = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelId = createNotificationChannel();
        }

        NotificationCompat.Builder b = new NotificationCompat.Builder(getApplicationContext(), channelId);
        b.setTicker(getString(R.string.drony_activated_on) + networkLabel, null)
                .setContentTitle("Drony " + networkLabel)
                .setContentText(statusText)
                .setContentIntent(contentIntent)
                .setWhen(startTime)
                .setSmallIcon(notificationIcon)
                .addAction(R.drawable.ic_menu_close_clear_cancel, getString(R.string.stop), stopProxy)
                .addAction(R.drawable.ic_menu_play_clip, getString(R.string.vpn_mode), activateVPNMode);

        Notification notification = b.build();

        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle(b);
        // At start the expanded text is only the status line; events appear once the receiver
        // reposts.
        bigTextStyle.bigText(statusText);
        notification = bigTextStyle.build();

        // FLAG_NO_CLEAR keeps the notification from being swiped or cleared away.
        notification.flags = notification.flags | Notification.FLAG_NO_CLEAR;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // This priority applies only below Android 8; from Android 8 on, the channel's
            // importance governs instead.
            notification.priority = Notification.PRIORITY_MIN;
        }

        // Promotes the service to the foreground with the notification built above.
        startForeground(NOTIFICATION_ID, notification);
        DronyApplication.sendScreenView(this.getApplicationContext(), "startService");
    }


    /**
     * Creates the channel at high importance and lowers it to none before registering, so it is
     * registered with IMPORTANCE_NONE. Returns the ID that both notification builders need.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private String createNotificationChannel() {
        String channelId = "drony_service";
        String channelName = "Drony Background Service";
        NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
        notificationChannel.setLightColor(Color.BLUE);
        notificationChannel.setImportance(NotificationManager.IMPORTANCE_NONE);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager service = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        service.createNotificationChannel(notificationChannel);
        return channelId;
    }

}
