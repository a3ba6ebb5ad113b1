package com.duowan.groundhog.mctools.activity.base.permission;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a runtime permission request for an Activity or Fragment and delivers results through its
 * PermissionCallback.
 */
public class PermissionRequest {
    private Object target;

    private int requestCode;

    private int positiveTextRes = android.R.string.ok;

    private int negativeTextRes = android.R.string.cancel;

    private String rationale;

    private String[] permissions;

    private PermissionRequest(Object target) {
        this.target = target;
    }

    /**
     * Creates a PermissionRequest for the given activity.
     */
    public static PermissionRequest with(Activity activity) {
        return new PermissionRequest(activity);
    }


    /**
     * The caller may be a support or platform Fragment or an Activity, and it must also implement
     * PermissionCallback. Otherwise IllegalArgumentException is thrown.
     */
    private static void checkCaller(Object object) {
        if (!(object instanceof Fragment || object instanceof Activity || object instanceof android.app.Fragment)) {
            throw new IllegalArgumentException("Caller must be an Activity or a Fragment.");
        }

        if (!(object instanceof PermissionCallback)) {
            throw new IllegalArgumentException("Caller must implement PermissionCallback.");
        }
    }

    public static void handleRequestResult(Object target, int requestCode, String[] perms, int[] grantResults) {
        checkCaller(target);
        PermissionCallback callback = (PermissionCallback) target;

        // Identify denied permissions
        List<String> denied = new ArrayList<>();
        // grantResults and perms are matched by index. A permission without a result, as when
        // the request was interrupted, counts as denied.
        for (int i = 0; i < perms.length; i++) {
            if (i >= grantResults.length || grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                denied.add(perms[i]);
            }
        }
        if (PermissionUtils.isNullOrEmpty(denied)) {
            // All requested permissions are granted
            callback.onPermissionsGranted(requestCode, perms);
        } else {
            // Some permissions are denied
            String[] deniedArray = new String[denied.size()];
            deniedArray = denied.toArray(deniedArray);
            callback.onPermissionsDenied(requestCode, deniedArray);
        }
    }

    /**
     * 请求权限，仅 sdk23 及以上需要申请权限
     *
     * @param target         fragment or activity
     * @param rationale      描述
     * @param positiveButton 按钮文案
     * @param negativeButton 按钮文案
     * @param requestCode    requestCode
     * @param perms          permissions
     */
    public static void requestPermissions(final Object target, String rationale, int positiveButton, int negativeButton, final int requestCode, final String... perms) {

        //小于23 直接返回
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Below API 23 nothing is requested and no callback is made.
            return;
        }

        checkCaller(target);
        final PermissionCallback callback = (PermissionCallback) target;


        if (!PermissionUtils.supportsRuntimePermissions()) {
            callback.onPermissionsGranted(requestCode, perms);
            return;
        }

        // Filter permissions that are not yet granted
        Activity activity = PermissionUtils.getActivity(target);
        List<String> denied = PermissionUtils.getDeniedPermissions(activity, perms);
        // With no activity, nothing is requested and no callback fires.
        if (denied == null) return;
        // Check if permissions require a rationale
        boolean showRationale = false;
        // Once any denied permission needs a rationale the flag stays true, so one rationale
        // dialog covers the whole denied set.
        for (String perm : denied) {
            if (showRationale || PermissionUtils.shouldShowRationale(target, perm)) {
                showRationale = true;
            } else {
                showRationale = false;
            }
        }

