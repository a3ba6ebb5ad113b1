/*
 * Adds four sign rows for user 42, one for each of the last four days ending today, and one lucky
 * prize to the AccountServer rule, then opens SigninActivity. The test waits for the roll button
 * and checks that the week's count reads four days. It rolls once to win the prize and again to be
 * refused, checking through the store that only one draw was recorded.
 */
package com.duowan.groundhog.mctools.activity.signin;

import static com.duowan.groundhog.mctools.activity.pay.AccountServer.waitMain;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.pay.AccountServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Locale;

/** The lucky roll: the sign-in screen's first page counts the week's sign-ins; enough of them let the user roll once. */
@RunWith(RobolectricTestRunner.class)
public class LuckyRollTest {
    @Rule
    public AccountServer account = new AccountServer();

    /**
     * Reads the msg view of the latest toast's custom view, or returns null when no toast has been
     * shown; ShadowToast.reset below brings it back to null before the second roll.
     */
    private static String msg() {
        return ShadowToast.getLatestToast() == null ? null
                : ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.msg)).getText().toString();
    }

    @Test
    public void fourDaysSignedGiveOneRoll() throws Exception {
        for (int d = 0; d < 4; d++) {
            // d runs from 0 to 3 days back, each formatted as a yyyy-MM-dd date from the current
            // time, so the four rows cover today and the three days before.
            account.add("signs", "{\"userId\":42,\"re\":0,\"day\":\"" + new SimpleDateFormat("yyyy-MM-dd", Locale.US)
                    .format(System.currentTimeMillis() - d * 86400000L) + "\"}");
        }
        account.add("luckyPrizes", "{\"name\":\"钻石x10\"}");
        SigninActivity a = Robolectric.buildActivity(SigninActivity.class).setup().get();
        View roll = a.findViewById(R.id.luckroll_btn);
        TextView week = a.findViewById(R.id.sign_num_week);
        // The roll button appears only once the sign-ins have loaded, so its visibility shows that
        // the week's count is ready.
        waitMain(() -> roll.getVisibility() == View.VISIBLE);
        assertEquals("本周签到4天", week.getText().toString());

        roll.performClick();
        waitMain(() -> msg() != null);
        assertEquals("恭喜获得钻石x10", msg());
        assertEquals(1, account.server.store.where("luckyDraws", o -> o.get("userId").getAsLong() == 42).size());
        // Clears the toast so that the wait below sees the second roll's message, not the first.
        ShadowToast.reset();
        roll.performClick();
        waitMain(() -> msg() != null);
        assertEquals("本周已抽过奖", msg());
        // Still one draw in total: the refused roll must not record a second.
        assertEquals(1, account.server.store.where("luckyDraws", o -> true).size());
    }
}
