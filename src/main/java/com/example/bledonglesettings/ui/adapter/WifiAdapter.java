/*
 * Adapter for Wi-Fi scan results: each row shows the SSID, which is empty for a hidden network,
 * and an icon picked by whether NetworkUtils reports security, with its level set to the signal
 * bucket.
 */
package com.example.bledonglesettings.ui.adapter;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.bledonglesettings.R;
import com.example.bledonglesettings.utils.NetworkUtils;

import java.util.List;

/**
 * wifi列表: 名称, 是否加密和信号强度
 */
public class WifiAdapter extends ArrayAdapter<ScanResult> {
    public WifiAdapter(Context context, List<ScanResult> list) {
        super(context, R.layout.item_wifi_list, list);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_wifi_list, parent, false);
        }
        ScanResult scanResult = getItem(position);
        ((TextView) convertView.findViewById(R.id.text_item_wifi_name)).setText(scanResult.SSID);
        ImageView icon = convertView.findViewById(R.id.img_item_wifi_ic);
        // Only SECURITY_NONE gets the open icon; every other security type gets the lock. The
        // level set next changes the picture only if these drawables react to levels, as a
        // level-list does.
        icon.setImageResource(NetworkUtils.getSecurity(scanResult) == NetworkUtils.SECURITY_NONE
                ? R.drawable.wifi_state : R.drawable.wifi_state_lock);
        // 信号强度分4级, 0最弱
        icon.setImageLevel(WifiManager.calculateSignalLevel(scanResult.level, 4));
        return convertView;
    }
}
