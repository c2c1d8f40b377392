/*
 * Checks two things about the libbox bindings. First, their value objects compare, hash and print
 * by their fields. Second, checkConfig rejects a config whose route points at an outbound tag that
 * doesn't exist. config builds a small valid config, which the second case then breaks.
 */
package io.nekohasekai.libbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LibboxTest {
    private static ApiError apiError(long code, String message) {
        ApiError error = new ApiError();
        error.setCode(code);
        error.setMessage(message);
        return error;
    }

    @Test
    public void goValuesCompareByFieldsAndPrintNested() {
        ApiError first = apiError(7, "denied");
        ApiError second = apiError(7, "denied");
        // Each object has its own refnum, yet equality and hash code ignore it and follow only
        // code and message.
        assertNotEquals(first.refnum, second.refnum);
        assertEquals(first, second);
        assertEquals(first.hashCode(), second.hashCode());
        assertEquals("denied", first.error());
        assertNotEquals(first, apiError(8, "denied"));

        ConnectionInfo info = new ConnectionInfo();
        info.setProtocol("tcp");
        info.setUpStream("relay.example");
        ServiceStatusMessage status = new ServiceStatusMessage();
        status.setStatus(2);
        status.setConnInfo(info);
        assertNull(status.getApiError());
        // Nested objects print inline, unset fields print as null, and every field ends with a
        // comma.
        assertEquals("ServiceStatusMessage{Status:2,ConnInfo:ConnectionInfo{Protocol:tcp,RelayIP:null,UpStream:relay.example,},"
                + "ApiError:null,}", status.toString());
    }

    /**
     * One tun inbound, one outbound tagged direct, and a route whose final tag is that outbound;
     * checkConfig accepts this as it is.
     */
    private static JSONObject config() throws Exception {
        return new JSONObject()
                .put("inbounds", new JSONArray().put(new JSONObject().put("type", "tun").put("tag", "tun-in")))
                .put("outbounds", new JSONArray().put(new JSONObject().put("type", "direct").put("tag", "direct")))
                .put("route", new JSONObject().put("final", "direct"));
    }

    @Test
    public void checkConfigRefusesUnknownTags() throws Exception {
        Libbox.checkConfig(config().toString());
        JSONObject config = config();
        // No outbound is tagged proxy, so the route's final tag points at nothing.
        config.getJSONObject("route").put("final", "proxy");
        try {
            Libbox.checkConfig(config.toString());
            fail("route.final names no outbound");
        } catch (Exception error) {
            // The error text itself is the assertion message, so a failure shows what checkConfig
            // reported.
            assertTrue(error.getMessage(), error.getMessage().contains("proxy"));
        }
    }
}
