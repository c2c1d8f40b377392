/*
 * Drives the in-app updater through MainActivity under Robolectric. It covers the automatic check
 * on start, a check by hand, and a download verified by SHA-256. It also covers a prompt that
 * outlives a destroyed screen, an hourly timer tied to the screen's life, and a pending APK
 * offered again on resume. Each case writes server files through TestSupport, waits for the
 * updater's static checking flag to clear, and acts on the newest AlertDialog, found by its title.
 * The setup makes the shadow package manager describe the downloaded file as version code 31,
 * signed like the installed package, with an installer that accepts APKs from content URIs.
 */
package ru.elrivex.vpn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class AndroidUpdaterTest {
    private static final String APK_TYPE = "application/vnd.android.package-archive";
    private final Application app = RuntimeEnvironment.getApplication();
    private File pending;

    /** The phone's part: the archive's package info, the installed signer, an installer, the permission. */
    @Before
    public void phone() throws Exception {
        TestSupport.server();
        // Waits first, so that no check is still running while the package state is arranged.
        waitForIdleUpdater();
        // This is the same path ApkUpdateProvider opens, so the archive info registered below
        // applies to the downloaded file.
        pending = new File(new File(app.getCacheDir(), "updates"), "DrugVPN-android.apk");
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        PackageInfo archive = new PackageInfo();
        archive.packageName = app.getPackageName();
        archive.setLongVersionCode(31);
        archive.applicationInfo = new ApplicationInfo();
        archive.applicationInfo.minSdkVersion = 24;
        archive.signatures = new Signature[] {new Signature("c0ffee")};
        packages.setPackageArchiveInfo(pending.getAbsolutePath(), archive);
        // The installed package gets the archive's signer, so the two signatures are equal.
        packages.getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] {new Signature("c0ffee")};
        ComponentName installer = new ComponentName("com.android.packageinstaller", "InstallActivity");
        packages.addActivityIfNotPresent(installer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_INSTALL_PACKAGE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("content");
        filter.addDataType(APK_TYPE);
        packages.addIntentFilterForActivity(installer, filter);
        // Lets the app request package installs.
        packages.setCanRequestPackageInstalls(true);
    }

    /**
     * Builds a small zip laid out like an APK. The library name goes into both the manifest bytes
     * and the native entry path for the first supported ABI. Different names therefore give
     * different bytes and different SHA-256 hashes.
     */
    private static byte[] apk(String library) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            zip.write(library.getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("lib/" + Build.SUPPORTED_ABIS[0] + "/" + library));
            zip.write(new byte[] {1, 2, 3});
        }
        return bytes.toByteArray();
    }

    private static void waitForIdleUpdater() throws Exception {
        // checking is a private static field of AndroidUpdater, so it is read by reflection; the
        // wait allows up to 20 seconds.
        Field checking = AndroidUpdater.class.getDeclaredField("checking");
        checking.setAccessible(true);
        assertTrue(TestSupport.waitFor(() -> {
            try {
                return !checking.getBoolean(null);
            } catch (IllegalAccessException error) {
                // Turns a reflection failure into a test failure rather than a poll result.
                throw new AssertionError(error);
            }
        }, 20000));
    }

    private static AlertDialog waitForDialog(String title) {
        // Matching by title means an older dialog still on top doesn't end the wait.
        // String.valueOf makes a missing title compare as the text "null".
        assertTrue(title, TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())), 20000));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Destroys a screen while it shows the dialog with this title, as a rotation does; gives the next screen. */
    private static Activity recreatedWhileShowing(String title) {
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        waitForDialog(title);
        // The first screen is destroyed while its dialog is up. Resetting the shadow's dialog
        // record means the next wait sees only dialogs of the new screen.
        first.pause().stop().destroy();
        ShadowAlertDialog.reset();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static Intent waitForInstaller(Activity activity) {
        // The one-element array lets the lambda keep the intent it found. Started activities are
        // taken off the queue one at a time until an install intent appears.
        Intent[] started = new Intent[1];
        boolean opened = TestSupport.waitFor(() -> {
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null && Intent.ACTION_INSTALL_PACKAGE.equals(next.getAction())) started[0] = next;
            return started[0] != null;
        }, 20000);
        // On timeout the failure message is the latest dialog's text.
        assertTrue(opened ? "" : message(ShadowAlertDialog.getLatestAlertDialog()), opened);
        return started[0];
    }

    private static String message(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    @Test
    public void checkByHandDownloadsVerifiesAndOpensInstaller() throws Exception {
        byte[] apk = apk("libcore.so");
        TestSupport.writeServerFile("DrugVPN-android.apk", apk);
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The check on start has already offered the update. Declining it and waiting for idle
        // leaves the by-hand check as the only one running.
        waitForDialog("Доступно обновление").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitForIdleUpdater();
        ShadowAlertDialog.reset();
        TestSupport.click(activity, "Проверить обновление");
        AlertDialog prompt = waitForDialog("Доступно обновление");
        assertEquals("Доступна версия 1.0.31. Скачать и проверить APK?", message(prompt));
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Intent install = waitForInstaller(activity);
        // The installer must receive the provider URI, the APK MIME type and read permission.
        // Reading that URI through the content resolver must return exactly the bytes the server
        // served.
        assertEquals(ApkUpdateProvider.uriFor(activity), install.getData());
        assertEquals(APK_TYPE, install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals(APK_TYPE, app.getContentResolver().getType(install.getData()));
        try (InputStream input = app.getContentResolver().openInputStream(install.getData())) {
            assertArrayEquals(apk, input.readAllBytes());
        }
    }

    @Test
    public void apkReplacedAfterManifestIsRejectedAndDeleted() throws Exception {
        TestSupport.writeServerFile("DrugVPN-android.apk", apk("libcore.so"));
        Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog prompt = waitForDialog("Доступно обновление");
        // The server's APK is swapped after the prompt appears. The file downloaded on accept then
        // hashes differently from the manifest, so the updater must report the mismatch and delete
        // the pending file.
        TestSupport.writeServerFile("DrugVPN-android.apk", apk("libother.so"));
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog error = waitForDialog("Ошибка обновления");
        assertEquals("Обновление не установлено: SHA-256 APK не совпадает с manifest", message(error));
        assertFalse(pending.exists());
    }

    @Test
    public void promptLeftOpenWhenScreenIsDestroyedIsOfferedAgainByHand() throws Exception {
        TestSupport.writeServerFile("DrugVPN-android.apk", apk("libcore.so"));
        // The screen is destroyed while the prompt is open, and the new screen must still offer
        // the update when checked by hand.
        Activity second = recreatedWhileShowing("Доступно обновление");
        waitForIdleUpdater();
        TestSupport.click(second, "Проверить обновление");
        waitForDialog("Доступно обновление").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs any work posted to the main looper after the decline, so an error in that work
        // fails this test.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void hourlyCheckRunsOnlyWhileTheScreenLives() throws Exception {
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        waitForIdleUpdater();
        // Update-check reports are counted around each simulated hour: one more while the screen
        // lives, none after it is destroyed.
        int checks = TestSupport.reports("android_update_check").size();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
        waitForIdleUpdater();
        assertEquals(checks + 1, TestSupport.reports("android_update_check").size());
        screen.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
        waitForIdleUpdater();
        assertEquals(checks + 1, TestSupport.reports("android_update_check").size());
    }

    @Test
    public void checkByHandWithoutNewerVersionSaysCurrent() throws Exception {
        TestSupport.writeServerFile("DrugVPN-android.apk", apk("libcore.so"));
        // The server advertises version code 30, version 1.0.30, which is the version the app
        // reports, so the by-hand check finds nothing newer.
        TestSupport.writeServerFile("update.properties", "versionCode=30\nversion=1.0.30\nurl=https://updates.example/x.apk\n"
                .getBytes(StandardCharsets.UTF_8));
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitForIdleUpdater();
        TestSupport.click(activity, "Проверить обновление");
        // This dialog is checked by its message, not its title, so any newest dialog ends the
        // wait.
        assertTrue(TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 20000));
        assertEquals("Установлена актуальная версия.", message(ShadowAlertDialog.getLatestAlertDialog()));
    }

    @Test
    public void resumeOffersVerifiedPendingApk() throws Exception {
        byte[] apk = apk("libcore.so");
        pending.getParentFile().mkdirs();
        Files.write(pending.toPath(), apk);
        // The pending APK and its version code are stored before any screen exists. commit writes
        // the preference synchronously, so the screen started next can already read it.
        app.getSharedPreferences("drugvpn_updater", Activity.MODE_PRIVATE).edit().putInt("pending_version_code", 31).commit();
        // The ready dialog appears on the first screen, which is then destroyed. The second screen
        // must offer it again, and accepting must open the installer with the provider URI.
        Activity activity = recreatedWhileShowing("Обновление готово");
        AlertDialog ready = waitForDialog("Обновление готово");
        ready.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(ApkUpdateProvider.uriFor(activity), waitForInstaller(activity).getData());
    }
}
