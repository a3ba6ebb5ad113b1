/*
 * Fragment version of the activity permission base: it passes granted and denied results to a
 * PermissionListener and handles the round trip through the settings dialog. The Context kept in
 * onAttach is used to check permissions again when the settings screen returns. The request code
 * and permissions used for that check are the ones stored at the last denial.
 */
package com.duowan.groundhog.mctools.activity.base.permission;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;

public abstract class PermissionFragment extends Fragment implements PermissionRequest.PermissionCallback {
    private PermissionListener callback;
    protected Context context;

    private int requestCode;

    private String[] permissions;

    @Override
    public void onPermissionsGranted(int requestCode, String... perms) {
        if (callback != null) {
            callback.onPermissionsGranted(requestCode, perms);
        }
    }

    @Override
    public void onPermissionsDenied(final int requestCode, final String... perms) {
        // The denied set is stored, so that onActivityResult can check exactly these permissions
        // again after the user returns from the settings screen.
        this.requestCode = requestCode;
        this.permissions = perms;
        if (PermissionRequest.showSettingsDialogIfDenied(requestCode, PermissionFragment.this, null,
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
        // This handles the return from the settings screen that PermissionRequest.startForResult
        // opened with code 16061. If a permission is still missing, onPermissionsDenied runs again
        // and may show the settings dialog once more.
        if (requestCode == 16061) {
            if (PermissionRequest.hasPermissions(context, permissions)) {
                onPermissionsGranted(this.requestCode, permissions);
            } else {
                onPermissionsDenied(this.requestCode, permissions);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for the hasPermissions check in onActivityResult.
        this.context = context;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] perms, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, perms, grantResults);
        PermissionRequest.handleRequestResult(PermissionFragment.this, requestCode, perms, grantResults);
    }
}
