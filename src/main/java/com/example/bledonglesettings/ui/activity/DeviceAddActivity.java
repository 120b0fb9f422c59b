/*
 * Hosts one setup page, chosen by the "pageId" intent extra and placed in R.id.fragment_container.
 * The activity passes itself to each page as its BaseFragment.Listener, so pages call back through
 * the listener methods here. The page is picked once, from initView, after the base activity has
 * set the layout.
 */
package com.example.bledonglesettings.ui.activity;

import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;

import com.example.bledonglesettings.R;
import com.example.bledonglesettings.ui.fragment.AppFragment;
import com.example.bledonglesettings.ui.fragment.BaseFragment;
import com.example.bledonglesettings.ui.fragment.DongleConnectFragment;
import com.example.bledonglesettings.ui.fragment.WifiConnectFragment;
import com.example.bledonglesettings.ui.fragment.WifiInputFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * 添加设备操作类
 */

public class DeviceAddActivity extends BaseActivity implements BaseFragment.Listener {

    private List<Fragment> pageList;
    /**
     * Stays null when pageId is 0 or any value outside 1 to 4, and the container is then left
     * empty.
     */
    private Fragment currentFragment;

    public DeviceAddActivity(){
        pageList = new ArrayList<>();
    }


    @Override
    protected int layoutId() {
        return R.layout.activity_device_add;
    }


    @Override
    protected void initView(Bundle savedInstanceState) {
        switchFragment();
    }

    @Override
    protected void loadData() {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }


    @Override
    protected void onNetworkType(int type) {

    }

    @Override
    public void toSelectPage() {

    }

    @Override
    public void toWifiInputPage() {

    }

    @Override
    public void connectDevice(ScanResult scanResult, String wifiPw) {

    }

    @Override
    public void backToFirst() {

    }

    @Override
    public void toConnectDongle(String wifiPw) {

    }

    /**
     * Maps pageId to a page: 1 gives DongleConnectFragment, 2 WifiInputFragment, 3
     * WifiConnectFragment and 4 AppFragment. For example, an intent with pageId 2 shows the Wi-Fi
     * input page with an open transition. A missing extra reads as 0, which shows no page.
     */
    private void switchFragment() {
        // An activity that is already finishing gets no page built or committed.
        if (isFinishing()) {
            return;
        }
        int pageId = getIntent().getIntExtra("pageId", 0);
        switch (pageId) {
            case 0:
                break;
            case 1:
                currentFragment = new DongleConnectFragment(this);
                break;
            case 2:
                currentFragment = new WifiInputFragment(this);
                break;
            case 3:
                currentFragment = new WifiConnectFragment(this);
                break;
            case 4:
                currentFragment = new AppFragment(this);
                break;
            default:
                break;
        }
        // Covers 0 and unknown ids: the method returns without starting a transaction.
        if(currentFragment == null){
            return;
        }
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // Replace removes any fragment already in the container, such as one the system restored,
        // so only the chosen page remains.
        ft.replace(R.id.fragment_container, currentFragment);
        ft.commit();
    }



}
