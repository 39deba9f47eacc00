/*
 * Static helpers for the VPN library: a native ABI query, copying and reading app assets, writing
 * a string to a file, and finding DNS server addresses. Each I/O helper catches its own
 * exceptions, prints the stack trace and returns a fallback value instead of throwing. DNS
 * discovery collects Wi-Fi link servers and system-property servers separately, then returns one
 * of the two lists.
 */
package org.zennorel.vpn.lib;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public class SystemUtils {
    /**
     * Gates the debug log calls only; the error log about missing properties is written
     * regardless.
     */
    private static boolean debugEnabled = false;
    private static String TAG = "SystemUtils";

    static {
        // Runs once at class load; if the native library cannot be loaded the class fails to
        // initialise, and then none of its methods can be used, the pure Java ones included.
        System.loadLibrary("systemutils");
    }
    public static native String getabi();

    public static String getAbi() {
        return getabi();
    }

    /**
     * Streams the asset in 8 KB chunks to the target path and returns that path, or null on any
     * failure; an existing file at the path is overwritten.
     */
    public static String copyAsset(Context context, String lAssetFileName, String toFileName) {
        String lRet = toFileName;

        try (InputStream inputStream = context.getAssets().open(lAssetFileName);
             FileOutputStream out = new FileOutputStream(toFileName)) {
            byte buf[] = new byte[8192];
            int len;
            while((len=inputStream.read(buf))!=-1){
                out.write(buf, 0, len);
            }
        } catch (Exception ex) {
            lRet = null;
            ex.printStackTrace();
        }

        return lRet;
    }

    /**
     * Decodes the whole asset as UTF-8; on failure the still-empty builder yields "", so a caller
     * cannot tell a missing asset from an empty one.
     */
    public static String readAsset(Context context, String lAssetFileName) {
        StringBuilder lContent = new StringBuilder();

        try (InputStream inputStream = context.getAssets().open(lAssetFileName)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte buf[] = new byte[8 * 1024];
            int len;
            while((len=inputStream.read(buf))!=-1){
                out.write(buf, 0, len);
            }
            String content = new String(out.toByteArray(), "UTF-8");
            out.close();
            return content;
        } catch (Exception ex) {
            ex.printStackTrace();


        }

        return lContent.toString();
    }

    public static void writeStringToFile(String lContent, File lFilePath) {
        try (FileOutputStream out = new FileOutputStream(lFilePath)) {
            // getBytes() uses the platform default charset, unlike the fixed UTF-8 in readAsset.
            out.write(lContent.getBytes());
        } catch (Exception ex) {
            ex.printStackTrace();


        }
    }

    /**
     * Returns a list that is never null: the servers of every available Wi-Fi network if any were
     * found, otherwise the distinct non-empty values of net.dns1 to net.dns4. Wi-Fi entries are
     * not deduplicated, and a failure in either step only leaves that list shorter.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static ArrayList<String> getDnsServers(Context context) {
        ArrayList<String> dns = new ArrayList<String>();
        ArrayList<String> propertyDns = new ArrayList<String>();

        //try wifi if available
        try {
            ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivity != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Network[] networks = connectivity.getAllNetworks();
                    for (Network network : networks) {
                        NetworkInfo networkInfo = connectivity.getNetworkInfo(network);
                        // Only Wi-Fi networks reporting themselves available contribute; mobile
                        // and other network types are passed over.
                        if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI && networkInfo.isAvailable()) {
                            LinkProperties connection = connectivity.getLinkProperties(network);
                            if (connection != null) {
                                List<InetAddress> servers = connection.getDnsServers();
                                for (InetAddress address : servers) {
                                    if (debugEnabled)
                                        Log.d(TAG, "getDnsServers from wifi:" + address.getHostAddress());
                                    dns.add(address.getHostAddress());
                                }
                            }
                        }
                    }
                } else {
                    NetworkInfo[] networkInfos = connectivity.getAllNetworkInfo();
                    for (NetworkInfo networkInfo : networkInfos) {
                        if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI && networkInfo.isAvailable()) {
                        }
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // android.os.SystemProperties is not in the public SDK, so it is reached by
            // reflection; if lookup or invoke fails, whatever was collected so far is kept.
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            String[] props = {"net.dns1", "net.dns2", "net.dns3", "net.dns4"};

            for (String prop : props) {
                String v = (String) get.invoke(null, prop);
                if (v != null && !"".equals(v) && !propertyDns.contains(v)) {
                    propertyDns.add(v);
                }
            }
            if (propertyDns.size() == 0) {
                Log.e(TAG, "No local dns servers for net.dnsx system properties");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (dns.size() > 0) {
            if (debugEnabled)
                Log.d(TAG, "getDnsServers from wifi");
            // log which dns from netProperties is not used
            for (String lItem : propertyDns) {
                if (debugEnabled)
                    Log.d(TAG, "getDnsServers from android.os.SystemProperties (NOT used): " + lItem);
            }
        } else {
            // The property list itself is returned, possibly empty.
            dns = propertyDns;
            if (debugEnabled)
                Log.d(TAG, "getDnsServers from android.os.SystemProperties");
        }

        return dns;
    }
}
