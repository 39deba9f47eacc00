// Stand-in for VpnService.Builder's address, route and DNS calls (the platform parses them with
// libcore calls a JVM lacks; the stand-in TUN takes any) and for establish(), which asks the system
// to open a TUN device: with the user's VPN consent given (VpnService.prepare() returns null) it
// opens a TunDevice, else it returns null as the system does for an app that is not prepared.
package tunhost;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.IOException;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    @RealObject
    private VpnService.Builder builder;

    /**
     * Ignores its arguments without checks; Android throws IllegalArgumentException for a bad
     * address or prefix.
     */
    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) {
            return null;
        }
        return TunDevice.open().appEnd();
    }
}
