// Stand-in for the phone's DNS resolver: a Robolectric shadow of DnsResolver.query, which needs the
// device's resolver socket. It resolves through the JVM (the hosts file that the build sets) and
// answers on the given executor.
package stubs.device;

import android.net.DnsResolver;
import android.net.Network;
import android.os.CancellationSignal;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(DnsResolver.class)
public class ShadowDnsResolver {
    @Implementation
    protected void query(Network network, String domain, int nsType, int flags, Executor executor,
                         CancellationSignal cancellationSignal, DnsResolver.Callback<? super List<InetAddress>> callback) {
        executor.execute(() -> {
            try {
                List<InetAddress> answer = new ArrayList<>();
                for (InetAddress address : InetAddress.getAllByName(domain)) {
                    if ((address instanceof Inet4Address) == (nsType == DnsResolver.TYPE_A)) answer.add(address);
                }
                callback.onAnswer(answer, 0);
            } catch (UnknownHostException error) {
                callback.onError(new DnsResolver.DnsException(DnsResolver.ERROR_PARSE, error));
            }
        });
    }
}
