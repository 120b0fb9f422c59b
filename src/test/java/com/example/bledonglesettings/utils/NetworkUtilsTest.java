/*
 * Tests NetworkUtils: security from scan capabilities, IP text from an int, the Wi-Fi and gateway
 * addresses, the cleaned-up scan list, and saving or finding networks in the Wi-Fi manager. The
 * WifiOffListsNothing shadow makes the saved-network list come back null while Wi-Fi is off. Only
 * the last test installs it, to check that connectWifi and findExistWifiConfig handle that null
 * and saved networks without a name.
 */
package com.example.bledonglesettings.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NetworkUtilsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final WifiManager wifi = app.getSystemService(WifiManager.class);

    /**
     * Only the name and capabilities vary. Address, signal and frequency stay fixed, so the
     * scan-list test can tell results apart only by those two.
     */
    private static ScanResult scan(String ssid, String capabilities) {
        return ShadowScanResult.newInstance(ssid, "02:00:00:00:00:01", capabilities, -50, 2412);
    }

    @Test
    public void securityIsCheckedWepThenPskThenEap() {
        assertEquals(NetworkUtils.SECURITY_WEP, NetworkUtils.getSecurity(scan("a", "[WEP][WPA-PSK]")));
        assertEquals(NetworkUtils.SECURITY_PSK, NetworkUtils.getSecurity(scan("a", "[WPA2-PSK][EAP]")));
        assertEquals(NetworkUtils.SECURITY_EAP, NetworkUtils.getSecurity(scan("a", "[WPA2-EAP-CCMP]")));
        assertEquals(NetworkUtils.SECURITY_NONE, NetworkUtils.getSecurity(scan("a", "[ESS]")));
    }

    @Test
    public void ipAndGatewayText() throws Exception {
        assertEquals("192.168.1.5", NetworkUtils.intToIp(0x0501A8C0));
        assertEquals("10.0.0.255", NetworkUtils.intToIp(0xFF00000A));

        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("192.168.43.17"));
        shadowOf(wifi).setConnectionInfo(info);
        assertEquals("192.168.43.17", NetworkUtils.getWifiIp(app));
        assertEquals("192.168.43.1", NetworkUtils.getGatewayIP(app));

        // With Wi-Fi off, getWifiIp returns null while getGatewayIP returns an empty string.
        wifi.setWifiEnabled(false);
        assertNull(NetworkUtils.getWifiIp(app));
        assertEquals("", NetworkUtils.getGatewayIP(app));
    }

    @Test
    public void scanListDropsHiddenAndRepeatedNetworks() {
        ScanResult first = scan("HomeWifi", "[WPA2-PSK]");
        ScanResult open = scan("HomeWifi", "[ESS]");
        // The list holds the first HomeWifi, a nameless entry, an exact repeat of the first, and
        // HomeWifi with other capabilities.
        shadowOf(wifi).setScanResults(Arrays.asList(first, scan("", "[ESS]"), scan("HomeWifi", "[WPA2-PSK]"), open));

        List<ScanResult> list = NetworkUtils.getAllWifiList(app);
        // Drops the nameless entry and the repeat. The same name with different capabilities is
        // kept, in scan order.
        assertEquals(2, list.size());
        assertEquals(first, list.get(0));
        assertEquals(open, list.get(1));
    }

    @Test
    public void connectWifiReplacesAnOldConfiguration() {
        WifiConfiguration old = new WifiConfiguration();
        old.SSID = "\"HomeWifi\"";
        old.preSharedKey = "\"oldpass12\"";
        wifi.addNetwork(old);

        // The old HomeWifi has to be removed or rewritten, not added beside it, so exactly one
        // configuration is left.
        NetworkUtils.connectWifi(app, "HomeWifi", "newpass12", NetworkUtils.SECURITY_PSK);

        List<WifiConfiguration> configs = new ArrayList<>(wifi.getConfiguredNetworks());
        assertEquals(1, configs.size());
        WifiConfiguration now = configs.get(0);
        // The new password is stored in double quotes, and its key management is WPA_PSK.
        assertEquals("\"newpass12\"", now.preSharedKey);
        assertTrue(now.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
        assertEquals(now.networkId, wifi.getConnectionInfo().getNetworkId());
    }

    /** Wi-Fi as the older systems that the app runs on have it: switched off, it lists no saved networks. */
    @Implements(WifiManager.class)
    public static class WifiOffListsNothing extends ShadowWifiManager {
        @Implementation
        protected List<WifiConfiguration> getConfiguredNetworks() {
            // Switched off, the list is null instead of empty.
            return isWifiEnabled() ? super.getConfiguredNetworks() : null;
        }
    }

    @Test
    @Config(shadows = WifiOffListsNothing.class)
    public void savedListMissingOrNamelessIsPassedOver() {
        wifi.setWifiEnabled(false);
        // Must not fail when the saved list is null. Afterwards, nothing is found for HomeWifi.
        NetworkUtils.connectWifi(app, "HomeWifi", "newpass12", NetworkUtils.SECURITY_PSK);
        assertNull(NetworkUtils.findExistWifiConfig(app, "HomeWifi"));

        wifi.setWifiEnabled(true);
        // A configuration with no SSID, which the search has to pass over.
        wifi.addNetwork(new WifiConfiguration());
        assertNull(NetworkUtils.findExistWifiConfig(app, "Cafe"));
        assertEquals("\"HomeWifi\"", NetworkUtils.findExistWifiConfig(app, "HomeWifi").SSID);
    }
}
