/*
 * Covers the group settings screen. The master reaches it from group 302's page, edits the
 * description through a dialog and opens the managers list, each change checked in the server's
 * store. The other two tests open settings directly with a Forum extra; with Robolectric made to
 * fail any start of an activity that nothing resolves, they check that picking or taking a photo
 * leaves the screen open.
 */
package com.duowan.groundhog.mctools.activity.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.duowan.groundhog.mctools.R;
import com.selbezo.model.entity.community.Forum;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** A fan group's settings, opened by its master from the group: an edit is stored; the managers listed. */
@RunWith(RobolectricTestRunner.class)
public class VFansSettingsActivityTest extends SignedInScreenTest {

    @Test
    public void theMasterEditsTheGroupAndSeesItsManagers() throws Exception {
        server.store.add("users", json("{\"userId\":9,\"nickName\":\"Zoe\",\"avatarUrl\":\"\"}"));
        // Zoe is made a manager of 302 so the managers list has someone to show.
        server.store.add("forumMembers", json("{\"tiebaId\":302,\"userId\":9,\"role\":\"manager\"}"));
        signInSteve();
        VFansActivity group = open(VFansActivity.class, new Intent().putExtra("groupId", 302L));
        shown(group, "Group post");
        group.findViewById(R.id.vfans_setting).performClick();
        VFansSettingsActivity settings = open(VFansSettingsActivity.class, opened(group));
        shown(settings, "Fans");

        settings.findViewById(R.id.vfans_description_layout).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.input_str)).setText("All about fans");
        dialog.findViewById(R.id.twice_confirm).performClick();
        // Waiting on the stored forum's 'brief' field shows the description reached the server,
        // not just the screen.
        main.await(() -> server.store.byId("forums", 302).has("brief"));
        assertEquals("All about fans", server.store.byId("forums", 302).get("brief").getAsString());
        shown(settings, "All about fans");

        settings.findViewById(R.id.vfans_admin_list_layout).performClick();
        VFansMemberActivity managers = open(VFansMemberActivity.class, opened(settings));
        shown(managers, "Zoe");
    }

    @Test
    public void aPhotoPickedOnAPhoneWithNoCropAppLeavesTheSettingsOpen() {
        Forum group = new Forum();
        group.id = 302;
        group.name = "Fans";
        VFansSettingsActivity settings = open(VFansSettingsActivity.class, new Intent().putExtra("forum", group));
        // checkActivities(true) makes Robolectric throw when an intent has no activity to handle
        // it, as on a phone without a crop or camera app.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

        // Feeds the screen a picked image's content URI as a result under request code 2, as if an
        // album pick had returned.
        settings.onActivityResult(2, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));

        assertFalse(settings.isFinishing());
    }

    @Test
    public void anAvatarShotOnAPhoneWithNoCameraAppLeavesTheSettingsOpen() throws Exception {
        Forum group = new Forum();
        group.id = 302;
        group.name = "Fans";
        VFansSettingsActivity settings = open(VFansSettingsActivity.class, new Intent().putExtra("forum", group));
        // The camera permission is granted first so no permission request stands between the tap
        // and the camera intent.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

        settings.findViewById(R.id.vfans_avatars_layout).performClick();
        // Taps the dialog entry whose text is the take-picture string.
        tap(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), settings.getString(R.string.take_picture)));

        assertFalse(settings.isFinishing());
    }
}
