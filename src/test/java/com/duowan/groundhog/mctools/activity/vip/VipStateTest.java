/*
 * Checks which membership-centre screen openVipCenter picks from the member info held on the
 * application, and checks that each screen's renew action opens the purchase screen with the
 * membership kept. The centre helper writes the info directly onto the MyApplication singleton,
 * opens the centre from a bare activity and builds the screen from the recorded Intent. The renews
 * helper clicks the action and inspects the next started Intent.
 */
package com.duowan.groundhog.mctools.activity.vip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.pay.AccountServer;
import com.selbezo.app.util.UiUtil;
import com.selbezo.model.entity.vip.ApiUserVipInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/**
 * The membership centre of a member (days left, renewing) and of a lapsed member (expired, renewing).
 * Billing never makes a member: the membership is set here, by the test.
 */
@RunWith(RobolectricTestRunner.class)
public class VipStateTest {
    @Rule
    public AccountServer account = new AccountServer();

    /**
     * remainDays decides which screen is chosen: the tests expect 3 to give the has-paid screen
     * and 0 the expired screen.
     */
    private static Activity centre(int remainDays, Class<?> screen) {
        ApiUserVipInfo info = new ApiUserVipInfo();
        info.remainDays = remainDays;
        // A one-entry list replaces whatever an earlier test left on the singleton, so each test
        // sets it before opening the centre.
        MyApplication.getInstance().vipUserInfoList = Collections.singletonList(info);
        Activity mine = Robolectric.buildActivity(Activity.class).setup().get();
        UiUtil.openVipCenter(mine, 2);
        Intent centre = shadowOf(mine).getNextStartedActivity();
        assertEquals(screen.getName(), centre.getComponent().getClassName());
        // asSubclass converts the Class<?> into an Activity class that buildActivity accepts, and
        // it throws at once if screen is not an activity.
        return Robolectric.buildActivity(screen.asSubclass(Activity.class), centre).setup().get();
    }

    private static void renews(Activity a) {
        a.findViewById(R.id.right_tv).performClick();
        Intent pay = shadowOf(a).getNextStartedActivity();
        assertEquals(VipPayActivity.class.getName(), pay.getComponent().getClassName());
        // The default of false makes a missing extra fail, so renewing must explicitly ask to keep
        // the membership.
        assertTrue(pay.getBooleanExtra("EXTRA_BOOL_KEEP_VIP", false));
    }

    @Test
    public void aMemberSeesTheDaysLeftAndRenews() {
        Activity a = centre(3, VipStateHasPayActivity.class);
        assertEquals("3天后到期", ((TextView) a.findViewById(R.id.top_tips)).getText().toString());
        renews(a);
    }

    @Test
    public void aLapsedMemberSeesItExpiredAndRenews() {
        Activity a = centre(0, VipStateHasExpiredActivity.class);
        assertEquals("已过期", ((TextView) a.findViewById(R.id.top_tips)).getText().toString());
        renews(a);
    }
}
