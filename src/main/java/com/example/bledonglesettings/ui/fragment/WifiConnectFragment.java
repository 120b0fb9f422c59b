/*
 * Shows a progress ring while the dongle joins a Wi-Fi network, and ends on the first result
 * broadcast. initView starts the ring, registers the receiver and calls checkBleOpen. After
 * permission success, a Timer ticks every second and posts message 0 to WeakHandler, which sends
 * the "get_wifi_connect_status" command to BleGattService. The first success, fail or
 * password-error broadcast latches isReceived, cancels the timer and shows the outcome. Success
 * also sends the BLE disconnect command and finishes the activity 500 ms later.
 */
package com.example.bledonglesettings.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.bledonglesettings.R;
import com.example.bledonglesettings.service.BleGattService;
import com.example.bledonglesettings.ui.view.CircleProgressBar;
import com.example.bledonglesettings.utils.PoolThread;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public class WifiConnectFragment extends BaseFragment implements View.OnClickListener {
    private TextView title;
    private LinearLayout successLayout;
    private LinearLayout failLayout;
    private TextView textFail;
    private ImageView wifiIcon;
    private CircleProgressBar circleProgressBar;
    /**
     * A non-null value means polling is running; it is nulled on cancel so
     * startCheckWifiConnectStatus can tell.
     */
    private Timer mTimer;
    private WeakHandler<WifiConnectFragment> weakHandler = new WeakHandler<>(this);
    /**
     * Latches after the first result so that later broadcasts neither redraw the layout nor repeat
     * the disconnect and finish.
     */
    private boolean isReceived = false;

    private BroadcastReceiver bleBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Any non-null action stops polling before the action is matched, even if it matches
            // none of the three below.
            if (action != null && !isReceived) {
                if (mTimer != null) {
                    mTimer.cancel();
                    mTimer = null;
                }
                if ("com.donglesettings.ACTION.BLE_WIFI_CONNECT_SUCCESS".equals(action)) {
                    isReceived = true;
                    showIsSuccess(true);
                    Intent disconnectIntent = new Intent();
                    disconnectIntent.setClass(getActivity(), BleGattService.class);
                    disconnectIntent.putExtra("cmd", "disconnect_ble_device");
                    getActivity().startService(disconnectIntent);
                    // The 500 ms delay leaves the success layout on screen briefly; the isRemoving
                    // and null checks skip finish if the page has gone in the meantime.
                    PoolThread.getInstance().getMainHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if(!isRemoving() && getActivity() != null) {
                                getActivity().finish();
                            }
                        }
                    }, 500);
                }
                if ("com.donglesettings.ACTION.BLE_WIFI_CONNECT_FAIL".equals(action)) {
                    isReceived = true;
                    showIsSuccess(false);
                }
                if ("com.donglesettings.ACTION.BLE_WIFI_CONNECT_PW_ERROR".equals(action)) {
                    isReceived = true;
                    showIsSuccess(false);
                    // Reuses the fail layout from showIsSuccess(false), then replaces its text
                    // with the password-error string.
                    textFail.setText(getResources().getString(R.string.wifi_connect_pw_error));
                }
            }
        }
    };

    /**
     * For the system, which recreates the page after a rotation or a restart; the activity then
     * replaces it with a page of its own.
     */
    public WifiConnectFragment() {
        this(null);
    }

    public WifiConnectFragment(Listener listener) {
        super(listener);
    }

    @Override
    public void onDestroyView() {
        if (circleProgressBar != null) {
            circleProgressBar.stop();
        }
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        // Removes poll messages the timer already queued, so no status command is sent after
        // teardown.
        weakHandler.removeCallbacksAndMessages(null);
        if (getActivity() != null) {
            // Pairs with the registration in initView, which uses the same getActivity() null
            // guard.
            getActivity().unregisterReceiver(bleBroadcastReceiver);
        }
        super.onDestroyView();
    }

    @Override
    protected void onRequestPermissionsSuccess(int requestCode) {
        super.onRequestPermissionsSuccess(requestCode);
        startCheckWifiConnectStatus();
    }

    private void startCheckWifiConnectStatus() {
        // Guards against a second timer if permission success is reported more than once.
        if (mTimer == null) {
            mTimer = new Timer();
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // TimerTask runs on the Timer's own thread, so the message moves the service
                    // call onto the handler's looper thread.
                    weakHandler.sendEmptyMessage(0);
                }
            }, 1000, 1000);
        }
    }

    private void checkWifiConnectStatus() {
        if (getActivity() != null) {
            Intent intent = new Intent(getActivity(), BleGattService.class);
            intent.putExtra("cmd", "get_wifi_connect_status");
            getActivity().startService(intent);
        }
    }

    @Override
    protected int layoutId() {
        return R.layout.fragment_device_connect;
    }

    @Override
    protected void initView(ViewGroup container, Bundle savedInstanceState) {
        wifiIcon = rootView.findViewById(R.id.img_wifi_big_ic);
        successLayout = rootView.findViewById(R.id.layout_connect_success);
        textFail = rootView.findViewById(R.id.text_fail);
        failLayout = rootView.findViewById(R.id.layout_connect_fail);
        title = rootView.findViewById(R.id.wifi_connect_title);
        circleProgressBar = rootView.findViewById(R.id.custom_progress);
        circleProgressBar.setProgressFormatter(null);
        circleProgressBar.setProgress(0);
        circleProgressBar.start();

        registerBleBroadcastReceiver();
        checkBleOpen();
    }

    @Override
    public void onClick(View v) {
    }

    private void showIsSuccess(boolean isSuccess) {
        wifiIcon.setVisibility(View.INVISIBLE);
        title.setVisibility(View.INVISIBLE);
        failLayout.setVisibility(isSuccess ? View.INVISIBLE : View.VISIBLE);
        successLayout.setVisibility(isSuccess ? View.VISIBLE : View.INVISIBLE);
        // Stores 1 for success and 0 for failure on the application object.
        mDsApp.setIsDeviceConnectSuccessFlag(isSuccess ? 1 : 0);
        // Clears poll messages that were queued before the receiver cancelled the timer.
        weakHandler.removeCallbacksAndMessages(null);
        circleProgressBar.stop();
        // Fills the ring to 100 whatever the outcome.
        circleProgressBar.setProgress(100);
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

    private class WeakHandler<T> extends Handler {
        private final WeakReference<T> host;

        public WeakHandler(T host) {
            this.host = new WeakReference<>(host);
        }

        @Override
        public void handleMessage(Message msg) {
            // Stops polling work once the fragment has been collected.
            if (host.get() == null) {
                return;
            }
            checkWifiConnectStatus();
        }
    }
}
