// Stand-in for the sing-box libbox core (gomobile binding): what the core asks of the command server's owner.
package io.nekohasekai.libbox;

public interface CommandServerHandler {
    SystemProxyStatus getSystemProxyStatus();
    void serviceReload() throws Exception;
    void serviceStop();
    void setSystemProxyEnabled(boolean enabled);
    void writeDebugMessage(String message);
}
