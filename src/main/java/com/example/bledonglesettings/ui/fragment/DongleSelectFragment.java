/*
 * Lets the user pick a dongle hotspot from scanned Wi-Fi networks, type its password and hand both
 * to the listener to connect. Each resume calls checkLocation. On permission success the page
 * either jumps to the Wi-Fi input page, when the phone is already on a network with the checked
 * SSID prefix, or creates a WifiListDialog and starts a scan. Scan results and user picks arrive
 * through the dialog callbacks and fill the device field and currentScanResult. Tapping the field
 * with nothing scanned shows a loading dialog, and WeakHandler turns that into a manual-connect
 * dialog after 60 seconds.
 */
package com.example.bledonglesettings.ui.fragment;

import android.app.Dialog;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.example.bledonglesettings.R;
import com.example.bledonglesettings.ui.view.WifiListDialog;
import com.example.bledonglesettings.utils.AppUtils;
import com.example.bledonglesettings.utils.NetworkUtils;

import java.lang.ref.WeakReference;
import java.util.List;

@Deprecated
public class DongleSelectFragment extends BaseFragment implements View.OnClickListener, WifiListDialog.OnWifiListDialogListener {
    private TextView deviceSpinner;
    private EditText pwEdit;
    private Dialog loading;
    /**
     * Carries only message 1, the timeout that ends the loading dialog started from the device
     * field.
     */
    private WeakHandler<DongleSelectFragment> weakHandler = new WeakHandler<>(this);
    private WifiListDialog mWifiListDialog;
    /**
     * Set from the first scan result while the field is empty, or from a user pick; cleared by an
     * empty scan. While it is null, the confirm button refuses to continue.
     */
    private ScanResult currentScanResult = null;

    public DongleSelectFragment(Listener listener) {
        super(listener);
    }

    @Override
    protected int layoutId() {
        return R.layout.fragment_dongle_select;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, while the dialog below is created only when it is null, so
        // returning to the page does not add a second scanner.
        checkLocation();
    }

