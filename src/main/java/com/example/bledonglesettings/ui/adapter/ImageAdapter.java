/*
 * Adapter for the app grid: each cell shows an AppBean's icon and name, and a tap asks the package
 * manager for that package's launch intent and starts it in a new task.
 */
package com.example.bledonglesettings.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.bledonglesettings.R;
import com.example.bledonglesettings.bean.AppBean;

import java.util.List;

/**
 * 应用宫格: 图标和名称, 点击打开已安装的应用
 */
public class ImageAdapter extends ArrayAdapter<AppBean> {
    public ImageAdapter(Context context, List<AppBean> list) {
        super(context, R.layout.item_app, list);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_app, parent, false);
        }
        // Final so the click listener below can capture the bean of this position.
        final AppBean appBean = getItem(position);
        ((ImageView) convertView.findViewById(R.id.img_item_app)).setImageResource(appBean.getIcon());
        ((TextView) convertView.findViewById(R.id.text_item_app)).setText(appBean.getName());
        // A new listener is set on every bind, so a recycled cell launches the app it currently
        // shows rather than the one it first held.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // null when the app is not installed: the tap does nothing
                Intent intent = getContext().getPackageManager().getLaunchIntentForPackage(appBean.getPackageName());
                if (intent != null) {
                    // getContext() may not be an activity, and starting an activity from a
                    // non-activity context without NEW_TASK throws.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getContext().startActivity(intent);
                }
            }
        });
        return convertView;
    }
}
