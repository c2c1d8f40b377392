// Stand-in for the sing-box libbox core (gomobile binding): setup and the config check. The check
// looks at the structure that the core would refuse: JSON, inbounds, outbounds and the tags that
// route and DNS name.
package io.nekohasekai.libbox;

import go.Seq;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Libbox {
    static {
        Seq.touch();
    }

    private static SetupOptions options;

    private Libbox() {
    }

    public static void touch() {
    }

    public static void setup(SetupOptions value) {
        options = value;
    }

    /**
     * Only the JSON structure and the tag references are checked here; sing-box's own checkConfig
     * decodes every option and builds the service, so configs it rejects can pass this stub.
     */
    public static void checkConfig(String content) throws Exception {
        JSONObject config;
        try {
            config = new JSONObject(content);
        } catch (JSONException error) {
            throw new Exception("decode config: " + error.getMessage());
        }
        if (objects(config.optJSONArray("inbounds")).length == 0) throw new Exception("missing inbounds");
        JSONObject[] outbounds = objects(config.optJSONArray("outbounds"));
        if (outbounds.length == 0) throw new Exception("missing outbounds");
        Set<String> tags = new HashSet<>();
        for (JSONObject outbound : outbounds) {
            if (!tags.add(outbound.optString("tag"))) throw new Exception("duplicate outbound tag: " + outbound.optString("tag"));
        }
        for (JSONObject outbound : outbounds) {
            JSONArray members = "urltest".equals(outbound.optString("type")) ? outbound.optJSONArray("outbounds") : null;
            for (int index = 0; members != null && index < members.length(); index++) {
                require(tags, members.optString(index), "outbound");
            }
        }
        JSONObject route = config.optJSONObject("route");
        if (route != null) {
            if (route.has("final")) require(tags, route.optString("final"), "outbound");
            for (JSONObject rule : objects(route.optJSONArray("rules"))) {
                if (rule.has("outbound")) require(tags, rule.optString("outbound"), "outbound");
            }
        }
        JSONObject dns = config.optJSONObject("dns");
        if (dns != null) {
            Set<String> servers = new HashSet<>();
            for (JSONObject server : objects(dns.optJSONArray("servers"))) {
                servers.add(server.optString("tag"));
                if (server.has("detour")) require(tags, server.optString("detour"), "outbound");
            }
            for (JSONObject rule : objects(dns.optJSONArray("rules"))) {
                if (rule.has("server")) require(servers, rule.optString("server"), "dns server");
            }
            if (dns.has("final")) require(servers, dns.optString("final"), "dns server");
        }
    }

    private static void require(Set<String> tags, String tag, String kind) throws Exception {
        if (!tags.contains(tag)) throw new Exception(kind + " not found: " + tag);
    }

    private static JSONObject[] objects(JSONArray array) throws JSONException {
        JSONObject[] result = new JSONObject[array == null ? 0 : array.length()];
        for (int index = 0; index < result.length; index++) result[index] = array.getJSONObject(index);
        return result;
    }
}