    @Override
    protected void initView(ViewGroup container, Bundle savedInstanceState) {

        deviceSpinner = rootView.findViewById(R.id.dialog_device_list);
        pwEdit = rootView.findViewById(R.id.dialog_device_pw);
        rootView.findViewById(R.id.dialog_btn_sure).setOnClickListener(this);
        deviceSpinner.setOnClickListener(this);
        // Puts the cursor after any text the layout preset in the password field.
        pwEdit.setSelection(pwEdit.getText().length());
        // Built once per view, because the click handler, the scan callback and the timeout
        // handler all test and dismiss this same dialog.
        loading = createLoading();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dialog_btn_sure:
                String wifiPw = pwEdit.getText().toString();
                if (TextUtils.isEmpty(wifiPw)) {
                    Toast.makeText(getContext(), "请输入设备密码", Toast.LENGTH_SHORT).show();
                    break;
                }
                // Checked after the empty case, so "1234567" (7 characters) gets this message and
                // an empty field gets the first one.
                if (wifiPw.length() < 8) {
                    Toast.makeText(getContext(), "密码不能少于8位", Toast.LENGTH_SHORT).show();
                    break;
                }
                if (currentScanResult == null) {
                    Toast.makeText(getContext(), "请检查投屏设备是否开启热点", Toast.LENGTH_SHORT).show();
                    break;
                }
                if (listener != null && currentScanResult != null) {
                    mDsApp.setCurrentDongle(currentScanResult);
                    listener.toConnectDongle(wifiPw);
                    // The dialog is released once the connection is handed to the listener;
                    // nulling it makes onDestroyView skip a second destroy.
                    if (mWifiListDialog != null) {
                        mWifiListDialog.destroy();
                        mWifiListDialog = null;
                    }
                }
                break;
            case R.id.dialog_device_list:
                if (mWifiListDialog != null) {
                    // A fresh scan is requested first; the list opens only if entries already
                    // exist, otherwise the user waits under the loading dialog.
                    mWifiListDialog.checkWifiScanListByHand();
                    if (mWifiListDialog.getCurrentWifiList().size() > 0) {
                        if (!mWifiListDialog.isShowing()) {
                            mWifiListDialog.show();
                        }
                    } else {
                        if (!loading.isShowing()) {
                            loading.show();
                            // Clears any earlier timeout before queuing a new one of 60 * 1000 =
                            // 60000 ms. Because this only runs while loading is hidden, repeated
                            // taps during a wait do not restart the countdown.
                            weakHandler.removeCallbacksAndMessages(null);
                            weakHandler.sendEmptyMessageDelayed(1, 60 * 1000L);
                        }
                    }
                }
                break;
        }
    }

    @Override
    protected void onRequestPermissionsSuccess(int requestCode) {
        super.onRequestPermissionsSuccess(requestCode);
        // When listener is null, this falls through to the scan branch even on a prefixed network.
        if (NetworkUtils.getCurrentSSID(getContext()).startsWith("HAGiBiS") && listener != null) {
            listener.toWifiInputPage();
        } else {
            if (mWifiListDialog == null) {
                mWifiListDialog = new WifiListDialog(getContext(), this);
                mWifiListDialog.scanWifiInfo(0);
            }
        }
    }

    @Override
    public void onDestroyView() {
        if (mWifiListDialog != null) {
            mWifiListDialog.destroy();
            mWifiListDialog = null;
        }
        // Drops a pending timeout so it cannot open a dialog after the view is gone.
        weakHandler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    @Override
    public void onWifiScanResult(List<ScanResult> deviceList) {
        // An empty scan clears the choice, so confirm is blocked until a later scan finds
        // something.
        if (deviceList == null || deviceList.size() == 0) {
            currentScanResult = null;
            deviceSpinner.setText("");
        } else {
            // Loading is visible only when the user tapped with no results, so a non-empty scan
            // replaces it with the list. The queued timeout then finds loading hidden and does
            // nothing.
            if (loading.isShowing()) {
                loading.dismiss();
                if (!mWifiListDialog.isShowing()) {
                    mWifiListDialog.show();
                }
            }
            //选择框默认第一项
            if (TextUtils.isEmpty(deviceSpinner.getText()) && deviceList.size() > 0) {
                currentScanResult = deviceList.get(0);
                deviceSpinner.setText(deviceList.get(0).SSID);
            }
        }
    }

    @Override
    public void onWifiChoice(ScanResult scanResult) {
        if (scanResult != null) {
            currentScanResult = scanResult;
            Log.d("DongleSetting", "user choices dongle device =" + scanResult.SSID);
            deviceSpinner.setText(scanResult.SSID);
        }
    }

    private Dialog createLoading() {
        Dialog dialog = new Dialog(getActivity(), R.style.Theme_infoImgDialog);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialog_progressbar);
        return dialog;
    }

    /**
     * Not cancelable, so the only way out is the button, which closes it and calls
     * AppUtils.startWifiSetting.
     */
    private Dialog createConnectDongleDialog() {
        final Dialog dialog = new Dialog(getActivity(), R.style.Theme_infoImgDialog);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_connect_dongle_by_user);
        dialog.findViewById(R.id.dialog_btn_sure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Log.d("DongleSetting", "user connect dongle device ap by self");
                AppUtils.startWifiSetting(getContext());
            }
        });
        return dialog;
    }

    private class WeakHandler<T> extends Handler {
        private final WeakReference<T> host;

        public WeakHandler(T host) {
            this.host = new WeakReference<>(host);
        }

        @Override
        public void handleMessage(Message msg) {
            // Ignores the message once the host is collected or the fragment has no context.
            if (host.get() == null || getContext() == null) {
                return;
            }
            switch (msg.what) {
                case 1:
                    // Acts only if no non-empty scan dismissed the loading dialog during the 60
                    // seconds.
                    if (loading.isShowing() && getContext() != null) {
                        Log.d("DongleSetting", "timeout to get wifi list");
                        loading.dismiss();
                        createConnectDongleDialog().show();
                    }
                    break;
            }
        }
    }
}
