/*
 * Shared helpers for the Robolectric tests: start the local StubServer once per JVM over a
 * temporary copy of stubs/server/data, read the reports it has stored, poll a condition while
 * running the main looper, and find, check or click views by type and text. The data directory is
 * static, so server() must run before writeServerFile, and the server's files persist across
 * tests.
 */
package ru.elrivex.vpn;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.json.JSONObject;

import stubs.server.StubServer;

/** Starts the stand-in servers once, and finds and waits for what the app shows. */
final class TestSupport {
    /**
     * Null until the first server() call; then it stays set for the life of the JVM, which is why
     * the server starts only once.
     */
    private static File data;

    private TestSupport() {
    }

    /** The running stand-in server's data directory, a copy of stubs/server/data without an APK. */
    static synchronized File server() throws Exception {
        // synchronized, so two first calls cannot both copy the data and start a second server.
        if (data == null) {
            data = Files.createTempDirectory("stub-data").toFile();
            new File(data, "codes").mkdirs();
            for (File file : new File("stubs/server/data/codes").listFiles()) {
                Files.copy(file.toPath(), new File(data, "codes/" + file.getName()).toPath());
            }
            StubServer.start(data);
        }
        // Every call, not only the first, removes the APK and restores update.properties, undoing
        // what an earlier test wrote through writeServerFile.
        new File(data, "DrugVPN-android.apk").delete();
        Files.copy(new File("stubs/server/data/update.properties").toPath(), new File(data, "update.properties").toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        return data;
    }

    /**
     * The content is fully written to name.tmp and then moved over the target, rather than written
     * in place. data is null before server() runs, so call that first.
     */
    static void writeServerFile(String name, byte[] content) throws Exception {
        File temp = new File(data, name + ".tmp");
        Files.write(temp.toPath(), content);
        Files.move(temp.toPath(), new File(data, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Goes through server(), so it starts the server if needed; a missing file gives an empty
     * list, and a line that is not JSON throws.
     */
    static List<JSONObject> reports(String kind) throws Exception {
        List<JSONObject> result = new ArrayList<>();
        File file = new File(server(), "reports.jsonl");
        if (!file.exists()) return result;
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            JSONObject report = new JSONObject(line);
            if (kind.equals(report.optString("kind"))) result.add(report);
        }
        return result;
    }

    /**
     * Each round first runs the main looper's pending work, then checks, then sleeps 25 ms, so a
     * 5000 ms timeout allows about 200 checks. After the deadline one last idle and check still
     * count a condition that became true during the final sleep.
     */
    static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(25);
            } catch (InterruptedException error) {
                throw new AssertionError(error);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return condition.getAsBoolean();
    }

    /** The first view under view of this type that meets the condition, or null. */
    static <T extends View> T find(View view, Class<T> type, Predicate<T> condition) {
        // Depth-first, testing a view before its children, so an enclosing match wins over one
        // nested inside it.
        if (type.isInstance(view) && condition.test(type.cast(view))) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                T found = find(((ViewGroup) view).getChildAt(index), type, condition);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The shown TextView (or Button) with this text, or null. */
    static TextView text(View view, String value) {
        // The text must match exactly, with no trimming, and the view must be shown, which also
        // requires that every ancestor is visible.
        return find(view, TextView.class, shown -> shown.isShown() && shown.getText().toString().equals(value));
    }

    static boolean shows(android.app.Activity activity, String value) {
        return text(activity.getWindow().getDecorView(), value) != null;
    }

    static void click(android.app.Activity activity, String label) {
        TextView button = text(activity.getWindow().getDecorView(), label);
        if (button == null) throw new AssertionError("no shown view " + label);
        button.performClick();
        // Idling after the click lets work posted by the click listener finish before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
