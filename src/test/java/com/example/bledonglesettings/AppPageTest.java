/*
 * Robolectric tests for the app page, which DeviceAddActivity shows when started with pageId 4:
 * the 13-cell app grid and launching an installed app from it, surviving recreation, the device
 * list toggle and the add-device button. openAppPage builds and sets up that page and then runs
 * the Phone, so queued main-thread work and started services are handled before any assertion.
 */
package com.example.bledonglesettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.example.bledonglesettings.ui.activity.DeviceAddActivity;
import com.example.bledonglesettings.ui.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AppPageTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own Phone.
     */
    private final Phone phone = new Phone();

    private DeviceAddActivity openAppPage() {
        DeviceAddActivity page4 = Robolectric.buildActivity(DeviceAddActivity.class,
                new Intent(phone.app, DeviceAddActivity.class).putExtra("pageId", 4)).setup().get();
        phone.run();
        return page4;
    }

    @Test
    public void gridShowsTheAppsAndOpensAnInstalledOne() {
        // Started first so the test can check that opening the app page finishes it.
        MainActivity start = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Registers a launchable activity for a package so getLaunchIntentForPackage finds it; the
        // package must match the fifth grid cell, which the click at index 4 relies on.
        ComponentName bili = new ComponentName("tv.danmaku.bili", "tv.danmaku.bili.MainActivity");
        shadowOf(phone.app.getPackageManager()).addActivityIfNotPresent(bili);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(phone.app.getPackageManager()).addIntentFilterForActivity(bili, launcher);

        DeviceAddActivity page4 = openAppPage();
        assertTrue(start.isFinishing());

        GridView grid = page4.findViewById(R.id.gridview);
        // All 13 cells must have distinct names and distinct icon resources, and no icon resource
        // id may be 0.
        assertEquals(13, grid.getAdapter().getCount());
        Set<String> names = new HashSet<>();
        Set<Integer> icons = new HashSet<>();
        for (int i = 0; i < 13; i++) {
            View cell = grid.getAdapter().getView(i, null, grid);
            names.add(((TextView) cell.findViewById(R.id.text_item_app)).getText().toString());
            icons.add(shadowOf(((ImageView) cell.findViewById(R.id.img_item_app)).getDrawable()).getCreatedFromResId());
        }
        assertEquals(13, names.size());
        assertEquals(13, icons.size());
        assertFalse(icons.contains(0));

        // Cell 0's package is not installed, so its tap must start nothing.
        grid.getAdapter().getView(0, null, grid).performClick();
        assertNull(shadowOf(phone.app).getNextStartedActivity());
        grid.getAdapter().getView(4, null, grid).performClick();
        // Cell 4 is the package registered above; its tap must start that launcher activity.
        assertEquals(bili, shadowOf(phone.app).getNextStartedActivity().getComponent());
    }

    @Test
    public void appPageSurvivesRecreation() {
        ActivityController<DeviceAddActivity> page4 = Robolectric.buildActivity(DeviceAddActivity.class,
                new Intent(phone.app, DeviceAddActivity.class).putExtra("pageId", 4)).setup();
        // recreate destroys and rebuilds the activity from its saved state and the same intent;
        // the grid must be filled again afterwards.
        page4.recreate();
        phone.run();
        GridView grid = page4.get().findViewById(R.id.gridview);
        assertEquals(13, grid.getAdapter().getCount());
    }

    @Test
    public void deviceListToggles() {
        DeviceAddActivity page4 = openAppPage();
        View button = page4.findViewById(R.id.btn_title_bar_device_list);
        ListView devices = page4.findViewById(R.id.device_listview);

        // Each click flips the list between VISIBLE and INVISIBLE, not GONE; picking a device from
        // the shown list also hides it.
        button.performClick();
        assertEquals(View.VISIBLE, devices.getVisibility());
        button.performClick();
        assertEquals(View.INVISIBLE, devices.getVisibility());
        button.performClick();
        devices.performItemClick(null, 0, 0);
        assertEquals(View.INVISIBLE, devices.getVisibility());
    }

    @Test
    public void addDeviceNeedsWifi() {
        DeviceAddActivity page4 = openAppPage();
        page4.findViewById(R.id.btn_title_bar_add_device).performClick();
        // With Wi-Fi on, adding a device starts MainActivity, and the intent must carry NEW_TASK.
        Intent start = shadowOf(phone.app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), start.getComponent().getClassName());
        assertTrue((start.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // With Wi-Fi off the same click starts nothing and shows a dialog instead.
        phone.app.getSystemService(WifiManager.class).setWifiEnabled(false);
        page4.findViewById(R.id.btn_title_bar_add_device).performClick();
        assertNull(shadowOf(phone.app).getNextStartedActivity());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
