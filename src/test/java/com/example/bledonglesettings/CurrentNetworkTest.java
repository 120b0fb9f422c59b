/*
 * Tests that MainActivity records network state in DsApp: the SSID of the joined Wi-Fi when it
 * resumes, and the phone's IP address as dongleDeviceIp when a connectivity broadcast arrives
 * while the phone is on the dongle's hotspot. joinWifi fakes both the active network and the Wi-Fi
 * connection info, so a test only picks the SSID.
 */
package com.example.bledonglesettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.example.bledonglesettings.ui.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;

@RunWith(RobolectricTestRunner.class)
public class CurrentNetworkTest {
    private final Phone phone = new Phone();
    private final DsApp app = (DsApp) phone.app;

    private void joinWifi(String ssid) throws Exception {
        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // The SSID goes in wrapped in double quotes, the form Android reports it in; the
        // assertions compare with the bare name, so the app must strip them.
        network.setExtraInfo("\"" + ssid + "\"");
        shadowOf(phone.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(network);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // The same address is used for every network, so only the SSID decides whether it gets
        // recorded.
        shadowOf(info).setInetAddress(InetAddress.getByName("192.168.4.2"));
        shadowOf(phone.app.getSystemService(WifiManager.class)).setConnectionInfo(info);
    }

    @Test
    public void resumeRecordsTheCurrentSsid() throws Exception {
        // No active network at first, so creating the activity records no SSID.
        shadowOf(phone.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        ActivityController<MainActivity> start = Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(app.getCurrentSSID());

        joinWifi("HomeWifi");
        // Pausing and resuming makes the activity read the network again.
        start.pause().resume();
        assertEquals("HomeWifi", app.getCurrentSSID());
    }

    @Test
    public void networkChangeOnTheDongleHotspotRecordsItsIp() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        joinWifi("Cafe");
        // BaseActivity's receiver gets the broadcast; run() lets the main looper deliver it.
        phone.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        phone.run();
        // Any SSID other than the dongle's hotspot leaves the IP unset.
        assertNull(app.dongleDeviceIp);

        joinWifi("HAGiBiS-TV");
        phone.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        phone.run();
        assertEquals("192.168.4.2", app.dongleDeviceIp);
    }
}
