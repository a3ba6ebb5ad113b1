/*
 * Checks the reward calls through RewardApi, which reports through RewardCallback instead of the
 * Answer the other tests use. Told mirrors Answer for that callback and borrows Answer's wait to
 * pump the main looper. One test stores user 8's settings and reads them as user 7. The other
 * sends a phone code, then tries a wrong code and the stored one.
 */
package com.selbezo.server;

import static org.junit.Assert.assertEquals;

import com.selbezo.model.entity.reward.CanBeRewardResult;
import com.selbezo.netapi.RewardApi;
import com.selbezo.netapi.response.ApiResponse;
import com.selbezo.netapi.response.RewardCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

/** Rewards (tips): a user's reward switch is kept and shown to others; nothing is paid; the phone check wants the code sent. */
@RunWith(RobolectricTestRunner.class)
public class RewardsServerTest extends ServerTestBase {
    @Override
    protected String seed() {
        return "{\"users\":[{\"userId\":7},{\"userId\":8}]}";
    }

    /**
     * code stays null unless onError ran, which the second test uses to tell success from refusal;
     * either path sets done.
     */
    static class Told<T> extends RewardCallback<T> {
        T result;
        Integer code;
        boolean done;

        @Override
        public void onSuccess(T result) { this.result = result; done = true; }

        @Override
        public void onError(int code, String msg) { this.code = code; done = true; }

        T get() throws InterruptedException {
            new Answer<Object>().await(() -> done);
            return result;
        }
    }

    @Test
    public void aUsersRewardSwitchIsShownToOthersWithNoRewardPaid() throws Exception {
        signIn(8);
        Map<String, String> body = new HashMap<String, String>();
        body.put("tipSwitch", "1");
        body.put("tipText", "Thanks for the coffee");
        Told<ApiResponse> set = new Told<ApiResponse>();
        // The settings go as a map of string values, yet the switch is expected back as the number
        // 1.
        RewardApi.getInstance().updateTipSetting(cookies(), body, set);
        set.get();

        signIn(7);
        Told<CanBeRewardResult> shown = new Told<CanBeRewardResult>();
        RewardApi.getInstance().checkCanBeRewarded(cookies(), 8, shown);
        assertEquals(1, shown.get().item.tipUser.tipSwitch);
        assertEquals("Thanks for the coffee", shown.get().item.tipUser.tipText);
        // No reward order exists, so the count is zero.
        assertEquals(0, shown.get().item.orderCount);
    }

    @Test
    public void thePhoneCheckRefusesACodeNotSent() throws Exception {
        signIn(7);
        Told<ApiResponse> sent = new Told<ApiResponse>();
        RewardApi.getInstance().sendVerifyCode(cookies(), "13800000000", sent);
        sent.get();
        Told<ApiResponse> wrong = new Told<ApiResponse>();
        RewardApi.getInstance().verifyTelCode(cookies(), "000000", wrong);
        wrong.get();
        // A code other than the one sent is refused with 400.
        assertEquals(Integer.valueOf(400), wrong.code);
        Told<ApiResponse> right = new Told<ApiResponse>();
        // The sent code is read from user 7's record on the server, under tipCode, so this attempt
        // uses exactly what was sent.
        RewardApi.getInstance().verifyTelCode(cookies(), Users.user(server, 7).get("tipCode").getAsString(), right);
        right.get();
        assertEquals(null, right.code);
    }
}
