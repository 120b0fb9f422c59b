/*
 * Shows a grid of video apps built from a fixed list, plus a title bar whose buttons open a new
 * MainActivity and show or hide a device list. Wi-Fi is checked on every resume and again before
 * the add-device button acts; when Wi-Fi is off, the base class's Wi-Fi dialog appears. When its
 * view is built, the page also finishes the first activity the application object tracks, if more
 * than one is tracked.
 */
package com.example.bledonglesettings.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.example.bledonglesettings.R;
import com.example.bledonglesettings.bean.AppBean;
import com.example.bledonglesettings.ui.activity.MainActivity;
import com.example.bledonglesettings.ui.adapter.ImageAdapter;

import java.util.ArrayList;
import java.util.List;

public class AppFragment extends BaseFragment implements View.OnClickListener {

    private GridView gridView;
    private ImageView btnDeviceList;
    private ListView deviceListView;

    /**
     * For the system, which recreates the page after a rotation or a restart; the activity then
     * replaces it with a page of its own.
     */
    public AppFragment() {
        this(null);
    }

    /**
     * The listener may be null, which is what MainActivity passes.
     */
    public AppFragment(Listener listener) {
        super(listener);
    }

    @Override
    protected int layoutId() {
        return R.layout.fragment_app;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The boolean result is ignored here; the call only shows the Wi-Fi dialog when Wi-Fi is
        // off.
        checkWifiState();
    }

    protected void initView(ViewGroup container, Bundle savedInstanceState) {
        gridView = rootView.findViewById(R.id.gridview);
        btnDeviceList = rootView.findViewById(R.id.btn_title_bar_device_list);
        deviceListView = rootView.findViewById(R.id.device_listview);
        rootView.findViewById(R.id.btn_title_bar_add_device).setOnClickListener(this);
        btnDeviceList.setOnClickListener(this);
        // Tapping any row only hides the list again.
        deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                deviceListView.setVisibility(View.INVISIBLE);
            }
        });
        // Only index 0 is finished per view creation, even when three or more activities are
        // tracked.
        if(mDsApp.getActivityList().size()>1){
            //关闭最早打开的界面
            mDsApp.getActivityList().get(0).finish();
        }
        // Must follow the lookups above, because loadData sets the adapter on gridView.
        loadData();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_title_bar_add_device:
                // With Wi-Fi off, the dialog appears and no activity starts.
                // FLAG_ACTIVITY_NEW_TASK starts MainActivity as a new task.
                if(checkWifiState()){
                    Intent intent =new Intent();
                    intent.setClass(getActivity(),MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
                break;
            case R.id.btn_title_bar_device_list:
                // isShown() is also false when an ancestor view is hidden, so a tap then makes the
                // list visible.
                deviceListView.setVisibility(deviceListView.isShown()?View.INVISIBLE:View.VISIBLE);
                break;
            default:
                break;
        }
    }

    @Override
    public void onPause() {
        // Hiding the list before pausing means it is closed when the page comes back.
        deviceListView.setVisibility(View.INVISIBLE);
        super.onPause();
    }

    private void loadData() {
        // Builds thirteen fixed entries, each with a drawable, an escaped label and a package
        // name. A new ImageAdapter replaces the grid's adapter on each call.
        List<AppBean> list = new ArrayList<AppBean>();
        list.add(new AppBean(R.drawable.ic_iqy,"\u7231\u5947\u827a","com.qiyi.video"));
        list.add(new AppBean(R.drawable.ic_mangguo,"\u8292\u679cTV","com.hunantv.imgo.activity"));
        list.add(new AppBean(R.drawable.ic_youku,"\u4f18\u9177","com.youku.phone"));
        list.add(new AppBean(R.drawable.ic_ten,"\u817e\u8baf\u89c6\u9891","com.tencent.qqlive"));
        list.add(new AppBean(R.drawable.ic_bilibili,"\u54d4\u54e9\u54d4\u54e9","tv.danmaku.bili"));
        list.add(new AppBean(R.drawable.ic_souhu,"\u641c\u72d0\u89c6\u9891","com.sohu.sohuvideo"));
        list.add(new AppBean(R.drawable.ic_leshi,"\u4e50\u89c6\u89c6\u9891","com.letv.android.client"));
        list.add(new AppBean(R.drawable.ic_acfun,"AcFun","tv.acfundanmaku.video"));
        list.add(new AppBean(R.drawable.ic_baidu,"\u767e\u5ea6\u89c6\u9891","com.baidu.video"));
        list.add(new AppBean(R.drawable.ic_tudou,"\u571f\u8c46\u89c6\u9891","com.tudou.android"));
        list.add(new AppBean(R.drawable.ic_kankan,"\u770b\u770b\u89c6\u9891","com.xunlei.kankan"));
        list.add(new AppBean(R.drawable.ic_yangshi,"\u592e\u89c6\u5f71\u97f3","cn.cntv"));
        list.add(new AppBean(R.drawable.ic_fengxing,"\u98ce\u884c\u89c6\u9891","com.funshion.video.mobile"));
        gridView.setAdapter(new ImageAdapter(getActivity(),list));
    }

    /**
     * Adds nothing to the base hook, which only logs the request code.
     */
    @Override
    protected void onRequestPermissionsSuccess(int requestCode) {
        super.onRequestPermissionsSuccess(requestCode);
    }
}
