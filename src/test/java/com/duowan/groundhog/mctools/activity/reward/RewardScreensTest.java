/*
 * Opens each reward screen against an account server that holds no paid tips. The manager's pager
 * has two pages, and the record list shows its empty view. An untipped user's rank reads 已有0人投币
 * with the empty view shown, and a rank with a tag still shows no data and refuses to load more.
 * An unpaid tip order leaves the detail tab empty and makes the withdrawal request fail with a
 * toast and no new screen. Each test waits on the main thread until the asynchronous load has
 * shown its result.
 */
package com.duowan.groundhog.mctools.activity.reward;

import static com.duowan.groundhog.mctools.activity.pay.AccountServer.waitMain;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.pay.AccountServer;
import com.selbezo.model.entity.loginentity.UserInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The reward (tip) screens of a user whom nobody has tipped (billing pays no tip): the manager's
 * two tabs, the withdrawal records and a user's rank, each telling that it has nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class RewardScreensTest {
    @Rule
    public AccountServer account = new AccountServer();

    @Test
    public void theManagerHasTheDetailAndWithdrawTabs() {
        RewardManagerActivity a = Robolectric.buildActivity(RewardManagerActivity.class).setup().get();
        assertEquals(2, ((ViewPager) a.findViewById(R.id.reward_viewpager)).getAdapter().getCount());
    }

    @Test
    public void noRecordsShowsNoData() throws Exception {
        RewardRecordActivity a = Robolectric.buildActivity(RewardRecordActivity.class).setup().get();
        // The empty view appears only after loading finishes, so the wait comes before the
        // assertion.
        waitMain(() -> a.findViewById(R.id.no_data).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, a.findViewById(R.id.no_data).getVisibility());
    }

    @Test
    public void theRankOfAnUntippedUserCountsNobody() throws Exception {
        UserInfo user = new UserInfo();
        user.userId = 7;
        user.nickName = "Alex";
        RewardRankActivity a = Robolectric.buildActivity(RewardRankActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), RewardRankActivity.class).putExtra("user", user)).setup().get();
        TextView count = a.findViewById(R.id.reward_rank_count);
        // The count text is filled in after loading; waiting for its 已有 prefix avoids reading it
        // too early.
        waitMain(() -> count.getText().toString().startsWith("已有"));
        assertEquals("已有0人投币", count.getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.no_data).getVisibility());
    }

    @Test
    public void theRankWithTagsButNobodyShowsNoDataAndHasNoMore() throws Exception {
        // One tag with tagCount 3 but no tipper records, so the tag label fills while the list
        // stays empty.
        account.add("tipTags", "{\"name\":\"Great\",\"tagCount\":3}");
        UserInfo user = new UserInfo();
        user.userId = 7;
        RewardRankActivity a = Robolectric.buildActivity(RewardRankActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), RewardRankActivity.class).putExtra("user", user)).setup().get();
        TextView tag = a.findViewById(R.id.reward_rank_label1);
        waitMain(() -> "Great".equals(tag.getText().toString()));
        assertEquals(View.VISIBLE, a.findViewById(R.id.no_data).getVisibility());

        // Calling onLoadMore directly acts as the list reaching its end, and the toast is read at
        // once without waiting.
        a.onLoadMore();
        assertEquals("没有更多", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unpaidTipsGiveNoIncomeAndTheExtractionIsRefused() throws Exception {
        // a tip to Steve whose order billing keeps unpaid
        account.add("orders", "{\"userId\":7,\"kind\":\"tip\",\"objectId\":42,\"amount\":10}");
        RewardManagerActivity a = Robolectric.buildActivity(RewardManagerActivity.class).setup().get();
        // The detail fragment is found by type among the manager's fragments; findFirst().get()
        // throws if the pager has not created it.
        View details = a.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof RewardDetailFragment).findFirst().get().getView();
        waitMain(() -> details.findViewById(R.id.no_data).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, details.findViewById(R.id.no_data).getVisibility());

        a.findViewById(R.id.extract_request_btn).performClick();
        // The toast is waited for because it may only follow a request.
        waitMain(() -> ShadowToast.getLatestToast() != null);
        assertEquals("没有可提取的打赏", ShadowToast.getTextOfLatestToast());
        // No activity is started for a refused extraction.
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}
