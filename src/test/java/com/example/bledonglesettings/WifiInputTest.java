/*
 * Tests the Wi-Fi entry form on DeviceAddActivity page 2. @Before sets five scan results and a
 * current SSID of "Cafe", then openForm builds the page, opens the form and keeps its name and
 * password fields. Picking a network, typing or clicking connect should start page 3 and send a
 * start_wifi_connect command to BleGattService, or show a toast and send nothing. The page
 * controller is stored in page2 so that @After can destroy whichever page is open last.
 */
package com.example.bledonglesettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.example.bledonglesettings.service.BleGattService;
import com.example.bledonglesettings.ui.activity.DeviceAddActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class WifiInputTest {
    private final Phone phone = new Phone().ready();
    private ActivityController<DeviceAddActivity> page2;
    private EditText name;
    private EditText password;

    @Before
    public void openWifiForm() {
        // Built to test the list: one entry without a name, one on 5180 MHz, signal strengths that
        // differ, and "HAGiBiS-TV" as the strongest.
        shadowOf(phone.app.getSystemService(WifiManager.class)).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("Neighbour", "02:00:00:00:00:01", "[WPA2-PSK-CCMP]", -70, 5180),
                ShadowScanResult.newInstance("", "02:00:00:00:00:02", "[WPA2-PSK-CCMP]", -30, 2412),
                ShadowScanResult.newInstance("Office", "02:00:00:00:00:03", "[WEP]", -40, 2437),
                ShadowScanResult.newInstance("HAGiBiS-TV", "02:00:00:00:00:04", "[WPA2-PSK-CCMP]", -20, 2462),
                ShadowScanResult.newInstance("Cafe", "02:00:00:00:00:05", "[ESS]", -60, 2412)));
        ((DsApp) phone.app).setCurrentSSID("Cafe");
        // Runs after the current SSID is set, because the form fills the name field when it opens.
        openForm();
    }

    private void openForm() {
        // Opened as page 2 through the same pageId extra that the other pages use.
        page2 = Robolectric.buildActivity(DeviceAddActivity.class,
                new Intent(phone.app, DeviceAddActivity.class).putExtra("pageId", 2)).setup();
        page2.get().findViewById(R.id.btn_to_choice_wifi).performClick();
        phone.run();
        name = page2.get().findViewById(R.id.wifi_name);
        password = page2.get().findViewById(R.id.wifi_pw_input);
    }

    @After
    public void closePage() {
        page2.destroy();
    }

    @Test
    public void listPrefillPickAndConnect() {
        // layout1 is not found while the form is in front. It becomes visible only after cancel,
        // as the end of the test checks.
        assertNull(page2.get().findViewById(R.id.layout1));
        assertEquals("Cafe", name.getText().toString());

        name.performClick();
        Dialog list = ShadowDialog.getLatestDialog();
        ListView rows = list.findViewById(R.id.list_wifi);
        String[] ssids = new String[rows.getAdapter().getCount()];
        for (int i = 0; i < ssids.length; i++) {
            ssids[i] = ((ScanResult) rows.getAdapter().getItem(i)).SSID;
        }
        // The expected list leaves out the nameless entry and "HAGiBiS-TV", and sorts the rest by
        // signal, strongest first: Office -40, Cafe -60, Neighbour -70.
        assertEquals(Arrays.asList("Office", "Cafe", "Neighbour"), Arrays.asList(ssids));
        // Row 2 is Neighbour. Picking it closes the list and writes its name into the field.
        shadowOf(rows).performItemClick(2);
        assertFalse(list.isShowing());
        assertEquals("Neighbour", name.getText().toString());

        password.setText("secret123");
        page2.get().findViewById(R.id.btn_connect).performClick();

        Intent page3 = shadowOf(phone.app).getNextStartedActivity();
        assertEquals(3, page3.getIntExtra("pageId", 0));
        // Only after connect: page 3 is started and a command goes to BleGattService with the name
        // and password typed into the form.
        Intent command = shadowOf(phone.app).getNextStartedService();
        assertEquals(BleGattService.class.getName(), command.getComponent().getClassName());
        assertEquals("start_wifi_connect", command.getStringExtra("cmd"));
        assertEquals("Neighbour", command.getStringExtra("wifiName"));
        assertEquals("secret123", command.getStringExtra("pw"));
        // Neighbour's "[WPA2-PSK-CCMP]" becomes "PSK".
        assertEquals("PSK", command.getStringExtra("security"));
        // Its 5180 MHz gives "5G". The 2.4 GHz case is covered by the next test.
        assertEquals("5G", command.getStringExtra("frequency"));

        page2.get().findViewById(R.id.btn_cancel).performClick();
        assertEquals(View.VISIBLE, page2.get().findViewById(R.id.layout1).getVisibility());
    }

    @Test
    public void nameTypedWithoutAScanResultIsSent() {
        // The page from @Before is closed before a second one opens, so only one page is alive and
        // @After destroys the new one.
        page2.destroy();
        shadowOf(phone.app.getSystemService(WifiManager.class)).setScanResults(Collections.emptyList());
        openForm();
        name.setText("Hidden");
        password.setText("secret123");
        page2.get().findViewById(R.id.btn_connect).performClick();

        Intent command = shadowOf(phone.app).getNextStartedService();
        assertEquals("Hidden", command.getStringExtra("wifiName"));
        // With no matching scan result, the security extra is left out altogether.
        assertNull(command.getStringExtra("security"));
        // A name with no scan result is sent as "2.4G".
        assertEquals("2.4G", command.getStringExtra("frequency"));
    }

    @Test
    public void badEntriesSendNothing() {
        // In turn: no name, no password, and a five-character password. Each must be refused.
        String[][] entries = {{"", "secret123"}, {"Cafe", ""}, {"Cafe", "short"}};
        for (String[] entry : entries) {
            name.setText(entry[0]);
            password.setText(entry[1]);
            page2.get().findViewById(R.id.btn_connect).performClick();
        }
        // One toast for each refused entry. Nothing is started, neither page 3 nor the service
        // command.
        assertEquals(3, ShadowToast.shownToastCount());
        assertNull(shadowOf(phone.app).getNextStartedActivity());
        assertNull(shadowOf(phone.app).getNextStartedService());
    }
}
