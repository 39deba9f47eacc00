/*
 * Android VPN service that builds a tun interface on a free private IPv4 address and hands its
 * descriptor to VpnController. A start command records the ports and a main-thread Handler, then a
 * worker thread runs runVpn, which picks the address, adds routes and DNS servers, establishes the
 * interface, optionally loads a saved DNS cache and starts the controller. Stop commands,
 * revocation and destruction all go through shutdown, which optionally saves the cache and stops
 * the controller.
 */
package org.zennorel.vpn.lib;

import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.widget.Toast;

import org.zennorel.vpn.lib.dns.DnsCache;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class manages the VPN lifecycle and data flow to/from this application's NIO sockets.
 */
public class ZennoRelVpnService extends VpnService implements Runnable {
    /**
     * Bound to the fileutils native library loaded in the static block below; runVpn calls it with
     * block 0 on the tun descriptor right after establish.
     */
    public static native void setBlocking(int fd, int block);
    private static String dnsCacheFileName = "dnsCache.dat";
    /**
     * When false, runVpn resets DnsCache with null instead of reading the file, and shutdown
     * writes nothing.
     */
    private static boolean cacheEnabled = false;
    private ParcelFileDescriptor vpnInterface = null;

    private int proxyPort;
    private int transportPort;
    /**
     * Created on the main thread in onStartCommand, so toasts posted from the worker thread run
     * there; while null, runVpn shows no error toasts.
     */
    private Handler handler = null;
    private VpnHost proxyListener;
    private DnsServerList dnsServerList;

    static {
        System.loadLibrary("fileutils");
    }
    private static Logger logger = Logger.getLogger(ZennoRelVpnService.class.getName());
    static
    {
        logger.setLevel(Level.FINEST);
    }

    public ZennoRelVpnService() {
        super();

    }
    public static String getNetworkAddress(String address) {
        String network = null;

        if (address.compareTo("10.0.0.1") == 0)
            network = "10.0.0.0";
        if (address.compareTo("172.16.0.1") == 0)
            network = "172.16.0.0";
        if (address.compareTo("192.168.0.1") == 0)
            network = "192.168.0.0";
        if (address.compareTo("169.254.1.1") == 0)
            network = "169.254.1.0";

        return network;
    }

