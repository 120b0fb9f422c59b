/*
 * End-to-end tests of pairing a dongle over Bluetooth LE: scanning, choosing it, connecting,
 * handing it a Wi-Fi name and password, showing the outcome and reacting to a lost link. A
 * simulated Dongle advertises, accepts GATT links and answers for the networks it knows, while
 * BleGattService is driven by start intents whose cmd extra names the action and which Phone
 * delivers. Pages open as DeviceAddActivity with a pageId, and after each test every page and
 * service is destroyed so no link or timer reaches the next. Some waits pass real time with
 * Thread.sleep or Phone.runUntil as well as advancing the main looper.
 */
package com.example.bledonglesettings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.example.bledonglesettings.service.BleGattService;
import com.example.bledonglesettings.ui.activity.DeviceAddActivity;
import com.example.bledonglesettings.ui.activity.MainActivity;
import com.example.dongle.Dongle;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DonglePairingTest {
    /** 32 bytes, so the dongle's reply has no NUL after it. */
    private static final String FULL_LENGTH_NAME = "Home-Wifi-Upstairs-Extender-5GHz";
    /**
     * Every test here starts with Bluetooth, location and the permission the scan needs.
     */
    private final Phone phone = new Phone().ready();
    /**
     * The dongle knows two networks, both with the same password; any other name or password is
     * how the tests make it fail.
     */
    private final Dongle dongle = new Dongle("00:11:22:33:44:55", "HAGiBiS-TV", Map.of("HomeWifi", "secret123", FULL_LENGTH_NAME, "secret123"));
    private final List<ActivityController<?>> pages = new ArrayList<>();

    @After
    public void closeApp() {
        // Destroying pages unregisters their receivers, and stopping services ends any BLE session
        // before the next test.
        for (ActivityController<?> page : pages) {
            page.destroy();
        }
        phone.stopServices();
    }

    /**
     * setup runs create, start and resume; the page is kept so closeApp can destroy it, and run()
     * handles work posted on the way.
     */
    private <T extends android.app.Activity> T open(Class<T> activity, int pageId) {
        ActivityController<T> page = Robolectric.buildActivity(activity,
                new Intent(phone.app, activity).putExtra("pageId", pageId)).setup();
        pages.add(page);
        phone.run();
        return page.get();
    }

    private void command(String cmd, Intent extras) {
        // The passed intent is retargeted at BleGattService and carries the command; Phone hands
        // it to the one service instance.
        phone.app.startService(extras.setClass(phone.app, BleGattService.class).putExtra("cmd", cmd));
        phone.run();
    }

    private BluetoothGatt link() {
        // The first GATT connection made to the dongle; a test that connects again adds a second
        // one at index 1.
        return shadowOf(dongle.getDevice()).getBluetoothGatts().get(0);
    }

    @Test
    public void scanListsTaggedDevicesOnce() {
        DeviceAddActivity page1 = open(DeviceAddActivity.class, 1);
        BluetoothDevice speaker = phone.app.getSystemService(BluetoothManager.class).getAdapter().getRemoteDevice("00:11:22:33:44:66");
        shadowOf(speaker).setName("Speaker");

        // The dongle advertises twice and a device with an empty scan record reaches every scan
        // callback; the list must hold the dongle once and leave the other device out.
        dongle.advertise();
        dongle.advertise();
        for (BluetoothAdapter.LeScanCallback scan : shadowOf(phone.app.getSystemService(BluetoothManager.class).getAdapter()).getLeScanCallbacks()) {
            scan.onLeScan(speaker, -40, new byte[0]);
        }
        phone.run();

        ListView list = page1.findViewById(R.id.dongle_list);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("HAGiBiS-TV", ((TextView) row.findViewById(R.id.text_item_dongle_name)).getText().toString());
    }

    @Test
    public void pickingADongleConnectsAndOpensTheWifiPage() {
        DeviceAddActivity page1 = open(DeviceAddActivity.class, 1);
        dongle.advertise();
        phone.run();

        // Picking the row opens a confirm dialog naming the dongle; confirming connects, and the
        // 500 ms run lets delayed work fire before the next page is checked.
        shadowOf((ListView) page1.findViewById(R.id.dongle_list)).performItemClick(0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(R.id.dongle_name)).getText().toString().endsWith("HAGiBiS-TV"));
        dialog.findViewById(R.id.dialog_btn_sure).performClick();
        phone.run(Duration.ofMillis(500));
        phone.run();

        Intent next = shadowOf(page1).getNextStartedActivity();
        assertEquals(DeviceAddActivity.class.getName(), next.getComponent().getClassName());
        // Page 1 must open the Wi-Fi page as pageId 2 and finish itself.
        assertEquals(2, next.getIntExtra("pageId", 0));
        assertTrue(page1.isFinishing());
    }

    /** The phone is on HomeWifi, whose access point is 11:22:33:44:55:66; the dongle is connected. */
    private void connectOnHomeWifi() {
        // The connected BSSID must match a scan result of the same SSID, since the frame carries
        // that access point's address.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setBSSID("11:22:33:44:55:66");
        WifiManager wifi = phone.app.getSystemService(WifiManager.class);
        shadowOf(wifi).setConnectionInfo(info);
        shadowOf(wifi).setScanResults(Collections.singletonList(
                ShadowScanResult.newInstance("HomeWifi", "11:22:33:44:55:66", "[WPA2-PSK-CCMP]", -40, 2437)));
        // Ends with a BLE session open to the dongle.
        command("start_ble_connect", new Intent().putExtra("bleDevice", dongle.getDevice()));
    }

    private void handOff(String name, String pw) throws InterruptedException {
        command("start_wifi_connect", new Intent().putExtra("wifiName", name).putExtra("pw", pw)
                .putExtra("security", "PSK").putExtra("frequency", "2.4G"));
        // Waits for a write longer than 5 bytes on the link, which the tests take as the Wi-Fi
        // frame.
        phone.runUntil(() -> shadowOf(link()).getLatestWrittenBytes().length > 5);
    }

    @Test
    public void handOffWritesTheWifiFrame() throws InterruptedException {
        connectOnHomeWifi();
        handOff("HomeWifi", "secret123");

        // Expected 109-byte frame: a 7-byte head, the name from offset 7 in a zero-padded 32-byte
        // field, the BSSID from offset 39 with its bytes reversed, so 11:22:33:44:55:66 becomes 66
        // 55 44 33 22 11, then the password from offset 45 in the remaining 64 bytes, zero-padded.
        byte[] frame = new byte[109];
        byte[] head = {(byte) 0xAA, 0x01, 0x02, 104, 0, 0x00, 0x01};
        System.arraycopy(head, 0, frame, 0, head.length);
        System.arraycopy("HomeWifi".getBytes(StandardCharsets.UTF_8), 0, frame, 7, 8);
        byte[] mac = {0x66, 0x55, 0x44, 0x33, 0x22, 0x11};
        System.arraycopy(mac, 0, frame, 39, 6);
        System.arraycopy("secret123".getBytes(StandardCharsets.UTF_8), 0, frame, 45, 9);
        assertArrayEquals(frame, shadowOf(link()).getLatestWrittenBytes());
    }

    @Test
    public void dongleStatusDecidesTheResultScreen() throws InterruptedException {
        connectOnHomeWifi();
        // Expected failure text per case, with 0 marking the one success. A wrong password is a
        // password error whether the name is short or fills its whole field; an unknown network is
        // a plain connection failure. The success case runs last because it closes the link.
        String[][] cases = {{"HomeWifi", "wrong-pass"}, {FULL_LENGTH_NAME, "wrong-pass"}, {"Cafe", "whatever1"}, {"HomeWifi", "secret123"}};
        int[] texts = {R.string.wifi_connect_pw_error, R.string.wifi_connect_pw_error, R.string.wifi_connect_fail, 0};
        for (int i = 0; i < cases.length; i++) {
            handOff(cases[i][0], cases[i][1]);
            // A fresh result page per case, opened after the hand-off, waiting for the dongle's
            // status.
            DeviceAddActivity page3 = open(DeviceAddActivity.class, 3);
            View success = page3.findViewById(R.id.layout_connect_success);
            View fail = page3.findViewById(R.id.layout_connect_fail);
            phone.runUntil(() -> success.getVisibility() == View.VISIBLE || fail.getVisibility() == View.VISIBLE);
            if (texts[i] != 0) {
                assertEquals(View.VISIBLE, fail.getVisibility());
                assertEquals(phone.app.getString(texts[i]), ((TextView) page3.findViewById(R.id.text_fail)).getText().toString());
            } else {
                assertEquals(View.VISIBLE, success.getVisibility());
                // On success the flag becomes 1, and after another 500 ms the link is closed and
                // the result page finishes.
                assertEquals(1, ((DsApp) phone.app).isDeviceConnectSuccessFlag);
                phone.run(Duration.ofMillis(500));
                assertTrue(shadowOf(link()).isClosed());
                assertTrue(page3.isFinishing());
            }
        }
    }

    @Test
    public void replyForAnotherNetworkLeavesTheResultPageWaiting() throws InterruptedException {
        connectOnHomeWifi();
        handOff("HomeWifi", "secret123");
        // a new session: the dongle still reports on HomeWifi, which this session did not send
        phone.stopServices();
        command("start_ble_connect", new Intent().putExtra("bleDevice", dongle.getDevice()));

        DeviceAddActivity page3 = open(DeviceAddActivity.class, 3);
        // 2.5 s pass in real time and on the looper; the page must still show only its title, with
        // neither outcome.
        Thread.sleep(2500);
        phone.run(Duration.ofMillis(2500));

        assertEquals(View.INVISIBLE, page3.findViewById(R.id.layout_connect_success).getVisibility());
        assertEquals(View.INVISIBLE, page3.findViewById(R.id.layout_connect_fail).getVisibility());
        assertEquals(View.VISIBLE, page3.findViewById(R.id.wifi_connect_title).getVisibility());
    }

    @Test
    public void lostLinkClosesThePagesAboveTheFirst() {
        MainActivity start = open(MainActivity.class, 0);
        DeviceAddActivity page2 = open(DeviceAddActivity.class, 2);
        connectOnHomeWifi();

        // Losing the link must show the disconnect toast and finish the page above MainActivity
        // while MainActivity stays.
        dongle.dropLink();
        phone.run();

        assertEquals("投屏器断开连接，请重新连接", ShadowToast.getTextOfLatestToast());
        assertTrue(page2.isFinishing());
        assertFalse(start.isFinishing());

        command("start_ble_connect", new Intent().putExtra("bleDevice", dongle.getDevice()));
        // A later connect command opens a second GATT link, so the lost session does not block a
        // new one.
        assertEquals(2, shadowOf(dongle.getDevice()).getBluetoothGatts().size());
    }

    @Test
    public void disconnectOrServiceEndStopsTheConnectRetry() throws InterruptedException {
        BluetoothAdapter adapter = phone.app.getSystemService(BluetoothManager.class).getAdapter();
        BluetoothDevice ended = adapter.getRemoteDevice("00:11:22:33:44:77");
        BluetoothDevice disconnected = adapter.getRemoteDevice("00:11:22:33:44:88");
        // One device is left pending when the service is destroyed, the other when a disconnect
        // command arrives.
        command("start_ble_connect", new Intent().putExtra("bleDevice", ended));
        phone.stopServices();
        command("start_ble_connect", new Intent().putExtra("bleDevice", disconnected));
        command("disconnect_ble_device", new Intent());

        // neither answers: the service would try again 11 s after its connect call
        Thread.sleep(11500);
        phone.run(Duration.ofSeconds(2));
        // Each device must still have exactly one GATT attempt after the retry window.
        assertEquals(1, shadowOf(ended).getBluetoothGatts().size());
        assertEquals(1, shadowOf(disconnected).getBluetoothGatts().size());
    }
}
