/*
 * Uses the AccountServer rule's faq rows as the help centre's question groups. The first test
 * clicks Feedback's questions row, takes the intent Robolectric recorded and builds
 * HelperCenterActivity from it. It then waits until one fragment per group is attached and checks
 * the groups' titles in order and the saved helpConfig.txt. The second test recreates the help
 * centre after it has loaded and checks that the fragment count stays at two.
 */
package com.duowan.groundhog.mctools.activity.setting;

import static com.duowan.groundhog.mctools.activity.pay.AccountServer.waitMain;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.pay.AccountServer;
import com.selbezo.server.ServerTestBase;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/** Feedback's questions row opens the help centre, which lists the server's question groups (and keeps them for offline use). */
@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {

    @Rule
    public AccountServer account = new AccountServer();

    @Test
    public void theQuestionsOpenTheHelpCentreWithTheServersGroups() throws Exception {
        // Two groups, one with a question and one empty; each becomes one fragment, so the wait
        // below is for exactly two.
        account.add("faq", "{\"title\":\"账号问题\",\"subItems\":[{\"title\":\"忘记密码\",\"linkUrl\":\"http://127.0.0.1/help/1.html\"}]}");
        account.add("faq", "{\"title\":\"游戏问题\",\"subItems\":[]}");
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        feedback.findViewById(R.id.qaly).performClick();
        // Under Robolectric the click only records the intent, so the help centre is built by hand
        // from it below.
        Intent help = shadowOf(feedback).getNextStartedActivity();
        assertEquals(HelperCenterActivity.class.getName(), help.getComponent().getClassName());

        HelperCenterActivity centre = Robolectric.buildActivity(HelperCenterActivity.class, help).setup().get();
        waitMain(() -> centre.getSupportFragmentManager().getFragments().size() == 2);
        List<Fragment> groups = centre.getSupportFragmentManager().getFragments();
        // The fragments are expected in the order the faq rows were added.
        assertEquals("账号问题", ((TextView) groups.get(0).getView().findViewById(R.id.type_name)).getText().toString());
        assertEquals("游戏问题", ((TextView) groups.get(1).getView().findViewById(R.id.type_name)).getText().toString());
        // A non-empty helpConfig.txt in the files directory shows that the server's answer was
        // written down.
        assertEquals(true, new java.io.File(centre.getFilesDir(), "helpConfig.txt").length() > 0);
    }

    /** Recreated (a rotation), the help centre keeps one row for each of the server's groups. */
    @Test
    public void theHelpCentreRecreatedListsEachGroupOnce() throws Exception {
        account.add("faq", "{\"title\":\"账号问题\",\"subItems\":[]}");
        account.add("faq", "{\"title\":\"游戏问题\",\"subItems\":[]}");
        ActivityController<HelperCenterActivity> centre = Robolectric.buildActivity(HelperCenterActivity.class).setup();
        waitMain(() -> centre.get().getSupportFragmentManager().getFragments().size() == 2);
        // The count must stay 2 after recreation, not grow to 4 by adding the groups again beside
        // the restored ones.
        centre.recreate();
        ServerTestBase.settle();
        assertEquals(2, centre.get().getSupportFragmentManager().getFragments().size());
    }
}