        if (PermissionUtils.isNullOrEmpty(denied)) {
            // All requested permissions are granted
            callback.onPermissionsGranted(requestCode, perms);
        } else {
            // Only the still-denied permissions are requested, while the granted path reports the
            // full original list.
            final String[] deniedArray = denied.toArray(new String[denied.size()]);

            // Either provide a rationale, or directly request
            if (showRationale) {
                Activity dialogActivity = PermissionUtils.getActivity(target);
                if (dialogActivity == null) return;
                new AlertDialog.Builder(dialogActivity)
                        .setMessage(rationale)
                        .setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                PermissionRequest.requestPermissionsCompat(target, deniedArray, requestCode);
                            }
                        })
                        .setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ((PermissionCallback) target).onPermissionsDenied(requestCode, deniedArray);
                            }
                        })
                        .create()
                        .show();
            } else {
                PermissionRequest.requestPermissionsCompat(target, deniedArray, requestCode);
            }
        }
    }

    /**
     * If any permissions are denied have been denied and the user has selected "Never Ask Again", this
     * method will show the dialog directing the user to the Settings page for this application.
     *
     * @param requestCode    request code that is passed to the {@link PermissionCallback} methods
     * @param caller         the Activity or Fragment that initiated this Settings request
     * @param listener       listener of the negative button of the dialog
     * @param rationale      message displayed in the {@link AlertDialog}
     * @param positiveButton positive button of the dialog
     * @param perms          the required permissions for various features.
     */
    public static boolean showSettingsDialogIfDenied(final int requestCode, final Object caller, String rationale, int positiveButton, int negativeButton, DialogInterface.OnClickListener listener, String... perms) {


        // The first permission whose shouldShowRationale is false triggers the settings dialog.
        // That happens after a "never ask again" denial, and also before a permission was ever
        // requested.
        for (final String perm : perms) {
            if (!PermissionUtils.shouldShowRationale(caller, perm)) {
                final Activity activity = PermissionUtils.getActivity(caller);

                if (activity == null) {
                    // This returns true without a dialog when there is no activity, so callers
                    // skip their own denied callback.
                    return true;
                }
                if (TextUtils.isEmpty(rationale)) {
                    // Default messages exist only for codes 201 to 204. Any other code with no
                    // rationale gets a dialog without a message.
                    switch (requestCode) {
                        case 201:
                            rationale = "盒子需要读写存储权限才可以正常工作哦，快去设置吧~";
                            break;
                        case 202:
                            rationale = "盒子需要麦克风权限才可以正常使用录屏功能，快去设置吧~";
                            break;
                        case 203:
                            rationale = "盒子需要读取手机IMEI信息才可以正常工作哦，快去设置吧~";
                            break;
                        case 204:
                            rationale = "相关操作需要照相机权限才可以正常工作哦，快去设置吧~";
                            break;
                    }

                }

                new AlertDialog.Builder(activity)
                        .setMessage(rationale)
                        .setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                intent.setData(Uri.fromParts("package",
                                        activity.getPackageName(), null));
                                // This opens app settings with code 16061, and the caller's
                                // onActivityResult rechecks permissions on return.
                                startForResult(caller, intent);
                            }
                        })
                        .setNegativeButton(negativeButton, listener)
                        .create()
                        .show();
                return true;
            }
        }
        return false;
    }

    public static boolean hasPermissions(Context context, String... perms) {
        // Always return true for SDK < M
        if (!PermissionUtils.supportsRuntimePermissions()) {
            return true;
        }

        // Null or empty permissions always return true
        if (perms == null || perms.length == 0) {
            return true;
        }

        for (String perm : perms) {
            boolean hasPerm = (ContextCompat.checkSelfPermission(context, perm) == PackageManager.PERMISSION_GRANTED);
            if (!hasPerm) {
                return false;
            }
        }

        return true;
    }

    private static void startForResult(Object caller, Intent intent) {
        // This must match the 16061 checked in PermissionFragment and BasePermissionActivity.
        int requestCode = 16061;
        if (caller instanceof Activity) {
            ((Activity) caller).startActivityForResult(intent, requestCode);
        } else if (caller instanceof Fragment) {
            ((Fragment) caller).startActivityForResult(intent, requestCode);
        } else if (caller instanceof android.app.Fragment) {
            ((android.app.Fragment) caller).startActivityForResult(intent, requestCode);
        }
    }

    private static void requestPermissionsCompat(Object caller, String[] perms, int requestCode) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        checkCaller(caller);
        if (caller instanceof Activity) {
            ActivityCompat.requestPermissions((Activity) caller, perms, requestCode);
        } else if (caller instanceof Fragment) {
            ((Fragment) caller).requestPermissions(perms, requestCode);
        } else if (caller instanceof android.app.Fragment) {
            ((android.app.Fragment) caller).requestPermissions(perms, requestCode);
        }
    }


    public PermissionRequest setRequestCode(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    public PermissionRequest setRationale(String rationale) {
        this.rationale = rationale;
        return this;
    }

    public PermissionRequest setPermissions(String... permissions) {
        this.permissions = permissions;
        return this;
    }

    public void request() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        // The buttons always use the default ok and cancel texts, since no setter changes them.
        requestPermissions(target, rationale, positiveTextRes, negativeTextRes, requestCode, permissions);
    }

    /**
     * Base interface for receiving permission results.
     */
    public interface PermissionCallback extends ActivityCompat.OnRequestPermissionsResultCallback {

        /**
         * Callback for when a permission has been accepted.
         */
        void onPermissionsGranted(int requestCode, String... perms);

        /**
         * Callback for when a permission has been denied.
         */
        void onPermissionsDenied(int requestCode, String... perms);
    }
}
