/*
 * Lists nearby Wi-Fi networks whose SSID contains a fixed marker, lets the user join one, and
 * watches the attempt until it succeeds, times out or fails to authenticate.
 * onRequestPermissionsSuccess registers the receiver, fills the list and starts a one-second
 * timer. A background thread also posts message 1 every 4 seconds, which rescans on the handler's
 * thread. A connect attempt sets timeOutIndex to 0: the timer posts message 2 when the current
 * SSID has the marker prefix, or message 0 after 30 ticks, while the receiver reopens the password
 * dialog on an authentication error. timeOutIndex, currentWifiConfiguration and currentScanResult
 * are shared by the dialogs, the timer, the receiver and the handler.
 */
package com.example.bledonglesettings.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.bledonglesettings.R;
import com.example.bledonglesettings.ui.adapter.WifiAdapter;
import com.example.bledonglesettings.utils.NetworkUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

@Deprecated
public class DeviceSelectFragment extends BaseFragment implements
		OnClickListener {

	private WifiAdapter mWifiAdapter;
	/**
	 * Backs the adapter and is changed in place, so the adapter sees each rescan after
	 * notifyDataSetChanged.
	 */
	private List<ScanResult> wifiList = new ArrayList<ScanResult>();
	private ListView wifiListView;
	private Dialog mProgressBar;
	/**
	 * Read by scanWifiThread's loop as its stop condition.
	 */
	private boolean isDestroyed = false;
	private WeakHandler<DeviceSelectFragment> weakHandler = new WeakHandler<DeviceSelectFragment>(this);
	private WifiStateBroadcastReceiver mWifiStateBroadcastReceiver;
	private WifiConfiguration currentWifiConfiguration = null;
	private ScanResult currentScanResult = null;
	/**
	 * -1 means no attempt is pending; a connect attempt sets 0 and each timer tick adds one.
	 */
	private int timeOutIndex = -1;
	private Timer timer = null;
	/**
	 * Set on the first success so that later ticks that still see the marker SSID do not post
	 * message 2 again.
	 */
	private boolean isNext = false;
	/**
	 * Runs on the Timer's own thread, so it only posts messages and leaves all view work to
	 * weakHandler.
	 */
	private TimerTask timerTask = new TimerTask() {

		@Override
		public void run() {
			String ssid = NetworkUtils.getCurrentSSID(getContext());
			// Uses startsWith, while wifiListFilter keeps SSIDs that contain the marker anywhere.
			if (ssid.startsWith("HAGiBiS") && !isNext) {
				// 连接上正确的wifi
				weakHandler.sendEmptyMessage(2);

			}
			if (timeOutIndex != -1) {
				timeOutIndex++;
				// Example: a connect attempt sets 0, ticks raise it to 1, 2, and so on, and tick
				// 30, about 30 seconds later, posts the timeout.
				if (timeOutIndex == 30) {
					weakHandler.sendEmptyMessage(0);
				}
			}
		}
	};

	public DeviceSelectFragment(Listener listener) {
		super(listener);
	}

	@Override
	protected int layoutId() {
		return R.layout.fragment_device_select;
	}

	@Override
	public void onDestroyView() {
		// Set first so that scanWifiThread leaves its loop once its current sleep ends.
		isDestroyed = true;
		stopTimer();
		super.onDestroyView();
		// Any exception from stopping the thread is swallowed so that teardown goes on.
		try {
			scanWifiThread.interrupt();
			scanWifiThread.stop();
		} catch (Exception e) {

		}
		// The receiver exists only if onRequestPermissionsSuccess ran.
		if (mWifiStateBroadcastReceiver != null) {
			getActivity().unregisterReceiver(mWifiStateBroadcastReceiver);
		}
		// Drops queued messages so that no handler case touches views after this point.
		weakHandler.removeCallbacksAndMessages(null);
	}

	@Override
	protected void initView(ViewGroup container, Bundle savedInstanceState) {
		wifiListView = rootView.findViewById(R.id.wifi_listview);
		mProgressBar = createProgressBar();
	}

	private void showProgressBar() {
		if (!mProgressBar.isShowing())
			mProgressBar.show();
	}

	private void hideProgressBar() {
		if (mProgressBar.isShowing())
			mProgressBar.dismiss();
	}

	/**
	 * Cancels any earlier Timer and resets the counter before scheduling a new one.
	 */
	private void startTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		timeOutIndex = -1;
		timer = new Timer();
		// First run after 1000 ms, then once every 1000 ms.
		timer.schedule(timerTask, 1000, 1000);
	}

	private void stopTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (timerTask != null) {
			timerTask.cancel();
		}
		timeOutIndex = -1;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		}
	}

	private Dialog createDialog(final ScanResult scanResult) {
		final Dialog dialog = new Dialog(getActivity(), R.style.Theme_infoImgDialog);
		dialog.setCancelable(false);
		dialog.setContentView(R.layout.dialog_connect_device);
		dialog.findViewById(R.id.dialog_btn_sure).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						// Kept so that the receiver can reopen the password dialog for this
						// network after an authentication error.
						currentScanResult = scanResult;
						// NetworkUtils.getSecurity returns SECURITY_NONE for an open network, which
						// is connected with an empty password.
						int securityType = NetworkUtils.getSecurity(scanResult);
						// Open networks connect at once with an empty password; every other
						// security type asks for one first.
						if (securityType == NetworkUtils.SECURITY_NONE) {
							showProgressBar();
							NetworkUtils.connectWifi(getActivity(),
									scanResult.SSID, "", securityType);
							// Looked up after connectWifi so that a timeout or a wrong password
							// can remove this saved configuration.
							currentWifiConfiguration = NetworkUtils.getExistWifiConfig(getActivity(), scanResult.SSID);
							timeOutIndex = 0;
						} else {
							createWifiPwInputDialog(scanResult, null).show();
						}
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

	private Dialog createProgressBar() {
		Dialog dialog = new Dialog(getActivity(), R.style.Theme_infoImgDialog);
		dialog.setCancelable(false);
		dialog.setContentView(R.layout.dialog_progressbar);
		return dialog;
	}

	/**
	 * title, when not null, replaces the default title. The retry after a wrong password uses it.
	 */
	private Dialog createWifiPwInputDialog(final ScanResult scanResult,
			String title) {
		final Dialog dialog = new Dialog(getActivity(), R.style.Theme_infoImgDialog);
		dialog.setCancelable(false);
		dialog.setContentView(R.layout.dialog_wifi_pw_input);

		final EditText editText = dialog.findViewById(R.id.edit_wifi_pw);
		TextView titleText = dialog.findViewById(R.id.text_wifi_pw_input_title);
		if (title != null) {
			titleText.setText(title);
		}
		dialog.findViewById(R.id.dialog_btn_sure).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						String pw = editText.getText().toString();
						// Empty input does nothing and fewer than 8 characters only shows a toast;
						// in both cases the dialog stays open for another try.
						if (!TextUtils.isEmpty(pw)) {
							if (pw.length() < 8) {
								Toast.makeText(getActivity(), "密码不能少于8位",
										Toast.LENGTH_SHORT).show();
							} else {
								dialog.dismiss();
								showProgressBar();
								NetworkUtils.connectWifi(getActivity(),
										scanResult.SSID, pw,
										NetworkUtils.getSecurity(scanResult));
								currentWifiConfiguration = NetworkUtils.getExistWifiConfig(getActivity(), scanResult.SSID);
								timeOutIndex = 0;
							}
						}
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

	@Override
	protected void onRequestPermissionsSuccess(int requestCode) {
		super.onRequestPermissionsSuccess(requestCode);

		// Guarded so that a repeated permission callback does not register a second receiver.
		if (mWifiStateBroadcastReceiver == null) {
			registerReceiver(getActivity());
		}
		scanWifiInfo();
		if (timer == null) {
			startTimer();
		}
	}

	private void scanWifiInfo() {
		checkWifiScanList();
		// The adapter and click listener are set up once; later calls only refill wifiList.
		if (mWifiAdapter == null) {
			mWifiAdapter = new WifiAdapter(getActivity(), wifiList);
			wifiListView.setAdapter(mWifiAdapter);
			wifiListView.setOnItemClickListener(new OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					ScanResult scanResult = wifiList.get(position);
					// Tapping the network the device is already joined to does nothing.
					if (!scanResult.SSID.equals(NetworkUtils
							.getCurrentSSID(getActivity()))) {
						createDialog(scanResult).show();
					}
				}
			});
		}
		// Started only when not running, so repeated calls leave a single scan loop.
		if (!scanWifiThread.isAlive()) {
			scanWifiThread.start();
		}
	}

	/**
	 * Runs on the UI thread only, as the adapter reads wifiList there; scanWifiThread asks for it
	 * with message 1. The list holds whatever scan results were already cached, because startScan
	 * only requests a new scan.
	 */
	private void checkWifiScanList() {
		if (getActivity() != null) {
			WifiManager wifiManager = (WifiManager) getActivity()
					.getSystemService(Context.WIFI_SERVICE);
			// Switches Wi-Fi on before the scan request.
			wifiManager.setWifiEnabled(true);
			wifiManager.startScan();
			wifiList.clear();
			List<ScanResult> list = wifiManager.getScanResults();
			if (list != null) {
				wifiList.addAll(list);
			}
			sortByLevel(wifiList);
			wifiListFilter();
		}
	}

	private void sortByLevel(List<ScanResult> list) {
		Collections.sort(list, new Comparator<ScanResult>() {
			public int compare(ScanResult lhs, ScanResult rhs) {
				// Sorts by descending signal: levels -40 and -70 give -70 - (-40) = -30, so -40
				// comes first.
				return rhs.level - lhs.level;
			}
		});
	}

	@SuppressLint("NewApi")
	private void wifiListFilter() {
		List<ScanResult> list = new ArrayList<ScanResult>();
		for (ScanResult scanResult : wifiList) {
			if (scanResult != null && !TextUtils.isEmpty(scanResult.SSID)) {
				if (!scanResult.SSID.contains("HAGiBiS")) {
					list.add(scanResult);
				}
			} else {
				list.add(scanResult);
			}
		}
		wifiList.removeAll(list);
	}

	private void registerReceiver(Context context) {
		mWifiStateBroadcastReceiver = new WifiStateBroadcastReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		intentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
		context.registerReceiver(mWifiStateBroadcastReceiver, intentFilter);
	}

	/**
	 * Acts only on supplicant authentication errors; the connectivity branch is empty.
	 */
	public class WifiStateBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null && context != null) {
				String action = intent.getAction();

				if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(action)) {
					// 监听wifi密码错误

					int supplicantError = intent
							.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR,
									123);
					if (supplicantError == WifiManager.ERROR_AUTHENTICATING) {
						// 密码错误，在连接之前创建的wifi 信息集合中移除
						hideProgressBar();
						// timeOutIndex != -1 means an attempt is still pending, so an error after
						// a timeout or a success is ignored. Resetting it first stops the timeout
						// count.
						if (currentWifiConfiguration != null
								&& timeOutIndex != -1) {
							timeOutIndex = -1;
							NetworkUtils.removeWifiConfig(getActivity(),
									currentWifiConfiguration);
							currentWifiConfiguration = null;
							createWifiPwInputDialog(currentScanResult, "密码错误，请重新输入")
									.show();
						}
					}
				}
				if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
				}
			}
		}
	}

	/**
	 * Built without a Looper argument, so it runs on the thread that constructs the fragment;
	 * cases 0 to 2 touch views and the adapter.
	 */
	private class WeakHandler<T> extends Handler {

		private final WeakReference<T> host;

		public WeakHandler(T host) {
			this.host = new WeakReference<T>(host);
		}

		@Override
		public void handleMessage(Message msg) {
			if (host.get() != null) {
				switch (msg.what) {
				case 0:
					// Timeout: drops the saved configuration so that the next attempt starts
					// fresh.
					if (currentWifiConfiguration != null) {
						NetworkUtils.removeWifiConfig(getActivity(),
								currentWifiConfiguration);
					}
					hideProgressBar();
					timeOutIndex = -1;
					Toast.makeText(getActivity(), "连接超时，请重新连接",
							Toast.LENGTH_SHORT).show();
					break;
				case 1:
					checkWifiScanList();
					mWifiAdapter.notifyDataSetChanged();
					break;
				case 2:
					isNext = true;
					hideProgressBar();
					timeOutIndex = -1;
					Toast.makeText(
							getActivity(),
							"连接成功："
									+ NetworkUtils.getCurrentSSID(getActivity()),
							Toast.LENGTH_SHORT).show();
					currentWifiConfiguration = null;
					// Moves on to the next page through the base class listener.
					if (listener != null) {
						listener.toWifiInputPage();
					}
					break;

				default:
					break;
				}
			}
		}

	}

	/**
	 * Rescans every 4 seconds until onDestroyView sets isDestroyed. Message 1 refreshes the list and
	 * the adapter on the main thread.
	 */
	private Thread scanWifiThread = new Thread(new Runnable() {
		@Override
		public void run() {
			while (!isDestroyed) {
				try {
					// An interrupt from onDestroyView ends the sleep early, and the loop then
					// checks isDestroyed again.
					Thread.sleep(4000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				weakHandler.sendEmptyMessage(1);
			}
		}
	});

}
