/*
 * Drives the attention tab's user list against a seeded account server. One test stores 21 users
 * and checks that exactly one page of 20 is listed after loading settles. The other opens the
 * screen offline, restores the network, taps retry and checks that the no-network panel is hidden
 * once users appear.
 */
package com.duowan.groundhog.mctools.activity.mine;

import static com.duowan.groundhog.mctools.activity.pay.AccountServer.waitMain;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.duowan.groundhog.mctools.R;

import com.duowan.groundhog.mctools.activity.pay.AccountServer;
import com.selbezo.server.ServerTestBase;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The user list of the attention tab: the users of a kind, a page at a time. */
@RunWith(RobolectricTestRunner.class)
public class UserMixtureSearchActivityTest {
    @Rule
    public AccountServer account = new AccountServer();

    @Test
    public void theFirstPageIsListedOnceWhenMorePagesFollow() throws Exception {
        // Twenty-one users (ids 101 to 121) is one more than the page of 20 asserted below, so a
        // second page exists on the server.
        for (int i = 1; i <= 21; i++) account.add("users", "{\"userId\":" + (100 + i) + ",\"nickName\":\"U" + i + "\"}");
        UserMixtureSearchActivity a = Robolectric.buildActivity(UserMixtureSearchActivity.class).setup().get();
        waitMain(() -> a.items.size() > 0);
        // Lets any further loads run before counting, so a first page appended twice would show as
        // 40 rather than 20.
        ServerTestBase.settle();
        assertEquals(20, a.items.size());
    }

    @Test
    public void theNoNetworkPanelGoesWhenTheRetryListsTheUsers() throws Exception {
        ConnectivityManager net = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = net.getActiveNetworkInfo();
        // Setting null active network info makes the screen open with no connection, which must
        // show the connect panel.
        shadowOf(net).setActiveNetworkInfo(null);
        UserMixtureSearchActivity a = Robolectric.buildActivity(UserMixtureSearchActivity.class).setup().get();
        assertEquals(View.VISIBLE, a.findViewById(R.id.connect).getVisibility());
        // The saved network info is restored before the retry click, so the retry's load can reach
        // the server.
        shadowOf(net).setActiveNetworkInfo(online);
        a.findViewById(R.id.btn_conect).performClick();
        waitMain(() -> a.items.size() > 0);
        assertEquals(View.GONE, a.findViewById(R.id.connect).getVisibility());
    }
}
