// Stand-in for the sing-box libbox core (gomobile binding): the platform's iterator over network interfaces.
package io.nekohasekai.libbox;

public interface NetworkInterfaceIterator {
    boolean hasNext();
    NetworkInterface next();
}
