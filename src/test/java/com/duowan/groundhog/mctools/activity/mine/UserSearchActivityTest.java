/*
 * Types part of a stored user's name into the search field on the action bar's custom view, taps
 * the search action, and checks that the user is found by that prefix. It also checks that the
 * user is the only result row and is laid out on screen.
 */
package com.duowan.groundhog.mctools.activity.mine;

import static com.duowan.groundhog.mctools.activity.pay.AccountServer.waitMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.pay.AccountServer;
import com.selbezo.app.widget.ListRows;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Finding users: the mine tab's user list opens the search, which finds a user by name. */
@RunWith(RobolectricTestRunner.class)
public class UserSearchActivityTest {
    @Rule
    public AccountServer account = new AccountServer();

    @Test
    public void aUserIsFoundByName() throws Exception {
        account.add("users", "{\"userId\":7,\"nickName\":\"Alex\"}");
        UserSearchActivity a = Robolectric.buildActivity(UserSearchActivity.class).setup().get();
        View bar = a.getSupportActionBar().getCustomView();
        ((EditText) bar.findViewById(R.id.search_txt)).setText("Ale");
        // "Ale" is only a prefix of the stored nickname, so a match shows that a partial name is
        // enough.
        bar.findViewById(R.id.search_action).performClick();
        ListView list = a.findViewById(R.id.map_list);
        waitMain(() -> MyActivityTest.firstName(list) != null);
        assertEquals("Alex", MyActivityTest.firstName(list));
        // The adapter count includes header and footer views, so both are subtracted to count only
        // result rows.
        assertEquals(1, list.getAdapter().getCount() - list.getFooterViewsCount() - list.getHeaderViewsCount());
        // the row laid out on the screen, in the results the search shows
        waitMain(() -> ListRows.shown(list, "Alex") != null);
        assertNotNull(ListRows.shown(list, "Alex"));
    }
}
