// Stand-in for the sing-box libbox core (gomobile binding): the platform's DNS transport that the core asks.
package io.nekohasekai.libbox;

public interface LocalDNSTransport {
    void exchange(ExchangeContext ctx, byte[] message) throws Exception;
    void lookup(ExchangeContext ctx, String network, String domain) throws Exception;
    boolean raw();
}
