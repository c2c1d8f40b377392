package ru.elrivex.vpn;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class AccessProfile {
    /**
     * Set by parse to the first eight hex characters of the SHA-256 of publicCode, or of the top
     * profile's uuid when publicCode is empty.
     */
    final String localId;
    final String source;
    final String publicCode;
    final String cabinetUrl;
    final String expiresAt;
    /**
     * Sorted by compareProfilePriority in both parse and fromJson, so index 0 is the preferred
     * profile; buildSingBoxTunConfig indexes straight into this list.
     */
    final ArrayList<VlessProfile> profiles;

    AccessProfile(String localId, String source, String publicCode, String cabinetUrl, String expiresAt, ArrayList<VlessProfile> profiles) {
        this.localId = localId;
        this.source = source;
        this.publicCode = publicCode;
        this.cabinetUrl = cabinetUrl;
        this.expiresAt = expiresAt;
        this.profiles = profiles;
    }

    /**
     * Reports which kinds appear; for example, one WSS and one REALITY profile give "WSS /
     * REALITY", and "VPN" is returned when neither kind is present.
     */
    String label() {
        boolean wss = false;
        boolean reality = false;
        for (VlessProfile profile : profiles) {
            wss |= profile.isWss();
            reality |= "reality".equals(profile.security);
        }
        if (wss && reality) return "WSS / REALITY";
        if (wss) return "WSS";
        if (reality) return "REALITY";
        return "VPN";
    }

    JSONObject toJson() throws Exception {
        JSONObject object = new JSONObject();
        object.put("local_id", localId);
        object.put("source", source);
        object.put("public_code", publicCode);
        object.put("cabinet_url", cabinetUrl);
        object.put("expires_at", expiresAt);
        JSONArray array = new JSONArray();
        for (VlessProfile profile : profiles) array.put(profile.toJson());
        object.put("profiles", array);
        return object;
    }

    /**
     * profiles is required, because getJSONArray throws if it is missing, while the other strings
     * read as empty. Stored profiles are filtered and sorted again, but not deduplicated or
     * trimmed to four.
     */
    static AccessProfile fromJson(JSONObject object) throws Exception {
        ArrayList<VlessProfile> list = new ArrayList<>();
        JSONArray array = object.getJSONArray("profiles");
        for (int index = 0; index < array.length(); index++) {
            VlessProfile profile = VlessProfile.fromJson(array.getJSONObject(index));
            if (profile.isUsable()) list.add(profile);
        }
        if (list.isEmpty()) throw new IllegalArgumentException("Сохранённый профиль не содержит совместимых WSS/REALITY профилей");
        list.sort(AccessProfile::compareProfilePriority);
        return new AccessProfile(
                object.optString("local_id"), object.optString("source"), object.optString("public_code"),
                object.optString("cabinet_url"), object.optString("expires_at"), list
        );
    }

    static AccessProfile parse(String source, String publicCode, String cabinetUrl, String expiresAt, String raw) throws Exception {
        String text = raw.trim();
        ArrayList<String> lines = new ArrayList<>();
        if (text.startsWith("vless://")) {
            lines.add(text);
        } else {
            String decoded = decodeSubscription(text);
            for (String line : decoded.split("\\R")) {
                String trimmed = line.trim();
                if (trimmed.startsWith("vless://")) lines.add(trimmed);
            }
        }
        if (lines.isEmpty()) throw new IllegalArgumentException("В подписке не найдены совместимые профили");
        // Keyed by dedupeKey, so a later link with the same key replaces the earlier profile while
        // the LinkedHashMap keeps the slot of the first insertion.
        LinkedHashMap<String, VlessProfile> unique = new LinkedHashMap<>();
        for (String line : lines) {
            // A malformed link (no uuid before @, or a non-numeric port) throws here and aborts
            // the whole parse rather than skipping that line.
            VlessProfile profile = VlessProfile.parse(line);
            if (profile.isUsable()) unique.put(profile.dedupeKey(), profile);
        }
        ArrayList<VlessProfile> profiles = new ArrayList<>(unique.values());
        // List.sort is stable, so equal priorities keep subscription order: REALITY A, WSS B,
        // REALITY C become B, A, C.
        profiles.sort(AccessProfile::compareProfilePriority);
        if (profiles.isEmpty()) throw new IllegalArgumentException("Нет совместимого WSS/REALITY профиля");
        String localId = shortHash(publicCode.isEmpty() ? profiles.get(0).uuid : publicCode);
        // Keep at most the four highest-priority profiles
        return new AccessProfile(localId, source, publicCode, cabinetUrl, expiresAt,
                new ArrayList<>(profiles.subList(0, Math.min(4, profiles.size()))));
    }

    static String decodeSubscription(String value) {
        String compact = value.replaceAll("\\s+", "");
        try {
            // Pads to a multiple of four: a 10-character input gets (4 - 2) % 4 = 2 '=' signs, and
            // a 12-character input gets (4 - 0) % 4 = 0.
            String padding = "====".substring(0, (4 - compact.length() % 4) % 4);
            byte[] decoded = Base64.decode(compact + padding, Base64.DEFAULT);
            String decodedText = new String(decoded, StandardCharsets.UTF_8);
            if (decodedText.contains("vless://")) return decodedText;
        } catch (Exception ignored) {
        }
        return value;
    }

    /**
     * Hex-encodes the first four digest bytes into eight lowercase characters; %02x prints a
     * negative byte in its unsigned form, so -1 becomes ff.
     */
    static String shortHash(String value) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(value.getBytes(StandardCharsets.UTF_8));
        StringBuilder builder = new StringBuilder();
        for (int index = 0; index < 4; index++) {
            builder.append(String.format(Locale.ROOT, "%02x", digest[index]));
        }
        return builder.toString();
    }

    /**
     * Ranks WSS 0, REALITY 1 and anything else 2, so an ascending sort puts WSS first.
     */
    private static int compareProfilePriority(VlessProfile left, VlessProfile right) {
        int leftPriority = left.isWss() ? 0 : ("reality".equals(left.security) ? 1 : 2);
        int rightPriority = right.isWss() ? 0 : ("reality".equals(right.security) ? 1 : 2);
        return Integer.compare(leftPriority, rightPriority);
    }

    /**
     * Splits on & and then on the first =, so a=b=c gives key a with value b=c, and a bare flag
     * gets an empty value. Keys and values are URL-decoded after splitting, and a repeated key
     * keeps its last value.
     */
    private static Map<String, String> parseQuery(String query) {
        Map<String, String> result = new LinkedHashMap<>();
        String[] parts = query.split("&");
        for (String part : parts) {
            if (part.isEmpty()) continue;
            int separatorIndex = part.indexOf('=');
            String key = separatorIndex >= 0 ? part.substring(0, separatorIndex) : part;
            String value = separatorIndex >= 0 ? part.substring(separatorIndex + 1) : "";
            result.put(decode(key), decode(value));
        }
        return result;
    }

    /**
     * URLDecoder also turns + into a space, and it throws IllegalArgumentException on a bad escape
     * such as %zz, which this catch does not handle.
     */
    static String decode(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException ignored) {
            return value;
        }
    }

    /**
     * The fallback applies only when the key is absent; security= with no value yields the empty
     * string.
     */
    private static String value(Map<String, String> params, String key, String fallback) {
        String value = params.get(key);
        return value == null ? fallback : value;
    }

    static final class VlessProfile {
        final String name;
        final String uuid;
        final String server;
        final int port;
        final String security;
        final String transport;
        final String sni;
        final String publicKey;
        final String shortId;
        final String wsPath;
        final String wsHost;

        VlessProfile(String name, String uuid, String server, int port, String security, String transport,
                     String sni, String publicKey, String shortId, String wsPath, String wsHost) {
            this.name = name;
            this.uuid = uuid;
            this.server = server;
            this.port = port;
            this.security = security;
            this.transport = transport;
            this.sni = sni;
            this.publicKey = publicKey;
            this.shortId = shortId;
            this.wsPath = wsPath;
            this.wsHost = wsHost;
        }

        boolean isWss() {
            return "tls".equals(security) && "ws".equals(transport);
        }

        /**
         * Usable means TLS over WebSocket, or REALITY on any transport; TLS over TCP and security
         * none are filtered out by both loaders.
         */
        boolean isUsable() {
            return isWss() || "reality".equals(security);
        }

        /**
         * Leaves out uuid and name, so links that differ only in credentials or label collapse to
         * one.
         */
        String dedupeKey() {
            return security + "|" + transport + "|" + server + "|" + port + "|" + wsPath + "|" + sni;
        }

        static VlessProfile parse(String line) throws Exception {
            String payload = line.substring("vless://".length());
            String name = "";
            // The fragment is cut first and the query second, so a '?' inside the name cannot be
            // mistaken for the start of the query.
            int nameIndex = payload.indexOf('#');
            if (nameIndex >= 0) {
                name = decode(payload.substring(nameIndex + 1));
                payload = payload.substring(0, nameIndex);
            }
            String queryText = "";
            int queryIndex = payload.indexOf('?');
            if (queryIndex >= 0) {
                queryText = payload.substring(queryIndex + 1);
                payload = payload.substring(0, queryIndex);
            }
            int authorityIndex = payload.indexOf('@');
            // Requires a non-empty uuid before '@'; a missing '@' (-1) and a leading one (0) both
            // fail.
            if (authorityIndex < 1) throw new IllegalArgumentException("Некорректная VLESS ссылка");
            String uuid = payload.substring(0, authorityIndex);
            String endpoint = payload.substring(authorityIndex + 1);
            String server;
            int port;
            // Splits on the last colon: host:8443 gives port 8443, and an endpoint without a colon
            // defaults to 443.
            int colonIndex = endpoint.lastIndexOf(':');
            if (colonIndex > 0) {
                server = endpoint.substring(0, colonIndex);
                port = Integer.parseInt(endpoint.substring(colonIndex + 1));
            } else {
                server = endpoint;
                port = 443;
            }
            Map<String, String> query = parseQuery(queryText);
            String security = value(query, "security", "none").toLowerCase(Locale.ROOT);
            String transport = value(query, "type", "tcp").toLowerCase(Locale.ROOT);
            String host = value(query, "host", server);
            // SNI prefers sni, then serverName, then host, which itself defaults to the server; an
            // sni key present with an empty value stays empty.
            String sni = query.containsKey("sni") ? query.get("sni") : value(query, "serverName", host);
            // An unnamed link is labelled WSS for any ws transport; otherwise it takes the
            // upper-cased security, e.g. REALITY.
            if (name.isEmpty()) name = transport.equals("ws") ? "WSS" : security.toUpperCase(Locale.ROOT);
            // The short forms pbk and sid win over publicKey and shortId; the WebSocket path
            // defaults to /.
            return new VlessProfile(name, uuid, server, port, security, transport, sni,
                    value(query, "pbk", value(query, "publicKey", "")),
                    value(query, "sid", value(query, "shortId", "")),
                    value(query, "path", "/"), host);
        }

        JSONObject toJson() throws Exception {
            JSONObject object = new JSONObject();
            object.put("name", name);
            object.put("uuid", uuid);
            object.put("server", server);
            object.put("port", port);
            object.put("security", security);
            object.put("transport", transport);
            object.put("sni", sni);
            object.put("public_key", publicKey);
            object.put("short_id", shortId);
            object.put("ws_path", wsPath);
            object.put("ws_host", wsHost);
            return object;
        }

        /**
         * Missing strings read as empty, port defaults to 443 and ws_path to /; callers filter the
         * result with isUsable.
         */
        static VlessProfile fromJson(JSONObject object) {
            return new VlessProfile(
                    object.optString("name"), object.optString("uuid"), object.optString("server"),
                    object.optInt("port", 443), object.optString("security"), object.optString("transport"),
                    object.optString("sni"), object.optString("public_key"), object.optString("short_id"),
                    object.optString("ws_path", "/"), object.optString("ws_host")
            );
        }

        /**
         * Builds a sing-box vless outbound. REALITY adds TLS with uTLS and a reality block; tls
         * sets only the server name, falling back to the server when sni is empty; ws adds a
         * WebSocket transport with a Host header.
         */
        JSONObject toOutbound(String tag) throws Exception {
            JSONObject outbound = new JSONObject();
            outbound.put("type", "vless");
            outbound.put("tag", tag);
            outbound.put("server", dialServer());
            outbound.put("server_port", port);
            outbound.put("uuid", uuid);
            outbound.put("packet_encoding", "xudp");
            if ("reality".equals(security)) {
                JSONObject reality = new JSONObject();
                reality.put("enabled", true);
                reality.put("public_key", publicKey);
                reality.put("short_id", shortId);
                JSONObject tls = new JSONObject();
                tls.put("enabled", true);
                tls.put("server_name", sni);
                tls.put("utls", new JSONObject().put("enabled", true).put("fingerprint", "chrome"));
                tls.put("reality", reality);
                outbound.put("tls", tls);
            } else if ("tls".equals(security)) {
                JSONObject tls = new JSONObject();
                tls.put("enabled", true);
                tls.put("server_name", sni.isEmpty() ? server : sni);
                outbound.put("tls", tls);
            }
            if ("ws".equals(transport)) {
                JSONObject ws = new JSONObject();
                ws.put("type", "ws");
                // An empty path or host is replaced here by / and by the server, so neither is
                // sent empty.
                ws.put("path", wsPath.isEmpty() ? "/" : wsPath);
                ws.put("headers", new JSONObject().put("Host", wsHost.isEmpty() ? server : wsHost));
                outbound.put("transport", ws);
            }
            return outbound;
        }

        /**
         * Example: a WSS profile named "My Server #1" at index 0 becomes "wss-my-server-1-1". Runs
         * of other characters collapse to one dash, edge dashes are trimmed, and the slug is cut
         * to 32 characters. A name with no Latin letters or digits gives just "wss-1", and the
         * 1-based index keeps tags distinct within one build.
         */
        String tag(int index) {
            String protocol = isWss() ? "wss" : ("reality".equals(security) ? "reality" : "vless");
            String safeName = name == null ? "" : name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-");
            safeName = safeName.replaceAll("^-+|-+$", "");
            if (safeName.length() > 32) safeName = safeName.substring(0, 32);
            return safeName.isEmpty() ? protocol + "-" + (index + 1) : protocol + "-" + safeName + "-" + (index + 1);
        }

        // Known relay hosts are dialed by a fixed address instead of resolving them
        private String dialServer() {
            String normalized = server.toLowerCase(Locale.ROOT);
            if ("relay.example".equals(normalized) || "connect1.service.example".equals(normalized)) {
                return "203.0.113.10";
            }
            return server;
        }
    }

    /**
     * A non-negative selectedIndex includes only that profile, and a negative one includes all of
     * them. For example, index 5 with four profiles gives first 5 and end 4 and throws; an empty
     * list throws even for -1.
     */
    JSONObject buildSingBoxTunConfig(int selectedIndex) throws Exception {
        JSONArray proxyTags = new JSONArray();
        JSONArray outbounds = new JSONArray();
        int first = selectedIndex >= 0 ? selectedIndex : 0;
        int end = selectedIndex >= 0 ? Math.min(selectedIndex + 1, profiles.size()) : profiles.size();
        if (first >= end) throw new IllegalArgumentException("Profile index out of range");
        for (int index = first; index < end; index++) {
            VlessProfile profile = profiles.get(index);
            String tag = profile.tag(index);
            proxyTags.put(tag);
            outbounds.put(profile.toOutbound(tag));
        }
        // With one proxy, its own tag serves as the route's final outbound and the proxy DNS
        // detour; with several, an urltest group tagged auto wraps them and takes both roles.
        String selectorTag = proxyTags.length() > 1 ? "auto" : proxyTags.getString(0);
        if (proxyTags.length() > 1) {
            JSONObject urltest = new JSONObject();
            urltest.put("type", "urltest");
            urltest.put("tag", selectorTag);
            urltest.put("outbounds", proxyTags);
            urltest.put("url", "https://www.gstatic.com/generate_204");
            urltest.put("interval", "3m");
            urltest.put("tolerance", 80);
            outbounds.put(urltest);
        }
        // direct is the target of the private-IP and domain-list route rules and the detour of the
        // local DNS server.
        outbounds.put(new JSONObject().put("type", "direct").put("tag", "direct"));
        outbounds.put(new JSONObject().put("type", "block").put("tag", "block"));

        JSONArray dnsRules = new JSONArray();
        // RuDirect domains and the listed relay hosts resolve through the local resolver; every
        // other name goes to DNS over HTTPS sent through selectorTag.
        dnsRules.put(new JSONObject()
                .put("domain_suffix", new JSONArray(RuDirect.DOMAINS))
                .put("server", "direct-dns"));
        dnsRules.put(new JSONObject()
                .put("domain", new JSONArray()
                        .put("relay.example")
                        .put("service.example")
                        .put("api.service.example")
                        .put("connect1.service.example"))
                .put("server", "direct-dns"));

        JSONObject dns = new JSONObject();
        dns.put("servers", new JSONArray()
                .put(new JSONObject()
                        .put("tag", "direct-dns")
                        .put("address", "local")
                        .put("detour", "direct"))
                .put(new JSONObject()
                        .put("tag", "proxy-dns")
                        .put("address", "https://1.1.1.1/dns-query")
                        .put("detour", selectorTag)));
        dns.put("rules", dnsRules);
        dns.put("final", "proxy-dns");
        dns.put("strategy", "ipv4_only");

        JSONObject tun = new JSONObject();
        tun.put("type", "tun");
        tun.put("tag", "tun-in");
        tun.put("interface_name", "drugvpn0");
        tun.put("address", new JSONArray().put("172.19.0.1/30"));
        tun.put("mtu", 1500);
        tun.put("auto_route", true);
        tun.put("strict_route", false);
        tun.put("stack", "system");
        tun.put("sniff", true);

        JSONArray routeRules = new JSONArray();
        // Rules match in order: DNS, by port or by protocol, is hijacked first; then traffic is
        // sniffed, QUIC is rejected, and private IPs and RuDirect domains go direct. Everything
        // else falls through to selectorTag.
        routeRules.put(new JSONObject().put("port", 53).put("action", "hijack-dns"));
        routeRules.put(new JSONObject().put("protocol", "dns").put("action", "hijack-dns"));
        routeRules.put(new JSONObject().put("action", "sniff"));
        routeRules.put(new JSONObject().put("protocol", "quic").put("action", "reject"));
        routeRules.put(new JSONObject().put("ip_is_private", true).put("outbound", "direct"));
        routeRules.put(new JSONObject()
                .put("domain_suffix", new JSONArray(RuDirect.DOMAINS))
                .put("outbound", "direct"));

        JSONObject route = new JSONObject();
        route.put("auto_detect_interface", true);
        route.put("override_android_vpn", true);
        route.put("rules", routeRules);
        route.put("final", selectorTag);

        JSONObject config = new JSONObject();
        config.put("log", new JSONObject().put("level", "info").put("timestamp", true));
        config.put("dns", dns);
        config.put("inbounds", new JSONArray().put(tun));
        config.put("outbounds", outbounds);
        config.put("route", route);
        return config;
    }

    JSONObject buildSingBoxTunConfig() throws Exception {
        return buildSingBoxTunConfig(-1);
    }
}
