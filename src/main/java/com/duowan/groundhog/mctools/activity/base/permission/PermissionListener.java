package com.duowan.groundhog.mctools.activity.base.permission;

/**
 * The answer to a permission request started with startPermissionRequest.
 */
public interface PermissionListener {
    void onPermissionsGranted(int requestCode, String... permissions);

    void onPermissionsDenied(int requestCode, String... permissions);
}
