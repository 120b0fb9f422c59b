/*
 * Read-only entry for the app grid: a drawable resource id for the icon, a display label and the
 * package name that ImageAdapter asks the package manager to launch.
 */
package com.example.bledonglesettings.bean;

/**
 * 应用入口: 图标, 名称和包名
 */
public class AppBean {
    private int icon;
    private String name;
    private String packageName;

    public AppBean(int icon, String name, String packageName) {
        this.icon = icon;
        this.name = name;
        this.packageName = packageName;
    }

    public int getIcon() {
        return icon;
    }

    public String getName() {
        return name;
    }

    public String getPackageName() {
        return packageName;
    }
}
