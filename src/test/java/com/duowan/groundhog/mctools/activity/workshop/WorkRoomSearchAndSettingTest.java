/*
 * Exercises the work-room search, settings and member-manager screens against the fake server data
 * seeded below, each test driving real activities through Robolectric and then checking both the
 * views and the server store. Several of the screens fill their lists asynchronously, so each
 * check on loaded content sits behind an await on a condition that becomes true only once the data
 * lands. Tests that need a user call the base class's sign-in helpers before building the
 * activity, because the screens read the signed-in user while they are being set up.
 */
package com.duowan.groundhog.mctools.activity.workshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.community.SignedInScreenTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Work rooms found by name and opened; a member leaving from the settings. */
@RunWith(RobolectricTestRunner.class)
public class WorkRoomSearchAndSettingTest extends SignedInScreenTest {

    /**
     * Room 401 has Steve (7) as memberType 1 and Alex (8) as memberType 100; room 402 has no
     * members, which the tests below rely on when they count rows and results.
     */
    @Override
    protected String seed() {
        return "{\"users\":[{\"userId\":7,\"nickName\":\"Steve\"},{\"userId\":8,\"nickName\":\"Alex\"}],"
                + "\"studios\":[{\"id\":401,\"name\":\"Block Works\",\"brief\":\"Castles\"},{\"id\":402,\"name\":\"Redstone Lab\"}],"
                + "\"studioMembers\":[{\"studioId\":401,\"userId\":7,\"memberType\":1},{\"studioId\":401,\"userId\":8,\"memberType\":100}]}";
    }

    @Test
    public void aRoomFoundByNameOpensItsHomePage() throws Exception {
        WorkRoomSearchActivity activity = Robolectric.buildActivity(WorkRoomSearchActivity.class).setup().get();
        View bar = activity.getSupportActionBar().getCustomView();
        bar.findViewById(R.id.search_action).performClick();
        final ListView list = (ListView) activity.findViewById(R.id.listview);
        // Searching with an empty box yields no data rows: the adapter count minus header and
        // footer rows is 0.
        assertEquals(0, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());

        ((EditText) bar.findViewById(R.id.search_txt)).setText("Block");
        bar.findViewById(R.id.search_action).performClick();
        // "Block" matches only "Block Works" of the two seeded rooms, so the wait ends at exactly
        // one data row.
        new Answer<Object>().await(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 1);
        // The adapter here still includes header rows, so the first result sits at position
        // getHeaderViewsCount(), not 0.
        View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
        assertEquals("Block Works", ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals("Castles", ((TextView) row.findViewById(R.id.brief)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.no_work_tip).getVisibility());
        row.performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(WorkshopHomePageActivity.class.getName(), open.getComponent().getClassName());
        // The room's id travels to the home page as the long extra "workshopId", here 401 from the
        // seed.
        assertEquals(401L, open.getLongExtra("workshopId", 0));
    }

    @Test
    public void aMemberLeavesTheRoomFromItsSettings() throws Exception {
        signIn(8);
        // The memberType extra is 3 here, not the 100 stored for Alex, and the screen is judged by
        // this extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WorkRoomSettingActivity.class)
                .putExtra("studioId", 401L).putExtra("memberType", 3);
        WorkRoomSettingActivity activity = Robolectric.buildActivity(WorkRoomSettingActivity.class, intent).setup().get();
        // For this member type the function block is not shown.
        assertTrue(activity.findViewById(R.id.ly_function).getVisibility() != View.VISIBLE);

        activity.findViewById(R.id.ly_exit).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        // Leaving runs asynchronously, so the test waits for the activity to finish before reading
        // the store.
        new Answer<Object>().await(activity::isFinishing);
        // The membership row for room 401 and user 8 must be gone from the store, so first() finds
        // nothing.
        assertNull(server.store.first("studioMembers", m -> m.get("studioId").getAsLong() == 401 && m.get("userId").getAsLong() == 8));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The result intent carries exitWorkshop=true, which the caller reads to learn that the
        // user left.
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("exitWorkshop", false));
    }
    @Test
    public void theChiefMakesAMemberSecondChief() throws Exception {
        signInSteve();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WorkRoomMemberManagerActivity.class)
                .putExtra("memberType", 1).putExtra("studioId", 401L);
        WorkRoomMemberManagerActivity activity = Robolectric.buildActivity(WorkRoomMemberManagerActivity.class, intent).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.list);
        // Footer rows are excluded; the two data rows are Steve and Alex in seed order, so Alex is
        // at position 1.
        new Answer<Object>().await(() -> list.getAdapter().getCount() - list.getFooterViewsCount() == 2);
        assertEquals("普通成员", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.tv_nickname)).getText().toString());
        // The managers list is loaded separately from the members; the grant dialog needs it, so
        // the test waits for the field to be set.
        new Answer<Object>().await(() -> org.robolectric.util.ReflectionHelpers.getField(activity, "managers") != null); // asked beside the members

        list.performItemClick(null, 1, 0); // Alex
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_permissions).performClick();
        android.app.Dialog grant = ShadowDialog.getLatestDialog();
        // The first option in the grant dialog is the second-chief label.
        assertEquals("副室长", ((TextView) ((android.view.ViewGroup) grant.findViewById(R.id.ly_view)).getChildAt(0)).getText().toString());
        grant.findViewById(R.id.btn_confirm).performClick();
        // Confirming stores memberType 2 for Alex, and only after that does his row's label
        // change.
        new Answer<Object>().await(() -> server.store.first("studioMembers", m -> m.get("userId").getAsLong() == 8).get("memberType").getAsInt() == 2);
        new Answer<Object>().await(() -> "副室长".equals(((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.tv_nickname)).getText().toString()));
    }
    @Test
    public void theAboutPageOffersCreatingARoomOnlyToAUserInNone() throws Exception {
        // Kai (9) is added with no room membership, while Steve (7) is the chief of room 401.
        server.store.add("users", json("{\"userId\":9,\"nickName\":\"Kai\"}"));
        for (long user : new long[]{9, 7}) {
            // Kai is signed in first and Steve second; each pass builds a fresh About screen so
            // the link state is worked out for that user.
            signInAs(user, user == 9 ? "Kai" : "Steve");
            final AboutWorkShopActivity about = Robolectric.buildActivity(AboutWorkShopActivity.class).setup().get();
            final View link = about.getSupportActionBar().getCustomView().findViewById(R.id.link_layout);
            if (user == 9) {
                new Answer<Object>().await(() -> link.getVisibility() == View.VISIBLE);
                link.performClick();
                assertTrue(ShadowDialog.getLatestDialog().isShowing());
            } else {
                // Steve's case asserts that something stays hidden, so there is nothing to wait
                // for: the looper is drained, then 300 ms pass, then it is drained again, giving
                // the membership check time to come back first.
                shadowOf(android.os.Looper.getMainLooper()).idle();
                Thread.sleep(300);
                shadowOf(android.os.Looper.getMainLooper()).idle();
                assertTrue(link.getVisibility() != View.VISIBLE); // already in a room
            }
        }
    }
}
