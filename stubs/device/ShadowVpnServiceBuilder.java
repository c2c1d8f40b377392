// Stand-in for the phone's VPN interface: a Robolectric shadow of VpnService.Builder, which on the
// JVM can neither parse addresses nor establish a tun. It records what the app asks for and
// establishes a real ParcelFileDescriptor over a temporary file.
package stubs.device;

import android.net.IpPrefix;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    /** The builder that established the latest tun. */
    public static volatile ShadowVpnServiceBuilder last;

    @RealObject private VpnService.Builder builder;
    public String session;
    public int mtu;
    public final List<String> addresses = new ArrayList<>();
    public final List<String> routes = new ArrayList<>();
    public final List<String> excludedRoutes = new ArrayList<>();
    public final List<String> dnsServers = new ArrayList<>();
    public ParcelFileDescriptor tun;

    @Implementation protected VpnService.Builder setSession(String value) {
        session = value;
        return builder;
    }

    @Implementation protected VpnService.Builder setMtu(int value) {
        mtu = value;
        return builder;
    }

    /**
     * Any address or prefix length is accepted here. The platform builder throws
     * IllegalArgumentException for an invalid one.
     */
    @Implementation protected VpnService.Builder addAddress(String address, int prefixLength) {
        addresses.add(address + "/" + prefixLength);
        return builder;
    }

    @Implementation protected VpnService.Builder addRoute(String address, int prefixLength) {
        routes.add(address + "/" + prefixLength);
        return builder;
    }

    @Implementation protected VpnService.Builder excludeRoute(IpPrefix prefix) {
        excludedRoutes.add(prefix.toString());
        return builder;
    }

    @Implementation protected VpnService.Builder addDnsServer(String address) {
        dnsServers.add(address);
        return builder;
    }

    @Implementation protected ParcelFileDescriptor establish() throws IOException {
        File file = File.createTempFile("tun", ".dev");
        file.deleteOnExit();
        tun = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE);
        last = this;
        return tun;
    }
}
