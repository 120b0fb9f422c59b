/*
 * Starts WifiConnectService with intents, runs the phone, and then inspects the Wi-Fi manager's
 * saved networks and connection. One test checks that a full request saves and joins the network.
 * The other checks that requests without a name, and a sticky restart with no intent, leave
 * nothing saved.
 */
package com.example.bledonglesettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.example.bledonglesettings.service.WifiConnectService;
import com.example.bledonglesettings.utils.NetworkUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WifiConnectServiceTest {
    private final Phone phone = new Phone();
    /**
     * Shared by both tests to read back what the service did.
     */
    private final WifiManager wifi = phone.app.getSystemService(WifiManager.class);

    @Test
    public void startJoinsTheGivenNetwork() {
        // The service reads the network from the extras "ssid", "pw" and "type", the type being
        // one of the NetworkUtils security constants.
        phone.app.startService(new Intent(phone.app, WifiConnectService.class)
                .putExtra("ssid", "HAGiBiS-TV").putExtra("pw", "12345678").putExtra("type", NetworkUtils.SECURITY_PSK));
        phone.run();

        assertEquals(1, wifi.getConfiguredNetworks().size());
        WifiConfiguration config = wifi.getConfiguredNetworks().get(0);
        // The saved SSID is wrapped in double quotes, as the framework requires for text names.
        assertEquals("\"HAGiBiS-TV\"", config.SSID);
        assertEquals(WifiConfiguration.Status.ENABLED, config.status);
        // The service must also connect, so the current connection's id has to match the saved
        // network.
        assertEquals(config.networkId, wifi.getConnectionInfo().getNetworkId());
    }

    @Test
    public void startWithoutSsidOrIntentDoesNothing() {
        phone.app.startService(new Intent(phone.app, WifiConnectService.class).putExtra("pw", "12345678"));
        phone.run();
        // the system restarts a killed sticky service with no intent
        phone.service(WifiConnectService.class.getName()).onStartCommand(null, 0, 2);
        // Neither start may save anything: the first has a password but no name, and the second
        // has no intent at all.
        assertTrue(wifi.getConfiguredNetworks().isEmpty());
    }
}
