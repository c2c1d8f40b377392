// Stand-in for the sing-box libbox core (gomobile binding): whether the platform's system proxy is there and on.
package io.nekohasekai.libbox;

public final class SystemProxyStatus {
    private boolean available;
    private boolean enabled;

    public void setAvailable(boolean value) {
        available = value;
    }

    public void setEnabled(boolean value) {
        enabled = value;
    }
}
