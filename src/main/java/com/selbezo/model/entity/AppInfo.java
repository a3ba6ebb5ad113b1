package com.selbezo.model.entity;

import android.graphics.drawable.Drawable;

/**
 * An app installed on the device (an app market the resource can be opened in).
 */
public class AppInfo {
    private Drawable appIcon;
    private String appName;
    private String packageName;

    public AppInfo(String appName, String packageName, Drawable appIcon) {
        this.appName = appName;
        this.packageName = packageName;
        this.appIcon = appIcon;
    }

    public Drawable getAppIcon() {
        return appIcon;
    }

    public String getAppName() {
        return appName;
    }

    public String getPackageName() {
        return packageName;
    }
}
