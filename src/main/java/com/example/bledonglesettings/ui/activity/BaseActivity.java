/*
 * Base for the app's activities. onCreate registers the activity in DsApp's shared activity list,
 * sets the subclass layout, then calls initView and loadData in that order, and only then listens
 * for connectivity broadcasts. Each broadcast becomes the active network's type, or -1 when none
 * is active, and is passed to onNetworkType. onDestroy drops the listener and the list entry
 * before the framework teardown.
 */
package com.example.bledonglesettings.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.v4.app.FragmentActivity;

import com.example.bledonglesettings.DsApp;

/**
 * activity基类: 登记到DsApp的界面列表, 监听网络变化
 */
public abstract class BaseActivity extends FragmentActivity {
    protected DsApp mDsApp;

    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeInfo = connectivityManager.getActiveNetworkInfo();
            // -1 when no network is active
            onNetworkType(activeInfo == null ? -1 : activeInfo.getType());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the application class to be DsApp; any other Application fails here
        // with ClassCastException.
        mDsApp = (DsApp) getApplication();
        mDsApp.getActivityList().add(this);
        setContentView(layoutId());
        initView(savedInstanceState);
        loadData();
        // Registered after initView and loadData, so onNetworkType never runs before the subclass
        // has built its views.
        registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate; unregistering a receiver that is not registered
        // throws IllegalArgumentException.
        unregisterReceiver(networkReceiver);
        mDsApp.getActivityList().remove(this);
        super.onDestroy();
    }

    protected abstract @LayoutRes int layoutId();

    protected abstract void initView(Bundle savedInstanceState);

    protected abstract void loadData();

    /**
     * @param type ConnectivityManager.TYPE_* of the active network, -1 when there is none
     */
    protected abstract void onNetworkType(int type);
}
