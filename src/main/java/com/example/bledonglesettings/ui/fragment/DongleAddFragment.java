/*
 * Shows one connect button that calls the base class checkBleOpen; when permissions succeed it
 * opens DeviceAddActivity in a new task with pageId 1.
 */
package com.example.bledonglesettings.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import com.example.bledonglesettings.R;
import com.example.bledonglesettings.ui.activity.DeviceAddActivity;

public class DongleAddFragment extends BaseFragment {

	/**
	 * For the system, which recreates the page after a rotation or a restart; the activity then
	 * replaces it with a page of its own.
	 */
	public DongleAddFragment() {
		this(null);
	}

	public DongleAddFragment(Listener listener) {
		super(listener);
	}

	@Override
	protected int layoutId() {
		return R.layout.fragment_device_add;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void initView(ViewGroup container, Bundle savedInstanceState) {


		rootView.findViewById(R.id.btn_connect_device).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				checkBleOpen();
			}
		});
	}

	@Override
	protected void onRequestPermissionsSuccess(int requestCode) {
		super.onRequestPermissionsSuccess(requestCode);
		if(getActivity()!=null){
			Intent i = new Intent(getActivity(), DeviceAddActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// The dongle connect page passes 2 here after a successful link.
			i.putExtra("pageId", 1);
			startActivity(i);
		}
	}
}
