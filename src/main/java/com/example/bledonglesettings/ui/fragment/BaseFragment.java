/*
 * Base for the setup pages. It supplies the shared application object, the Bluetooth adapter, the
 * inflated root view and the listener, and runs the checks pages chain before scanning: Bluetooth
 * on, then the location service on, then coarse location permission held. A failed check shows a
 * non-cancelable dialog whose confirm button opens the matching system settings screen. Success
 * arrives through onRequestPermissionsSuccess, which subclasses override. Subclasses supply
 * layoutId and initView, and initView runs inside onCreateView after rootView and
 * mBluetoothAdapter are set.
 */
package com.example.bledonglesettings.ui.fragment;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.example.bledonglesettings.DsApp;
import com.example.bledonglesettings.R;
import com.example.bledonglesettings.utils.AppUtils;
import com.example.bledonglesettings.utils.NetworkUtils;

/**
 * fragment基类
 */
public abstract class BaseFragment extends Fragment{
    /**
     * Passed to requestPermissions and matched in onRequestPermissionsResult; no other request
     * code is handled there.
     */
    protected static final int PERMISSIONS_REQUEST_CODE_ACCESS_COARSE_LOCATION = 100;
    protected static final int PERMISSIONS_REQUEST_CODE_BLE= 200;
    /**
     * Computed per instance from the runtime class, so each subclass logs under its own name, for
     * example "AppFragment".
     */
    protected final String TAG = this.getClass().getSimpleName();
    protected View rootView;
    protected BluetoothAdapter mBluetoothAdapter;
    protected DsApp mDsApp;
    /**
     * May be null, so subclasses must check it before calling back.
     */
    protected Listener listener;
    /**
     * The three dialogs are created on first use and kept for reuse, except the location dialog,
     * which is built again on each checkLocation call.
     */
    private Dialog wifiDialog;
    private Dialog warnDialog;
    private Dialog bleDialog;

    public BaseFragment(Listener listener) {
        this.listener=listener;
    }

    /**
     * Hook for when the coarse location permission is held or newly granted. From this class it is
     * always called with PERMISSIONS_REQUEST_CODE_ACCESS_COARSE_LOCATION.
     */
    protected void onRequestPermissionsSuccess(int requestCode) {
        Log.d(TAG, "requestCode = "+requestCode);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Set on attach, before onCreateView, so initView can use mDsApp. The cast requires the
        // application class to be DsApp.
        mDsApp= (DsApp) getContext().getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(layoutId(),null);
        final BluetoothManager bluetoothManager = (BluetoothManager) getActivity()
                .getSystemService(Context.BLUETOOTH_SERVICE);
        // BluetoothManager returns a null adapter on devices without Bluetooth; checkBleOpen
        // treats that the same as Bluetooth being off.
        mBluetoothAdapter = bluetoothManager.getAdapter();
        initView(container,savedInstanceState);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    protected abstract void initView(ViewGroup container, Bundle savedInstanceState);
    protected abstract @LayoutRes
    int layoutId();
    /**
     * With location services off, only the settings dialog appears and the chain stops. Otherwise
     * permission is requested, unless the permission warning is on screen, so a system prompt is
     * not stacked over it.
     */
    protected void checkLocation(){
        if(!NetworkUtils.isLocServiceEnable(getContext())){
            Log.d("DongleSetting", "location is disable,choice by user");
            createLocationDialog().show();
        }else if(warnDialog == null||!warnDialog.isShowing()) {
           registerPermission();
       }
    }

    /**
     * With Bluetooth off or absent, the dialog is shown and the chain stops there. The caller must
     * run the check again after the user returns. A dialog that is already showing is cancelled
     * and then shown again.
     */
    protected void checkBleOpen(){
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            if(bleDialog == null){
                bleDialog = createBleDialog();
            }
            if(bleDialog.isShowing()){
                bleDialog.cancel();
            }
            bleDialog.show();
            return;
        }
        checkLocation();
    }

    /**
     *
     * @return 是否打开WIFI
     */
    protected boolean checkWifiState(){
        // The caller decides what to do on false; this method only adds the dialog.
        boolean isEnable=NetworkUtils.getWifiEnable(getContext());
        if(!isEnable){
            Log.d("DongleSetting", "wifi is disable,choice by user");
            showWifiCheckDialog();
        }
        return  isEnable;
    }


