// Stand-in for the sing-box libbox core (gomobile binding): what the core asks of the platform.
package io.nekohasekai.libbox;

public interface PlatformInterface {
    void autoDetectInterfaceControl(int fd);
    void clearDNSCache();
    void closeDefaultInterfaceMonitor(InterfaceUpdateListener listener);
    ConnectionOwner findConnectionOwner(int ipProtocol, String sourceAddress, int sourcePort, String destinationAddress, int destinationPort) throws Exception;
    NetworkInterfaceIterator getInterfaces() throws Exception;
    boolean includeAllNetworks();
    LocalDNSTransport localDNSTransport();
    int openTun(TunOptions options) throws Exception;
    WIFIState readWIFIState();
    void sendNotification(Notification notification);
    void startDefaultInterfaceMonitor(InterfaceUpdateListener listener);
    StringIterator systemCertificates();
    boolean underNetworkExtension();
    boolean usePlatformAutoDetectInterfaceControl();
    boolean useProcFS();
}
