/*
 * Scans for BLE dongles by sending "cmd" intents to BleGattService and follows the scan through
 * three broadcasts. DEVICE_ADD adds a row, BLE_DISCOVER_END shows the list or the failure layout,
 * and BLE_CONNECT_SUCCESS opens DeviceAddActivity with pageId 2. initView registers the receiver
 * on the activity and calls checkBleOpen, and a permission success starts the progress ring and
 * discovery. Choosing a device stops discovery, then asks the service to connect 500 ms later.
 * resetUi and showIsSuccess switch the views between the scanning, list and result states.
 */
package com.example.bledonglesettings.ui.fragment;

import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.bledonglesettings.R;
import com.example.bledonglesettings.service.BleGattService;
import com.example.bledonglesettings.ui.activity.DeviceAddActivity;
import com.example.bledonglesettings.ui.adapter.DongleAdapter;
import com.example.bledonglesettings.ui.view.CircleProgressBar;

import java.util.ArrayList;
import java.util.List;

public class DongleConnectFragment extends BaseFragment implements OnClickListener {

    private ListView dongleListView;
    private DongleAdapter dongleAdapter;
    /**
     * Backs the adapter. Each DEVICE_ADD broadcast appends one entry without checking for a device
     * already listed, and retry clears it.
     */
    private List<BluetoothDevice> bleDeviceList = new ArrayList<BluetoothDevice>();
    private CircleProgressBar circleProgressBar;
    private RelativeLayout progressLayout;
    private TextView title;

    private LinearLayout failLayout;
    private LinearLayout successLayout;


    private Button btnRetry;

    private ImageView wifiIcon;


    /**
     * For the system, which recreates the page after a rotation or a restart; the activity then
     * replaces it with a page of its own.
     */
    public DongleConnectFragment() {
        this(null);
    }

    public DongleConnectFragment(Listener listener) {
        super(listener);
    }

    @Override
    protected int layoutId() {
        return R.layout.fragment_dongle_connect;
    }