    /**
     *
     * @return 是否已有定位权限
     */
    protected boolean registerPermission(){
        // Returns true only when the permission is already held, or below API 23, where
        // permissions are granted at install. False means a request is pending. For example, on
        // API 23 or higher without the permission, requestPermissions runs, false is returned, and
        // the outcome arrives in onRequestPermissionsResult.
        boolean result=false;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION)
                    !=PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                        PERMISSIONS_REQUEST_CODE_ACCESS_COARSE_LOCATION);
            }else{
                onRequestPermissionsSuccess(PERMISSIONS_REQUEST_CODE_ACCESS_COARSE_LOCATION);
                result = true;
            }
        }else{
            onRequestPermissionsSuccess(PERMISSIONS_REQUEST_CODE_ACCESS_COARSE_LOCATION);
            result = true;
        }
        return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // An empty grantResults array, as when the request is interrupted, counts as refusal and
        // brings up the warning dialog.
        if (requestCode == PERMISSIONS_REQUEST_CODE_ACCESS_COARSE_LOCATION && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Log.d("DongleSetting", "user refuse to open location,show wain dialog");
                showWarnDialog();
            }else{
                Log.d("DongleSetting", "user open location,request permissions success");
                onRequestPermissionsSuccess(requestCode);
            }
        }
        // The super call runs for every request code, handled or not.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void showWarnDialog() {
        if(warnDialog == null){
            warnDialog = createWarnDialog();
        }

        // A warning already on screen is dismissed and shown again, so repeated refusals reuse one
        // dialog.
        if(warnDialog.isShowing()) {
            warnDialog.dismiss();
        }
        warnDialog.show();

    }
    //创建去开启定位权限的对话框
    private Dialog createWarnDialog(){
        // Built on getContext(), while the other dialogs use getActivity().
        final Dialog dialog = new Dialog(getContext(),R.style.Theme_infoImgDialog);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_loaction_warn);
        dialog.findViewById(R.id.dialog_btn_sure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Log.d("DongleSetting", "user open location permissions by self");
                // Opens this app's detail settings. The permission must be granted there, and
                // nothing in this class checks it again on return.
                AppUtils.startAppDetailSettingIntent(getContext());
            }
        });

        dialog.findViewById(R.id.dialog_btn_cancel).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Log.d("DongleSetting", "user refuse open location permissions by self");
            }
        });
        return dialog;
    }

    /**
     * 创建去开启定位服务的对话框
     */
    private Dialog createLocationDialog(){
        final Dialog dialog = new Dialog(getActivity(),R.style.Theme_infoImgDialog);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_loaction_setting);
        dialog.findViewById(R.id.dialog_btn_sure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent i = new Intent();
                i.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                // If no activity handles the location settings action, startActivity throws; the
                // catch only prints the trace, so the tap does not crash the app.
                try {
                    startActivity(i);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        dialog.findViewById(R.id.dialog_btn_cancel).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        return dialog;
    }

    private void showWifiCheckDialog(){
        // An existing dialog is dismissed and shown again instead of creating a second one.
        if(wifiDialog!=null){
            wifiDialog.dismiss();
        }else {
            wifiDialog=createWifiDialog();
        }
        wifiDialog.show();
    }

    //创建去开启wifi的对话框
    private Dialog createWifiDialog(){
        final Dialog dialog = new Dialog(getActivity(),R.style.Theme_infoImgDialog);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_wifi_setting);
        dialog.findViewById(R.id.dialog_btn_sure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Log.d("DongleSetting", "user open wifi by self");
                AppUtils.startWifiSetting(getContext());
            }
        });
        dialog.findViewById(R.id.dialog_btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("DongleSetting", "user refuse open wifi by self");
                dialog.dismiss();
            }
        });
        return dialog;
    }

    //创建去开启蓝牙的对话框
    private Dialog createBleDialog(){
        final Dialog dialog = new Dialog(getActivity(),R.style.Theme_infoImgDialog);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_ble_setting);
        dialog.findViewById(R.id.dialog_btn_sure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Log.d("DongleSetting", "user open ble by self");
                AppUtils.startBleSetting(getContext());
            }
        });
        dialog.findViewById(R.id.dialog_btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("DongleSetting", "user refuse open ble by self");
                dialog.dismiss();
            }
        });
        return dialog;
    }

    /**
     * Navigation callbacks a hosting activity provides to pages; DeviceAddActivity implements
     * them, while MainActivity passes null.
     */
    public interface Listener {
        void toSelectPage();
        void toWifiInputPage();
        void connectDevice(ScanResult scanResult, String wifiPw);
        void backToFirst();
        void toConnectDongle(String wifiPw);
    }

}
