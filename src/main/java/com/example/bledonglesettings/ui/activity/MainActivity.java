/*
 * Start screen that shows either the app grid page or the dongle-add page, as
 * mDsApp.isNeedAppPage() decides. It also keeps the shared application object's current SSID,
 * connect-success flag and dongle IP in step with the phone's Wi-Fi. Both pages get a null
 * listener, so they have no activity to call back into.
 */
package com.example.bledonglesettings.ui.activity;

import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.example.bledonglesettings.R;
import com.example.bledonglesettings.ui.fragment.AppFragment;
import com.example.bledonglesettings.ui.fragment.DongleAddFragment;
import com.example.bledonglesettings.utils.NetworkUtils;

/**
 * 添加设备操作类
 */

public class MainActivity extends BaseActivity {


    @Override
    protected int layoutId() {
        return R.layout.activity_main;
    }


    @Override
    protected void initView(Bundle savedInstanceState) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // The choice is made only when the view is created, so a later change to isNeedAppPage
        // shows up only when the activity is created again.
        if(mDsApp.isNeedAppPage()){
            AppFragment appFragment = new AppFragment(null);
            ft.replace(R.id.fragment_container, appFragment);
        }else{
            DongleAddFragment dongleAddFragment = new DongleAddFragment(null);
            ft.replace(R.id.fragment_container, dongleAddFragment);
        }

        ft.commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        String ssid = NetworkUtils.getCurrentSSID(this);
        // The "unknown id" result is stored as null, meaning no known network. The connect-success
        // flag goes back to -1 on every resume.
        mDsApp.setCurrentSSID("unknown id".equals(ssid)?null:ssid);
        mDsApp.setIsDeviceConnectSuccessFlag(-1);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void loadData() {

    }

    @Override
    protected void onNetworkType(int type) {
        // When the current SSID starts with the fixed prefix, the phone's Wi-Fi IP is stored as
        // the dongle IP. This check runs for any network type, but the log line below runs only
        // for Wi-Fi.
        if(NetworkUtils.getCurrentSSID(this).startsWith("HAGiBiS")){
            mDsApp.setDongleDeviceIp(NetworkUtils.getWifiIp(this));
        }
        if(type == ConnectivityManager.TYPE_WIFI) {
            Log.d("DongleSetting", "current ssid = " + NetworkUtils.getCurrentSSID(this)+"IP:"+NetworkUtils.getWifiIp(this));
        }
    }

}
