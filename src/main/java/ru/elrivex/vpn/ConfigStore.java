package ru.elrivex.vpn;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * The saved access profile in the app's private files, the settings in SharedPreferences, and the
 * log that the service appends to.
 */
final class ConfigStore {
    private static final String PREFS = "drugvpn";
    private static final String AUTO_CONNECT = "auto_connect";
    private static final String SERVER_MODE = "server_mode";
    private static final String PROFILE_FILE = "access_profile.json";
    private static final String LOG_FILE = "drugvpn.log";

    private ConfigStore() {
    }

    /**
     * Null when nothing is saved or the saved file can't be read as a profile.
     */
    static AccessProfile loadProfile(Context context) {
        try {
            // A missing file or partial JSON throws, and that is mapped to null, just as when
            // nothing is saved.
            return AccessProfile.fromJson(new JSONObject(readFile(profileFile(context))));
        } catch (Exception ignored) {
            return null;
        }
    }

    static void saveProfile(Context context, AccessProfile profile) throws Exception {
        // Replaces any earlier profile in full.
        try (FileOutputStream output = new FileOutputStream(profileFile(context))) {
            output.write(profile.toJson().toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    static void reset(Context context) {
        // Settings in SharedPreferences stay. The result of delete is ignored, so a reset with
        // nothing saved is harmless.
        profileFile(context).delete();
    }

    static boolean autoConnect(Context context) {
        return prefs(context).getBoolean(AUTO_CONNECT, false);
    }

    static void setAutoConnect(Context context, boolean value) {
        // apply writes to disk in the background, but the new value can be read back at once.
        prefs(context).edit().putBoolean(AUTO_CONNECT, value).apply();
    }

    /**
     * -1 is the automatic mode; 0 and up select one profile by index.
     */
    static int serverMode(Context context) {
        // Default -1, so a fresh install starts in automatic mode.
        return prefs(context).getInt(SERVER_MODE, -1);
    }

    static void setServerMode(Context context, int value) {
        prefs(context).edit().putInt(SERVER_MODE, value).apply();
    }

    static File logFile(Context context) {
        return new File(context.getFilesDir(), LOG_FILE);
    }

    static String readFile(File file) throws Exception {
        try (InputStream input = new FileInputStream(file);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[16 * 1024];
            int read;
            while ((read = input.read(buffer)) >= 0) output.write(buffer, 0, read);
            // Decoded once at the end, so a multibyte character split across two buffer reads
            // stays whole.
            return output.toString("UTF-8");
        }
    }

    /**
     * The sing-box config of the saved profile, with only the profile at index, or every profile
     * when index is negative.
     */
    static String readConfig(Context context, int index) throws Exception {
        AccessProfile profile = loadProfile(context);
        // This message reaches the user. The service test looks for it after "Причина: ".
        if (profile == null) throw new IllegalStateException("Нет сохранённого доступа");
        return profile.buildSingBoxTunConfig(index).toString();
    }

    static String readConfig(Context context) throws Exception {
        return readConfig(context, -1);
    }

    private static File profileFile(Context context) {
        return new File(context.getFilesDir(), PROFILE_FILE);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
