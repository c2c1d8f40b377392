// Stand-in for the sing-box libbox core (gomobile binding): one network interface as the platform describes it.
package io.nekohasekai.libbox;

public final class NetworkInterface {
    private String name;
    private int index;
    private int mtu;
    private int type;
    private int flags;
    private StringIterator addresses;
    private StringIterator dnsServer;
    private boolean metered;

    public void setName(String value) { name = value; }
    public void setIndex(int value) { index = value; }
    public void setMTU(int value) { mtu = value; }
    public void setType(int value) { type = value; }
    public void setFlags(int value) { flags = value; }
    public void setAddresses(StringIterator value) { addresses = value; }
    public void setDNSServer(StringIterator value) { dnsServer = value; }
    public void setMetered(boolean value) { metered = value; }
}
