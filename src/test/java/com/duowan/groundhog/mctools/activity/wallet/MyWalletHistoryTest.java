/*
 * Covers the wallet's read-only screens against the seeded account server: the home balance, the
 * pending and charge order histories, an empty consume history, and the ranking history's past
 * week with its per-user totals. setUp seeds two orders for different users before each test. The
 * list tests find rows through the refreshable ListView and subtract the header and footer views
 * that its adapter also counts. The ranking test adds a third order and marks every order paid
 * before it opens the history screen.
 */
package com.duowan.groundhog.mctools.activity.wallet;

import static com.duowan.groundhog.mctools.activity.pay.AccountServer.waitMain;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.selbezo.app.widget.pulltorefresh.PullToRefreshListView;
import com.duowan.groundhog.mctools.activity.pay.AccountServer;

import android.content.Intent;

import com.duowan.groundhog.mctools.activity.wallet.ranking.ActivityRankingHistory;
import com.duowan.groundhog.mctools.activity.wallet.ranking.ActivityRankingHistoryWeekDetails;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The wallet: its home's balance, the histories (the charge orders and the unfinished ones the server keeps for the
 * user, an empty history's note) and the charge ranking's past weeks, ranked by the paid orders stored (set so by the test).
 */
@RunWith(RobolectricTestRunner.class)
public class MyWalletHistoryTest {
    /**
     * The rule supplies a fresh account server for each test. setUp and the ranking test add rows
     * to it.
     */
    @Rule
    public AccountServer account = new AccountServer();

    @Before
    public void setUp() {
        // Order pay-7 belongs to user 42 and has a creation time, while pay-8 belongs to user 43
        // and has none. The user lists expect only pay-7, so the signed-in user is 42. Its amount
        // of 6.0 shows as 600.
        account.add("orders", "{\"userId\":42,\"businessOrderId\":\"pay-7\",\"productName\":\"600盒币\",\"amount\":6.0,\"createTime\":1500000000000}");
        account.add("orders", "{\"userId\":43,\"businessOrderId\":\"pay-8\",\"productName\":\"100盒币\",\"amount\":1.0}");
    }

    @Test
    public void theUsersUnpaidOrdersAreListed() throws Exception {
        MyWalletPendingOrdersActivity activity = Robolectric.buildActivity(MyWalletPendingOrdersActivity.class).setup().get();
        final ListView list = ((PullToRefreshListView) activity.findViewById(R.id.list)).getrefreshableView();
        // The adapter's count includes the footer, so waiting for more than one means at least one
        // real row has loaded.
        waitMain(() -> list.getAdapter().getCount() > 1);
        // the footer of the list counts too
        assertEquals(1, list.getAdapter().getCount() - list.getFooterViewsCount());
        // getView builds the row straight from the adapter, without laying out the list.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("600盒币充值 （未支付）", ((TextView) row.findViewById(R.id.text_title)).getText().toString());
        assertEquals("600", ((TextView) row.findViewById(R.id.text_balance)).getText().toString());
        // When rows exist the screen hides the empty note as INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.bar_empty).getVisibility());
    }

    @Test
    public void anEmptyHistoryShowsItsNote() throws Exception {
        final MyWalletConsumeHistoryActivity activity = Robolectric.buildActivity(MyWalletConsumeHistoryActivity.class).setup().get();
        // No consumption is seeded, so the history loads empty and the note must become visible.
        waitMain(() -> activity.findViewById(R.id.bar_empty).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bar_empty).getVisibility());
        // Without a support action bar the expected title cannot match, so the assertion fails
        // instead of throwing a NullPointerException.
        assertEquals("最近三个月消费记录", activity.getSupportActionBar() == null ? "" : titleOf(activity));
    }

    /**
     * The title lives in the action bar's custom view, not in its standard title.
     */
    private static String titleOf(MyWalletConsumeHistoryActivity activity) {
        TextView title = activity.getSupportActionBar().getCustomView().findViewById(R.id.title);
        return title.getText().toString();
    }

    @Test
    public void theHomeShowsTheServersBalance() throws Exception {
        MyWalletActivity activity = Robolectric.buildActivity(MyWalletActivity.class).setup().get();
        // The progress view being gone marks the end of the balance load. A balance of 0 matches
        // an account with nothing seeded.
        waitMain(() -> activity.findViewById(R.id.progress_balance).getVisibility() == View.GONE);
        assertEquals("0", ((TextView) activity.findViewById(R.id.text_balance_value)).getText().toString());
    }

    @Test
    public void theChargeHistoryListsTheUsersOrders() throws Exception {
        MyWalletChargeHistoryActivity activity = Robolectric.buildActivity(MyWalletChargeHistoryActivity.class).setup().get();
        final ListView list = ((PullToRefreshListView) activity.findViewById(R.id.list)).getrefreshableView();
        // Header and footer views are both subtracted, and real rows start at index
        // getHeaderViewsCount.
        waitMain(() -> list.getAdapter().getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount());
        assertEquals(1, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
        View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
        assertEquals("600盒币充值", ((TextView) row.findViewById(R.id.text_title)).getText().toString());
        assertEquals("600", ((TextView) row.findViewById(R.id.text_balance)).getText().toString());
    }

    @Test
    public void theRankingHistoryRanksAPastWeeksOrders() throws Exception {
        account.add("users", "{\"userId\":7,\"nickName\":\"Alex\"}");
        account.add("orders", "{\"userId\":7,\"productName\":\"1000盒币\",\"amount\":10.0,\"createTime\":1500100000000}");
        // billing answers unpaid: the test marks the orders paid
        account.server.store.list("orders").forEach(o -> o.addProperty("paid", 1));
        // The paid marks are set before this screen is built, so its first load already ranks
        // these orders.
        ActivityRankingHistory history = Robolectric.buildActivity(ActivityRankingHistory.class).setup().get();
        ListView weeks = history.findViewById(R.id.load_more_view);
        // Waiting for more than one entry guarantees the past week exists at index 1, after the
        // current week at index 0.
        waitMain(() -> weeks.getAdapter().getCount() > 1);
        // this week's orders (43's) first, then the week of 2017-07-14 (42's and 7's)
        View past = weeks.getAdapter().getView(1, null, weeks);
        assertEquals("2017-07-10 ~ 2017-07-16", ((TextView) past.findViewById(R.id.number)).getText().toString());
        past.performClick();
        Intent opened = shadowOf(history).getNextStartedActivity();
        assertNotNull(opened);
        ActivityRankingHistoryWeekDetails details = Robolectric.buildActivity(ActivityRankingHistoryWeekDetails.class, opened).setup().get();
        ListView ranking = ((PullToRefreshListView) details.findViewById(R.id.list)).getrefreshableView();
        // The extra one requires at least two ranking rows before they are counted.
        waitMain(() -> ranking.getAdapter().getCount() > ranking.getHeaderViewsCount() + ranking.getFooterViewsCount() + 1);
        int top = ranking.getHeaderViewsCount();
        assertEquals(2, ranking.getAdapter().getCount() - top - ranking.getFooterViewsCount());
        // The test expects amounts of 10.0 and 6.0 to show as +1000 and +600, highest first, so
        // user 7 ranks above user 42.
        assertEquals("+1000", ((TextView) ranking.getAdapter().getView(top, null, ranking).findViewById(R.id.desc)).getText().toString());
        assertEquals("+600", ((TextView) ranking.getAdapter().getView(top + 1, null, ranking).findViewById(R.id.desc)).getText().toString());
    }
}
