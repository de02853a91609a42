// Stand-in for Android's VPN device: Robolectric shadows of android.net.VpnService, whose
// protect(int) always succeeds, and of its Builder, which keeps the tunnel's settings and hands
// out the read end of a closed pipe as the tunnel.
package stubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowVpnService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@Implements(VpnService.class)
public class ShadowVpnDevice extends ShadowVpnService {
    /**
     * True for any socket, where Android's protect returns false on failure.
     */
    @Implementation
    protected boolean protect(int socket) {
        return true;
    }

    @Implements(VpnService.Builder.class)
    public static class ShadowBuilder {
        @RealObject
        private VpnService.Builder builder;
        private final List<String> settings = new ArrayList<>();

        private VpnService.Builder keep(String setting) {
            settings.add(setting);
            return builder;
        }

        @Implementation
        protected VpnService.Builder addAddress(String address, int prefixLength) {
            return keep("address " + address + "/" + prefixLength);
        }

        @Implementation
        protected VpnService.Builder addRoute(String address, int prefixLength) {
            return keep("route " + address + "/" + prefixLength);
        }

        @Implementation
        protected VpnService.Builder addDnsServer(String address) {
            return keep("dns " + address);
        }

        @Implementation
        protected VpnService.Builder setSession(String session) {
            return keep("session " + session);
        }

        /**
         * Always returns a pipe with its write end closed, where Android gives a tun interface or
         * null if not prepared.
         */
        @Implementation
        protected ParcelFileDescriptor establish() throws IOException {
            Log.v("ShadowVpnDevice", "establish: " + settings);
            ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
            pipe[1].close();
            return pipe[0];
        }
    }
}
