/*
 * Static helpers that let PermissionRequest treat Activities, support Fragments and platform
 * Fragments the same way. They find the host Activity, list permissions not yet granted, and ask
 * whether a rationale should be shown. Each helper falls back to a neutral result (null, an empty
 * list or false) when the caller type is unknown or the API level is below M.
 */
package com.duowan.groundhog.mctools.activity.base.permission;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.List;

final class PermissionUtils {

    static Activity getActivity(Object object) {
        if (object instanceof Activity) {
            return ((Activity) object);
        } else if (object instanceof Fragment) {
            return ((Fragment) object).getActivity();
        } else if (object instanceof android.app.Fragment) {
            return ((android.app.Fragment) object).getActivity();
        } else {
            return null;
        }
    }

    static List<String> getDeniedPermissions(Activity activity, String... permissions) {
        // A null activity gives null rather than an empty list, so a missing host can be told
        // apart from all permissions being granted. PermissionRequest.requestPermissions returns
        // early on null.
        if (activity == null) return null;

        List<String> deniedPermissions = new ArrayList<>();

        // Below M the list stays empty, which callers read as every permission being granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permission : permissions) {
                if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    deniedPermissions.add(permission);
                }
            }
        }

        return deniedPermissions;
    }

    static boolean supportsRuntimePermissions() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    static boolean shouldShowRationale(Object caller, String perm) {
        if (caller instanceof Activity) {
            return ActivityCompat.shouldShowRequestPermissionRationale((Activity) caller, perm);
        } else if (caller instanceof Fragment) {
            return ((Fragment) caller).shouldShowRequestPermissionRationale(perm);
        } else if (caller instanceof android.app.Fragment) {
            // The platform Fragment method is only called from API 23 upward. The &&
            // short-circuits, so older devices never reach the call.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                    ((android.app.Fragment) caller).shouldShowRequestPermissionRationale(perm);
        }

        // Unknown caller types report no rationale, which showSettingsDialogIfDenied takes as a
        // permanent denial.
        return false;
    }

    static boolean isNullOrEmpty(List list) {
        return list == null || list.isEmpty();
    }
}
