/*
 * Checks MyActivity opened with my_type 0. It lists the users the signed-in user follows, switches
 * to the fans list on its fans tab, and shows the friend tip only on the friends tab. firstName
 * reads the first data row's name straight from a ListView's adapter, and StarUserActivityTest
 * uses it too.
 */
package com.duowan.groundhog.mctools.activity.mine;

import static com.duowan.groundhog.mctools.activity.pay.AccountServer.waitMain;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.pay.AccountServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The attention lists of the mine tab: whom the user follows, and (its tab) who follows them. */
@RunWith(RobolectricTestRunner.class)
public class MyActivityTest {
    @Rule
    public AccountServer account = new AccountServer();

    /**
     * Returns the trimmed name of the first row after the headers, or null while there is no
     * adapter or no data row between the headers and footers.
     */
    static String firstName(ListView list) {
        ListAdapter a = list.getAdapter();
        int first = list.getHeaderViewsCount();
        // For example, one header, one footer and a count of 2 leave no data row, since 2 - 1 <=
        // 1.
        if (a == null || a.getCount() - list.getFooterViewsCount() <= first) return null;
        // The row is built from the adapter with no view to recycle, so it can be read whether or
        // not the list has laid it out.
        View v = a.getView(first, null, list);
        return ((TextView) v.findViewById(R.id.name)).getText().toString().trim();
    }

    @Test
    public void theFollowsThenTheFansShow() throws Exception {
        account.add("users", "{\"userId\":7,\"nickName\":\"Alex\"}");
        account.add("users", "{\"userId\":8,\"nickName\":\"Zoe\"}");
        // Steve (42) follows Alex, and Zoe follows Steve, so Alex is the first follow and Zoe the
        // first fan.
        account.add("follows", "{\"userId\":42,\"targetId\":7}");
        account.add("follows", "{\"userId\":8,\"targetId\":42}");
        MyActivity a = Robolectric.buildActivity(MyActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MyActivity.class).putExtra("my_type", 0)).setup().get();
        ListView list = a.findViewById(R.id.list);
        waitMain(() -> "Alex".equals(firstName(list)));
        assertEquals("Alex", firstName(list));
        // The same ListView serves the fans tab, so its first row changes from Alex to Zoe.
        a.findViewById(R.id.my_fans).performClick();
        waitMain(() -> "Zoe".equals(firstName(list)));
        assertEquals("Zoe", firstName(list));
    }

    @Test
    public void theFriendTipShowsOnTheFriendsTabOnly() throws Exception {
        MyActivity a = Robolectric.buildActivity(MyActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MyActivity.class).putExtra("my_type", 0)).setup().get();
        a.findViewById(R.id.my_friends).performClick();
        // There is no wait here, so the tab switch must set the tip's visibility at once.
        assertEquals(View.VISIBLE, a.findViewById(R.id.friend_tip).getVisibility());
        a.findViewById(R.id.my_fans).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.friend_tip).getVisibility());
    }
}
