/*
 * Tests three things. AccessProfile.parse on base64 subscriptions; the sing-box config built for
 * one profile or for all; and ConfigStore's handling of a damaged saved profile. The three links
 * differ in transport: WebSocket over TLS, Reality, and TCP with no security.
 */
package ru.elrivex.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccessProfileTest {
    private static final String WSS = "vless://a@ws.example:443?security=tls&type=ws&path=%2Fws#Germany";
    private static final String REALITY = "vless://b@relay.example:443?security=reality&sni=www.example.com&pbk=k&sid=1#Finland";
    private static final String TCP = "vless://c@plain.example:443?security=none&type=tcp#Plain";

    /**
     * Joins the links with newlines and base64-encodes them without line wrapping, which is the
     * form parse reads as a subscription.
     */
    private static String subscription(String... links) {
        return Base64.encodeToString(String.join("\n", links).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    @Test
    public void parseOrdersWssFirstDropsUnusableReplacesDuplicatesAndKeepsFour() throws Exception {
        // Given Reality, TCP and WSS in that order, the TCP link is dropped and WSS moves ahead of
        // Reality, leaving two profiles.
        AccessProfile profile = AccessProfile.parse("s", "CODE", "", "", subscription(REALITY, TCP, WSS));
        assertEquals(2, profile.profiles.size());
        assertTrue(profile.profiles.get(0).isWss());
        assertEquals("reality", profile.profiles.get(1).security);

        // Two Reality links that differ only in the user id yield one profile, and the later link,
        // user z, is the one kept.
        AccessProfile replaced = AccessProfile.parse("s", "", "", "", subscription(REALITY, REALITY.replace("b@", "z@")));
        assertEquals(1, replaced.profiles.size());
        assertEquals("z", replaced.profiles.get(0).uuid);

        // Four WSS links on different ports plus one Reality link give four profiles, the last
        // still WSS. With WSS ordered first, the limit of four cuts off the Reality entry.
        AccessProfile many = AccessProfile.parse("s", "", "", "", subscription(
                WSS, WSS.replace(":443", ":1"), WSS.replace(":443", ":2"), WSS.replace(":443", ":3"), REALITY));
        assertEquals(4, many.profiles.size());
        assertTrue(many.profiles.get(3).isWss());
    }

    @Test
    public void singleProfileConfigHasNoUrltestAndIndexPastEndThrows() throws Exception {
        AccessProfile profile = AccessProfile.parse("s", "", "", "", subscription(WSS, REALITY));
        // Index 1 selects only the Reality profile, so no urltest outbound is built and the route
        // ends at that profile's own tag.
        JSONObject config = profile.buildSingBoxTunConfig(1);
        JSONArray outbounds = config.getJSONArray("outbounds");
        for (int index = 0; index < outbounds.length(); index++) {
            assertFalse(outbounds.getJSONObject(index).toString(), "urltest".equals(outbounds.getJSONObject(index).getString("type")));
        }
        assertEquals("reality-finland-2", config.getJSONObject("route").getString("final"));
        // Without an index every profile goes in and the route ends at the outbound tagged auto.
        assertTrue(profile.buildSingBoxTunConfig().getJSONObject("route").getString("final").equals("auto"));
        try {
            // With two profiles the valid indexes are 0 and 1, so 2 must throw
            // IllegalArgumentException.
            profile.buildSingBoxTunConfig(2);
            fail("index past the end");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void corruptSavedProfileLoadsAsNull() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ConfigStore.saveProfile(app, AccessProfile.parse("s", "", "", "", REALITY));
        // The only .json file in the files directory is the saved profile; it is then overwritten
        // with truncated JSON.
        File saved = app.getFilesDir().listFiles((dir, name) -> name.endsWith(".json"))[0];
        try (FileOutputStream output = new FileOutputStream(saved)) {
            output.write("{\"profiles\": [".getBytes(StandardCharsets.UTF_8));
        }
        // loadProfile turns the parse failure into null, and readConfig turns that null into an
        // IllegalStateException.
        assertNull(ConfigStore.loadProfile(app));
        try {
            ConfigStore.readConfig(app);
            fail("no saved profile");
        } catch (IllegalStateException expected) {
        }
    }
}
