// Stand-in for the service's HTTPS servers and the probe sites, answering by Host on 127.0.0.1:443:
//   api.service.example  GET /api/access/<code>   from <data>/codes/<code>: line 1 the cabinet URL,
//                                                 line 2 the expiry date, then vless:// links
//                        POST /api/report         appends the body as a line to <data>/reports.jsonl
//   updates.example      GET /downloads/android/manifest.json and DrugVPN-android.apk, from
//                        <data>/update.properties (versionCode, version, url) and
//                        <data>/DrugVPN-android.apk
//   api.ipify.org (the caller's address), telegram.org (a page), www.youtube.com/generate_204
// Run alone: java stubs/server/StubServer.java <data-dir>, after the build made target/stub-server.p12.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {
    private final File data;

    private StubServer(File data) {
        this.data = data;
    }

    public static void main(String[] args) throws Exception {
        start(new File(args.length > 0 ? args[0] : "stubs/server/data"));
        System.out.println("Stand-in servers on https://127.0.0.1:443");
    }

    public static HttpsServer start(File data) throws Exception {
        char[] password = System.getProperty("stub.storepass", "drugvpn-stub").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(System.getProperty("stub.keystore", "target/stub-server.p12"))) {
            keys.load(input, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        // Every host is served with the single certificate from the keystore, where the real sites
        // present their own publicly trusted ones, so a client must be set to trust this
        // certificate.
        tls.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        StubServer stub = new StubServer(data);
        server.createContext("/", exchange -> {
            try {
                stub.handle(exchange);
            } catch (Exception error) {
                send(exchange, 500, "text/plain", String.valueOf(error).getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws Exception {
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        if (host.equals("api.service.example") && method.equals("GET") && path.startsWith("/api/access/")) {
            access(exchange, path.substring("/api/access/".length()));
        } else if (host.equals("api.service.example") && method.equals("POST") && path.equals("/api/report")) {
            byte[] body = exchange.getRequestBody().readAllBytes();
            synchronized (this) {
                try (OutputStream output = new FileOutputStream(new File(data, "reports.jsonl"), true)) {
                    output.write((new String(body, StandardCharsets.UTF_8).replace("\n", " ") + "\n").getBytes(StandardCharsets.UTF_8));
                }
            }
            send(exchange, 200, "application/json", "{\"ok\":true}".getBytes(StandardCharsets.UTF_8));
        } else if (host.equals("updates.example") && path.equals("/downloads/android/manifest.json")) {
            manifest(exchange);
        } else if (host.equals("updates.example") && path.equals("/downloads/android/DrugVPN-android.apk") && apk().isFile()) {
            send(exchange, 200, "application/vnd.android.package-archive", Files.readAllBytes(apk().toPath()));
        } else if (host.equals("api.ipify.org")) {
            // Answers with the connection's peer address, which is the loopback address for local
            // clients, unlike api.ipify.org, which reports the public address it sees.
            send(exchange, 200, "text/plain", exchange.getRemoteAddress().getAddress().getHostAddress().getBytes(StandardCharsets.UTF_8));
        } else if (host.equals("telegram.org")) {
            send(exchange, 200, "text/html", "<html><body>Telegram</body></html>".getBytes(StandardCharsets.UTF_8));
        } else if (host.equals("www.youtube.com") && path.equals("/generate_204")) {
            send(exchange, 204, "text/plain", null);
        } else {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private void access(HttpExchange exchange, String code) throws Exception {
        File file = new File(new File(data, "codes"), code);
        if (!code.matches("[A-Za-z0-9_-]+") || !file.isFile()) {
            send(exchange, 404, "application/json", "{\"error\":\"unknown code\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        String links = String.join("\n", lines.subList(2, lines.size())).trim();
        String json = "{\"public_code\":" + quote(code) + ",\"cabinet_url\":" + quote(lines.get(0).trim())
                + ",\"expires_at\":" + quote(lines.get(1).trim()) + ",\"subscription\":"
                + quote(Base64.getEncoder().encodeToString(links.getBytes(StandardCharsets.UTF_8))) + "}";
        send(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    private void manifest(HttpExchange exchange) throws Exception {
        if (!apk().isFile()) {
            send(exchange, 404, "application/json", "{\"error\":\"no update\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Properties update = new Properties();
        try (InputStream input = new FileInputStream(new File(data, "update.properties"))) {
            update.load(input);
        }
        StringBuilder sha = new StringBuilder();
        for (byte value : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(apk().toPath()))) {
            sha.append(String.format("%02x", value));
        }
        String json = "{\"versionCode\":" + Integer.parseInt(update.getProperty("versionCode").trim())
                + ",\"version\":" + quote(update.getProperty("version", "")) + ",\"url\":"
                + quote(update.getProperty("url", "")) + ",\"sha256\":" + quote(sha.toString()) + "}";
        send(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    private File apk() {
        return new File(data, "DrugVPN-android.apk");
    }

    private static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(body);
            }
        }
    }
}
