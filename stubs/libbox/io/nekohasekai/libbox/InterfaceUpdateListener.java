// Stand-in for the sing-box libbox core (gomobile binding): told of the default interface by the platform's monitor.
package io.nekohasekai.libbox;

public interface InterfaceUpdateListener {
    void updateDefaultInterface(String interfaceName, int interfaceIndex, boolean isExpensive, boolean isConstrained);
}
