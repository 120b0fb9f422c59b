package com.example.bledonglesettings;

import android.app.Activity;
import android.app.Application;
import android.net.wifi.ScanResult;

import com.example.bledonglesettings.utils.ForceCloseHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * 全局状态: 打开的界面, 当前wifi和投屏器的信息
 */
public class DsApp extends Application {
    /**
     * false: MainActivity shows the dongle-add page; true: it shows the app page.
     */
    private boolean needAppPage = false;
    /**
     * Open activities, oldest first. BaseActivity adds and removes itself.
     */
    private final List<Activity> activityList = new ArrayList<>();
    /**
     * Package-private with no getter for dongleDeviceIp or the flag, so tests in this package read
     * those fields directly.
     */
    String currentSSID;
    /**
     * Stays -1 until setIsDeviceConnectSuccessFlag is called.
     */
    int isDeviceConnectSuccessFlag = -1;
    String dongleDeviceIp;
    ScanResult currentDongle;

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs in Application.onCreate, which comes before any activity is created.
        new ForceCloseHandler().init(this);
    }

    public boolean isNeedAppPage() {
        return needAppPage;
    }

    /**
     * Returns the live list, not a copy; BaseActivity adds and removes itself through it.
     */
    public List<Activity> getActivityList() {
        return activityList;
    }

    public String getCurrentSSID() {
        return currentSSID;
    }

    public void setCurrentSSID(String currentSSID) {
        this.currentSSID = currentSSID;
    }

    /**
     * -1: not tried, 0: the dongle failed to join the Wi-Fi, 1: it joined.
     */
    public void setIsDeviceConnectSuccessFlag(int flag) {
        this.isDeviceConnectSuccessFlag = flag;
    }

    public void setDongleDeviceIp(String dongleDeviceIp) {
        this.dongleDeviceIp = dongleDeviceIp;
    }

    public void setCurrentDongle(ScanResult currentDongle) {
        this.currentDongle = currentDongle;
    }
}
