// Stand-in for ConnectivityManager.getConnectionOwnerUid(), which the system answers from its own
// socket table for the VPN app: here the apps behind the stand-in TUN are played by a driver, which
// says the uid of each of its local ports; an unknown one gets Process.INVALID_UID as on Android.
package tunhost;

import android.net.ConnectivityManager;
import android.os.Process;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;

import java.net.InetSocketAddress;
import java.util.concurrent.ConcurrentHashMap;

@Implements(ConnectivityManager.class)
public class ShadowOwnerConnectivityManager extends ShadowConnectivityManager {
    private static final ConcurrentHashMap<Integer, Integer> owners = new ConcurrentHashMap<>();

    public static void setOwner(int localPort, int uid) {
        owners.put(localPort, uid);
    }

    @Implementation
    protected int getConnectionOwnerUid(int protocol, InetSocketAddress local, InetSocketAddress remote) {
        Integer uid = owners.get(local.getPort());
        return uid != null ? uid : Process.INVALID_UID;
    }
}
