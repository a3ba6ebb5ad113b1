/*
 * Fills the AccountServer rule's store with users and relation rows owned by user 42, opens
 * BlacklistManage and reads the rows through the adapter wrapped inside the list's
 * HeaderViewListAdapter. Each test waits with waitMain until the server's rows have reached the
 * adapter, then checks them: which users are listed, how a recycled row is reset, and how two
 * removals whose answers arrive late each remove their own user.
 */
package com.duowan.groundhog.mctools.activity.setting;

import static com.duowan.groundhog.mctools.activity.pay.AccountServer.waitMain;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.pay.AccountServer;
import com.selbezo.server.ServerTestBase;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The blacklist: the users the signed-in user blacked (relation type 5), not those he follows. */
@RunWith(RobolectricTestRunner.class)
public class BlacklistManageTest {

    /**
     * A fresh AccountServer for each test, so rows added in one test never reach another.
     */
    @Rule
    public AccountServer account = new AccountServer();

    @Test
    public void listsTheBlacklistedUser() throws Exception {
        account.add("users", "{\"userId\":7,\"nickName\":\"Griefer\"}");
        account.add("users", "{\"userId\":8,\"nickName\":\"Friend\"}");
        // Only this type-5 row should produce a list row; the type-1 follow of user 8 below must
        // not, so the count of 1 tells them apart.
        account.add("blacks", "{\"userId\":42,\"targetId\":7,\"type\":5}");
        account.add("follows", "{\"userId\":42,\"targetId\":8,\"type\":1}");
        BlacklistManage activity = Robolectric.buildActivity(BlacklistManage.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.list);
        // The list's adapter is a HeaderViewListAdapter, so the users' rows are read from the
        // wrapped adapter, where position 0 is the first user.
        ListAdapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        waitMain(() -> rows.getCount() > 0);

        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(1, rows.getCount());
        View row = rows.getView(0, null, list);
        assertEquals("Griefer", ((TextView) row.findViewById(R.id.name)).getText().toString());
    }

    /** A row recycled for a user with no name, signature or sex and birthday shows none of the previous user's. */
    @Test
    public void recycledRowClearsThePreviousUser() throws Exception {
        account.add("users", "{\"userId\":7,\"nickName\":\"Griefer\",\"signature\":\"Hi\",\"sex\":1,\"birthday\":86400000}");
        account.add("users", "{\"userId\":8}");
        account.add("blacks", "{\"userId\":42,\"targetId\":7,\"type\":5}");
        account.add("blacks", "{\"userId\":42,\"targetId\":8,\"type\":5}");
        BlacklistManage activity = Robolectric.buildActivity(BlacklistManage.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.list);
        ListAdapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        waitMain(() -> rows.getCount() == 2);
        // The order of the two rows is not fixed, so the position of user 7 is found from the row
        // item: 0 if the first item is user 7, else 1.
        int griefer = ((com.selbezo.model.entity.UserItem) rows.getItem(0)).user.getUserId() == 7 ? 0 : 1;
        View row = rows.getView(griefer, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.sexAge).getVisibility());

        // Passing the first row back as convertView makes the adapter reuse it for user 8, who has
        // no nickname, signature, sex or birthday, so every field must be reset rather than left
        // showing Griefer's.
        row = rows.getView(1 - griefer, row, list);
        assertEquals("", ((TextView) row.findViewById(R.id.name)).getText().toString());
        assertEquals("", ((TextView) row.findViewById(R.id.signature)).getText().toString());
        assertEquals(View.GONE, row.findViewById(R.id.sexAge).getVisibility());
    }

    /** Two rows removed before the first answer is back: the two users leave the list, the third stays. */
    @Test
    public void twoRemovalsAnsweredLateRemoveTheirOwnUsers() throws Exception {
        for (int id = 7; id <= 9; id++) {
            account.add("users", "{\"userId\":" + id + ",\"nickName\":\"User" + id + "\"}");
            account.add("blacks", "{\"userId\":42,\"targetId\":" + id + ",\"type\":5}");
        }
        BlacklistManage activity = Robolectric.buildActivity(BlacklistManage.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.list);
        ListAdapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        waitMain(() -> rows.getCount() == 3);
        ServerTestBase.settle();

        // Clicks the button on positions 0 and 1 in turn, holding each click's answer unrun, so
        // the second click happens while the list still holds all three users.
        for (int row = 0; row < 2; row++) {
            rows.getView(row, null, list).findViewById(R.id.btn).performClick();
            // Blacks rows expected on the server after this click: 2 after the first, 1 after the
            // second.
            final int left = 2 - row;
            // the server has removed it and its answer waits on the main thread, not yet run
            for (int i = 0; i < 300 && (account.server.store.where("blacks", o -> true).size() > left
                    || shadowOf(Looper.getMainLooper()).isIdle()); i++) {
                // Polls every 10 ms, at most 300 times (about 3 seconds), until the store holds no
                // more than left rows and the main looper is no longer idle.
                Thread.sleep(10);
            }
        }
        // Running the main looper delivers both late answers; the assertions below expect
        // positions 0 and 1 to have been User7 and User8, so only User9 remains.
        waitMain(() -> rows.getCount() < 2);
        assertEquals(1, rows.getCount());
        assertEquals("User9", ((TextView) rows.getView(0, null, list).findViewById(R.id.name)).getText().toString());
    }
}
