// Stand-in for the sing-box libbox core (gomobile binding): the command server that runs the core's
// service. Starting a service checks the config, watches the default interface when the config asks
// for it and opens the tun through the platform; no traffic is carried.
package io.nekohasekai.libbox;

import org.json.JSONObject;

public final class CommandServer {
    private final CommandServerHandler handler;
    private final PlatformInterface platform;
    private boolean serviceRunning;
    private InterfaceUpdateListener monitor;
    private volatile String defaultInterface = "";
    private int tunFd = -1;

    public CommandServer(CommandServerHandler handler, PlatformInterface platform) {
        this.handler = handler;
        this.platform = platform;
    }

    /** The stand-in has no command socket; the service starts in startOrReloadService. */
    public void start() {
    }

    public void startOrReloadService(String content, OverrideOptions options) throws Exception {
        Libbox.checkConfig(content);
        if (serviceRunning) closeService();
        JSONObject config = new JSONObject(content);
        JSONObject route = config.optJSONObject("route");
        if (route != null && route.optBoolean("auto_detect_interface")) {
            monitor = (name, index, expensive, constrained) -> defaultInterface = name;
            platform.startDefaultInterfaceMonitor(monitor);
        }
        for (int index = 0; index < config.getJSONArray("inbounds").length(); index++) {
            JSONObject inbound = config.getJSONArray("inbounds").getJSONObject(index);
            if ("tun".equals(inbound.optString("type"))) tunFd = platform.openTun(new TunOptions(inbound));
        }
        serviceRunning = true;
        handler.writeDebugMessage("service started tun=" + tunFd + " interface=" + defaultInterface);
    }

    public void closeService() {
        if (monitor != null) platform.closeDefaultInterfaceMonitor(monitor);
        monitor = null;
        tunFd = -1;
        serviceRunning = false;
    }

    public void close() {
        closeService();
    }
}
