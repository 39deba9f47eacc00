// Stand-in for VpnService.protect(DatagramSocket) and protect(int), which the platform answers
// through libcore calls a JVM lacks. No route leads into the stand-in TUN, so every socket is
// outside the tunnel already: true, as for protect(Socket) in Robolectric's shadow.
package tunhost;

import android.net.VpnService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

import java.net.DatagramSocket;

@Implements(VpnService.class)
public class ShadowTunVpnService extends ShadowVpnService {
    @Implementation
    protected boolean protect(DatagramSocket socket) {
        return true;
    }

    @Implementation
    protected boolean protect(int socket) {
        return true;
    }
}
