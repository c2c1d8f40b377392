/*
 * Talks to the service's HTTPS API and to plain URLs. importInput turns what the user typed into
 * an AccessProfile: it parses vless links or subscriptions on the spot, and otherwise fetches the
 * access record for a code as JSON. sendReport posts a JSON report and turns every failure into
 * false. Both GET overloads delegate to AndroidUpdater.readText, using 15 seconds when no timeout
 * is given.
 */
package ru.elrivex.vpn;

import android.net.Uri;
import android.os.Build;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * The service's HTTPS API: access import, error reports, and plain GETs for the probes.
 */
final class ApiClient {
    /**
     * Every API URL is this base plus a relative path such as "report", so the trailing slash must
     * stay.
     */
    private static final String API_BASE = "https://api.service.example/api/";

    private ApiClient() {
    }

    static String get(String url) throws Exception {
        return get(url, 15000);
    }

    static String get(String url, int timeoutMs) throws Exception {
        return AndroidUpdater.readText(url, timeoutMs);
    }

    /**
     * Accepts a vless:// link or a pasted subscription, a personal link whose last path segment is
     * the access code, or the access code itself.
     */
    static AccessProfile importInput(String input) throws Exception {
        String text = input.trim();
        // A pasted link, or a subscription whose decoded text holds a vless link, is parsed
        // locally with the source "manual" and an empty code, cabinet URL and expiry. No request
        // is made in that case.
        if (text.startsWith("vless://") || AccessProfile.decodeSubscription(text).contains("vless://")) {
            return AccessProfile.parse("manual", "", "", "", text);
        }
        String code = text;
        if (text.startsWith("http://") || text.startsWith("https://")) {
            String segment = Uri.parse(text).getLastPathSegment();
            code = segment == null ? "" : segment;
        }
        // Encoding the code turns slashes or ampersands into escapes, so they can't add path
        // segments or a query to the request.
        String url = API_BASE + "access/" + URLEncoder.encode(code, "UTF-8");
        JSONObject access = new JSONObject(get(url));
        // optString gives an empty string for any missing field. The request URL goes where the
        // local branch passes "manual".
        return AccessProfile.parse(url, access.optString("public_code"), access.optString("cabinet_url"),
                access.optString("expires_at"), access.optString("subscription"));
    }

    /**
     * Never throws: its callers are catch blocks and crash handlers. True on a 2xx answer.
     */
    static boolean sendReport(String kind, AccessProfile profile, Throwable error, String diagnostics) {
        // Catching Throwable, not only Exception, keeps failures from building the JSON, printing
        // the trace or using the network inside this method.
        try {
            JSONObject report = new JSONObject();
            report.put("kind", kind);
            report.put("app_version", "1.0.30");
            report.put("android", Build.VERSION.SDK_INT);
            report.put("device", Build.MODEL);
            if (profile != null) {
                report.put("local_id", profile.localId);
                report.put("public_code", profile.publicCode);
                report.put("label", profile.label());
            }
            if (error != null) {
                StringWriter trace = new StringWriter();
                // Printing into a StringWriter captures the whole trace, causes included, as text.
                error.printStackTrace(new PrintWriter(trace));
                report.put("error", trace.toString());
            }
            // Empty diagnostics are left out rather than sent as an empty field.
            if (diagnostics != null && !diagnostics.isEmpty()) report.put("diagnostics", diagnostics);
            HttpURLConnection connection = (HttpURLConnection) new URL(API_BASE + "report").openConnection();
            try {
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("User-Agent", "DrugVPNAndroid/1.0.30");
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // The body stream is closed before getResponseCode, so the whole request is sent
                // first; only the status is read, never the response body.
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(report.toString().getBytes(StandardCharsets.UTF_8));
                }
                int status = connection.getResponseCode();
                return status >= 200 && status < 300;
            } finally {
                // Runs on return and on throw alike, so the connection is always released.
                connection.disconnect();
            }
        } catch (Throwable ignored) {
            return false;
        }
    }
}
