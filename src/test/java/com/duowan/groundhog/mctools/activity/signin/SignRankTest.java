/*
 * Fills the AccountServer rule with sign rows for users 42 and 7, opens SigninActivity and
 * switches to the rank tab, whose SignRankTabsFragment holds the rank pages as child fragments.
 * The first test reads the first page's list after waiting for three adapter rows and the visible
 * my-rank label. The second recreates the activity on the rank tab and finds the second page by
 * the ViewPager's fragment tag, checking that it still ranks by total days.
 */
package com.duowan.groundhog.mctools.activity.signin;

import static com.duowan.groundhog.mctools.activity.pay.AccountServer.waitMain;
import static org.junit.Assert.assertEquals;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.pay.AccountServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.Locale;

/** The sign-in rank lists: the rank tab of the sign-in screen ranks who signed in by their run of days, me among them. */
@RunWith(RobolectricTestRunner.class)
public class SignRankTest {
    @Rule
    public AccountServer account = new AccountServer();

    /**
     * Shared by both tests to read the text of the TextView under the given id in a row or a page.
     */
    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void theRunsOfDaysAreRankedWithMine() throws Exception {
        account.add("users", "{\"userId\":7,\"nickName\":\"Alex\"}");
        for (int d = 0; d <= 3; d++) {
            // d 0 is today for user 42, and d 1 to 3 are the three days before for user 7, so Alex
            // has a run of 3 days and user 42 a run of 1.
            account.add("signs", "{\"userId\":" + (d == 0 ? 42 : 7) + ",\"re\":0,\"day\":\"" + new SimpleDateFormat("yyyy-MM-dd", Locale.US)
                    .format(System.currentTimeMillis() - d * 86400000L) + "\"}");
        }
        SigninActivity a = Robolectric.buildActivity(SigninActivity.class).setup().get();
        a.findViewById(R.id.tab_rank).performClick();
        Fragment tabs = a.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof SignRankTabsFragment).findFirst().get();
        // Child fragment 0 is the run-of-days page.
        View page = tabs.getChildFragmentManager().getFragments().get(0).getView();
        ListView list = page.findViewById(R.id.map_list);
        // Waits for both three rows and the my-rank label, since the list and the label can fill
        // at different times.
        waitMain(() -> list.getAdapter() != null && list.getAdapter().getCount() > 2
                && page.findViewById(R.id.my_rank_txt).getVisibility() == View.VISIBLE);
        // Three adapter positions: position 0 is not a ranked user, so Alex at rank 01 is position
        // 1 and user 42, shown as Steve, is position 2.
        assertEquals(3, list.getAdapter().getCount());
        View first = list.getAdapter().getView(1, null, list);
        assertEquals("01.", text(first, R.id.rank_num));
        assertEquals("Alex", text(first, R.id.nickname));
        assertEquals("连续签到3天", text(first, R.id.sign_count));
        assertEquals("Steve", text(list.getAdapter().getView(2, null, list), R.id.nickname));
        // User 42's one-day run is shorter than Alex's three, so user 42 is second.
        assertEquals("2名", text(page, R.id.my_rank_txt));
        assertEquals("我已连续签到1天", text(page, R.id.my_rank_day_txt));
    }

    @Test
    public void theTotalsTabTurnedStillRanksByTotals() throws Exception {
        account.add("signs", "{\"userId\":42,\"re\":0,\"day\":\"" + new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(System.currentTimeMillis()) + "\"}");
        ActivityController<SigninActivity> screen = Robolectric.buildActivity(SigninActivity.class).setup();
        screen.get().findViewById(R.id.tab_rank).performClick();
        screen.recreate(); // turning the device makes the pages anew through their no-argument constructor
        Fragment tabs = screen.get().getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof SignRankTabsFragment).findFirst().get();
        // After recreation the restored pages are reached through the child fragment manager by
        // the tag FragmentPagerAdapter gives them: android:switcher, the pager id and the
        // position, here 1.
        View page = tabs.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.sign_rank_viewpager + ":1").getView();
        ListView list = page.findViewById(R.id.map_list);
        waitMain(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
        // Position 1 is the first ranked row; user 42's single sign today gives a total of 1 day.
        assertEquals("累计签到1天", text(list.getAdapter().getView(1, null, list), R.id.sign_count));
    }
}
