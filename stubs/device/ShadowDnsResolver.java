// Stand-in for the phone's DNS resolver: a Robolectric shadow of DnsResolver.query and rawQuery,
// which need the device's resolver socket. It resolves through the JVM (the hosts file that the
// build sets) and answers on the given executor; rawQuery answers with a DNS response message.
package stubs.device;

import android.net.DnsResolver;
import android.net.Network;
import android.os.CancellationSignal;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(DnsResolver.class)
public class ShadowDnsResolver {
    /**
     * The network, flags and cancellationSignal arguments are ignored here, whereas DnsResolver
     * sends the query on the given network and gives no callback once the signal is cancelled.
     */
    @Implementation
    protected void query(Network network, String domain, int nsType, int flags, Executor executor,
                         CancellationSignal cancellationSignal, DnsResolver.Callback<? super List<InetAddress>> callback) {
        executor.execute(() -> {
            try {
                callback.onAnswer(resolve(domain, nsType), 0);
            } catch (UnknownHostException error) {
                callback.onError(new DnsResolver.DnsException(DnsResolver.ERROR_PARSE, error));
            }
        });
    }

    @Implementation
    protected void rawQuery(Network network, byte[] query, int flags, Executor executor,
                            CancellationSignal cancellationSignal, DnsResolver.Callback<? super byte[]> callback) {
        executor.execute(() -> {
            ByteBuffer in = ByteBuffer.wrap(query);
            short id = in.getShort();
            in.position(12);
            StringBuilder name = new StringBuilder();
            for (int length = in.get(); length > 0; length = in.get()) {
                byte[] label = new byte[length];
                in.get(label);
                if (name.length() > 0) name.append('.');
                name.append(new String(label, StandardCharsets.US_ASCII));
            }
            int type = in.getShort();
            int questionEnd = in.position() + 2;
            List<InetAddress> answer = new ArrayList<>();
            int rcode = 0;
            try {
                answer = resolve(name.toString(), type);
            } catch (UnknownHostException error) {
                rcode = 3;
            }
            ByteBuffer out = ByteBuffer.allocate(questionEnd + answer.size() * 28);
            out.putShort(id).putShort((short) (0x8180 | rcode)).putShort((short) 1).putShort((short) answer.size());
            out.putInt(0).put(query, 12, questionEnd - 12);
            for (InetAddress address : answer) {
                byte[] data = address.getAddress();
                // Every answer record gets a fixed TTL of 60 seconds, whereas DnsResolver passes
                // on the TTLs in the resolver's actual reply.
                out.putShort((short) 0xC00C).putShort((short) type).putShort((short) 1).putInt(60);
                out.putShort((short) data.length).put(data);
            }
            callback.onAnswer(Arrays.copyOf(out.array(), out.position()), rcode);
        });
    }

    /** The addresses of domain in the family of the DNS type (A or AAAA), resolved through the JVM. */
    private static List<InetAddress> resolve(String domain, int type) throws UnknownHostException {
        List<InetAddress> answer = new ArrayList<>();
        for (InetAddress address : InetAddress.getAllByName(domain)) {
            if ((address instanceof Inet4Address) == (type == DnsResolver.TYPE_A)) answer.add(address);
        }
        return answer;
    }
}