    /**
     * Logs every address of every interface at fine level; enumeration failures are printed and
     * otherwise ignored.
     */
    private static void logInterfaceAddresses() {
        List<NetworkInterface> networkInterfaces = null;
        try {
            networkInterfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
        }catch (Exception ex)
        {
            ex.printStackTrace();
        }

        try {
            if (networkInterfaces != null && networkInterfaces.size()>0) {
                for (NetworkInterface intf : networkInterfaces) {
                    for (InterfaceAddress interfaceAddress : intf.getInterfaceAddresses())
                        logger.fine("interfaceAddress: " + interfaceAddress);
                }
            }
        }catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public static String findUnusedPrivateAddress() {
        List<String> availableAddresses = new ArrayList<String>();

        availableAddresses.add("10.0.0.1");
        availableAddresses.add("172.16.0.1");
        availableAddresses.add("192.168.0.1");
        availableAddresses.add("169.254.1.1");

        List<NetworkInterface> networkInterfaces;
        try {
            networkInterfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
        }
        catch (SocketException e) {
            return null;
        }

        for (NetworkInterface intf : networkInterfaces) {
            List<InetAddress> addresses = Collections.list(intf.getInetAddresses());

            for (InetAddress a : addresses) {
                String address = a.getHostAddress();

                if (a instanceof Inet4Address) {
                    if (address.startsWith("10.")) {
                        availableAddresses.remove("10.0.0.1");
                    } else if ((address.length() >= 6 && address.substring(0, 6).compareTo("172.16") >= 0) &&
                            (address.substring(0, 6).compareTo("172.31") <= 0)) {
                        availableAddresses.remove("172.16.0.1");
                    } else if (address.startsWith("192.168")) {
                        availableAddresses.remove("192.168.0.1");
                    }
                }
            }
        }

        if (availableAddresses.size() > 0)
            return availableAddresses.get(0);
        else {
            //all possible are filtered
            return null;
        }
    }


    private void runVpn() {

        // Build the VPN with English as default locale, restored at the end
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("en"));

        String vpnAddress = findUnusedPrivateAddress();
        String network = getNetworkAddress(vpnAddress);
        int prefix = getPrefixLength(vpnAddress);
        Builder builder = new Builder();

        builder.setSession("ZennoRelVpn local");
        builder.addAddress(vpnAddress, prefix);
        logger.fine("addAddress : " + vpnAddress + "/" + prefix);

        // The default route sends all IPv4 traffic into the tun interface; the second adds the
        // chosen private range.
        builder.addRoute("0.0.0.0", 0);
        builder.addRoute(network, prefix);
        logger.fine("addRoute : " + network + "/" + prefix);

        logInterfaceAddresses();

        // On API 21 and up; a server the builder rejects is printed and skipped without stopping
        // the rest.
        if (Build.VERSION.SDK_INT >= 21) {
            ArrayList<String> lDnsServers = SystemUtils.getDnsServers(getApplicationContext());
            if (lDnsServers != null && lDnsServers.size() > 0) {
                for (String lDns : lDnsServers) {
                    if (lDns != null && lDns.trim().length() > 0) {
                        try {
                            logger.fine("addDnsServer add to vpn: " + lDns);
                            builder.addDnsServer(lDns);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        }

        try {
            try {
                // establish returns null when the app has not been prepared for VPN use, handled
                // by the else branch below.
                vpnInterface = builder.establish();
                if (vpnInterface != null) {
                    setBlocking(vpnInterface.getFd(), 0);
                    if (cacheEnabled) {
                        //cache
                        LinkedHashMap<String, String> lDnsMap = new LinkedHashMap<String, String>(1024);
                        FileInputStream lDnsCache = null;
                        try {
                            lDnsCache = openFileInput(dnsCacheFileName);
                            InputStreamReader inputStreamReader = new InputStreamReader(lDnsCache);
                            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                            // Lines are read as name:value; the loop stops at end of file or once
                            // the map holds more than 1024 entries, so at most 1025 are loaded.
                            while (true) {
                                String line = bufferedReader.readLine();
                                if (line != null) {
                                    String[] lPair = line.split(":");
                                    // Values with a further colon, such as an IPv6 address, split
                                    // into more than two parts and are skipped, as are the empty
                                    // lines left by the "\n\r" ending shutdown writes, since
                                    // readLine ends one line at \n and another at \r.
                                    if (lPair != null && lPair.length == 2 && lPair[0].length() > 0 && lPair[1].length() > 0) {
                                        //try to insert
                                        lDnsMap.remove(lPair[0]);
                                        // Removing first moves a repeated name to the end of
                                        // insertion order, so the last line for a name wins and
                                        // counts as newest.
                                        lDnsMap.put(lPair[0], lPair[1]);
                                    }
                                }
                                if (line == null || lDnsMap.size() > 1024) {
                                    break;
                                }
                            }
                            if (lDnsMap.size() > 0)
                                DnsCache.setEntries(lDnsMap);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        } finally {
                            if (lDnsCache != null)
                                try {
                                    lDnsCache.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                        }
                    } else {
                        DnsCache.setEntries(null);
                    }

                    // On success the method returns with the interface left open for the
                    // controller; on false it posts a toast and falls through to close the
                    // interface below.
                    if (VpnController.getInstance().start(this, vpnInterface, true, proxyPort, transportPort, "127.0.0.1", proxyListener, dnsServerList))
                        return;

                    if (handler != null)
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(ZennoRelVpnService.this, "Cannot create selector", Toast.LENGTH_LONG).show();
                            }
                        });
                } else {
                    if (handler != null)
                        handler.post(new Runnable() {
                            public void run() {
                                Toast.makeText(ZennoRelVpnService.this, "Cannot establish VPN (app not prepared)", Toast.LENGTH_LONG).show();
                                Toast.makeText(ZennoRelVpnService.this, "Restart device to make Drony vpn work", Toast.LENGTH_LONG).show();
                            }
                        });
                    return;
                }
            } catch (IllegalStateException e) {
                if (handler != null)
                    handler.post(new ErrorToastTask(e));
                return;
            }
            try {
                // Controller did not start, release the interface
                if (vpnInterface != null)
                    vpnInterface.close();
            } catch (Exception e) {
            }
        } finally {
            //reset back current locale
            Locale.setDefault(locale);
        }

    }

    @Override
    public void onDestroy() {
        shutdown();

        super.onDestroy();
    }
    @Override
    public void onRevoke() {
        shutdown();
        stopSelf();

        super.onRevoke();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent comes from the system restarting this sticky service; it is treated as a
        // start command with default ports.
        if (intent == null) {
            Toast.makeText(ZennoRelVpnService.this, "Service restarted", Toast.LENGTH_SHORT).show();
            intent = new Intent();
            intent.putExtra("VPNCMD", 1);
        }

        if (intent != null) {
            // -1 when VPNCMD is absent; 0 stops, 1 starts, and any other value only reaches the
            // default return below.
            int command = intent.getIntExtra("VPNCMD", -1);
            switch (command) {
                case 0:
                    shutdown();
                    stopSelf();

                    break;

                case 1:
                    handler = new Handler();
                    // Defaults 8020 and 8019 apply whenever the extras are absent, including after
                    // a sticky restart.
                    proxyPort = intent.getIntExtra("VPNPROXYPORT", 8020);
                    transportPort = intent.getIntExtra("VPNPROXYTRANSPORT", 8019);
                    // runVpn runs on the new thread, keeping interface setup off the main thread
                    // that delivers this call.
                    new VpnThread(this).start();

                    return START_STICKY;

            }
        }

        super.onStartCommand(intent, flags, startId);
        return START_STICKY_COMPATIBILITY;
    }

    /**
     * Named thread that runs this service as its Runnable. Its constructor executes on the
     * caller's thread, so the Handler it creates replaces the field with one bound to that thread,
     * not to the new one.
     */
    class VpnThread extends Thread {
        public VpnThread(Runnable runnable) {
            super(runnable, "ZennoRelVpn local");
            handler = new Handler();
        }
    }

    @Override
    public void run() {
        runVpn();
    }

    // Setters

    public void setProxyListener(VpnHost proxyListener) {
        // Read by runVpn and passed unchanged to VpnController.start; set it before the start
        // command for it to take effect.
        this.proxyListener = proxyListener;
    }

    public void setDnsServerList(DnsServerList dnsServerList) {
        this.dnsServerList = dnsServerList;
    }

    // Prefix length of the private network the given VPN address belongs to
    public static int getPrefixLength(String mAddress) {
        // Prefix length is the bits set to 1
        int length = 0;

        if (mAddress.compareTo("10.0.0.1") == 0)
            length = 8;
        if (mAddress.compareTo("172.16.0.1") == 0)
            length = 12;
        if (mAddress.compareTo("192.168.0.1") == 0)
            length = 16;
        if (mAddress.compareTo("169.254.1.1") == 0)
            length = 24;


        return length;
    }

    /**
     * Writes each DnsCache entry with a non-null value as name, colon, value and "\n\r", then
     * stops the controller whether or not caching is on or the write failed.
     */
    protected void shutdown() {
        if (cacheEnabled) {
            LinkedHashMap<String, String> lDnsMap = DnsCache.getEntries();
            FileOutputStream lDnsCache = null;
            try {
                if (lDnsMap != null && lDnsMap.size() > 0) {
                    // Mode 0 is private overwrite, so the file holds only the current entries; a
                    // null or empty map leaves any older file untouched.
                    lDnsCache = openFileOutput(dnsCacheFileName, 0);
                    for (String lKey : lDnsMap.keySet()) {
                        String lValue = lDnsMap.get(lKey);
                        if (lValue != null)
                            lDnsCache.write((lKey + ":" + lValue + "\n\r").getBytes());
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (lDnsCache != null)
                    try {
                        lDnsCache.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
            }
        }
        VpnController.getInstance().stop();
    }



    /**
     * Posted to the handler with the IllegalStateException caught in runVpn; prints the trace and
     * shows the message, cut to 64 characters, after the cannot_establish_VPN text.
     */
    class ErrorToastTask implements Runnable {
        final IllegalStateException e;

        ErrorToastTask(IllegalStateException e) {
            this.e = e;
        }

        public void run() {
            String msg = e.getMessage() != null? e.getMessage(): "";
            if (msg.length() > 64)
                msg = msg.substring(0, 64);

            e.printStackTrace();

            Toast.makeText(ZennoRelVpnService.this, getString(ResourceIds.cannot_establish_VPN) + msg + ")", Toast.LENGTH_LONG).show();
            if (msg != null && msg.equalsIgnoreCase("app not prepared"))
                Toast.makeText(ZennoRelVpnService.this, "Restart device to make vpn work", Toast.LENGTH_LONG).show();
        }
    }

    protected void stopService() {
        this.stopSelf();
    }

}
