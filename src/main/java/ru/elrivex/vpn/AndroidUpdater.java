/*
 * Checks a remote JSON manifest for a newer Android build, downloads the APK into the app cache,
 * verifies it and hands it to the system installer. checkForUpdates runs fetchManifest on a
 * background thread, applies per-version limits kept in a private SharedPreferences file, then
 * shows a prompt on the UI thread. Accepting the prompt starts downloadAndInstall, which hashes
 * the file while streaming it, compares that hash with the manifest, runs validateApk and records
 * the pending version code before calling openInstaller. If install permission was missing,
 * resumePendingInstall can later offer the same cached file after validating it again. Static
 * volatile flags make new checks and prompts return early while one is active, and dismissPrompts
 * clears them when the screen goes away.
 */
package ru.elrivex.vpn;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONObject;

final class AndroidUpdater {
    private static final String MANIFEST_URL = "https://updates.example/downloads/android/manifest.json";
    private static final String MANUAL_APK_URL = "https://updates.example/downloads/android/DrugVPN-android.apk";
    private static final String PREFS = "drugvpn_updater";
    /**
     * These two keys form a pair: the attempt count applies only to the version code stored beside
     * it, and any other version code reads as zero attempts.
     */
    private static final String FAILED_VERSION_CODE = "failed_version_code";
    private static final String FAILED_ATTEMPTS = "failed_attempts";
    /**
     * Automatic checks skip a version that has already been prompted once. A manual check removes
     * this key through resetUpdateBlocks.
     */
    private static final String LAST_PROMPTED_VERSION_CODE = "last_prompted_version_code";
    /**
     * Written only after a download passes the hash check and validateApk. resumePendingInstall
     * needs it above 30 before it offers the cached file.
     */
    private static final String PENDING_VERSION_CODE = "pending_version_code";
    /**
     * Every accepted download counts, whether it succeeds or not. After two accepts for the same
     * version, automatic checks stop prompting and downloadAndInstall refuses that version.
     */
    private static final int MAX_ATTEMPTS_PER_VERSION = 2;

    /**
     * Volatile because these flags are set or cleared on background threads and read on the UI
     * thread.
     */
    private static volatile boolean checking;
    private static volatile boolean promptVisible;
    private static volatile boolean resumePromptVisible;
    /**
     * Kept so that dismissPrompts can close whichever dialog is still on screen.
     */
    private static AlertDialog prompt;
    private static AlertDialog resumePrompt;

    private AndroidUpdater() {
    }

    /**
     * Returns at once and does the network work on its own thread. The manual flag turns on
     * dialogs for "no update" and for errors, and it clears the per-version limits first.
     */
    static void checkForUpdates(final Activity activity, final boolean manual) {
        if (checking || promptVisible || activity.isFinishing()) {
            return;
        }
        checking = true;
        new Thread(() -> {
            try {
                final UpdateInfo update = fetchManifest();
                // A manifest versionCode of 30 or less counts as no update.
                if (update.versionCode <= 30) {
                    if (manual) {
                        activity.runOnUiThread(() -> showMessage(activity, "Установлена актуальная версия."));
                    }
                    return;
                }
                if (manual) {
                    // The limits are cleared before the count below is read. A manual check
                    // therefore reaches the prompt whenever the manifest is newer.
                    resetUpdateBlocks(activity);
                }
                final int failed = failedAttempts(activity, update.versionCode);
                // Example: two earlier accepts for version 31 leave failed at 2, so an automatic
                // check returns here. A manual check has just reset the count to 0.
                if (!manual && failed >= MAX_ATTEMPTS_PER_VERSION) {
                    return;
                }
                final int lastPrompted = prefs(activity).getInt(LAST_PROMPTED_VERSION_CODE, 0);
                if (!manual && lastPrompted == update.versionCode) {
                    return;
                }
                // The version is stored before the prompt appears. Even if the user taps "later",
                // automatic checks won't ask again about this version.
                prefs(activity).edit().putInt(LAST_PROMPTED_VERSION_CODE, update.versionCode).apply();
                activity.runOnUiThread(() -> promptUpdate(activity, update));
            } catch (Exception error) {
                ApiClient.sendReport("android_update_check", ConfigStore.loadProfile(activity), error, "");
                if (manual) {
                    activity.runOnUiThread(() -> showUpdateError(activity,
                        "Не удалось проверить обновление: " + message(error)));
                }
            } finally {
                // Runs on every exit path, including the early returns, so a later check can
                // start.
                checking = false;
            }
        }, "drugvpn-update-check").start();
    }

