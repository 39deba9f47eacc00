/*
 * Maps a local socket to the app that owns it and returns a ConnectionInfo with package name,
 * label, version, addresses and uid. On Android Q and later it asks ConnectivityManager for the
 * owner uid. On older releases it scans the /proc/self/net tables, IPv6 first, matches rows by
 * local port with a regex and reads the uid column. A uid becomes names through PackageManager or,
 * when it has no package, through getUidName or getNameForUid with a "nopkg." prefix. Rows owned
 * by this app's own uid are passed over while another match exists, and resolveTcp also records
 * its result in ConnectionTracker by local port.
 */
package org.zennorel.vpn.lib;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.system.OsConstants;
import android.util.Log;

import androidx.annotation.RequiresApi;

import org.zennorel.vpn.lib.connections.ConnectionTracker;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ClientResolver {
    static {
        // Runs at class load, so the native getUidName below is bound before any lookup uses it.
        System.loadLibrary("processutils");
    }

    private static boolean debug = false;
    private static String tag = ClientResolver.class.getSimpleName();

    private Context context;
    private PackageManager pm;
    /**
     * -1 means not fetched yet; if myUid throws, it stays -1 and the next call tries again. It is
     * static, so all instances share it.
     */
    private static int cachedUid = -1;

    private int getOwnUid(){
        if(cachedUid==-1){
            try {
                cachedUid = android.os.Process.myUid();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return cachedUid;
    }



    /**
     * Stored as the protocol text of every ConnectionInfo built here, including those from
     * resolveUdp and from the Q path.
     */
    public static String protocol = "tcp";
    /**
     * Groups 1 and 2 are the local address and port, 3 and 4 the remote address and port, and 5
     * the state, all hex. Group 6 is the uid column, which is parsed as decimal. Between the state
     * and the uid the pattern skips the queue, timer and retransmit fields. Each IPv6 address has
     * 32 hex digits, and CASE_INSENSITIVE lets lowercase hex match too.
     */
    private static Pattern tcp6Pattern = Pattern.compile("\\s+\\d+:\\s([0-9A-F]{32}):([0-9A-F]{4})\\s([0-9A-F]{32}):([0-9A-F]{4})\\s([0-9A-F]{2})\\s[0-9A-F]{8}:[0-9A-F]{8}\\s[0-9A-F]{2}:[0-9A-F]{8}\\s[0-9A-F]{8}\\s+([0-9A-F]+)", Pattern.UNIX_LINES | Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * Same layout as tcp6Pattern, with 8 hex digits per IPv4 address.
     */
    private static Pattern tcpPattern = Pattern.compile("\\s+\\d+:\\s([0-9A-F]{8}):([0-9A-F]{4})\\s([0-9A-F]{8}):([0-9A-F]{4})\\s([0-9A-F]{2})\\s[0-9A-F]{8}:[0-9A-F]{8}\\s[0-9A-F]{2}:[0-9A-F]{8}\\s[0-9A-F]{8}\\s+([0-9A-F]+)", Pattern.UNIX_LINES | Pattern.CASE_INSENSITIVE | Pattern.DOTALL);


    public ClientResolver(Context context){
        this.context = context;
        pm = context.getPackageManager();

    }



    /**
     * Unlike resolveTcp, the result is not put in ConnectionTracker, and the /proc fallback uses
     * only the local port and hostname.
     */
    public ConnectionInfo resolveUdp(String localAddress, int localPort, String remoteAddress, String remoteHostname, int remotePort) {
        if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.Q){
            return queryConnectionOwnerQ(localAddress, localPort, remoteAddress, remotePort, remoteHostname, OsConstants.IPPROTO_UDP);
        } else {
            return  resolveFromProcNet(localPort, remoteHostname, "/proc/self/net/udp", "/proc/self/net/udp6");
        }
    }


    /**
     * The parameter isIpv4 selects the wanted family, and the local addressIsIpv4 is the address's
     * actual family. Returns the first non-loopback match, upper-cased. For IPv6, link-local fe80
     * addresses are skipped and any %zone suffix is dropped. Returns "" when nothing matches.
     */
    public static String getLocalAddress(boolean isIpv4) throws SocketException{
        for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress addr : Collections.list(intf.getInetAddresses())) {
                if (!addr.isLoopbackAddress()) {
                    String sAddr = addr.getHostAddress().toUpperCase();
                    boolean addressIsIpv4 = addr instanceof Inet4Address;
                    if(isIpv4){
                        if(addressIsIpv4) return sAddr;
                    }else{
                        if (!addressIsIpv4) {
                            if(!sAddr.startsWith("fe80") && !sAddr.startsWith("FE80")){
                                int delim = sAddr.indexOf('%'); // drop the IPv6 zone index
                                return delim < 0 ? sAddr : sAddr.substring(0, delim);
                            }

                        }
                    }
                }
            }
        }
        return "";

    }


    /**
     * Scans one /proc net table for a row whose local port equals localPort and returns its owner.
     * Lines are first filtered by a substring test on the unpadded hex port; the regex and an
     * exact port compare then decide. For example, port 80 gives hex "50", which also hits
     * addresses and other ports, but only rows whose local port field parses to 80 pass. The file
     * is read at most twice, the second time only when the first read found nothing, and any
     * exception returns null at once.
     */
    private ConnectionInfo parseProcNet(int localPort,  String hostname, String strPath, Pattern pattern) {
        int trycnt=0;
        List<String> foundPorts = null;
        FileReader fr = null;
        BufferedReader br = null;
        Matcher m;
        ConnectionInfo conInfo = null;

        while(trycnt<2) {
            trycnt++;
            try {

                // the interface addresses are looked up but not used
                getLocalAddress(true);
                // A SocketException from these lookups also ends in the catch below and returns
                // null.
                getLocalAddress(false).length();

                String hexPort = Integer.toHexString(localPort);

                File file = new File(strPath);
                fr = new FileReader(file);
                br = new BufferedReader(fr);
                foundPorts = new ArrayList<>();
                while (true) {
                    final String s = br.readLine();
                    if (s == null) {
                        break;
                    }
                    // Both sides are upper-cased because toHexString gives lowercase while the
                    // table text may use either case.
                    if (s.toUpperCase().contains(hexPort.toUpperCase())){
                        foundPorts.add(s);
                    }
                }
                try {
                    br.close();
                    fr.close();

                } catch (Exception e) {
                    e.printStackTrace();
                }
                if(foundPorts.size()>0){
                    if (debug){
                        for (String fline : foundPorts) {
                            Log.d(tag, "cotent for ip4 : \n" + fline);
                            Log.d(tag, String.format("cotent for %s: %s", strPath, fline));
                        }
                    }

                    for (int i=0; i< foundPorts.size(); i++) {
                        m = pattern.matcher(foundPorts.get(i));
                        while(m.find()){

                            String localIp = m.group(1);
                            String localPortHex = m.group(2);
                            String hostIp = m.group(3);
                            String hostPortHex = m.group(4);
                            String st = m.group(5);
                            // The uid column is decimal, while the other fields are hex.
                            int uid = Integer.valueOf(m.group(6));
                            int iHostPort = Integer.valueOf(hostPortHex, 16);
                            int localPortInFile = Integer.valueOf(localPortHex, 16);
                            int cState = Integer.valueOf(st, 16);
                            if (debug) {
                                Log.d(tag, String.format("parsing %s line for data: %s %s %d", strPath, localIp, localPortInFile, uid));
                            }
                            if (localPortInFile == localPort) {
                                String[] packageNames = pm.getPackagesForUid(uid);

                                if(packageNames!=null) {
                                    // A shared uid can map to several packages; only the first is
                                    // used.
                                    String packageName = packageNames[0];
                                    PackageInfo pif = pm.getPackageInfo(packageName, 0);
                                    String versionTag = pif.versionName;
                                    String name = pif.applicationInfo.loadLabel(pm).toString();

                                    String namespaces[]    = {packageName};
                                    String labels[]    = {name};
                                    String versions[] = {versionTag};
                                    conInfo = new ConnectionInfo(
                                            namespaces,
                                            labels,
                                            versions,
                                            protocol, cState,
                                            localIp, localPortInFile,
                                            hostIp, iHostPort,
                                            hostname, uid);
                                }else{

                                    String uidNames[]    = new String[1];
                                    // On a true result the name is read from uidNames[0]; on
                                    // false, conInfo keeps whatever an earlier row set.
                                    if(getUidName(uid,uidNames)){
                                        String namespaces[]    = {"nopkg." + uidNames[0]};
                                        String labels[]    = {uidNames[0]};
                                        String versions[] = {""};
                                        conInfo = new ConnectionInfo(
                                                namespaces,
                                                labels,
                                                versions,
                                                protocol, cState,
                                                localIp, localPortInFile,
                                                hostIp, iHostPort,
                                                hostname, uid);

                                    }
                                }

                                if(debug && conInfo!=null) Log.d(tag, String.format("namespace:%s hostname:%s address:%s port:%d", conInfo.getNamespace(), conInfo.getRemoteHostname(), conInfo.getRemoteAddress(), conInfo.getRemotePort()));
                                // A row owned by this app is skipped but stays in conInfo, so it
                                // is returned at the end only when no other app matches.
                                if(conInfo!= null && conInfo.getId()!= getOwnUid()){
                                    return conInfo;
                                }else{
                                    continue;
                                }
                            }
                        }
                    }
                }

                // conInfo can only be set here when every match belonged to this app; it is then
                // returned without a second read.
                if (conInfo != null) { //connection found, we can stop retring
                    return conInfo;
                }

            } catch (Exception e) {
                Log.e(tag, "parsing client data error : " + e.getMessage());
                if(br!=null) {
                    try {
                        br.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
                if(debug) Log.d(tag, "No data for " + hostname + ":" + localPort + " hex port: " + Integer.toHexString(localPort));
                return null;
            }
        }
        if(debug) Log.d(tag, String.format("No data for %s %s %d %s", strPath, hostname, localPort, Integer.toHexString(localPort)));
        return null;
    }

    public ConnectionInfo resolveFromProcNet(int localPort,  String hostname, String ip4file, String ip6file){
        try {
            // Order of preference: an IPv6 match from another app, then any IPv4 match, then the
            // IPv6 match even if it is this app's own. Returns null when both tables give nothing.
            ConnectionInfo conInfo = parseProcNet(localPort, hostname, ip6file, tcp6Pattern);
            if(conInfo!= null && conInfo.getId()!= getOwnUid()){
                return conInfo;
            }else{
                ConnectionInfo ipConInfo = parseProcNet(localPort, hostname, ip4file,tcpPattern);
                if(ipConInfo!=null) return ipConInfo;
                else if(conInfo!= null) return conInfo;
            }

            if (debug) Log.d(tag, String.format("No data for %s %s %s %d %s", ip4file, ip6file, hostname, localPort, Integer.toHexString(localPort)));
            return null;

        } catch (Exception e) {
            Log.e(tag, "parsing client data error : " + e.getMessage());
            if(debug) Log.d(tag, "No data for " + hostname + ":" + localPort + " hex port: " + Integer.toHexString(localPort));
            return null;
        }
    }

    public ConnectionInfo resolveTcp(String localAddress, int localPort, String remoteAddress, String remoteHostname, int remotePort) {
        ConnectionInfo connection= null;
        if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.Q){
            connection = queryConnectionOwnerQ(localAddress, localPort, remoteAddress, remotePort, remoteHostname, OsConstants.IPPROTO_TCP);
        }else{
            connection = resolveFromProcNet(localPort, remoteHostname, "/proc/self/net/tcp", "/proc/self/net/tcp6");
        }

        // The result is stored even when it is null, keyed by the local port.
        ConnectionTracker.getInstance().put(localPort, connection);

        return connection;
    }

    @RequiresApi(Build.VERSION_CODES.Q)
    public ConnectionInfo queryConnectionOwnerQ(String localAddress, int localPort, String remoteAddress, int remotePort, String remoteHostname, int protocol) {
        if(debug)Log.d(tag, String.format("trying to get uid for %s %d %s %d", localAddress, localPort, remoteAddress, remotePort));
        try {
            // InetSocketAddress tries to resolve the string it is given, and getHostString later
            // returns that string as passed.
            InetSocketAddress remote = new InetSocketAddress(remoteAddress, remotePort);
            InetSocketAddress local = new InetSocketAddress(localAddress, localPort);
            ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            int uid = cm.getConnectionOwnerUid(protocol, local, remote);
            ConnectionInfo connection = null;
            if(uid!=-1) {
                String[] packageNames = pm.getPackagesForUid(uid);
                if (packageNames != null) {
                    String packageName = packageNames[0];
                    PackageInfo pif = pm.getPackageInfo(packageName, 0);
                    String versionTag = pif.versionName;
                    String label = pif.applicationInfo.loadLabel(pm).toString();

                    String namespaces[] = {packageName};
                    String labels[] = {label};
                    String versions[] = {versionTag};
                    connection = new ConnectionInfo(
                            namespaces,
                            labels,
                            versions,
                            this.protocol, 0,
                            local.getHostString(), localPort,
                            remote.getHostString(), remotePort,
                            remoteHostname, uid);
                }else{
                    // For a uid with no package, the name comes from PackageManager and gets
                    // the same "nopkg." prefix as the /proc path.
                    String uidName = pm.getNameForUid(uid);
                    String namespaces[]    = {"nopkg." + uidName};
                    String labels[]    = {uidName};
                    String versions[] = {""};
                    connection = new ConnectionInfo(
                            namespaces,
                            labels,
                            versions,
                            this.protocol, 0,
                            local.getHostString(), localPort,
                            remote.getHostString(), remotePort,
                            remoteHostname, uid);
                }
                if(debug) Log.d(tag, String.format("namespace:%s hostname:%s address:%s port:%d", connection.getNamespace(), connection.getRemoteHostname(), connection.getRemoteAddress(), connection.getRemotePort()));
                return connection;
            }else{
                if (debug) Log.d(tag, String.format("have invalid uid for %s %d %s %d", localAddress, localPort, remoteAddress, remotePort));
            }
        } catch (Exception e) {
            Log.e(ClientResolver.tag , "error getting android 10 getClientDescriptionBySocketQ: " + e.getMessage());
        }
        return null;
    }

    /**
     * Implemented in the processutils library loaded above; callers read the name from uidname[0]
     * only after a true result.
     */
    public static native boolean getUidName(int uid, String[] uidname);


}
