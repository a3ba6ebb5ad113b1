/*
 * Checks whether this app's AutoInstallService is enabled, and opens the system accessibility
 * settings so the user can enable it.
 */
package com.melvator.boxgamenative.util;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.text.TextUtils;

import com.melvator.boxgamenative.service.AutoInstallService;

/** The accessibility service that installs downloaded games without asking (AutoInstallService). */
public class AppInstaller {
    public static boolean isAccessibilitySettingsOn(Context context) {
        String enabled = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        // The setting lists enabled services as package/class names, so a substring match finds
        // this one; an empty or null value means none are on.
        return !TextUtils.isEmpty(enabled)
                && enabled.contains(context.getPackageName() + "/" + AutoInstallService.class.getName());
    }

    public static void toAccessibilityService(Context context) {
        Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
        // Needed when context is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
