/*
 * Runs the VPN service end to end under Robolectric. An access code is imported and saved,
 * MainActivity's connect button is pressed, and VPN consent is granted. The resulting START intent
 * is then delivered to a service controller. Tests wait for the screen's status text and inspect
 * the service log, notifications, diagnostics and the shadow VPN builder. Two cases drive the core
 * directly, through CommandServer and through the service's platform callbacks.
 */
package ru.elrivex.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import io.nekohasekai.libbox.CommandServer;
import io.nekohasekai.libbox.ExchangeContext;
import io.nekohasekai.libbox.Notification;
import io.nekohasekai.libbox.OverrideOptions;
import io.nekohasekai.libbox.StringIterator;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.device.ShadowVpnServiceBuilder;

@RunWith(RobolectricTestRunner.class)
public class DrugVpnServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<DrugVpnService> service;

    @After
    public void stop() {
        // Destroys whatever service a case started, so the next case begins without a running
        // service.
        if (service != null) service.destroy();
    }

    /** Saves the code's access, presses "Подключить" and grants consent; gives the START intent. */
    private Intent pressConnect(String code, MainActivity[] activity) throws Exception {
        TestSupport.server();
        // importInput resolves the code to a profile, and it is saved before the screen starts, so
        // the service has something to load.
        ConfigStore.saveProfile(app, ApiClient.importInput(code));
        activity[0] = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.click(activity[0], "Подключить");
        // The connect click starts the consent activity for a result. Answering it with RESULT_OK
        // must make the screen start the service with ACTION_START.
        Intent consent = shadowOf(activity[0]).getNextStartedActivityForResult().intent;
        shadowOf(activity[0]).receiveResult(consent, Activity.RESULT_OK, null);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(DrugVpnService.ACTION_START, start.getAction());
        return start;
    }

    private void startService(Intent start) {
        // Flags 0 and start id 1; later commands use ids 2 and 3, as repeated startService calls
        // would.
        service = Robolectric.buildService(DrugVpnService.class, start).create().startCommand(0, 1);
    }

    private MainActivity connect(String code) throws Exception {
        MainActivity[] started = new MainActivity[1];
        startService(pressConnect(code, started));
        MainActivity activity = started[0];
        // Connecting may take up to 40 seconds. If it doesn't happen, the service log becomes the
        // assertion message.
        boolean connected = TestSupport.waitFor(() -> TestSupport.shows(activity, "● Статус: Подключено"), 40000);
        assertTrue(log(), connected);
        return activity;
    }

    private String log() {
        try {
            return ConfigStore.readFile(ConfigStore.logFile(app));
        } catch (Exception notYetWritten) {
            return "";
        }
    }

    @Test
    public void connectInAutomaticModeUsesCombinedConfig() throws Exception {
        connect("DEMO-WSS");
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Подключено", shadowOf(notifications).getNotification(1001).extras.getString("android.text"));
        // The default server mode is automatic, so every profile is in the config and diagnostics
        // name the transport WSS AUTO.
        assertTrue(DrugVpnService.diagnosticsText().startsWith("Текущий транспорт: WSS AUTO"));
    }

    @Test
    public void disconnectClosesTunAndShowsDisconnected() throws Exception {
        MainActivity activity = connect("DEMO-WSS");
        // Keeps this connection's builder, because a later tun would replace last.
        ShadowVpnServiceBuilder builder = ShadowVpnServiceBuilder.last;
        TestSupport.click(activity, "Отключить");
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals(DrugVpnService.ACTION_STOP, stop.getAction());
        service.withIntent(stop).startCommand(0, 2);
        assertTrue(TestSupport.waitFor(() -> TestSupport.shows(activity, "• Статус: Отключено"), 5000));
        // After the stop, the tun's file descriptor must be closed.
        assertFalse(builder.tun.getFileDescriptor().valid());
    }

    @Test
    public void startRightAfterStopRunsOnlyTheNewAttempt() throws Exception {
        MainActivity[] started = new MainActivity[1];
        Intent start = pressConnect("DEMO-WSS", started);
        startService(start);
        assertTrue(TestSupport.waitFor(() -> log().contains("service started"), 20000));
        // STOP and a second START arrive back to back, with start ids 2 and 3, while the first
        // attempt is still running.
        service.withIntent(new Intent(app, DrugVpnService.class).setAction(DrugVpnService.ACTION_STOP)).startCommand(0, 2);
        service.withIntent(start).startCommand(0, 3);
        assertTrue(TestSupport.waitFor(() -> TestSupport.shows(started[0], "● Статус: Подключено"), 40000));
        assertTrue(log(), TestSupport.waitFor(() -> log().contains("start cancelled"), 30000));
        // Splitting on the marker gives two parts when it occurs exactly once, so only the new
        // attempt may log a connection. The first attempt must log its cancellation instead.
        assertEquals(log(), 2, log().split("connected profile=").length);
    }

    @Test
    public void diagnosticsShowTheChosenServersAttempt() throws Exception {
        // Server mode 1 picks the profile at index 1, which for this access is REALITY Finland.
        // The diagnostics must name it and show a successful IP probe.
        ConfigStore.setServerMode(app, 1);
        MainActivity activity = connect("DEMO-WSS");
        TestSupport.click(activity, "Диагностика подключения");
        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(message, message.contains("api.ipify.org: ok"));
        assertTrue(message, message.contains("Текущий транспорт: REALITY Finland"));
    }

    @Test
    public void connectWithoutSavedAccessReportsAndShowsError() throws Exception {
        int before = TestSupport.reports("android_connect").size();
        MainActivity[] started = new MainActivity[1];
        Intent start = pressConnect("DEMO-REALITY", started);
        // The access is deleted after consent but before the service starts, so
        // ConfigStore.readConfig throws its IllegalStateException. The screen must show that
        // message as the reason, one android_connect report must be sent, and the status must go
        // back to disconnected.
        ConfigStore.reset(app);
        startService(start);
        MainActivity activity = started[0];
        assertTrue(TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 20000));
        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(message, message.contains("Причина: Нет сохранённого доступа"));
        assertEquals(before + 1, TestSupport.reports("android_connect").size());
        assertTrue(TestSupport.shows(activity, "• Статус: Отключено"));
    }

    @Test
    public void coreOpensTunThroughService() throws Exception {
        // The service is created but never started. CommandServer gets it both as its handler and
        // as its platform interface.
        DrugVpnService vpn = Robolectric.buildService(DrugVpnService.class).create().get();
        AccessProfile profile = AccessProfile.parse("test", "", "", "",
                "vless://id@relay.example:443?security=reality&sni=www.example.com&pbk=key&sid=01#Finland");
        CommandServer server = new CommandServer(vpn, vpn);
        server.start();
        // Starting one Reality profile's config must open the tun through the service. The builder
        // records the address, MTU, full IPv4 route and DNS server the core asked for.
        server.startOrReloadService(profile.buildSingBoxTunConfig().toString(), new OverrideOptions());
        ShadowVpnServiceBuilder builder = ShadowVpnServiceBuilder.last;
        assertNotNull(builder.tun);
        assertEquals(Arrays.asList("172.19.0.1/30"), builder.addresses);
        assertEquals(1500, builder.mtu);
        assertEquals(Arrays.asList("0.0.0.0/0"), builder.routes);
        assertEquals(Arrays.asList("172.19.0.2"), builder.dnsServers);
        server.close();
    }

    @Test
    public void coreCallbacksReachThePlatform() throws Exception {
        MainActivity activity = connect("DEMO-REALITY");
        DrugVpnService vpn = service.get();
        ShadowVpnServiceBuilder first = ShadowVpnServiceBuilder.last;
        // serviceReload must build a new tun, so the last recorded builder changes.
        vpn.serviceReload();
        assertTrue(ShadowVpnServiceBuilder.last != first);

        vpn.sendNotification(new Notification("Трафик: 1 МБ"));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Трафик: 1 МБ", shadowOf(notifications).getNotification(1001).extras.getString("android.text"));
        assertTrue(vpn.getInterfaces().hasNext());
        assertTrue(vpn.localDNSTransport().raw());
        ExchangeContext exchange = new ExchangeContext();
        byte[] query = {0x12, 0x34, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0,
                8, 't', 'e', 'l', 'e', 'g', 'r', 'a', 'm', 3, 'o', 'r', 'g', 0, 0, 1, 0, 1};
        // The raw query goes through the local DNS transport, and the answer arrives
        // asynchronously in the exchange context.
        vpn.localDNSTransport().exchange(exchange, query);
        assertTrue(TestSupport.waitFor(() -> exchange.rawAnswer() != null, 5000));
        byte[] answer = exchange.rawAnswer();
        // Byte 7 is the low byte of the DNS header's answer count, so exactly one answer is
        // expected. The last four bytes must be 127.0.0.1.
        assertEquals(1, answer[7]);
        assertTrue(Arrays.equals(new byte[] {127, 0, 0, 1}, Arrays.copyOfRange(answer, answer.length - 4, answer.length)));
        StringIterator certificates = vpn.systemCertificates();
        // The system certificates come as PEM text, and exactly one is expected here.
        assertTrue(certificates.next().startsWith("-----BEGIN CERTIFICATE-----\n"));
        assertFalse(certificates.hasNext());

        // serviceStop from the core must bring the screen back to disconnected.
        vpn.serviceStop();
        assertTrue(TestSupport.waitFor(() -> TestSupport.shows(activity, "• Статус: Отключено"), 5000));
    }
}
