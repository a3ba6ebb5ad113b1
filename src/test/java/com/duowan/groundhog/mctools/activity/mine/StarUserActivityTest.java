package com.duowan.groundhog.mctools.activity.mine;

import static com.duowan.groundhog.mctools.activity.pay.AccountServer.waitMain;
import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.pay.AccountServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
        assertEquals(4, ((android.support.v4.view.ViewPager) a.findViewById(R.id.detail_viewpager)).getAdapter().getCount());
        assertEquals("Steve", MyActivityTest.firstName(list[0]));
    }

    @Test
    public void theFirstPageIsListedOnceWhenMorePagesFollow() throws Exception {
        for (int i = 1; i <= 21; i++) account.add("users", "{\"userId\":" + (100 + i) + ",\"nickName\":\"U" + i + "\"}");
        StarUserActivity a = Robolectric.buildActivity(StarUserActivity.class).setup().get();
        final ListView[] list = new ListView[1];
        waitMain(() -> (list[0] = a.findViewById(R.id.list)) != null && MyActivityTest.firstName(list[0]) != null);
        com.selbezo.server.ServerTestBase.settle();
        assertEquals(20, list[0].getAdapter().getCount() - list[0].getHeaderViewsCount() - list[0].getFooterViewsCount());
    }
}
