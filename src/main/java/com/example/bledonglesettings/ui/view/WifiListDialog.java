/*
 * Shows nearby Wi-Fi scan results in a list dialog and reports the row the user taps. The
 * constructor registers a receiver for scan-result broadcasts, and scanWifiInfo or
 * checkWifiScanListByHand start scans. Both the scan paths and the receiver store the latest
 * system results in scanResultList and post message 1. The handler then rebuilds deviceList, which
 * the adapter displays: it copies the results, sorts them strongest first, filters them on
 * AP_NAME_TAG according to filterFlag, and passes them to the listener. destroy must be called to
 * unregister the receiver and to end the background polling loop.
 */
package com.example.bledonglesettings.ui.view;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.example.bledonglesettings.R;
import com.example.bledonglesettings.ui.adapter.WifiAdapter;
import com.example.bledonglesettings.utils.NetworkUtils;
import com.example.bledonglesettings.utils.PoolThread;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class WifiListDialog extends Dialog {

    private OnWifiListDialogListener mOnWifiListDialogListener;
    /**
     * Created on the thread that constructs the dialog, so handleMessage runs there and every
     * change to deviceList happens on that thread, even when the post comes from the pool thread.
     */
    private WeakHandler<WifiListDialog> weakHandler = new WeakHandler<>(this);

    private WifiAdapter mWifiAdapter;
    /**
     * The single list instance the adapter was built on. It is cleared and refilled in place,
     * never replaced, so notifyDataSetChanged sees the new rows. The listener and
     * getCurrentWifiList receive this same live list.
     */
    private List<ScanResult> deviceList = new ArrayList<>();
    /**
     * Raw results last read from the system, written by the scan paths and the receiver and read
     * only in handleMessage; it stays null until the first read.
     */
    private List<ScanResult> scanResultList = null;
    private WifiManager mWifiManager;

    /**
     * Set by destroy; the polling loop started in scanWifiInfo exits once it sees true.
     */
    private boolean isDestroy = false;

    /**
     * 0:只显示hagbis
     * 1：过滤hagibis之后的信息
     */
    private int filterFlag = 0;

    public WifiListDialog(Context context, OnWifiListDialogListener onWifiListDialogListener) {
        super(context, R.style.Theme_infoImgDialog);
        mOnWifiListDialogListener = onWifiListDialogListener;

        initView();

        mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        IntentFilter filter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        // Registered here and unregistered only in destroy, so every dialog built must later have
        // destroy called.
        context.registerReceiver(mReceiver, filter);
    }

    private void initView() {
        setContentView(R.layout.dialog_wifi_list);
        ListView list = findViewById(R.id.list_wifi);
        mWifiAdapter = new WifiAdapter(getContext(), deviceList);
        list.setAdapter(mWifiAdapter);

        findViewById(R.id.dialog_btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mOnWifiListDialogListener != null) {
                    // position indexes deviceList, which the adapter shows as is, so the tapped
                    // row and the chosen result match.
                    mOnWifiListDialogListener.onWifiChoice(deviceList.get(position));
                }
                dismiss();
            }
        });
    }

    public void destroy() {
        isDestroy = true;
        if (getContext() != null)
            getContext().unregisterReceiver(mReceiver);
    }

    public List<ScanResult> getCurrentWifiList() {
        return deviceList;
    }

    /**
     * Scans once right away, then submits a task to the shared pool that rescans every 5 seconds
     * until destroy is called; each call submits another such loop. filterFlag 0 keeps only SSIDs
     * containing AP_NAME_TAG, and any other value keeps only SSIDs without it.
     */
    public void scanWifiInfo(final int filterFlag) {
        this.filterFlag = filterFlag;
        mWifiManager.setWifiEnabled(true);
        checkWifiScanList();
        PoolThread.getInstance().getPoolThread().submit(new Runnable() {
            @Override
            public void run() {
                while (getContext() != null && !isDestroy) {
                    try {
                        // An interrupt is only logged; the loop goes on to the next check.
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    checkWifiScanList();
                }
            }
        });
    }

    /**
     * One-off rescan with the current filterFlag, without starting a polling loop.
     */
    public void checkWifiScanListByHand() {
        Log.d("DongleSetting", "checkWifiScanListByHand");
        mWifiManager.setWifiEnabled(true);
        checkWifiScanList();
    }

    private void checkWifiScanList() {
        if (getContext() != null) {
            // getScanResults is read right after startScan, so it returns what the system already
            // holds; newer results arrive later through mReceiver.
            mWifiManager.startScan();
            scanResultList = mWifiManager.getScanResults();
            weakHandler.sendEmptyMessage(1);
        }
    }

    //等级排序
    private void sortByLevel(List<ScanResult> list) {
        Collections.sort(list, new Comparator<ScanResult>() {
            public int compare(ScanResult lhs, ScanResult rhs) {
                // Sorts by level in descending order. For lhs -70 and rhs -40, -40 - (-70) = 30 is
                // positive, so the -40 result sorts first.
                return rhs.level - lhs.level;
            }
        });
    }

    /**
     * Entries to drop are collected first and removed after the loop, because removing from
     * deviceList while iterating it would throw ConcurrentModificationException.
     */
    private void wifiListFilter() {
        List<ScanResult> dropList = new ArrayList<>();
        for (ScanResult scanResult : deviceList) {
            // Null entries and empty SSIDs are dropped whatever filterFlag is.
            if (scanResult == null || TextUtils.isEmpty(scanResult.SSID)) {
                dropList.add(scanResult);
                continue;
            }
            if (filterFlag == 0) {//只显示DONGLE设备
                if (!scanResult.SSID.contains(NetworkUtils.AP_NAME_TAG)) {
                    dropList.add(scanResult);
                }
            } else {//显示除了DONGLE设备的所有SSID
                if (scanResult.SSID.contains(NetworkUtils.AP_NAME_TAG)) {
                    dropList.add(scanResult);
                }
            }
        }
        deviceList.removeAll(dropList);
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                // Runs on the main thread when a scan completes, and posts the same message the
                // polling path uses.
                scanResultList = mWifiManager.getScanResults();
                weakHandler.sendEmptyMessage(1);
            }
        }
    };

    private class WeakHandler<T> extends Handler {
        private final WeakReference<T> host;

        public WeakHandler(T host) {
            this.host = new WeakReference<>(host);
        }

        @Override
        public void handleMessage(Message msg) {
            // Ignores the message once the dialog reference is gone or the dialog has no context.
            if (host.get() == null || getContext() == null) return;
            switch (msg.what) {
                case 1:
                    // If no results were ever read, the old deviceList contents are kept and only
                    // re-sorted and re-filtered.
                    if (scanResultList != null) {
                        deviceList.clear();
                        deviceList.addAll(scanResultList);
                    }

                    //信号强度排序
                    sortByLevel(deviceList);

                    wifiListFilter();

                    mWifiAdapter.notifyDataSetChanged();

                    if (mOnWifiListDialogListener != null) {
                        // Called after the adapter refresh on every message, even when the list
                        // did not change.
                        mOnWifiListDialogListener.onWifiScanResult(deviceList);
                    }

                    break;
            }
        }
    }

    public interface OnWifiListDialogListener {
        public void onWifiChoice(ScanResult result);

        public void onWifiScanResult(List<ScanResult> deviceList);
    }
}
