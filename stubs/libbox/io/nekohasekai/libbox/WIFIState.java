// Stand-in for the sing-box libbox core (gomobile binding): a Wi-Fi network's SSID and BSSID.
package io.nekohasekai.libbox;

public final class WIFIState {
    public final String ssid;
    public final String bssid;

    public WIFIState(String ssid, String bssid) {
        this.ssid = ssid;
        this.bssid = bssid;
    }
}
