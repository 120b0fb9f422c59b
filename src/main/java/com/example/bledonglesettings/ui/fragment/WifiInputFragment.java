/*
 * Collects a Wi-Fi name and password and sends them, with security type and band, to
 * BleGattService for the dongle to join. The page starts on a choice layout, and the form is
 * detached in initView. The choose button runs checkLocation, and on permission success the form
 * is swapped in and a WifiListDialog scan starts. Scan results and picks set currentScanResult and
 * the name field. Connect validates the input, opens DeviceAddActivity with pageId 3 and sends
 * "start_wifi_connect". Reconnect restarts MainActivity, sends the BLE disconnect and finishes. A
 * success broadcast also finishes the activity.
 */
package com.example.bledonglesettings.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.example.bledonglesettings.R;
import com.example.bledonglesettings.service.BleGattService;
import com.example.bledonglesettings.ui.activity.DeviceAddActivity;
import com.example.bledonglesettings.ui.activity.MainActivity;
import com.example.bledonglesettings.ui.view.WifiListDialog;
import com.example.bledonglesettings.utils.NetworkUtils;

import java.util.List;

public class WifiInputFragment extends BaseFragment implements View.OnClickListener, WifiListDialog.OnWifiListDialogListener {
    private LinearLayout layoutContainer;
    private LinearLayout choiceLayout;
    private LinearLayout wifiFormLayout;
    private EditText wifiNameEditText;
    private EditText wifiPwEditText;
    private WifiListDialog mWifiListDialog;
    /**
     * The source of the security and band extras; a name typed by hand does not change it.
     */
    private ScanResult currentScanResult = null;

