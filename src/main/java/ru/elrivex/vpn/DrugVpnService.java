/*
 * Runs a VPN as an Android foreground service that hosts the libbox core and implements the
 * platform callbacks it asks for. A start command spawns a thread that reloads and refreshes the
 * saved profile, then tries candidate configs in order, each with a fresh CommandServer: it waits
 * for the core to call openTun, probes the internet through the tunnel and keeps the first
 * candidate that passes. Core callbacks protect sockets, resolve DNS over the underlying non-VPN
 * network and report interfaces and certificates. Stop, revoke and destroy reach stopVpn, which
 * swaps out the tunnel and server under the instance lock the start thread also uses.
 */
package ru.elrivex.vpn;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DnsResolver;
import android.net.IpPrefix;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.VpnService;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.system.OsConstants;
import android.util.Base64;
import android.util.Log;

import go.Seq;

import io.nekohasekai.libbox.CommandServer;
import io.nekohasekai.libbox.CommandServerHandler;
import io.nekohasekai.libbox.ConnectionOwner;
import io.nekohasekai.libbox.ExchangeContext;
import io.nekohasekai.libbox.Func;
import io.nekohasekai.libbox.InterfaceUpdateListener;
import io.nekohasekai.libbox.Libbox;
import io.nekohasekai.libbox.LocalDNSTransport;
import io.nekohasekai.libbox.NetworkInterface;
import io.nekohasekai.libbox.NetworkInterfaceIterator;
import io.nekohasekai.libbox.Notification;
import io.nekohasekai.libbox.OverrideOptions;
import io.nekohasekai.libbox.PlatformInterface;
import io.nekohasekai.libbox.RoutePrefix;
import io.nekohasekai.libbox.RoutePrefixIterator;
import io.nekohasekai.libbox.SetupOptions;
import io.nekohasekai.libbox.StringIterator;
import io.nekohasekai.libbox.SystemProxyStatus;
import io.nekohasekai.libbox.TunOptions;
import io.nekohasekai.libbox.WIFIState;

