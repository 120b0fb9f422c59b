/*
 * Adapter for the list of scanned Bluetooth devices: each row reuses the recycled view when one is
 * given and shows only the device name, which is empty when getName() returns null.
 */
package com.example.bledonglesettings.ui.adapter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.example.bledonglesettings.R;

import java.util.List;

/**
 * 扫描到的投屏器列表
 */
public class DongleAdapter extends ArrayAdapter<BluetoothDevice> {
    public DongleAdapter(Context context, List<BluetoothDevice> list) {
        super(context, R.layout.item_dongle_list, list);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflated with attachToRoot false because the list adds the row itself.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_dongle_list, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.text_item_dongle_name)).setText(getItem(position).getName());
        return convertView;
    }
}
