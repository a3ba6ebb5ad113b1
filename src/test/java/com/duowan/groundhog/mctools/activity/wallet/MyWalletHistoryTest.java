package com.duowan.groundhog.mctools.activity.wallet;

import static com.duowan.groundhog.mctools.activity.pay.AccountServer.waitMain;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.selbezo.app.widget.pulltorefresh.PullToRefreshListView;
import com.duowan.groundhog.mctools.activity.pay.AccountServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The wallet's histories: the unfinished orders the server keeps for the user, and an empty history's note. */
@RunWith(RobolectricTestRunner.class)
public class MyWalletHistoryTest {
    @Rule
    public AccountServer s = new AccountServer();

    @Before
    public void setUp() {
        s.add("orders", "{\"userId\":42,\"businessOrderId\":\"pay-7\",\"productName\":\"600盒币\",\"amount\":6.0,\"createTime\":1500000000000}");
        s.add("orders", "{\"userId\":43,\"businessOrderId\":\"pay-8\",\"productName\":\"100盒币\",\"amount\":1.0}");
    }

    @Test
    public void theUsersUnpaidOrdersAreListed() throws Exception {
        MyWalletPendingOrdersActivity activity = Robolectric.buildActivity(MyWalletPendingOrdersActivity.class).setup().get();
        final ListView list = ((PullToRefreshListView) activity.findViewById(R.id.list)).getrefreshableView();
        waitMain(() -> list.getAdapter().getCount() > 1);
        // the footer of the list counts too
        assertEquals(1, list.getAdapter().getCount() - list.getFooterViewsCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("600盒币充值 （未支付）", ((TextView) row.findViewById(R.id.text_title)).getText().toString());
        assertEquals("600", ((TextView) row.findViewById(R.id.text_balance)).getText().toString());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.bar_empty).getVisibility());
    }

    @Test
    public void anEmptyHistoryShowsItsNote() throws Exception {
        final MyWalletConsumeHistoryActivity activity = Robolectric.buildActivity(MyWalletConsumeHistoryActivity.class).setup().get();
        waitMain(() -> activity.findViewById(R.id.bar_empty).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bar_empty).getVisibility());
        assertEquals("最近三个月消费记录", activity.getSupportActionBar() == null ? "" : titleOf(activity));
    }

    private static String titleOf(MyWalletConsumeHistoryActivity activity) {
        TextView title = activity.getSupportActionBar().getCustomView().findViewById(R.id.title);
        return title.getText().toString();
    }
}
