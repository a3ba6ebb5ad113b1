package com.selbezo.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.duowan.groundhog.mctools.MyApplication;

/** Reads the settings the manifest gives the app (application meta-data), by name. */
final class AppSettings {

    private AppSettings() {}

    static String get(String name) {
        Context context = MyApplication.getInstance();
        if (context == null) {
            return null;
        }
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle data = info.metaData;
            return data == null ? null : data.getString(name);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
