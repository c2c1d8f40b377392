// Stand-in for the sing-box libbox core (gomobile binding): the tun options read from a config's tun
// inbound, which the core hands to PlatformInterface.openTun.
package io.nekohasekai.libbox;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TunOptions {
    private final JSONObject inbound;

    TunOptions(JSONObject inbound) {
        this.inbound = inbound;
    }

    public int getMTU() {
        return inbound.optInt("mtu");
    }

    public boolean getAutoRoute() {
        return inbound.optBoolean("auto_route");
    }

    public RoutePrefixIterator getInet4Address() {
        return prefixes("address");
    }

    public RoutePrefixIterator getInet4RouteAddress() {
        return prefixes("route_address");
    }

    /**
     * Returns route_address exactly as written, the same list as getInet4RouteAddress, unlike
     * libbox, which builds its route ranges from the routes and route_exclude_address, so
     * exclusions never show up here.
     */
    public RoutePrefixIterator getInet4RouteRange() {
        return prefixes("route_address");
    }

    public RoutePrefixIterator getInet4RouteExcludeAddress() {
        return prefixes("route_exclude_address");
    }

    public StringBox getDNSServerAddress() {
        return new StringBox("");
    }

    public StringIterator getIncludePackage() {
        return strings("include_package");
    }

    public StringIterator getExcludePackage() {
        return strings("exclude_package");
    }

    /** The IPv4 entries of a list such as ["172.19.0.1/30"]; a bare address is a /32. */
    private RoutePrefixIterator prefixes(String key) {
        List<RoutePrefix> result = new ArrayList<>();
        for (String value : list(key)) {
            if (value.contains(":")) continue;
            int slash = value.indexOf('/');
            result.add(slash < 0 ? new RoutePrefix(value, 32)
                    : new RoutePrefix(value.substring(0, slash), Integer.parseInt(value.substring(slash + 1))));
        }
        return new RoutePrefixIterator() {
            private int index;
            @Override public boolean hasNext() { return index < result.size(); }
            @Override public RoutePrefix next() { return result.get(index++); }
        };
    }

    private StringIterator strings(String key) {
        List<String> result = list(key);
        return new StringIterator() {
            private int index;
            @Override public boolean hasNext() { return index < result.size(); }
            @Override public int len() { return result.size(); }
            @Override public String next() { return result.get(index++); }
        };
    }

    private List<String> list(String key) {
        List<String> result = new ArrayList<>();
        JSONArray array = inbound.optJSONArray(key);
        for (int index = 0; array != null && index < array.length(); index++) result.add(array.optString(index));
        return result;
    }
}
