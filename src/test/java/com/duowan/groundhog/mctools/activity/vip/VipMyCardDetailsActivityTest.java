package com.duowan.groundhog.mctools.activity.vip;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.duowan.groundhog.mctools.activity.pay.AccountServer;
import com.selbezo.app.util.UiUtil;
import com.selbezo.server.ServerTestBase;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The user's cards of a kind, one a page: a card used elsewhere while none is listed. */
@RunWith(RobolectricTestRunner.class)
public class VipMyCardDetailsActivityTest {
    @Rule
    public AccountServer account = new AccountServer();

    @Test
    public void aCardUsedElsewhereWhileNoneIsListedLeavesTheScreenOpen() {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        VipMyCardDetailsActivity.start(from, 1, 2, "补签卡", 3, EnumsCardStatus.unused.getCode());
        Intent intent = shadowOf(from).getNextStartedActivity();
        ActivityController<VipMyCardDetailsActivity> screen = Robolectric.buildActivity(VipMyCardDetailsActivity.class, intent).setup();
        // the server holds no card of this kind
        ServerTestBase.settle();

        UiUtil.notifyListeners(7, EnumsCardStatus.used.getCode());
        assertFalse(screen.get().isFinishing());
        // it stops listening for cards when it goes
        screen.pause().stop().destroy();
    }
}
