/*
 * Static helpers that open a system settings screen, this app's details page, Wi-Fi or Bluetooth,
 * all through one starter that adds FLAG_ACTIVITY_NEW_TASK.
 */
package com.example.bledonglesettings.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * 打开系统设置页面; context可能不是activity, 所以都用NEW_TASK
 */
public class AppUtils {

    /**
     * 打开本应用的详情设置页面(用于开启权限)
     */
    public static void startAppDetailSettingIntent(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package URI picks whose details page opens; here it is always this app's own
        // package.
        intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        startSetting(context, intent);
    }

    /**
     * 打开wifi设置页面
     */
    public static void startWifiSetting(Context context) {
        startSetting(context, new Intent(Settings.ACTION_WIFI_SETTINGS));
    }

    /**
     * 打开蓝牙设置页面
     */
    public static void startBleSetting(Context context) {
        startSetting(context, new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
    }

    private static void startSetting(Context context, Intent intent) {
        // The flag is set on the passed intent itself; every caller here builds a fresh one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
