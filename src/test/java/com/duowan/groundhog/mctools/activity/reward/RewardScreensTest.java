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

/**
 * The reward (tip) screens of a user whom nobody has tipped (billing pays no tip): the manager's
 * two tabs, the withdrawal records and a user's rank, each telling that it has nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class RewardScreensTest {
    @Rule
    public AccountServer s = new AccountServer();

    @Test
    public void theManagerHasTheDetailAndWithdrawTabs() {
        RewardManagerActivity a = Robolectric.buildActivity(RewardManagerActivity.class).setup().get();
        assertEquals(2, ((ViewPager) a.findViewById(R.id.reward_viewpager)).getAdapter().getCount());
    }

    @Test
    public void noRecordsShowsNoData() throws Exception {
        RewardRecordActivity a = Robolectric.buildActivity(RewardRecordActivity.class).setup().get();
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
        waitMain(() -> count.getText().toString().startsWith("已有"));
        assertEquals("已有0人投币", count.getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.no_data).getVisibility());
    }
}