    /**
     * Only the success action is handled here, although fail and password-error are registered
     * too.
     */
    private BroadcastReceiver bleBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.donglesettings.ACTION.BLE_WIFI_CONNECT_SUCCESS".equals(action) && getActivity() != null) {
                getActivity().finish();
            }
        }
    };

    /**
     * For the system, which recreates the page after a rotation or a restart; the activity then
     * replaces it with a page of its own.
     */
    public WifiInputFragment() {
        this(null);
    }

    public WifiInputFragment(Listener listener) {
        super(listener);
    }

    @Override
    protected int layoutId() {
        return R.layout.fragment_wifi_input;
    }

    @Override
    protected void initView(ViewGroup container, Bundle savedInstanceState) {
        rootView.findViewById(R.id.btn_to_choice_wifi).setOnClickListener(this);
        rootView.findViewById(R.id.btn_reconnect_dongle).setOnClickListener(this);
        rootView.findViewById(R.id.btn_cancel).setOnClickListener(this);
        rootView.findViewById(R.id.btn_connect).setOnClickListener(this);
        choiceLayout = rootView.findViewById(R.id.layout1);
        wifiFormLayout = rootView.findViewById(R.id.layout2);
        layoutContainer = rootView.findViewById(R.id.layout_container);
        wifiNameEditText = rootView.findViewById(R.id.wifi_name);
        wifiPwEditText = rootView.findViewById(R.id.wifi_pw_input);
        wifiNameEditText.setOnClickListener(this);
        // The form stays off screen until permission success swaps it in; the cancel button swaps
        // it back out.
        layoutContainer.removeView(wifiFormLayout);

        // Created with the view, but it starts no scan until onRequestPermissionsSuccess calls
        // scanWifiInfo.
        mWifiListDialog = new WifiListDialog(getContext(), this);

        registerBleBroadcastReceiver();
    }

    @Override
    public void onDestroyView() {
        if (mWifiListDialog != null) {
            mWifiListDialog.destroy();
            mWifiListDialog = null;
        }
        if (getActivity() != null) {
            getActivity().unregisterReceiver(bleBroadcastReceiver);
        }
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_to_choice_wifi:
                checkLocation();
                break;
            case R.id.btn_reconnect_dongle:
                // 重新连接设备wifi
                if (getActivity() != null) {
                    // MainActivity is started in a new task, the BLE link is told to disconnect,
                    // and only then does this activity finish.
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    Intent disconnectIntent = new Intent();
                    disconnectIntent.setClass(getActivity(), BleGattService.class);
                    disconnectIntent.putExtra("cmd", "disconnect_ble_device");
                    getActivity().startService(disconnectIntent);
                    getActivity().finish();
                }
                break;
            case R.id.wifi_name:
                // Unlike the dongle page, this shows the list at once, even before any results
                // have arrived.
                mWifiListDialog.checkWifiScanListByHand();
                mWifiListDialog.show();
                break;
            case R.id.btn_cancel:
                layoutContainer.removeView(wifiFormLayout);
                layoutContainer.addView(choiceLayout);
                break;
            case R.id.btn_connect:
                // 获取wifi名, 密码和安全性, 去连接ble设备
                if (getActivity() != null) {
                    // The name may come from a scan, from a pick, or from typing, and none of
                    // these is checked against currentScanResult.
                    String wifiName = wifiNameEditText.getText().toString();
                    String wifiPw = wifiPwEditText.getText().toString();
                    if (TextUtils.isEmpty(wifiName)) {
                        Toast.makeText(getActivity(), "请输入WIFI名", Toast.LENGTH_SHORT).show();
                        break;
                    }
                    if (TextUtils.isEmpty(wifiPw)) {
                        Toast.makeText(getActivity(), "请输入WIFI密码", Toast.LENGTH_SHORT).show();
                        break;
                    }
                    if (wifiPw.length() < 8) {
                        Toast.makeText(getActivity(), "密码不能少于8位", Toast.LENGTH_SHORT).show();
                        break;
                    }
                    // The progress page is started before the service command is sent, so it is
                    // already up to receive the result broadcasts.
                    Intent intent = new Intent(getActivity(), DeviceAddActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("pageId", 3);
                    startActivity(intent);
                    Intent i = new Intent(getActivity(), BleGattService.class);
                    i.putExtra("cmd", "start_wifi_connect");
                    i.putExtra("wifiName", wifiName);
                    i.putExtra("pw", wifiPw);
                    // Only NONE, WEP and PSK map to a security label; any other value sends no
                    // security extra. currentScanResult is set only by a scan or a pick, so typing
                    // a name alone leaves it null here, and then no security extra is sent.
                    switch (currentScanResult == null ? 0 : NetworkUtils.getSecurity(currentScanResult)) {
                        case NetworkUtils.SECURITY_NONE:
                            i.putExtra("security", "NONE");
                            break;
                        case NetworkUtils.SECURITY_WEP:
                            i.putExtra("security", "WEP");
                            break;
                        case NetworkUtils.SECURITY_PSK:
                            i.putExtra("security", "PSK");
                            break;
                        default:
                            break;
                    }
                    // Band is taken from the leading digits of the frequency in MHz: 2437 gives
                    // "2.4G", while 5180 or any other value gives "5G". A typed name is taken as 2.4G.
                    if (currentScanResult == null || Integer.toString(currentScanResult.frequency).startsWith("24")) {
                        i.putExtra("frequency", "2.4G");
                    } else {
                        i.putExtra("frequency", "5G");
                    }
                    // The service gets name, password and band always, and security only for the
                    // three known types.
                    getActivity().startService(i);
                }
                break;
        }
    }

    /**
     * 位置权限获取成功后显示wifi输入界面并扫描wifi
     */
    @Override
    protected void onRequestPermissionsSuccess(int requestCode) {
        super.onRequestPermissionsSuccess(requestCode);
        // The choice layout is removed before the form is attached, so the container holds one of
        // the two at a time.
        layoutContainer.removeView(choiceLayout);
        wifiFormLayout.setVisibility(View.VISIBLE);
        layoutContainer.addView(wifiFormLayout);
        mWifiListDialog.scanWifiInfo(1);
    }

    @Override
    public void onWifiScanResult(List<ScanResult> deviceList) {
        if (deviceList == null || deviceList.size() <= 0) {
            return;
        }

        // Prefers the network whose SSID equals mDsApp.getCurrentSSID(). For a list [A, B] with
        // current SSID B, B is chosen. A selection that already exists is never replaced here.
        for (ScanResult scanResult : deviceList) {
            if (scanResult.SSID != null && scanResult.SSID.equals(mDsApp.getCurrentSSID())) {
                if (currentScanResult == null) {
                    currentScanResult = scanResult;
                }
                break;
            }
        }
        // With no match and no earlier choice, the first entry is used; for [A, B] with current
        // SSID C, this gives A.
        if (currentScanResult == null) {
            currentScanResult = deviceList.get(0);
        }
        if (currentScanResult != null) {
            // Runs on every non-empty scan, so it overwrites a name the user typed with the
            // selected SSID.
            wifiNameEditText.setText(currentScanResult.SSID + "");
        }
    }

    @Override
    public void onWifiChoice(ScanResult scanResult) {
        if (scanResult != null) {
            // A pick replaces the selection, and because later scans keep any existing choice, it
            // holds for later scans too.
            currentScanResult = scanResult;
            wifiNameEditText.setText(currentScanResult.SSID + "");
        }
    }

    private void registerBleBroadcastReceiver() {
        if (getActivity() != null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.donglesettings.ACTION.BLE_WIFI_CONNECT_FAIL");
            intentFilter.addAction("com.donglesettings.ACTION.BLE_WIFI_CONNECT_SUCCESS");
            intentFilter.addAction("com.donglesettings.ACTION.BLE_WIFI_CONNECT_PW_ERROR");
            getActivity().registerReceiver(bleBroadcastReceiver, intentFilter);
        }
    }
}
