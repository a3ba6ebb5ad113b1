/*
 * AskingActivity asks for read and write external storage with request code 201 through
 * BasePermissionActivity.startPermissionRequest. The listener records each answer as a string, so
 * each test compares the whole list. If the permissions are already granted, the grant is reported
 * at once. Otherwise they are requested and a grant result is passed on. A partial denial opens a
 * dialog, and only its negative button reports the denied permission. Calling onActivityResult
 * with 16061 checks the permissions again.
 */
package com.duowan.groundhog.mctools.activity.base.permission;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The permission flow: a screen that asks for permissions gets the answer through PermissionListener. */
@RunWith(RobolectricTestRunner.class)
public class PermissionFlowTest {
    /**
     * Order matters: assertArrayEquals compares the requested array against this one element by
     * element.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /** A screen that asks for the storage permissions as the app's screens do. */
    public static class AskingActivity extends BasePermissionActivity {
        void ask(PermissionListener listener) {
            startPermissionRequest(201, STORAGE, "需要读写存储权限", listener);
        }
    }

    private final List<String> answers = new ArrayList<String>();
    /**
     * A grant records the request code and the number of permissions, and a denial records the
     * first permission passed, so "denied 201 WRITE..." shows that only the denied one reaches the
     * listener.
     */
    private final PermissionListener listener = new PermissionListener() {
        @Override
        public void onPermissionsGranted(int requestCode, String... permissions) {
            answers.add("granted " + requestCode + " " + permissions.length);
        }

        @Override
        public void onPermissionsDenied(int requestCode, String... permissions) {
            answers.add("denied " + requestCode + " " + permissions[0]);
        }
    };
    private AskingActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(AskingActivity.class).setup().get();
    }

    @Test
    public void grantedPermissionsAreReportedToTheListener() {
        Application app = RuntimeEnvironment.getApplication();
        // Granting before asking means no request is made and the grant is reported at once.
        shadowOf(app).grantPermissions(STORAGE);
        activity.ask(listener);
        assertEquals("[granted 201 2]", answers.toString());
    }

    @Test
    public void missingPermissionsAreRequestedAndTheGrantReachesTheListener() {
        activity.ask(listener);
        assertArrayEquals(STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // The system's answer is passed in by hand, one result per permission in STORAGE's order.
        activity.onRequestPermissionsResult(201, STORAGE,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals("[granted 201 2]", answers.toString());
    }

    @Test
    public void denialShowsTheSettingsDialogAndItsCancelReportsTheDenial() {
        activity.ask(listener);
        activity.onRequestPermissionsResult(201, STORAGE,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        // the denial waits for the user's answer to the settings dialog
        assertEquals(0, answers.size());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        // The negative button cancels, and idling the main looper runs whatever it posted before
        // the answers are checked.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[denied 201 " + Manifest.permission.WRITE_EXTERNAL_STORAGE + "]", answers.toString());
    }

    @Test
    public void returnFromSettingsRechecksThePermissions() {
        activity.ask(listener);
        // The permissions are granted while the user is away, and the return with request code
        // 16061, result code 0 and no data leads to a grant report.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        activity.onActivityResult(16061, 0, null);
        assertEquals("[granted 201 2]", answers.toString());
    }
}
