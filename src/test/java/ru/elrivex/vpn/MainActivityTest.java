package ru.elrivex.vpn;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startShowsImportScreenOrSavedAccess() throws Exception {
        Activity empty = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(TestSupport.shows(empty, "Вставьте код доступа или личную ссылку:"));
        assertTrue(TestSupport.shows(empty, "Подключиться и сохранить доступ"));
        assertFalse(TestSupport.shows(empty, "Подключить"));

        AccessProfile profile = AccessProfile.parse("test", "DEMO-WSS", "https://vpn-portal.example/cabinet", "2027-12-31",
                "vless://id@relay.example:443?security=reality&sni=www.example.com&pbk=key&sid=01#Finland");
        ConfigStore.saveProfile(RuntimeEnvironment.getApplication(), profile);
        Activity saved = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(TestSupport.shows(saved, "VID: " + profile.localId));
        assertTrue(TestSupport.shows(saved, "Доступ до: 2027-12-31"));
        assertTrue(TestSupport.shows(saved, "Подключить"));
        assertFalse(TestSupport.shows(saved, "Подключиться и сохранить доступ"));
    }
}
