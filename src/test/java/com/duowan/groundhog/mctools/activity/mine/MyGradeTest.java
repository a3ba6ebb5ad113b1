/*
 * Gives the signed-in user a grade score of 250 on the test server, opens MyGradeActivity for that
 * user, and checks the name, the score against the next grade's, and the seek bar's progress.
 */
package com.duowan.groundhog.mctools.activity.mine;

import static com.duowan.groundhog.mctools.activity.pay.AccountServer.waitMain;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.SeekBar;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.pay.AccountServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** My grade: the user's score against the next grade's, from the server. */
@RunWith(RobolectricTestRunner.class)
public class MyGradeTest {
    @Rule
    public AccountServer account = new AccountServer();

    @Test
    public void theScoreAndTheWayToTheNextGradeShow() throws Exception {
        account.server.store.first("users", o -> o.get("userId").getAsLong() == AccountServer.USER)
                .add("gradeScore", com.google.gson.JsonParser.parseString("{\"score\":250}"));
        MyGradeActivity activity = Robolectric.buildActivity(MyGradeActivity.class,
                new Intent().putExtra("userId", AccountServer.USER)).setup().get();
        final TextView name = activity.findViewById(R.id.username_tv);
        // The name fills in only once the server answers, so a non-empty name marks the load.
        waitMain(() -> name.getText().length() > 0);
        assertEquals("Steve", name.getText().toString());
        // The next grade's 300 is not seeded here; it comes from the grade rules the screen uses.
        assertEquals("250/300", ((TextView) activity.findViewById(R.id.upgrade_tv)).getText().toString());
        // 83 is 250 out of 300 as a whole percent: 250 * 100 / 300 = 83 with integer division.
        assertEquals(83, ((SeekBar) activity.findViewById(R.id.grade_seekbar)).getProgress());
    }
}
