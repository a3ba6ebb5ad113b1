/*
 * Checks StarUserActivity. Its first tab lists the users from the test server, and it shows one
 * page of 20 when there are 21 users. Its no-network panel gives way to the list after a retry.
 * Rows are read with MyActivityTest.firstName and waited for with waitMain.
 */
package com.duowan.groundhog.mctools.activity.mine;

import static com.duowan.groundhog.mctools.activity.pay.AccountServer.waitMain;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ListView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.pay.AccountServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The star users: a tab per kind (the default four when none are kept), its first tab lists the users. */
@RunWith(RobolectricTestRunner.class)
public class StarUserActivityTest {
    @Rule
    public AccountServer account = new AccountServer();

    @Test
    public void theFirstTabListsTheUsers() throws Exception {
        account.add("users", "{\"userId\":7,\"nickName\":\"Alex\"}");
        StarUserActivity a = Robolectric.buildActivity(StarUserActivity.class).setup().get();
        final ListView[] list = new ListView[1];
        waitMain(() -> (list[0] = a.findViewById(R.id.list)) != null && MyActivityTest.firstName(list[0]) != null);
        // With no tabs kept, the pager holds the default four.
        assertEquals(4, ((android.support.v4.view.ViewPager) a.findViewById(R.id.detail_viewpager)).getAdapter().getCount());
        // The first row is the signed-in user, Steve, not the added Alex.
        assertEquals("Steve", MyActivityTest.firstName(list[0]));
    }

    @Test
    public void theFirstPageIsListedOnceWhenMorePagesFollow() throws Exception {
        // 21 users, ids 101 to 121, are one more than the page of 20, so a further page exists.
        for (int i = 1; i <= 21; i++) account.add("users", "{\"userId\":" + (100 + i) + ",\"nickName\":\"U" + i + "\"}");
        StarUserActivity a = Robolectric.buildActivity(StarUserActivity.class).setup().get();
        final ListView[] list = new ListView[1];
        waitMain(() -> (list[0] = a.findViewById(R.id.list)) != null && MyActivityTest.firstName(list[0]) != null);
        // After the server work settles, 20 data rows show the first page was listed once and not
        // doubled.
        com.selbezo.server.ServerTestBase.settle();
        assertEquals(20, list[0].getAdapter().getCount() - list[0].getHeaderViewsCount() - list[0].getFooterViewsCount());
    }

    @Test
    public void theNoNetworkPanelGoesWhenTheRetryListsTheUsers() throws Exception {
        ConnectivityManager net = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so it can be restored before the retry.
        NetworkInfo online = net.getActiveNetworkInfo();
        // With no active network, the screen shows its connect panel.
        shadowOf(net).setActiveNetworkInfo(null);
        StarUserActivity a = Robolectric.buildActivity(StarUserActivity.class).setup().get();
        ListView list = a.findViewById(R.id.list);
        // The panel is found in the list's parent, beside the list.
        View panel = ((View) list.getParent()).findViewById(R.id.connect);
        assertEquals(View.VISIBLE, panel.getVisibility());
        shadowOf(net).setActiveNetworkInfo(online);
        panel.findViewById(R.id.btn_conect).performClick();
        waitMain(() -> MyActivityTest.firstName(list) != null);
        // Once users are listed, the panel is hidden again.
        assertEquals(View.GONE, panel.getVisibility());
    }
}
