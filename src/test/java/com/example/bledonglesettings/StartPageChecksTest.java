/*
 * Drives the start page's connect button and the Wi-Fi page under different phone states, and
 * checks which dialog or page follows. Each test first switches off one thing on the ready phone,
 * or leaves everything on. It then taps the button or opens the page and calls phone.run() before
 * asserting. assertDialogOpens checks the dialog from any failed check in the same way for each
 * case. JUnit builds a new instance for each test, so every test starts from its own fresh phone.
 */
package com.example.bledonglesettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import com.example.bledonglesettings.ui.activity.DeviceAddActivity;
import com.example.bledonglesettings.ui.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartPageChecksTest {
    /**
     * Built once per test instance, so a switch turned off in one test never carries into another.
     */
    private final Phone phone = new Phone().ready();

    /**
     * Builds MainActivity through its whole lifecycle, clicks connect and runs the phone. It
     * returns the activity so that a test can hand it a later result.
     */
    private MainActivity tapConnect() {
        MainActivity start = Robolectric.buildActivity(MainActivity.class).setup().get();
        start.findViewById(R.id.btn_connect_device).performClick();
        phone.run();
        return start;
    }

    /** The dialog on screen: "sure" opens the settings page it names, "cancel" just closes. */
    private void assertDialogOpens(String settingsAction) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Some dialogs have no cancel button. For those, only the "sure" half is checked.
        if (dialog.findViewById(R.id.dialog_btn_cancel) != null) {
            dialog.findViewById(R.id.dialog_btn_cancel).performClick();
            assertFalse(dialog.isShowing());
            // Cancel must start nothing. getNextStartedActivity also removes what it returns, so
            // the later check sees only what "sure" starts.
            assertEquals(null, shadowOf(phone.app).getNextStartedActivity());
            // Shows the same dialog again so that its "sure" button can be tested after cancel
            // closed it.
            dialog.show();
        }
        dialog.findViewById(R.id.dialog_btn_sure).performClick();
        assertFalse(dialog.isShowing());
        // Fails with a NullPointerException if "sure" started no activity at all.
        assertEquals(settingsAction, shadowOf(phone.app).getNextStartedActivity().getAction());
    }

    @Test
    public void bluetoothOffAsksToTurnItOn() {
        shadowOf(phone.app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(false);
        tapConnect();
        assertDialogOpens(Settings.ACTION_BLUETOOTH_SETTINGS);
    }

    @Test
    public void locationOffAsksToTurnItOn() {
        shadowOf(phone.app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        tapConnect();
        assertDialogOpens(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
    }

    @Test
    public void refusedPermissionPointsToTheAppSettings() {
        shadowOf(phone.app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity start = tapConnect();

        // The permission check has to ask first. The captured request is what the reply below
        // answers.
        Intent request = shadowOf(phone.app).getNextStartedActivity();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.getAction());
        // Plays the user refusing in the system dialog: the one requested name comes back with
        // PERMISSION_DENIED.
        shadowOf(start).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_DENIED}));
        // The refusal is handled only after this run, so the dialog is looked up afterwards.
        phone.run();

        assertDialogOpens(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
    }

    @Test
    public void allChecksPassedOpensTheScanPage() {
        tapConnect();
        Intent next = shadowOf(phone.app).getNextStartedActivity();
        assertEquals(DeviceAddActivity.class.getName(), next.getComponent().getClassName());
        // The default of 0 makes a missing pageId fail, as does any page other than 1.
        assertEquals(1, next.getIntExtra("pageId", 0));
    }

    @Test
    public void wifiOffAsksToTurnItOn() {
        phone.app.getSystemService(WifiManager.class).setWifiEnabled(false);
        // The Wi-Fi check sits on DeviceAddActivity opened as page 4, not on the start page.
        Robolectric.buildActivity(DeviceAddActivity.class, new Intent(phone.app, DeviceAddActivity.class).putExtra("pageId", 4)).setup();
        phone.run();
        assertDialogOpens(Settings.ACTION_WIFI_SETTINGS);
    }
}
