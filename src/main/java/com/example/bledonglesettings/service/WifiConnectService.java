/*
 * Connects to the Wi-Fi network named by the "ssid", "pw" and "type" extras of each start intent
 * through NetworkUtils.connectWifi, then stops itself for that start id.
 */
package com.example.bledonglesettings.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import com.example.bledonglesettings.utils.NetworkUtils;

/**
 * 连接 intent 中传入的 WIFI 热点.
 */
@Deprecated
public class WifiConnectService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as delivered when the system restarts the service, does nothing, and
        // START_NOT_STICKY keeps it from being restarted again.
        if(intent == null){
            return START_NOT_STICKY;
        }
        String ssid = intent.getStringExtra("ssid");
        String pw = intent.getStringExtra("pw");
        int type = intent.getIntExtra("type",-1);
        // Without an SSID nothing is connected and the service is not stopped; a missing "type"
        // extra arrives as -1.
        if(TextUtils.isEmpty(ssid)){
            return super.onStartCommand(intent, flags, startId);
        }

        NetworkUtils.connectWifi(this,ssid,pw,type);
        stopSelf(startId);

        return super.onStartCommand(intent, flags, startId);
    }

}