    /**
     * Offers to install a file that was downloaded and validated earlier but not yet installed. A
     * second call returns while its dialog is open.
     */
    static void resumePendingInstall(final Activity activity) {
        if (activity.isFinishing() || resumePromptVisible) {
            return;
        }
        final File apk = pendingApk(activity);
        final int pendingCode = prefs(activity).getInt(PENDING_VERSION_CODE, 0);
        // A missing or empty file, or no usable pending code, discards both the file and the key.
        if (!apk.exists() || apk.length() <= 0 || pendingCode <= 30) {
            clearPending(activity);
            return;
        }
        // Install permission is still missing, so the method returns without clearing anything.
        // The file stays for a later call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            && !activity.getPackageManager().canRequestPackageInstalls()) {
            return;
        }
        resumePromptVisible = true;
        resumePrompt = new AlertDialog.Builder(activity)
            .setTitle("Обновление готово")
            .setMessage("APK проверен. Продолжить установку Drug VPN?")
            .setPositiveButton("Установить", (dialog, which) -> {
                resumePromptVisible = false;
                try {
                    // The cached file is checked again before install, but its hash is not.
                    // validateApk reads only versionCode from this UpdateInfo, so the placeholder
                    // fields have no effect.
                    validateApk(activity, apk, new UpdateInfo(
                        pendingCode,
                        "",
                        MANUAL_APK_URL,
                        ""
                    ));
                    openInstaller(activity, apk);
                } catch (Exception error) {
                    // A file that fails validation is deleted along with its key, so it isn't
                    // offered again.
                    clearPending(activity);
                    showUpdateError(activity, "Проверка APK не пройдена: " + message(error));
                }
            })
            .setNegativeButton("Позже", (dialog, which) -> resumePromptVisible = false)
            .setOnCancelListener(dialog -> resumePromptVisible = false)
            .show();
    }

    /**
     * Missing fields fall back to 0 or an empty string, and the check below rejects them. The hash
     * is lowercased to match hex() output, and 64 characters is the hex length of a 32-byte
     * SHA-256.
     */
    private static UpdateInfo fetchManifest() throws Exception {
        JSONObject manifest = new JSONObject(readText(MANIFEST_URL, 15000));
        int versionCode = manifest.optInt("versionCode", 0);
        String url = manifest.optString("url", "");
        String sha = manifest.optString("sha256", "").toLowerCase(Locale.ROOT);
        if (versionCode <= 0 || url.isEmpty() || sha.length() != 64) {
            throw new IllegalStateException("Некорректный manifest обновления");
        }
        return new UpdateInfo(
            versionCode,
            manifest.optString("version", ""),
            url,
            sha
        );
    }

    /**
     * promptVisible is set here. "Later" and cancel clear it, while "download" leaves it to
     * downloadAndInstall, which clears it after the download thread ends.
     */
    private static void promptUpdate(Activity activity, UpdateInfo update) {
        if (activity.isFinishing()) return;
        promptVisible = true;
        prompt = new AlertDialog.Builder(activity)
            .setTitle("Доступно обновление")
            .setMessage("Доступна версия " + update.versionName + ". Скачать и проверить APK?")
            .setPositiveButton("Скачать", (dialog, which) -> downloadAndInstall(activity, update))
            .setNegativeButton("Позже", (dialog, which) -> promptVisible = false)
            .setOnCancelListener(dialog -> promptVisible = false)
            .show();
    }

    /**
     * Called when the screen is destroyed. A prompt still open then would vanish with no callback
     * and leave promptVisible or resumePromptVisible set, so it is closed here and its flag
     * cleared at once, before a recreated screen checks again.
     */
    static void dismissPrompts() {
        if (prompt != null && prompt.isShowing()) {
            prompt.dismiss();
            promptVisible = false;
        }
        if (resumePrompt != null && resumePrompt.isShowing()) {
            resumePrompt.dismiss();
            resumePromptVisible = false;
        }
        prompt = null;
        resumePrompt = null;
    }

    private static void downloadAndInstall(Activity activity, UpdateInfo update) {
        // The limit is checked again here because a manual check may have prompted for a version
        // that is already at the limit.
        final int failed = failedAttempts(activity, update.versionCode);
        if (failed >= MAX_ATTEMPTS_PER_VERSION) {
            promptVisible = false;
            showUpdateError(activity,
                "Автоматическое обновление остановлено после двух неудачных попыток.");
            return;
        }
        // The attempt is counted before the download begins, so a download that dies midway still
        // uses up one attempt.
        recordAttempt(activity, update.versionCode);
        new Thread(() -> {
            try {
                File dir = new File(activity.getCacheDir(), "updates");
                if (!dir.exists() && !dir.mkdirs()) {
                    throw new IllegalStateException("Не удалось создать папку обновления");
                }
                File apk = pendingApk(activity);
                // The hash comes from exactly the bytes written to the file, with 120-second
                // connect and read timeouts.
                String actualSha = downloadToFile(update.url, apk, 120000);
                if (!actualSha.equals(update.sha256)) {
                    // The mismatched file is deleted. PENDING_VERSION_CODE is not set, so
                    // resumePendingInstall never sees this file.
                    apk.delete();
                    throw new IllegalStateException("SHA-256 APK не совпадает с manifest");
                }
                validateApk(activity, apk, update);
                prefs(activity).edit().putInt(PENDING_VERSION_CODE, update.versionCode).apply();
                activity.runOnUiThread(() -> openInstaller(activity, apk));
            } catch (Exception error) {
                ApiClient.sendReport("android_update_download", ConfigStore.loadProfile(activity), error, "");
                activity.runOnUiThread(() -> showUpdateError(activity,
                    "Обновление не установлено: " + message(error)));
            } finally {
                // Cleared only when the download thread finishes, so new checks stay blocked for
                // the whole download.
                promptVisible = false;
            }
        }, "drugvpn-update-download").start();
    }

    private static void validateApk(Activity activity, File apk, UpdateInfo update) throws Exception {
        PackageManager packageManager = activity.getPackageManager();
        // API 28 and later read signing certificates, which fill signingInfo. Older releases fill
        // the signatures array instead, and signerDigests handles both.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            ? PackageManager.GET_SIGNING_CERTIFICATES
            : PackageManager.GET_SIGNATURES;
        PackageInfo archive = packageManager.getPackageArchiveInfo(apk.getAbsolutePath(), flags);
        if (archive == null) {
            throw new IllegalStateException("Файл не является Android APK");
        }
        if (!activity.getPackageName().equals(archive.packageName)) {
            throw new IllegalStateException("packageName APK не совпадает");
        }
        long archiveCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            ? archive.getLongVersionCode()
            : archive.versionCode;
        // The archive must carry exactly the manifest's version code, and that code must be above
        // 30. A manifest pointing at an older or different build is rejected.
        if (archiveCode != update.versionCode || archiveCode <= 30L) {
            throw new IllegalStateException("versionCode APK некорректен: " + archiveCode);
        }
        ApplicationInfo applicationInfo = archive.applicationInfo;
        // applicationInfo.minSdkVersion exists only from API 24, so older devices skip this check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
            && applicationInfo != null
            && applicationInfo.minSdkVersion > Build.VERSION.SDK_INT) {
            throw new IllegalStateException("APK требует Android API " + applicationInfo.minSdkVersion);
        }
        if (!hasCompatibleAbi(apk)) {
            throw new IllegalStateException("APK не содержит библиотек для ABI устройства");
        }
        Set<String> installed = signerDigests(packageManager.getPackageInfo(activity.getPackageName(), flags));
        Set<String> incoming = signerDigests(archive);
        // The digest sets are compared whole. An empty set on either side fails, so missing
        // certificate data never counts as a match.
        if (installed.isEmpty() || incoming.isEmpty() || !installed.equals(incoming)) {
            throw new IllegalStateException("Подпись APK не совпадает с установленным приложением");
        }
    }

    /**
     * A native library path such as lib/arm64-v8a/libfoo.so adds "arm64-v8a" to the set. An APK
     * with no .so files passes, and any other APK needs at least one ABI from
     * Build.SUPPORTED_ABIS.
     */
    private static boolean hasCompatibleAbi(File apk) throws Exception {
        Set<String> apkAbis = new HashSet<>();
        try (ZipFile zip = new ZipFile(apk)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                String name = entries.nextElement().getName();
                if (name.startsWith("lib/") && name.endsWith(".so")) {
                    String[] parts = name.split("/");
                    // Needs three or more parts, so a file placed directly under lib/ adds no ABI.
                    if (parts.length >= 3) apkAbis.add(parts[1]);
                }
            }
        }
        if (apkAbis.isEmpty()) return true;
        for (String abi : Build.SUPPORTED_ABIS) {
            if (apkAbis.contains(abi)) return true;
        }
        return false;
    }

    /**
     * Returns one lowercase hex SHA-256 per certificate. On API 28 and later, several signers use
     * the current content signers and a single signer uses its certificate history. A null array
     * gives an empty set.
     */
    private static Set<String> signerDigests(PackageInfo info) throws Exception {
        Set<String> result = new HashSet<>();
        Signature[] signatures;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && info.signingInfo != null) {
            signatures = info.signingInfo.hasMultipleSigners()
                ? info.signingInfo.getApkContentsSigners()
                : info.signingInfo.getSigningCertificateHistory();
        } else {
            signatures = info.signatures;
        }
        if (signatures == null) return result;
        for (Signature signature : signatures) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = digest.digest(signature.toByteArray());
            result.add(hex(bytes));
        }
        return result;
    }

    private static void openInstaller(Activity activity, File apk) {
        // Without install permission on API 26 and later, this opens the per-app settings screen
        // and returns. The cached file and the pending code stay for resumePendingInstall.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            && !activity.getPackageManager().canRequestPackageInstalls()) {
            try {
                Intent settings = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                settings.setData(Uri.parse("package:" + activity.getPackageName()));
                activity.startActivity(settings);
                showMessage(activity,
                    "Разрешите установку из этого источника и вернитесь в Drug VPN.");
            } catch (Exception error) {
                showUpdateError(activity,
                    "Не удалось открыть разрешение установки: " + message(error));
            }
            return;
        }
        try {
            // ApkUpdateProvider supplies the content URI, and FLAG_GRANT_READ_URI_PERMISSION lets
            // the installer read it.
            Uri uri = ApkUpdateProvider.uriFor(activity);
            Intent install = new Intent(Intent.ACTION_INSTALL_PACKAGE);
            install.setDataAndType(uri, "application/vnd.android.package-archive");
            install.putExtra(Intent.EXTRA_RETURN_RESULT, true);
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Falls back to ACTION_VIEW when no activity handles ACTION_INSTALL_PACKAGE. It fails
            // only if neither action resolves.
            if (install.resolveActivity(activity.getPackageManager()) == null) {
                install.setAction(Intent.ACTION_VIEW);
            }
            if (install.resolveActivity(activity.getPackageManager()) == null) {
                throw new IllegalStateException(
                    "На устройстве нет обработчика установки APK");
            }
            activity.startActivity(install);
        } catch (Exception error) {
            ApiClient.sendReport("android_update_install", ConfigStore.loadProfile(activity), error, "");
            showUpdateError(activity, "Не удалось открыть установщик: " + message(error));
        }
    }

    /**
     * Overwrites output and returns the lowercase hex SHA-256 of the bytes written. A null
     * Content-Type is accepted, and a prefix match lets a type carry parameters after it.
     */
    private static String downloadToFile(String url, File output, int timeout) throws Exception {
        HttpURLConnection connection = open(url, timeout);
        String contentType = connection.getContentType();
        if (contentType != null
            && !contentType.toLowerCase(Locale.ROOT).startsWith("application/vnd.android.package-archive")
            && !contentType.toLowerCase(Locale.ROOT).startsWith("application/octet-stream")) {
            throw new IllegalStateException("Сервер вернул неверный MIME: " + contentType);
        }
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = connection.getInputStream();
             FileOutputStream fileOutput = new FileOutputStream(output)) {
            byte[] buffer = new byte[16 * 1024];
            int read;
            // read returns -1 only at end of stream, so a zero-length read just loops again.
            while ((read = input.read(buffer)) >= 0) {
                fileOutput.write(buffer, 0, read);
                digest.update(buffer, 0, read);
            }
        } finally {
            connection.disconnect();
        }
        return hex(digest.digest());
    }

    /**
     * Reads the whole body into memory and decodes it as UTF-8. It is package-private, unlike the
     * other helpers.
     */
    static String readText(String url, int timeout) throws Exception {
        HttpURLConnection connection = open(url, timeout);
        try (InputStream input = connection.getInputStream();
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[16 * 1024];
            int read;
            while ((read = input.read(buffer)) >= 0) output.write(buffer, 0, read);
            return output.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    /**
     * getResponseCode sends the request. Any status outside 200–299 closes the connection and
     * throws, for example "HTTP 404".
     */
    private static HttpURLConnection open(String url, int timeout) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        connection.setInstanceFollowRedirects(true);
        connection.setRequestProperty("User-Agent", "DrugVPNAndroid/1.0.30");
        int status = connection.getResponseCode();
        if (status < 200 || status >= 300) {
            connection.disconnect();
            throw new IllegalStateException("HTTP " + status);
        }
        return connection;
    }

    /**
     * Besides the error text, offers to open the manual download address in another app. If
     * nothing can open it, the address is shown as text instead.
     */
    private static void showUpdateError(Activity activity, String text) {
        if (activity.isFinishing()) return;
        new AlertDialog.Builder(activity)
            .setTitle("Ошибка обновления")
            .setMessage(text)
            .setPositiveButton("Скачать вручную", (dialog, which) -> {
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(MANUAL_APK_URL)));
                } catch (Exception ignored) {
                    showMessage(activity, "Откройте вручную: " + MANUAL_APK_URL);
                }
            })
            .setNegativeButton("Закрыть", null)
            .show();
    }

    private static void showMessage(Activity activity, String text) {
        if (activity.isFinishing()) return;
        new AlertDialog.Builder(activity)
            .setMessage(text)
            .setPositiveButton("OK", null)
            .show();
    }

    private static SharedPreferences prefs(Activity activity) {
        return activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
    }

    /**
     * Example: the stored pair is version 31 with 2 attempts. Asking about 32 gives 0, and
     * recordAttempt(32) then replaces the pair with version 32 and 1 attempt.
     */
    private static int failedAttempts(Activity activity, int versionCode) {
        if (prefs(activity).getInt(FAILED_VERSION_CODE, 0) != versionCode) return 0;
        return prefs(activity).getInt(FAILED_ATTEMPTS, 0);
    }

    private static void recordAttempt(Activity activity, int versionCode) {
        prefs(activity).edit()
            .putInt(FAILED_VERSION_CODE, versionCode)
            .putInt(FAILED_ATTEMPTS, failedAttempts(activity, versionCode) + 1)
            .apply();
    }

    /**
     * Leaves PENDING_VERSION_CODE alone, so a downloaded file waiting to install is not affected.
     */
    private static void resetUpdateBlocks(Activity activity) {
        prefs(activity).edit()
            .remove(LAST_PROMPTED_VERSION_CODE)
            .remove(FAILED_VERSION_CODE)
            .remove(FAILED_ATTEMPTS)
            .apply();
    }

    /**
     * The return value of delete is ignored, and removing the key is enough to stop
     * resumePendingInstall.
     */
    private static void clearPending(Activity activity) {
        pendingApk(activity).delete();
        prefs(activity).edit().remove(PENDING_VERSION_CODE).apply();
    }

    /**
     * The fixed name means each download overwrites the previous one, and resume can find the file
     * without a stored path.
     */
    private static File pendingApk(Activity activity) {
        return new File(new File(activity.getCacheDir(), "updates"), "DrugVPN-android.apk");
    }

    /**
     * Falls back to the exception's simple class name when the message is null or empty.
     */
    private static String message(Throwable error) {
        return error.getMessage() == null || error.getMessage().isEmpty()
            ? error.getClass().getSimpleName()
            : error.getMessage();
    }

    private static String hex(byte[] value) {
        StringBuilder result = new StringBuilder();
        // %02x on a byte gives two lowercase digits even for negative values: -1 becomes "ff". A
        // 32-byte digest therefore gives 64 characters.
        for (byte item : value) result.append(String.format(Locale.ROOT, "%02x", item));
        return result.toString();
    }

    /**
     * Holds the values read from the manifest, or the version code rebuilt for a resumed install.
     */
    private static final class UpdateInfo {
        final int versionCode;
        final String versionName;
        final String url;
        final String sha256;

        UpdateInfo(int versionCode, String versionName, String url, String sha256) {
            this.versionCode = versionCode;
            this.versionName = versionName;
            this.url = url;
            this.sha256 = sha256;
        }
    }
}
