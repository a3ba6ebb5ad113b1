/*
 * Tests the home screen's mine tab against AccountServer, a JUnit rule with a test server whose
 * store holds the signed-in user AccountServer.USER, Steve. Each test seeds the store, builds
 * MainActivity, and switches to the tab with mineTab. mineTab clicks the tab bar, then finds the
 * MineFragment's view among the activity's fragments. waitMain holds the test until a condition
 * holds. The tests cover the name, signature and follow counts, the unread dots, the signed-out
 * state and its sign-in entry, and the game-box entry, which depends on a server config file.
 */
package com.duowan.groundhog.mctools.activity.mine;

import static com.duowan.groundhog.mctools.activity.pay.AccountServer.waitMain;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.MainActivity;
import com.duowan.groundhog.mctools.activity.login.LoginActivity;
import com.duowan.groundhog.mctools.activity.pay.AccountServer;
import com.melvator.boxgamenative.MainWebActivity;
import com.selbezo.core.channel.SettingsStore;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The "mine" tab of the home screen: the signed-in user with their counts and unread messages, or the way to sign in. */
@RunWith(RobolectricTestRunner.class)
public class MineFragmentTest {
    /**
     * The rule supplies the test server, reached through account.server.store and account.add.
     */
    @Rule
    public AccountServer account = new AccountServer();

    /** The home screen with its last tab open (the tab bar's "mine"). */
    private static View mineTab(MainActivity main) throws InterruptedException {
        // Waits for the attention count view to exist before clicking the tab.
        waitMain(() -> main.findViewById(R.id.my_attention_count) != null);
        main.findViewById(R.id.mine_layout).performClick();
        // A one-element array lets the lambda hand back the view it finds, because a lambda can
        // capture only effectively final locals.
        final View[] tab = new View[1];
        waitMain(() -> {
            for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                // A MineFragment counts only once its view exists, since a fragment can be
                // attached before its view is created.
                if (f instanceof MineFragment && f.getView() != null) tab[0] = f.getView();
            }
            return tab[0] != null;
        });
        return tab[0];
    }

    @Test
    public void theSignedInUserAndTheirCountsShow() throws Exception {
        // Gives the signed-in user an avatar path on the server.
        account.server.store.first("users", o -> o.get("userId").getAsLong() == AccountServer.USER).addProperty("avatarUrl", "/files/steve.png");
        account.add("users", "{\"userId\":7,\"nickName\":\"Alex\"}");
        // Here 42 is the signed-in user; one follow each way with user 7 gives one attention and
        // one fan.
        account.add("follows", "{\"userId\":42,\"targetId\":7}");
        account.add("follows", "{\"userId\":7,\"targetId\":42}");
        // The signature is set on the application itself, and the tab shows it as it is.
        MyApplication.getInstance().setSignature("builds castles");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View tab = mineTab(main);
        TextView fans = tab.findViewById(R.id.my_fan_count);
        // Waits for the fan count to arrive from the server before reading the other values.
        waitMain(() -> "1".equals(fans.getText().toString()));
        assertEquals("Steve", ((TextView) tab.findViewById(R.id.name)).getText().toString());
        assertEquals("builds castles", ((TextView) tab.findViewById(R.id.user_signature)).getText().toString());
        assertEquals("1", ((TextView) tab.findViewById(R.id.my_attention_count)).getText().toString());
        assertEquals("1", ((TextView) tab.findViewById(R.id.my_fan_count)).getText().toString());
        assertEquals(View.VISIBLE, tab.findViewById(R.id.my_attention_layout).getVisibility());
    }

    @Test
    public void anUnreadMessageLightsTheMineTabsDot() throws Exception {
        // Steve has no avatar yet: the main screen's check of the signed-in user takes the server's "" for it
        account.add("users", "{\"userId\":7,\"nickName\":\"Alex\"}");
        // Alex's private message to Steve, with read 0, is the unread message that should light
        // both dots.
        account.add("messages", "{\"kind\":\"private\",\"fromUserId\":7,\"toUserId\":42,\"content\":\"Hi Steve\",\"read\":0}");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View dot = main.findViewById(R.id.mine_tip);
        // The dot starts hidden, so turning visible later comes from the unread check.
        assertEquals(View.GONE, dot.getVisibility());
        View tab = mineTab(main);
        waitMain(() -> dot.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, dot.getVisibility());
        // The same unread state also shows the message tip inside the tab.
        assertEquals(View.VISIBLE, tab.findViewById(R.id.message_tip).getVisibility());
    }

    @Test
    public void signedOutItOffersTheSignIn() throws Exception {
        // Signing out before the home screen is built leaves the tab in its signed-out state.
        MyApplication.getInstance().logout();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View tab = mineTab(main);
        // The name field shows the app's not-signed-in text.
        assertEquals("未登录", ((TextView) tab.findViewById(R.id.name)).getText().toString());
        assertEquals(View.GONE, tab.findViewById(R.id.my_attention_layout).getVisibility());
        // Drains any activities the home screen started by itself, so the next Intent read is the
        // one from the click.
        while (shadowOf(main).getNextStartedActivity() != null) { }
        tab.findViewById(R.id.login_layout).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void theGameBoxEntryShowsForTheChannelsTheServerNamesAndOpensTheBox() throws Exception {
        // the server's config file; the app's start tasks fetch it after its start
        account.server.store.first("users", o -> o.get("userId").getAsLong() == AccountServer.USER).addProperty("avatarUrl", "");
        // The config file's content, official:1, gives the channels the game-box entry shows for.
        account.add("configFiles", "{\"name\":\"naikuai_option_key_new\",\"content\":\"official:1\"}");
        // Idling the main looper by five seconds lets the start tasks run and fetch the file.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        // The home screen is built only after the fetched value is in default SharedPreferences
        // under the option key.
        waitMain(() -> PreferenceManager.getDefaultSharedPreferences(MyApplication.getInstance()).contains(SettingsStore.naikuaiOptionKey));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View box = mineTab(main).findViewById(R.id.mine_xgame_layout);
        assertEquals(View.VISIBLE, box.getVisibility());
        // Drains earlier started activities so the box click's Intent is the next one.
        while (shadowOf(main).getNextStartedActivity() != null) { }
        box.performClick();
        assertEquals(MainWebActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