    @Override
    protected void initView(ViewGroup container, Bundle savedInstanceState) {

        circleProgressBar = rootView.findViewById(R.id.custom_progress);
        dongleListView = rootView.findViewById(R.id.dongle_list);
        progressLayout = rootView.findViewById(R.id.layout_progress);
        title = rootView.findViewById(R.id.dongle_connect_title);
        btnRetry = rootView.findViewById(R.id.btn_retry_scan);

        wifiIcon = rootView.findViewById(R.id.img_wifi_big_ic);
        successLayout = rootView.findViewById(R.id.layout_connect_success);
        failLayout = rootView.findViewById(R.id.layout_connect_fail);

        circleProgressBar.setProgressFormatter(null);
        btnRetry.setOnClickListener(this);
        dongleAdapter = new DongleAdapter(getContext(), bleDeviceList);

        dongleListView.setAdapter(dongleAdapter);

        dongleListView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                createWifiDialog(bleDeviceList.get(position)).show();
            }
        });
        // Registered before checkBleOpen so that the receiver is in place before discovery can
        // start.
        registerBleBroadcastReceiver();
        checkBleOpen();
    }

    private BroadcastReceiver bleBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                if ("com.donglesettings.ACTION.DEVICE_ADD".equals(intent.getAction())) {
                    BluetoothDevice bluetoothDevice = intent.getParcelableExtra("bleDevice");
                    if (bluetoothDevice != null) {
                        // showIsSuccess(false) hides the title and stops the ring at 100; the
                        // lines below show the title again and swap the progress area for the
                        // list.
                        showIsSuccess(false);

                        btnRetry.setVisibility(View.VISIBLE);
                        title.setVisibility(View.VISIBLE);
                        title.setText(getResources().getString(R.string.dongle_connect));
                        progressLayout.setVisibility(View.GONE);

                        bleDeviceList.add(bluetoothDevice);
                        dongleListView.setVisibility(View.VISIBLE);
                        dongleAdapter.notifyDataSetChanged();
                    }
                } else if ("com.donglesettings.ACTION.BLE_DISCOVER_END".equals(intent.getAction())) {
                    btnRetry.setVisibility(View.VISIBLE);
                    // With no devices found only the failure layout remains; otherwise the list is
                    // shown under the title.
                    if (bleDeviceList.size() == 0) {
                        showIsSuccess(false);

                    } else {
                        showIsSuccess(false);

                        title.setVisibility(View.VISIBLE);
                        title.setText(getResources().getString(R.string.dongle_connect));
                        progressLayout.setVisibility(View.GONE);
                        dongleListView.setVisibility(View.VISIBLE);
                    }
                } else if ("com.donglesettings.ACTION.BLE_CONNECT_SUCCESS".equals(intent.getAction())) {
                    // A connected dongle opens the next page with pageId 2, and the hosting
                    // activity is finished.
                    Intent i = new Intent(getActivity(), DeviceAddActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.putExtra("pageId", 2);
                    startActivity(i);
                    getActivity().finish();
                }
            }

        }
    };

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        if (getActivity() != null) {
            // Unregistered before super so that no broadcast reaches views being torn down.
            getActivity().unregisterReceiver(bleBroadcastReceiver);
        }
        super.onDestroyView();
        if (circleProgressBar != null) {
            circleProgressBar.stop();
        }
    }

    private void registerBleBroadcastReceiver() {
        if (getActivity() != null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.donglesettings.ACTION.DEVICE_ADD");
            intentFilter.addAction("com.donglesettings.ACTION.BLE_DISCOVER_END");
            intentFilter.addAction("com.donglesettings.ACTION.BLE_CONNECT_SUCCESS");
            getActivity().registerReceiver(bleBroadcastReceiver, intentFilter);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_retry_scan:
                // Retry returns to the scanning state with an empty list and the ring restarted
                // from 0.
                resetUi();
                bleDeviceList.clear();
                circleProgressBar.setProgress(0);
                circleProgressBar.start();
                // Stops the running discovery, then starts a new one 500 ms later on the main
                // thread's Handler.
                stopDiscover();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startDiscover();
                    }
                }, 500);

                break;
        }
    }

    @Override
    protected void onRequestPermissionsSuccess(int requestCode) {
        super.onRequestPermissionsSuccess(requestCode);
        circleProgressBar.start();
        startDiscover();
    }

    /**
     * 开启蓝牙扫描流程
     */
    private void startDiscover() {
        if (getActivity() != null) {
            Intent intent = new Intent(getActivity(), BleGattService.class);
            intent.putExtra("cmd", "start_ble_discover");
            getActivity().startService(intent);
        }
    }

    /**
     * 停止蓝牙搜索流程
     */
    private void stopDiscover() {
        if (getActivity() != null) {
            Intent intent = new Intent(getActivity(), BleGattService.class);
            intent.putExtra("cmd", "stop_ble_discover");
            getActivity().startService(intent);
        }
    }

    /**
     * The device travels as a Parcelable extra together with the connect command.
     */
    private void startConnectBleDevice(BluetoothDevice device) {
        Intent intent = new Intent(getActivity(), BleGattService.class);
        intent.putExtra("bleDevice", device);
        intent.putExtra("cmd", "start_ble_connect");
        getActivity().startService(intent);
    }

    /**
     * 显示连接是否成功
     */
    private void showIsSuccess(boolean isSuccess) {
        // Example: isSuccess false shows failLayout, hides successLayout and the title, and fills
        // the ring to 100.
        wifiIcon.setVisibility(View.INVISIBLE);
        failLayout.setVisibility(isSuccess ? View.INVISIBLE : View.VISIBLE);
        successLayout.setVisibility(isSuccess ? View.VISIBLE : View.INVISIBLE);
        title.setVisibility(View.INVISIBLE);
        circleProgressBar.stop();
        circleProgressBar.setProgress(100);
    }

    /**
     * Scanning state: list hidden, progress area and icon shown, retry button and both result
     * layouts hidden.
     */
    private void resetUi() {
        dongleListView.setVisibility(View.GONE);
        title.setText(getResources().getString(R.string.scan_dongle));
        progressLayout.setVisibility(View.VISIBLE);
        btnRetry.setVisibility(View.INVISIBLE);

        wifiIcon.setVisibility(View.VISIBLE);
        failLayout.setVisibility(View.INVISIBLE);
        successLayout.setVisibility(View.INVISIBLE);
        title.setVisibility(View.VISIBLE);
    }

    private Dialog createWifiDialog(final BluetoothDevice device) {
        final Dialog dialog = new Dialog(getActivity(), R.style.Theme_infoImgDialog);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_connect_dongle);
        TextView name = dialog.findViewById(R.id.dongle_name);
        // The prompt text and the device name are shown on two lines.
        name.setText(getResources().getString(R.string.connect_device_text5) + "\n" + device.getName());
        dialog.findViewById(R.id.dialog_btn_sure).setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();

                        // Discovery is stopped before connecting, and the connect request follows
                        // 500 ms later.
                        stopDiscover();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                startConnectBleDevice(device);
                            }
                        }, 500);

                        // The UI switches to the connecting state at once, while the connect
                        // request is still pending.
                        resetUi();
                        circleProgressBar.setProgress(0);
                        circleProgressBar.start();
                        title.setText(getResources().getString(R.string.connecting_dongle));
                    }
                });
        dialog.findViewById(R.id.dialog_btn_cancel).setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
        return dialog;
    }
}
