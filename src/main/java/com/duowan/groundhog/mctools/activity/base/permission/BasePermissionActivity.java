/*
 * Activity base that runs a runtime permission request through PermissionRequest and passes the
 * outcome to a single PermissionListener. startPermissionRequest stores the code, the permissions
 * and the listener, then starts the request. The system's answer arrives in
 * onRequestPermissionsResult, where PermissionRequest.handleRequestResult calls back
 * onPermissionsGranted or onPermissionsDenied here. A denial may first show a dialog leading to
 * the app's settings screen; onActivityResult re-checks the stored permissions when the user comes
 * back from there.
 */
package com.duowan.groundhog.mctools.activity.base.permission;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;

public class BasePermissionActivity extends AppCompatActivity implements PermissionRequest.PermissionCallback {

    private PermissionListener callback;

    /**
     * Holds the code of the latest request; each call to startPermissionRequest replaces it, along
     * with the listener and the permissions.
     */
    public int requestCode;

    private String[] permissions;

    @Override
    public void onPermissionsGranted(int requestCode, String... perms) {
        if (callback != null) {
            callback.onPermissionsGranted(requestCode, perms);
        }
    }

    protected void startPermissionRequest(int requestCode, String[] permissions, String rationale, PermissionListener callback) {
        this.requestCode = requestCode;
        this.callback = callback;
        this.permissions = permissions;
        PermissionRequest.with(this).setRequestCode(requestCode).setPermissions(permissions).setRationale(rationale).request();
    }

    @Override
    public void onPermissionsDenied(final int requestCode, final String... perms) {
        // If a denied permission no longer gets a rationale, a dialog pointing to the app settings
        // is shown. The listener then hears of the denial only when the negative button is
        // pressed. If no dialog is shown, the denial is reported straight away.
        if (PermissionRequest.showSettingsDialogIfDenied(requestCode, BasePermissionActivity.this, null,
                android.R.string.ok, android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (callback != null) {
                            callback.onPermissionsDenied(requestCode, perms);
                        }
                    }
                }, perms)) {
            return;
        }
        if (callback != null) {
            callback.onPermissionsDenied(requestCode, perms);
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 16061 is the code PermissionRequest.startForResult uses to open the settings screen. The
        // stored permissions are checked again and reported under the last request code.
        if (requestCode == 16061) {
            if (PermissionRequest.hasPermissions(BasePermissionActivity.this, permissions)) {
                onPermissionsGranted(this.requestCode, permissions);
            } else {
                onPermissionsDenied(this.requestCode, permissions);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] perms, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, perms, grantResults);
        PermissionRequest.handleRequestResult(BasePermissionActivity.this, requestCode, perms, grantResults);
    }

}