import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class DrugVpnService extends VpnService implements PlatformInterface, CommandServerHandler {
    private static final String TAG = "DrugVpnService";
    static final String ACTION_START = "ru.elrivex.vpn.START";
    static final String ACTION_STOP = "ru.elrivex.vpn.STOP";
    static final String ACTION_STATUS = "ru.elrivex.vpn.STATUS";
    private static final String CHANNEL = "drugvpn";
    private static final int NOTIFICATION_ID = 1001;
    /**
     * Static, so it is shared by every instance in the process and Libbox.setup runs at most once;
     * setupLibbox also uses this object as its lock.
     */
    private static final AtomicBoolean LIBBOX_READY = new AtomicBoolean(false);

    /**
     * Set only after a candidate has passed the connectivity probe, so onStartCommand treats a
     * half-started session as not running.
     */
    private volatile boolean running;
    /**
     * Written by openTun when the core establishes the interface and polled by waitForTun; both
     * teardown paths reset it so the next candidate waits for its own tunnel.
     */
    private volatile boolean tunOpened;
    /**
     * Starts true so startCancelled holds until onStartCommand clears it, and stopVpn sets it
     * before anything else so a start in progress notices at its next checkNotStopped.
     */
    private volatile boolean stopRequested = true;
    /**
     * Guards against two start threads at once; only the thread stored in startThread resets it
     * when it finishes.
     */
    private final AtomicBoolean starting = new AtomicBoolean(false);
    /**
     * Makes a nested or concurrent stopVpn return at once, for example when startVpn's failure
     * path calls stopVpn while a stop is already tearing down.
     */
    private final AtomicBoolean stopping = new AtomicBoolean(false);
    // The thread of the newest start; an older one still running after a stop and a new start
    // counts as stopped.
    private volatile Thread startThread;
    /**
     * Runs DnsResolver callbacks; a cached pool grows with concurrent lookups instead of queueing
     * them behind one another.
     */
    private final ExecutorService dnsExecutor = Executors.newCachedThreadPool();

    /**
     * tun and commandServer are read and swapped to null inside synchronized (this), so each
     * descriptor and server is closed by exactly one teardown.
     */
    private ParcelFileDescriptor tun;
    private CommandServer commandServer;
    private AccessProfile profile;
    private ConnectivityManager connectivity;
    /**
     * Volatile because DNS callbacks on dnsExecutor threads read it while the start thread
     * refreshes it.
     */
    private volatile Network defaultNetwork;

    /**
     * Index of the profile whose config is loaded, or -1 for the combined config and after
     * teardown; serviceReload passes it straight to ConfigStore.readConfig.
     */
    private volatile int activeProfileIndex = -1;

    @Override
    public void onCreate() {
        super.onCreate();
        installCrashHandler();
        createChannel();
        connectivity = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // Loaded early for the crash handler and diagnostics; startVpn loads it again so changes
        // saved after onCreate are used.
        profile = ConfigStore.loadProfile(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as when the system restarts a sticky service, is treated as a start
        // request.
        String action = intent == null ? ACTION_START : intent.getAction();
        if (ACTION_STOP.equals(action)) {
            stopVpn(true);
            return START_NOT_STICKY;
        }
        // Already connected: only re-broadcast the connected state so a reopened screen can sync.
        if (running) {
            broadcast(true, "", "");
            return START_STICKY;
        }
        // A second start while one is in progress is ignored rather than spawning another thread.
        if (!starting.compareAndSet(false, true)) {
            return START_STICKY;
        }

        // Cleared before the thread exists so the new start is not seen as cancelled;
        // startForeground is called here, on the calling thread, before any slow work begins.
        stopRequested = false;
        startForeground(NOTIFICATION_ID, buildNotification("Подключение..."));
        // Stored before start() so the new thread, comparing itself with startThread in
        // startCancelled, sees itself as current.
        startThread = new Thread(this::startVpn, "drugvpn-start");
        startThread.start();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // false because the service is already being destroyed, so stopSelf is not needed.
        stopVpn(false);
        super.onDestroy();
    }

    @Override
    public void onRevoke() {
        // The VPN permission was taken away, so the session is torn down and the service stopped.
        stopVpn(true);
        super.onRevoke();
    }

    private void startVpn() {
        try {
            profile = ConfigStore.loadProfile(this);
            if (profile == null) {
                throw new IllegalStateException("Нет сохранённого доступа");
            }
            // A failed refresh keeps the stored profile, so connecting still works offline.
            profile = refreshProfileIfPossible(profile);
            checkNotStopped();
            setupLibbox();

            List<String> failures = new ArrayList<>();
            // -1 selects automatic mode; an index past the end also falls back to automatic, e.g.
            // a stored 3 with two profiles becomes -1.
            int manualIndex = ConfigStore.serverMode(this);
            if (manualIndex >= profile.profiles.size()) {
                appendLog("selected profile index out of range=" + manualIndex + ", fallback to auto");
                manualIndex = -1;
            }

            Throwable lastError = null;
            // Automatic server selection starts with the combined WSS config, then tries each profile in turn.
            if (manualIndex == -1 && profile.profiles.size() > 1) {
                try {
                    String label = "WSS AUTO";
                    diagnosticTransport = label;
                    diagnosticProxyStatus = "starting";
                    diagnosticLastError = "нет";
                    appendLog("probe profile=" + label + " profiles=" + profile.profiles.size());
                    String config = ConfigStore.readConfig(this);
                    Libbox.checkConfig(config);
                    checkNotStopped();

                    refreshDefaultNetwork();
                    // The server is started outside the lock and published only if this start is
                    // still current; otherwise it is closed here, because stopVpn may already have
                    // run and would never see it.
                    CommandServer candidate = new CommandServer(this, this);
                    candidate.start();
                    synchronized (this) {
                        if (startCancelled()) {
                            candidate.close();
                            throw new StartCancelledException();
                        }
                        commandServer = candidate;
                        activeProfileIndex = -1;
                    }
                    // Loading the config makes the core call openTun on this service, which sets
                    // tunOpened for waitForTun.
                    candidate.startOrReloadService(config, new OverrideOptions());
                    waitForTun();
                    diagnosticProxyStatus = "started";
                    checkNotStopped();
                    // The tunnel existing is not enough; the attempt only counts once real
                    // requests go through it.
                    probeConnectivityOrThrow();
                    checkNotStopped();

                    running = true;
                    appendLog("connected profile=" + label);
                    updateNotification("Подключено");
                    broadcast(true, "", "↑ 0 Б   ↓ 0 Б");
                    return;
                } catch (Throwable e) {
                    lastError = e;
                    if (e instanceof StartCancelledException) {
                        throw e;
                    }
                    // A stopped or superseded attempt leaves the session to stopVpn or the newer
                    // start instead of closing it here.
                    checkNotStopped();
                    diagnosticProxyStatus = "failed";
                    diagnosticLastError = String.valueOf(e.getMessage());
                    failures.add("WSS AUTO: " + e.getMessage());
                    appendLog("profile failed=WSS AUTO error=" + e);
                    // Tears down this candidate's server and tunnel but keeps the service in the
                    // foreground, so the next candidate starts from a clean state.
                    closeCurrentSession();
                    // Short pause between a torn-down candidate and the next attempt.
                    sleepQuietly(700);
                }
            }

            // Range of profiles to try: manual index 1 gives start 1, end 2 (one attempt);
            // automatic with three profiles gives 0 to 3, after the combined attempt above has
            // failed.
            int start = manualIndex == -1 ? 0 : manualIndex;
            int end = manualIndex == -1 ? profile.profiles.size() : manualIndex + 1;
            for (int index = start; index < end; index++) {
                AccessProfile.VlessProfile candidate = profile.profiles.get(index);
                // Label for logs and diagnostics, e.g. a WSS profile named A gives "WSS A", a
                // reality profile gives "REALITY A", anything else uses its security value in
                // upper case.
                String label = (candidate.isWss() ? "WSS" : "reality".equals(candidate.security) ? "REALITY" : candidate.security.toUpperCase()) + " " + candidate.name;
                try {
                    diagnosticTransport = label;
                    diagnosticProxyStatus = "starting";
                    diagnosticLastError = "нет";
                    appendLog("probe profile=" + label);
                    // Unlike the automatic branch, this reads the config for one profile index.
                    String config = ConfigStore.readConfig(this, index);
                    Libbox.checkConfig(config);
                    checkNotStopped();

                    refreshDefaultNetwork();
                    CommandServer candidateServer = new CommandServer(this, this);
                    candidateServer.start();
                    synchronized (this) {
                        if (startCancelled()) {
                            candidateServer.close();
                            throw new StartCancelledException();
                        }
                        commandServer = candidateServer;
                        activeProfileIndex = index;
                    }
                    candidateServer.startOrReloadService(config, new OverrideOptions());
                    waitForTun();
                    diagnosticProxyStatus = "started";
                    checkNotStopped();
                    probeConnectivityOrThrow();
                    checkNotStopped();

                    running = true;
                    appendLog("connected profile=" + label);
                    updateNotification("Подключено");
                    broadcast(true, "", "↑ 0 Б   ↓ 0 Б");
                    return;
                } catch (Throwable e) {
                    if (e instanceof StartCancelledException) {
                        throw e;
                    }
                    // If a stop or a newer start happened meanwhile, this throws the cancellation
                    // and leaves teardown to that path.
                    checkNotStopped();
                    diagnosticProxyStatus = "failed";
                    diagnosticLastError = String.valueOf(e.getMessage());
                    failures.add(label + ": " + e.getMessage());
                    appendLog("profile failed=" + label + " error=" + e);
                    closeCurrentSession();
                    sleepQuietly(700);
                    lastError = e;
                }
            }
            // Reached only when every candidate failed; the message joins each failure, e.g. "WSS
            // AUTO: timeout; WSS A: refused", and the last error is kept as the cause.
            throw new IllegalStateException(
                    "Все VPN-профили не прошли проверку: " + String.join("; ", failures),
                    lastError
            );
        } catch (Throwable e) {
            // A cancelled start sends no report and does not call stopVpn, since the stop or the
            // newer start owns the session.
            if (e instanceof StartCancelledException) {
                appendLog("start cancelled");
                broadcast(false, "", "↑ 0 Б   ↓ 0 Б");
            } else {
                Log.e(TAG, "start failed", e);
                diagnosticProxyStatus = "failed";
                diagnosticLastError = String.valueOf(e.getMessage());
                appendLog("error: " + e);
                // Read before stopVpn appends its own lines, so the report carries the log as it
                // stood at the failure.
                String log = readLogTail();
                stopVpn(true);
                sleepQuietly(800);
                // Uses the profile field, which may still hold the value from onCreate if loading
                // in this start failed.
                ApiClient.sendReport("android_connect", profile, e, log);
                broadcast(false, String.valueOf(e.getMessage()), "");
            }
        } finally {
            // A superseded thread must not clear the flag, or a second start could begin while the
            // newer one runs.
            if (Thread.currentThread() == startThread) starting.set(false);
        }
    }

    private void stopVpn(boolean stopSelfToo) {
        // Set before the stopping guard so even a call that returns early still cancels any start
        // in progress.
        stopRequested = true;
        if (!stopping.compareAndSet(false, true)) {
            return;
        }
        // Released here so a start thread that was cancelled cannot block the next start command.
        starting.set(false);
        running = false;
        tunOpened = false;
        activeProfileIndex = -1;
        // The status moves to stopped only when no error is recorded, so a failure stays visible
        // after the stop.
        if ("нет".equals(diagnosticLastError)) {
            diagnosticProxyStatus = "stopped";
        }
        appendLog("stop requested");

        ParcelFileDescriptor oldTun;
        CommandServer oldCommandServer;
        // Taking both under the lock pairs with the start thread's publish step: a server
        // published before this point is closed here, one published after sees stopRequested and
        // closes itself.
        synchronized (this) {
            oldTun = tun;
            tun = null;
            oldCommandServer = commandServer;
            commandServer = null;
        }

        // Each close is wrapped separately so a failure on the descriptor still lets the core
        // service and server shut down.
        try {
            if (oldTun != null) {
                oldTun.close();
            }
            appendLog("tun pfd closed");
        } catch (Exception ignored) {}

        if (oldCommandServer != null) {
            try {
                // closeService stops the running core before close shuts the command server
                // itself.
                oldCommandServer.closeService();
            } catch (Exception ignored) {}
        }
        if (oldCommandServer != null) {
            try {
                oldCommandServer.close();
            } catch (Exception ignored) {}
        }

        broadcast(false, "", "↑ 0 Б   ↓ 0 Б");
        // Removes the foreground notification; stopSelf only follows when the caller asks, as
        // onDestroy does not.
        stopForeground(true);
        if (stopSelfToo) {
            stopSelf();
        }
        // Reset last so a later stop request performs a full teardown again.
        stopping.set(false);
    }

    /**
     * Same teardown as stopVpn but leaves stopRequested, running, the foreground state and
     * broadcasts alone, so the start loop can go on to the next candidate.
     */
    private void closeCurrentSession() {
        tunOpened = false;
        activeProfileIndex = -1;
        ParcelFileDescriptor oldTun;
        CommandServer oldCommandServer;
        synchronized (this) {
            oldTun = tun;
            tun = null;
            oldCommandServer = commandServer;
            commandServer = null;
        }
        try {
            if (oldTun != null) {
                oldTun.close();
            }
            appendLog("tun pfd closed");
        } catch (Exception ignored) {}
        if (oldCommandServer != null) {
            try {
                oldCommandServer.closeService();
            } catch (Exception ignored) {}
        }
        if (oldCommandServer != null) {
            try {
                oldCommandServer.close();
            } catch (Exception ignored) {}
        }
    }

    /**
     * Without a public code the profile is returned as is; with one, a fresh profile is fetched
     * and saved, and any error, including a failed save, keeps the current one.
     */
    private AccessProfile refreshProfileIfPossible(AccessProfile current) {
        if (current.publicCode == null || current.publicCode.isEmpty()) {
            return current;
        }
        try {
            AccessProfile refreshed = ApiClient.importInput(current.publicCode);
            ConfigStore.saveProfile(this, refreshed);
            appendLog("profile refreshed profiles=" + refreshed.profiles.size() + " label=" + refreshed.label());
            return refreshed;
        } catch (Throwable e) {
            appendLog("profile refresh failed=" + e);
            return current;
        }
    }

    /**
     * Double-checked: the fast path skips the lock once setup has finished, and the second check
     * stops two threads that both passed the first from running setup twice.
     */
    private void setupLibbox() throws Exception {
        if (LIBBOX_READY.get()) {
            return;
        }
        synchronized (LIBBOX_READY) {
            if (LIBBOX_READY.get()) {
                return;
            }
            Seq.setContext(getApplicationContext());
            Libbox.touch();
            SetupOptions options = new SetupOptions();
            options.setBasePath(getFilesDir().getAbsolutePath());
            options.setWorkingPath(getFilesDir().getAbsolutePath());
            options.setTempPath(getCacheDir().getAbsolutePath());
            options.setCommandServerListenPort(0);
            options.setCommandServerSecret("drugvpn-android");
            options.setLogMaxLines(2000);
            options.setFixAndroidStack(true);
            options.setDebug(false);
            Libbox.setup(options);
            // Set only after Libbox.setup returns, so a throwing setup is retried on the next
            // start.
            LIBBOX_READY.set(true);
        }
    }

    /**
     * Polls every 100 ms for up to 7 s, about 70 checks, then fails the candidate if the core
     * never opened the interface.
     */
    private void waitForTun() throws Exception {
        long deadline = System.currentTimeMillis() + 7000;
        while (!tunOpened && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        if (!tunOpened) {
            throw new IllegalStateException("VPN-интерфейс не запустился");
        }
    }

    /**
     * Cycles through the endpoints until one succeeds or 22 s pass; each request has a 6 s timeout
     * and is preceded by a pause of 1.8 s for the first attempt and 1.2 s after that.
     */
    private void probeConnectivityOrThrow() throws Exception {
        String[] endpoints = new String[] {
                "https://api.ipify.org",
                "https://telegram.org",
                "https://www.youtube.com/generate_204"
        };
        long deadline = System.currentTimeMillis() + 22_000;
        Throwable last = null;
        // Tracks which endpoints have succeeded so passed counts distinct endpoints, not repeated
        // successes of the same one.
        boolean[] success = new boolean[endpoints.length];
        int passed = 0;
        int attempts = 0;
        // A stop ends the loop and this method then throws its generic error; the caller's
        // checkNotStopped turns that into a cancellation.
        while (System.currentTimeMillis() < deadline && !stopRequested) {
            for (int index = 0; index < endpoints.length && System.currentTimeMillis() < deadline && !stopRequested; index++) {
                sleepQuietly(attempts == 0 ? 1800 : 1200);
                String url = endpoints[index];
                attempts += 1;
                try {
                    String response = ApiClient.get(url, 6000).trim();
                    appendLog("health ok url=" + url + " bytes=" + response.length());
                    setDiagnosticHealth(url, "ok");
                    if (!success[index]) {
                        success[index] = true;
                        passed += 1;
                    }
                } catch (Throwable e) {
                    last = e;
                    setDiagnosticHealth(url, "failed: " + last.getClass().getSimpleName());
                    appendLog("health failed url=" + url + " error=" + last);
                }
            }
            // One reachable endpoint is enough to accept the server.
            if (passed >= 1) {
                appendLog("health accepted pass_count=" + passed + "/" + endpoints.length);
                return;
            }
        }
        throw new IllegalStateException("VPN включился, но не прошла ни одна проверка интернета", last);
    }

    /**
     * A stop was asked for, or a newer start has replaced the one on this thread.
     */
    private boolean startCancelled() {
        return stopRequested || Thread.currentThread() != startThread;
    }

    private void checkNotStopped() throws StartCancelledException {
        if (startCancelled()) {
            throw new StartCancelledException();
        }
    }

    /**
     * Keeps the previous value when there is no active network or the active one is a VPN, which
     * is the case once the tunnel is up.
     */
    private void refreshDefaultNetwork() {
        if (connectivity == null) {
            defaultNetwork = null;
            return;
        }
        Network active = connectivity.getActiveNetwork();
        if (active != null && !isVpnNetwork(active)) {
            defaultNetwork = active;
            appendLog("default network refreshed=" + active);
        }
    }

    /**
     * Tries the cached network, then a refreshed active network, then the first non-VPN network
     * from getAllNetworks; returns null only when none exist.
     */
    private Network requireDefaultNetwork() {
        Network network = defaultNetwork;
        if (network != null && !isVpnNetwork(network)) {
            return network;
        }
        refreshDefaultNetwork();
        network = defaultNetwork;
        if (network != null && !isVpnNetwork(network)) {
            return network;
        }
        // Never use sing-box's own TUN; fall back to the first non-VPN
        // network exposed by the system.
        if (connectivity != null) {
            for (Network candidate : connectivity.getAllNetworks()) {
                if (!isVpnNetwork(candidate)) {
                    defaultNetwork = candidate;
                    appendLog("default network fallback=" + candidate);
                    return candidate;
                }
            }
        }
        return null;
    }

    /**
     * A network whose capabilities are unavailable counts as non-VPN.
     */
    private boolean isVpnNetwork(Network network) {
        if (connectivity == null || network == null) {
            return false;
        }
        NetworkCapabilities capabilities = connectivity.getNetworkCapabilities(network);
        return capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
    }

    @Override
    public int openTun(TunOptions options) throws Exception {
        Builder builder = new Builder();
        builder.setSession("Drug VPN");
        int mtu = options.getMTU();
        // A zero or negative MTU from the core becomes 1500.
        builder.setMtu(mtu > 0 ? mtu : 1500);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            builder.setMetered(false);
        }
        // Only IPv4 is routed through the tunnel.
        builder.allowFamily(OsConstants.AF_INET);
        appendLog("openTun mtu=" + mtu + " autoRoute=" + options.getAutoRoute());
        addAddresses(builder, options.getInet4Address());
        if (options.getAutoRoute()) {
            int routeCount = 0;
            // Android 13 and later read the route addresses, older versions the route ranges.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                routeCount = addRoutes(builder, options.getInet4RouteAddress());
            } else {
                routeCount = addRoutes(builder, options.getInet4RouteRange());
            }
            // Fall back to a default route when the core supplies none.
            if (routeCount == 0) {
                builder.addRoute("0.0.0.0", 0);
            }
        } else {
            addRoutes(builder, options.getInet4RouteAddress());
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            addExcludeRoutes(builder, options.getInet4RouteExcludeAddress());
        }
        // Falls back to a fixed address when the core gives none or the getter throws.
        String dnsAddress = "";
        try {
            dnsAddress = options.getDNSServerAddress().getValue();
        } catch (Exception ignored) {}
        if (dnsAddress == null || dnsAddress.isEmpty()) {
            dnsAddress = "172.19.0.2";
        }
        builder.addDnsServer(dnsAddress);
        appendLog("dns server=" + dnsAddress);
        addPackages(builder, options.getIncludePackage(), true);
        addPackages(builder, options.getExcludePackage(), false);
        // establish returns null when the app does not hold VPN permission, for example after
        // another VPN took over.
        ParcelFileDescriptor result = builder.establish();
        if (result == null) {
            throw new IllegalStateException("Android не выдал VPN-интерфейс");
        }
        tun = result;
        tunOpened = true;
        appendLog("tun fd=" + result.getFd());
        return result.getFd();
    }

    /**
     * Errors are not caught here, so a bad address fails openTun and the current candidate.
     */
    private void addAddresses(Builder builder, RoutePrefixIterator iterator) throws Exception {
        while (iterator != null && iterator.hasNext()) {
            RoutePrefix prefix = iterator.next();
            builder.addAddress(prefix.address(), prefix.prefix());
        }
    }

    /**
     * Returns how many routes were added so openTun can add the default route when the count is
     * zero.
     */
    private int addRoutes(Builder builder, RoutePrefixIterator iterator) throws Exception {
        int count = 0;
        while (iterator != null && iterator.hasNext()) {
            RoutePrefix prefix = iterator.next();
            builder.addRoute(prefix.address(), prefix.prefix());
            count += 1;
        }
        return count;
    }

    /**
     * Each exclude entry is tried on its own; a bad address or prefix is skipped.
     */
    private void addExcludeRoutes(Builder builder, RoutePrefixIterator iterator) {
        while (iterator != null && iterator.hasNext()) {
            try {
                RoutePrefix prefix = iterator.next();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    builder.excludeRoute(new IpPrefix(InetAddress.getByName(prefix.address()), prefix.prefix()));
                }
            } catch (Exception ignored) {}
        }
    }

    /**
     * include true adds allowed apps, false adds disallowed ones; an exception from either builder
     * call is swallowed per entry.
     */
    private void addPackages(Builder builder, StringIterator iterator, boolean include) {
        while (iterator != null && iterator.hasNext()) {
            try {
                String packageId = iterator.next();
                if (include) {
                    builder.addAllowedApplication(packageId);
                } else {
                    builder.addDisallowedApplication(packageId);
                }
            } catch (Exception ignored) {
                // A missing package must not stop the whole tunnel.
            }
        }
    }

    @Override
    public void autoDetectInterfaceControl(int fd) {
        protect(fd);
    }

    @Override
    public void clearDNSCache() {
    }

    @Override
    public boolean includeAllNetworks() {
        return false;
    }

    @Override
    public LocalDNSTransport localDNSTransport() {
        // DNS for the core is resolved on the non-VPN default network, so lookups do not loop back
        // through the tunnel.
        return new LocalDNSTransport() {
            @Override
            public void exchange(ExchangeContext ctx, byte[] message) throws Exception {
                // Raw exchange needs DnsResolver, available from Android 10; raw() reports the
                // same condition to the core.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    throw new UnsupportedOperationException("raw local dns unavailable");
                }
                Network network = requireDefaultNetwork();
                if (network == null) {
                    throw new IllegalStateException("missing default network");
                }
                CancellationSignal signal = new CancellationSignal();
                // Links the core's cancel to the platform query so an abandoned lookup is dropped.
                ctx.onCancel(new Func() {
                    @Override
                    public void invoke() {
                        signal.cancel();
                    }
                });
                DnsResolver.getInstance().rawQuery(
                        network,
                        message,
                        DnsResolver.FLAG_NO_RETRY,
                        dnsExecutor,
                        signal,
                        new DnsResolver.Callback<byte[]>() {
                            @Override
                            public void onAnswer(byte[] answer, int rcode) {
                                // rcode 0 passes the raw answer through; any other response code
                                // is handed to the core as is.
                                if (rcode == 0) {
                                    ctx.rawSuccess(answer);
                                } else {
                                    ctx.errorCode(rcode);
                                }
                            }

                            @Override
                            public void onError(DnsResolver.DnsException error) {
                                // An errno from the system resolver is passed through; other
                                // failures are reported as a fixed error code.
                                Throwable cause = error.getCause();
                                if (cause instanceof android.system.ErrnoException) {
                                    ctx.errnoCode(((android.system.ErrnoException) cause).errno);
                                } else {
                                    ctx.errorCode(3);
                                }
                            }
                        }
                );
            }

            @Override
            public void lookup(ExchangeContext ctx, String network, String domain) throws Exception {
                Network selected = requireDefaultNetwork();
                if (selected == null) {
                    throw new IllegalStateException("missing default network");
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    CancellationSignal signal = new CancellationSignal();
                    ctx.onCancel(new Func() {
                        @Override
                        public void invoke() {
                            signal.cancel();
                        }
                    });
                    // A network name ending in 6, such as "udp6", asks for AAAA records; anything
                    // else, including null or "udp4", asks for A.
                    int type = network != null && network.endsWith("6") ? DnsResolver.TYPE_AAAA : DnsResolver.TYPE_A;
                    DnsResolver.getInstance().query(
                            selected,
                            domain,
                            type,
                            DnsResolver.FLAG_NO_RETRY,
                            dnsExecutor,
                            signal,
                            new DnsResolver.Callback<List<InetAddress>>() {
                                @Override
                                public void onAnswer(List<InetAddress> answer, int rcode) {
                                    if (rcode == 0) {
                                        List<String> addresses = new ArrayList<>();
                                        for (InetAddress address : answer) {
                                            if (address != null && address.getHostAddress() != null) {
                                                addresses.add(address.getHostAddress());
                                            }
                                        }
                                        // Addresses are joined one per line; an empty answer gives
                                        // an empty string.
                                        ctx.success(String.join("\n", addresses));
                                    } else {
                                        ctx.errorCode(rcode);
                                    }
                                }

                                @Override
                                public void onError(DnsResolver.DnsException error) {
                                    Throwable cause = error.getCause();
                                    if (cause instanceof android.system.ErrnoException) {
                                        ctx.errnoCode(((android.system.ErrnoException) cause).errno);
                                    } else {
                                        ctx.errorCode(3);
                                    }
                                }
                            }
                    );
                    return;
                }
                // Before Android 10 the lookup blocks on the selected network instead of going
                // through DnsResolver.
                InetAddress[] addresses = selected.getAllByName(domain);
                List<String> values = new ArrayList<>();
                for (InetAddress address : addresses) {
                    if (address != null && address.getHostAddress() != null) {
                        values.add(address.getHostAddress());
                    }
                }
                ctx.success(String.join("\n", values));
            }

            @Override
            public boolean raw() {
                return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
            }
        };
    }

    @Override
    public boolean usePlatformAutoDetectInterfaceControl() {
        return true;
    }

    @Override
    public boolean useProcFS() {
        // True only below Android 10, the same level below which the DNS transport uses blocking
        // lookups.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q;
    }

    @Override
    public WIFIState readWIFIState() {
        return new WIFIState("", "");
    }

    @Override
    public void sendNotification(Notification notification) {
        // A null notification or an empty body falls back to the connected text.
        String text = notification == null ? "Подключено" : notification.getBody();
        updateNotification(text == null || text.isEmpty() ? "Подключено" : text);
    }

    @Override
    public void setSystemProxyEnabled(boolean enabled) {
    }

    @Override
    public void startDefaultInterfaceMonitor(InterfaceUpdateListener listener) {
        // Reports the default interface once; no network callback is registered, so later changes
        // are not pushed to the listener.
        updateDefaultInterface(listener);
    }

    @Override
    public void closeDefaultInterfaceMonitor(InterfaceUpdateListener listener) {
    }

    @Override
    public ConnectionOwner findConnectionOwner(int ipProtocol, String sourceAddress, int sourcePort, String destinationAddress, int destinationPort) throws Exception {
        throw new Exception("connection owner unavailable");
    }

    @Override
    public NetworkInterfaceIterator getInterfaces() throws Exception {
        List<NetworkInterface> result = new ArrayList<>();
        if (connectivity != null) {
            for (Network network : connectivity.getAllNetworks()) {
                if (isVpnNetwork(network)) {
                    continue;
                }
                LinkProperties properties = connectivity.getLinkProperties(network);
                NetworkCapabilities capabilities = connectivity.getNetworkCapabilities(network);
                if (properties == null || properties.getInterfaceName() == null) {
                    continue;
                }
                java.net.NetworkInterface javaInterface = java.net.NetworkInterface.getByName(properties.getInterfaceName());
                if (javaInterface == null) {
                    continue;
                }
                NetworkInterface item = buildInterface(javaInterface);
                item.setType(interfaceType(capabilities));
                List<String> dnsServers = new ArrayList<>();
                for (InetAddress address : properties.getDnsServers()) {
                    if (address != null && address.getHostAddress() != null) {
                        dnsServers.add(address.getHostAddress());
                    }
                }
                item.setDNSServer(new ListStringIterator(dnsServers));
                // Metered means lacking NOT_METERED; unknown capabilities count as not metered.
                item.setMetered(capabilities != null && !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED));
                result.add(item);
            }
        }
        if (result.isEmpty()) {
            // This path reports each interface with type 3 and no DNS servers, and does not filter
            // out VPN interfaces.
            Enumeration<java.net.NetworkInterface> javaInterfaces = java.net.NetworkInterface.getNetworkInterfaces();
            while (javaInterfaces != null && javaInterfaces.hasMoreElements()) {
                result.add(buildInterface(javaInterfaces.nextElement()));
            }
        }
        return new ListNetworkInterfaceIterator(result);
    }

    /**
     * Copies name, index, MTU, flags and addresses from the Java interface; callers override the
     * type when they know the transport.
     */
    private NetworkInterface buildInterface(java.net.NetworkInterface javaInterface) throws Exception {
        NetworkInterface item = new NetworkInterface();
        item.setName(javaInterface.getName());
        item.setIndex(javaInterface.getIndex());
        item.setMTU(javaInterface.getMTU());
        // 3 = other interface type
        item.setType(3);
        int flags = 0;
        // An interface that is up is also reported as running.
        if (javaInterface.isUp()) flags |= OsConstants.IFF_UP | OsConstants.IFF_RUNNING;
        if (javaInterface.isLoopback()) flags |= OsConstants.IFF_LOOPBACK;
        if (javaInterface.isPointToPoint()) flags |= OsConstants.IFF_POINTOPOINT;
        if (javaInterface.supportsMulticast()) flags |= OsConstants.IFF_MULTICAST;
        item.setFlags(flags);
        List<String> addresses = new ArrayList<>();
        for (InterfaceAddress address : javaInterface.getInterfaceAddresses()) {
            InetAddress value = address.getAddress();
            if (value != null) {
                // Each address is written as address/prefix with any zone dropped, e.g.
                // fe80::1%wlan0 with prefix 64 becomes fe80::1/64.
                addresses.add(stripZone(value.getHostAddress()) + "/" + address.getNetworkPrefixLength());
            }
        }
        item.setAddresses(new ListStringIterator(addresses));
        item.setDNSServer(new ListStringIterator(Collections.emptyList()));
        return item;
    }

    /**
     * Null gives an empty string; text without a percent sign is returned unchanged.
     */
    private String stripZone(String value) {
        if (value == null) return "";
        int index = value.indexOf('%');
        return index < 0 ? value : value.substring(0, index);
    }

    // Interface types: 0 = Wi-Fi, 1 = cellular, 2 = ethernet, 3 = other.
    private int interfaceType(NetworkCapabilities capabilities) {
        if (capabilities == null) return 3;
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return 0;
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) return 1;
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) return 2;
        return 3;
    }

    /**
     * On any failure, a missing network or a missing interface name, it reports an empty name with
     * index -1 so the listener always gets an update.
     */
    private void updateDefaultInterface(InterfaceUpdateListener listener) {
        if (listener == null) {
            return;
        }
        try {
            Network network = requireDefaultNetwork();
            if (network == null || connectivity == null) {
                listener.updateDefaultInterface("", -1, false, false);
                return;
            }
            LinkProperties properties = connectivity.getLinkProperties(network);
            if (properties == null || properties.getInterfaceName() == null) {
                listener.updateDefaultInterface("", -1, false, false);
                return;
            }
            java.net.NetworkInterface javaInterface = java.net.NetworkInterface.getByName(properties.getInterfaceName());
            // The name is still reported with index -1 when Java cannot find the interface.
            int index = javaInterface == null ? -1 : javaInterface.getIndex();
            appendLog("default interface=" + properties.getInterfaceName() + " index=" + index);
            listener.updateDefaultInterface(properties.getInterfaceName(), index, false, false);
        } catch (Exception e) {
            appendLog("default interface failed=" + e);
            listener.updateDefaultInterface("", -1, false, false);
        }
    }

    @Override
    public StringIterator systemCertificates() {
        List<String> certificates = new ArrayList<>();
        try {
            KeyStore store = KeyStore.getInstance("AndroidCAStore");
            store.load(null, null);
            Enumeration<String> aliases = store.aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                Certificate certificate = store.getCertificate(alias);
                if (certificate != null) {
                    certificates.add("-----BEGIN CERTIFICATE-----\n" + Base64.encodeToString(certificate.getEncoded(), Base64.NO_WRAP) + "\n-----END CERTIFICATE-----");
                }
            }
        } catch (Exception ignored) {}
        return new ListStringIterator(certificates);
    }

    @Override
    public boolean underNetworkExtension() {
        return false;
    }

    @Override
    public SystemProxyStatus getSystemProxyStatus() {
        SystemProxyStatus status = new SystemProxyStatus();
        status.setAvailable(false);
        status.setEnabled(false);
        return status;
    }

    /**
     * Reloads the config of the active profile into the running server; without a server it does
     * nothing.
     */
    @Override
    public void serviceReload() throws Exception {
        CommandServer server = commandServer;
        if (server != null) {
            server.startOrReloadService(ConfigStore.readConfig(this, activeProfileIndex), new OverrideOptions());
        }
    }

    @Override
    public void serviceStop() {
        // A stop asked for by the core gets the full teardown, including stopSelf.
        stopVpn(true);
    }

    @Override
    public void writeDebugMessage(String message) {
        appendLog(message);
    }

    /**
     * Channels exist only from Android 8; on older versions buildNotification uses the
     * channel-less builder.
     */
    private void createChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL, "Drug VPN", NotificationManager.IMPORTANCE_LOW);
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) {
                manager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * Tapping the ongoing notification opens MainActivity; the same id is reused so
     * updateNotification replaces it.
     */
    private android.app.Notification buildNotification(String text) {
        Intent intent = new Intent(this, MainActivity.class);
        PendingIntent pending = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        android.app.Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new android.app.Notification.Builder(this, CHANNEL)
                : new android.app.Notification.Builder(this);
        return builder
                .setSmallIcon(getResources().getIdentifier("ic_notification", "drawable", getPackageName()))
                .setContentTitle("Drug VPN")
                .setContentText(text)
                .setContentIntent(pending)
                .setOngoing(true)
                .build();
    }

    private void updateNotification(String text) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.notify(NOTIFICATION_ID, buildNotification(text));
        }
    }

    /**
     * Limited to this package by setPackage; besides the arguments it carries the current static
     * diagnostic values.
     */
    private void broadcast(boolean connected, String error, String traffic) {
        Intent intent = new Intent(ACTION_STATUS);
        intent.setPackage(getPackageName());
        intent.putExtra("connected", connected);
        intent.putExtra("error", error);
        intent.putExtra("traffic", traffic);
        intent.putExtra("transport", diagnosticTransport);
        intent.putExtra("proxy_status", diagnosticProxyStatus);
        intent.putExtra("health_ipify", diagnosticIpify);
        intent.putExtra("health_telegram", diagnosticTelegram);
        intent.putExtra("last_error", diagnosticLastError);
        sendBroadcast(intent);
    }

    /**
     * Static so it can be read without a service instance; values reflect the newest writes from
     * any instance.
     */
    static String diagnosticsText() {
        return "Текущий транспорт: " + diagnosticTransport +
                "\nProxy/core: " + diagnosticProxyStatus +
                "\napi.ipify.org: " + diagnosticIpify +
                "\ntelegram.org: " + diagnosticTelegram +
                "\nПоследняя ошибка: " + diagnosticLastError;
    }

    /**
     * Static volatile diagnostics shared across instances and threads; the last writer wins.
     */
    private static volatile String diagnosticTransport = "не выбран";
    private static volatile String diagnosticProxyStatus = "stopped";
    private static volatile String diagnosticIpify = "не запускалась";
    private static volatile String diagnosticTelegram = "не запускалась";
    private static volatile String diagnosticLastError = "нет";

    /**
     * Only the ipify and telegram results are stored; other URLs, like the youtube probe, are
     * ignored.
     */
    private static void setDiagnosticHealth(String url, String value) {
        if ("https://api.ipify.org".equals(url)) diagnosticIpify = value;
        if ("https://telegram.org".equals(url)) diagnosticTelegram = value;
    }

    /**
     * Opens the log in append mode on every call and writes one line prefixed with epoch
     * milliseconds; write errors are dropped.
     */
    private void appendLog(String message) {
        try (FileOutputStream out = new FileOutputStream(ConfigStore.logFile(this), true)) {
            out.write((System.currentTimeMillis() + " " + message + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (Exception ignored) {}
    }

    private String readLogTail() {
        try {
            String value = ConfigStore.readFile(ConfigStore.logFile(this));
            // Keeps at most the last 8000 characters, e.g. a 10000-character log returns
            // characters 2000 to 9999.
            return value.length() <= 8000 ? value : value.substring(value.length() - 8000);
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Restores the interrupt flag when woken early, so later blocking calls on this thread still
     * see the interrupt.
     */
    private void sleepQuietly(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Tries to send a crash report with the log tail, then hands the error to any handler that was
     * installed before.
     */
    private void installCrashHandler() {
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            try {
                ApiClient.sendReport("android_service_crash", ConfigStore.loadProfile(this), error, readLogTail());
            } catch (Exception ignored) {}
            if (previous != null) {
                previous.uncaughtException(thread, error);
            }
        });
    }

    /**
     * Marks a start cancelled by a stop or a newer start, so callers can tell it apart from a real
     * failure.
     */
    private static final class StartCancelledException extends Exception {}

    /**
     * Single-pass iterator over a list; a null list behaves as empty.
     */
    private static final class ListStringIterator implements StringIterator {
        private final List<String> items;
        private int index;
        ListStringIterator(List<String> items) { this.items = items == null ? Collections.emptyList() : items; }
        @Override public boolean hasNext() { return index < items.size(); }
        @Override public int len() { return items.size(); }
        @Override public String next() { return items.get(index++); }
    }

    /**
     * Single-pass iterator over built interfaces; a null list behaves as empty.
     */
    private static final class ListNetworkInterfaceIterator implements NetworkInterfaceIterator {
        private final List<NetworkInterface> items;
        private int index;
        ListNetworkInterfaceIterator(List<NetworkInterface> items) { this.items = items == null ? Collections.emptyList() : items; }
        @Override public boolean hasNext() { return index < items.size(); }
        @Override public NetworkInterface next() { return items.get(index++); }
    }
}
