/*
 * Robolectric tests that drive MainActivity only through the texts and widgets it shows, as a user
 * would. Each test builds fresh activity instances, and state saved through ConfigStore by one
 * instance (or by saveReality before building) is what the next instance shows. Tests that import
 * or report first call TestSupport.server, then watch for an AlertDialog and count entries of a
 * given kind in the server's reports.jsonl. The helpers find, saveReality and latestMessage fail
 * the test rather than returning null where a view or dialog is missing.
 */
package ru.elrivex.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The application that ConfigStore reads and writes for this test, so a profile saved here
     * before buildActivity is what the activity finds on start.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Unlike TestSupport.text, no visibility or text condition is applied: the first view of the
     * type anywhere under the decor view is taken.
     */
    private static <T extends android.view.View> T find(Activity activity, Class<T> type) {
        T found = TestSupport.find(activity.getWindow().getDecorView(), type, view -> true);
        if (found == null) throw new AssertionError("no " + type.getSimpleName());
        return found;
    }

    /**
     * Saves a profile whose link uses security=reality, with a cabinet URL and expiry; tests that
     * need saved access call this before building the activity, and the returned profile gives
     * localId for the expected VID text.
     */
    private AccessProfile saveReality() throws Exception {
        AccessProfile profile = AccessProfile.parse("test", "DEMO-REALITY", "https://vpn-portal.example/cabinet", "2027-12-31",
                "vless://id@relay.example:443?security=reality&sni=www.example.com&pbk=key&sid=01#Finland");
        ConfigStore.saveProfile(app, profile);
        return profile;
    }

    /**
     * String.valueOf turns a dialog without a message into the text "null" instead of throwing.
     */
    private static String latestMessage() {
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void startShowsImportScreenOrSavedAccess() throws Exception {
        Activity empty = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(TestSupport.shows(empty, "Вставьте код доступа или личную ссылку:"));
        assertTrue(TestSupport.shows(empty, "Подключиться и сохранить доступ"));
        assertFalse(TestSupport.shows(empty, "Подключить"));

        AccessProfile profile = saveReality();
        Activity saved = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(TestSupport.shows(saved, "VID: " + profile.localId));
        assertTrue(TestSupport.shows(saved, "Доступ до: 2027-12-31"));
        assertTrue(TestSupport.shows(saved, "Подключить"));
        assertFalse(TestSupport.shows(saved, "Подключиться и сохранить доступ"));
    }

    /**
     * Waits up to 20 s until a dialog has appeared and the import button is shown exactly when no
     * profile is stored. That one condition fits both outcomes: after success the import screen is
     * gone and a profile exists, and after failure both remain, so waiting for the dialog alone
     * could assert before the screen has switched.
     */
    private Activity importText(String text) {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        find(activity, EditText.class).setText(text);
        TestSupport.click(activity, "Подключиться и сохранить доступ");
        assertTrue(TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && TestSupport.shows(activity, "Подключиться и сохранить доступ") == (ConfigStore.loadProfile(app) == null), 20000));
        return activity;
    }

    @Test
    public void importByCodeOrPersonalLinkShowsAccess() throws Exception {
        TestSupport.server();
        // Spaces and a newline around the code are expected to be ignored: the VID is the
        // shortHash of the bare code.
        Activity byCode = importText("  DEMO-WSS \n");
        String vid = "VID: " + AccessProfile.shortHash("DEMO-WSS");
        assertTrue(TestSupport.shows(byCode, vid));
        assertTrue(TestSupport.shows(byCode, "Доступ до: 2027-12-31"));
        assertEquals("WSS / REALITY", ConfigStore.loadProfile(app).label());

        // Both resets are needed before the second importText: a dialog left from the first import
        // would satisfy the wait at once, and a stored profile would hide the import button.
        ConfigStore.reset(app);
        ShadowAlertDialog.reset();
        // A personal link with a trailing slash must give the same VID as the bare code, so the
        // code is expected to be taken from the link's last path part.
        Activity byLink = importText("https://vpn-portal.example/a/DEMO-WSS/");
        assertTrue(TestSupport.shows(byLink, vid));
    }

    @Test
    public void importOfLinkWithoutTlsShowsErrorAndReports() throws Exception {
        TestSupport.server();
        // reports.jsonl outlives each test because the server and its data directory are started
        // once per JVM, so only the increase over this count is checked.
        int before = TestSupport.reports("android_import").size();
        Activity activity = importText("vless://id@relay.example:443?security=none&type=tcp#Plain");
        assertEquals("Нет совместимого WSS/REALITY профиля", latestMessage());
        assertTrue(TestSupport.shows(activity, "Подключиться и сохранить доступ"));
        // The report is expected to arrive after the error dialog; exactly one more is required,
        // and a read failure is rethrown unchecked because BooleanSupplier cannot throw checked
        // exceptions.
        assertTrue(TestSupport.waitFor(() -> {
            try {
                return TestSupport.reports("android_import").size() == before + 1;
            } catch (Exception error) {
                throw new AssertionError(error);
            }
        }, 5000));
    }

    @Test
    public void chosenServerIsStoredAndShownAgain() throws Exception {
        saveReality();
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Spinner position 2 is expected to be stored as server mode 1; idling the main looper
        // lets the posted selection callback run before the stored value is read.
        find(activity, Spinner.class).setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ConfigStore.serverMode(app));
        Activity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Финляндия", find(again, Spinner.class).getSelectedItem());
        // The selected entry's text must be light: each of red, green and blue above 0x80 (128 of
        // 255).
        int color = ((TextView) find(again, Spinner.class).getSelectedView()).getCurrentTextColor();
        assertTrue(Color.red(color) > 0x80 && Color.green(color) > 0x80 && Color.blue(color) > 0x80);
    }

    @Test
    public void autoConnectIsStoredAndConnectsOnNextStart() throws Exception {
        saveReality();
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Clicking the option must store the flag at once, before any restart.
        TestSupport.click(activity, "Подключаться автоматически");
        assertTrue(ConfigStore.autoConnect(app));
        Activity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        // On the next start a saved profile plus the flag must begin connecting without a click:
        // connecting status, a cancel button and an activity started for a result.
        assertTrue(TestSupport.shows(again, "• Статус: Подключение..."));
        assertTrue(TestSupport.shows(again, "Отменить"));
        assertTrue(shadowOf(again).getNextStartedActivityForResult() != null);
    }

    @Test
    public void manualReportCarriesProbedAddress() throws Exception {
        TestSupport.server();
        saveReality();
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Cleared so the wait below can only be satisfied by the dialog that follows the report.
        ShadowAlertDialog.reset();
        TestSupport.click(activity, "Отправить отчёт разработчику");
        assertTrue(TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 20000));
        assertEquals("Отчёт отправлен разработчику.", latestMessage());
        List<JSONObject> reports = TestSupport.reports("android_manual");
        // reports keeps file order, so the last entry is the last line of that kind in
        // reports.jsonl.
        JSONObject report = reports.get(reports.size() - 1);
        // The manual report is expected to include the address that the profile's host resolved
        // to, here the loopback address.
        assertTrue(report.optString("diagnostics").contains("manual_probe_ip=127.0.0.1"));
        assertEquals("DEMO-REALITY", report.optString("public_code"));
    }

    @Test
    public void cabinetOpensProfileUrlAndIsDisabledWithoutOne() throws Exception {
        Activity empty = Robolectric.buildActivity(MainActivity.class).setup().get();
        // text() only returns shown views, so this also fails if the button is hidden instead of
        // disabled.
        assertFalse(TestSupport.text(empty.getWindow().getDecorView(), "Личный кабинет").isEnabled());
        saveReality();
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.click(activity, "Личный кабинет");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://vpn-portal.example/cabinet", view.getDataString());
    }

    @Test
    public void confirmedResetRemovesAccessAndShowsImport() throws Exception {
        saveReality();
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.click(activity, "Сбросить конфигурацию");
        // Reset asks for confirmation first; the positive button confirms, and idling runs the
        // work it posts.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ConfigStore.loadProfile(app));
        assertTrue(TestSupport.shows(activity, "Подключиться и сохранить доступ"));
        // Reset is expected to also tell DrugVpnService to stop via an ACTION_STOP start intent.
        assertEquals(DrugVpnService.ACTION_STOP, shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void crashesAreReportedBeforePreviousHandler() throws Exception {
        TestSupport.server();
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        int[] reportsSeenByPrevious = {-1, -1};
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            try {
                reportsSeenByPrevious[0] = TestSupport.reports("android_crash").size();
                reportsSeenByPrevious[1] = TestSupport.reports("android_service_crash").size();
            } catch (Exception failure) {
                throw new AssertionError(failure);
            }
        });
        try {
            int activityBefore = TestSupport.reports("android_crash").size();
            int serviceBefore = TestSupport.reports("android_service_crash").size();
            // Building the activity and creating the service each install their crash handler in
            // front of the recorder, so the exception below passes through both before reaching
            // it.
            Robolectric.buildActivity(MainActivity.class).setup();
            Robolectric.buildService(DrugVpnService.class).create();
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
            // Equality proves that each kind of report was already written, not merely sent, when
            // the earlier handler ran.
            assertEquals(activityBefore + 1, reportsSeenByPrevious[0]);
            assertEquals(serviceBefore + 1, reportsSeenByPrevious[1]);
        } finally {
            // Restores the JVM-wide handler so later tests do not inherit the chain built here.
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }
}
