/*
 * Runs the work room screens against the ServerTestBase server, seeded with three users and studio
 * 401, whose one member, user 7, has memberType 1. Each test signs a user in, drives an activity
 * by filling fields and clicking, and then waits through Answer's await for the server store or
 * the list to change. Membership rows are found by studio and user id. num turns a missing row or
 * key into -1, which matches no real id or flag.
 */
package com.duowan.groundhog.mctools.activity.workshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.google.gson.JsonObject;
import com.selbezo.server.ServerTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** A work room's invitations, the invited user joining, and its notices written. */
@RunWith(RobolectricTestRunner.class)
public class WorkRoomMembershipTest extends ServerTestBase {

    @Override
    protected String seed() {
        return "{\"users\":[{\"userId\":7,\"nickName\":\"Steve\"},{\"userId\":8,\"nickName\":\"Alex\"},{\"userId\":9,\"nickName\":\"Zoe\"}],"
                + "\"studios\":[{\"id\":401,\"name\":\"Block Works\"}],"
                + "\"studioMembers\":[{\"studioId\":401,\"userId\":7,\"memberType\":1}]}";
    }

    private static long num(JsonObject o, String key) {
        return o == null || !o.has(key) ? -1 : o.get(key).getAsLong();
    }

    /**
     * Returns the studio 401 row for userId, or null if the store holds none.
     */
    private JsonObject membership(long userId) {
        return server.store.first("studioMembers", m -> num(m, "studioId") == 401 && num(m, "userId") == userId);
    }

    @Test
    public void theChiefFindsAUserAndInvitesThem() throws Exception {
        signIn(7);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WorkRoomInvitaionActivity.class)
                .putExtra("studioId", 401L).putExtra("memberType", 1);
        WorkRoomInvitaionActivity activity = Robolectric.buildActivity(WorkRoomInvitaionActivity.class, intent).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.list);
        // Counts come from the wrapped adapter, so any header or footer rows the list adds are not
        // counted.
        final android.widget.ListAdapter users = ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        new Answer<Object>().await(() -> users.getCount() == 2); // the users in no room: Alex and Zoe, not the chief
        View bar = activity.getSupportActionBar().getCustomView();
        ((EditText) bar.findViewById(R.id.search_txt)).setText("Alex");
        bar.findViewById(R.id.search_action).performClick();
        // A search for Alex narrows the list to his one row.
        new Answer<Object>().await(() -> users.getCount() == 1);
        View row = users.getView(0, null, list);
        assertEquals("Alex", ((TextView) row.findViewById(R.id.title)).getText().toString());
        Button invite = (Button) row.findViewById(R.id.btn_invitaion);
        // Before the invitation the button reads 邀请; after it, the row is expected to read 已邀请.
        assertEquals("邀请", invite.getText().toString());

        invite.performClick();
        new Answer<Object>().await(() -> membership(8) != null);
        // Inviting creates Alex's membership row with invited set to 1.
        assertEquals(1, num(membership(8), "invited"));
        new Answer<Object>().await(() -> "已邀请".equals(((Button) users.getView(0, null, list)
                .findViewById(R.id.btn_invitaion)).getText().toString()));

        ((EditText) bar.findViewById(R.id.search_txt)).setText("Zoe"); // another name: its first page, in place of Alex
        bar.findViewById(R.id.search_action).performClick();
        new Answer<Object>().await(() -> "Zoe".equals(((TextView) users.getView(0, null, list)
                .findViewById(R.id.title)).getText().toString()));
        // One row rather than two shows that the new search replaced the old results.
        assertEquals(1, users.getCount());
    }

    @Test
    public void theInvitedUserJoinsFromTheInvitation() throws Exception {
        // Preloads an open invitation: user 8 with memberType 100 and invited 1; this activity
        // takes the studio id as a string.
        server.store.load(new java.io.StringReader("{\"studioMembers\":[{\"studioId\":401,\"userId\":8,\"memberType\":100,\"invited\":1}]}"));
        signIn(8);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), JoinWorkRoomDialogActivity.class)
                .putExtra("studioId", "401").putExtra("inviter", "Steve").putExtra("workroom_name", "Block Works");
        JoinWorkRoomDialogActivity activity = Robolectric.buildActivity(JoinWorkRoomDialogActivity.class, intent).setup().get();
        String text = ((TextView) activity.findViewById(R.id.content)).getText().toString();
        assertTrue(text, text.contains("Steve") && text.contains("Block Works"));

        activity.findViewById(R.id.ok).performClick();
        // Accepting finishes the activity at once; the server change is awaited afterwards.
        assertTrue(activity.isFinishing());
        // Joining clears the invited flag on the existing row.
        new Answer<Object>().await(() -> num(membership(8), "invited") == 0);
    }

    @Test
    public void aManagerWritesANoticeWithinItsLimits() throws Exception {
        signIn(7);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WriteBulletinActivity.class).putExtra("workshopId", 401L);
        WriteBulletinActivity activity = Robolectric.buildActivity(WriteBulletinActivity.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.edt_title)).setText("Hi");
        ((EditText) activity.findViewById(R.id.edt_content)).setText("Build a castle by Sunday, please.");
        activity.findViewById(R.id.btn_publish).performClick();
        // The two-letter title fails the five-character minimum, even though the content is long
        // enough.
        assertEquals("标题不能少于5个字", ShadowToast.getTextOfLatestToast());
        ((EditText) activity.findViewById(R.id.edt_title)).setText("Castle contest");
        ((EditText) activity.findViewById(R.id.edt_content)).setText("  Build\n\n\n\nit  ");
        activity.findViewById(R.id.btn_publish).performClick();
        // This content is 15 characters as typed, yet it is expected to fail the ten-character
        // minimum, so the padding and line breaks are not counted as they stand.
        assertEquals("内容不能少于10个字", ShadowToast.getTextOfLatestToast());
        // Neither rejected publish reached the server.
        assertNull(server.store.first("studioNotices", n -> true));

        ((EditText) activity.findViewById(R.id.edt_content)).setText("Build a castle by Sunday, please.");
        ((CheckBox) activity.findViewById(R.id.chk_top)).setChecked(true);
        // With valid fields and chk_top ticked, the notice is saved with topest 1 and the activity
        // finishes.
        activity.findViewById(R.id.btn_publish).performClick();
        new Answer<Object>().await(activity::isFinishing);
        JsonObject notice = server.store.first("studioNotices", n -> num(n, "studioId") == 401);
        assertNotNull(notice);
        assertEquals("Castle contest", notice.get("title").getAsString());
        assertEquals(1, num(notice, "topest"));
    }
}
