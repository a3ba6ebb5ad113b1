/*
 * Starts from UserAccountActivity, follows its bind tap to UserBindYYActivity, and drives that
 * screen's sign-in form. The account SDK's answer is then handed in through sdkAnswers, which
 * LoginTest and RegisterTest use too. A successful answer finishes the screen and stores the yyid
 * on the rule's user at the fake server, after which the account screen and MyApplication show it.
 * A refused answer re-enables the button and leaves the user unbound.
 */
package com.duowan.groundhog.mctools.activity.login;

import static com.duowan.groundhog.mctools.activity.pay.AccountServer.waitMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.pay.AccountServer;
import com.google.gson.JsonObject;
import com.yy.udbloginsdk.net.INetManager;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

/**
 * Binding a YY account, from the user's account screen: the account SDK signs in to YY (its
 * engine is the host's; the test hands its answer in), and the ids are bound at the server.
 */
@RunWith(RobolectricTestRunner.class)
public class UserBindYYTest {
    @Rule
    public AccountServer accountServer = new AccountServer();

    private ActivityController<UserBindYYActivity> screen;

    /** the account SDK tells every screen that watches it: a screen left open would bind a later test's sign-in */
    @After
    public void closeScreen() {
        screen.destroy();
    }

    /**
     * Pushes the JSON as a UI event of the SDK's default net manager, as if the SDK's network side
     * had answered, with the event name selecting the handler.
     */
    static void sdkAnswers(String json) {
        INetManager.getDefault().sendEventToUI(0, json.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void aYYSignInBindsItsAccountToTheUser() throws Exception {
        ActivityController<UserAccountActivity> account = Robolectric.buildActivity(UserAccountActivity.class).setup();
        // The account screen reads "未绑定" while the user has no bound account.
        assertEquals("未绑定", ((TextView) account.get().findViewById(R.id.yy_account)).getText().toString());
        account.get().findViewById(R.id.bind_yy_layout).performClick();
        Intent next = shadowOf(account.get()).getNextStartedActivity();
        assertEquals(UserBindYYActivity.class.getName(), next.getComponent().getClassName());

        screen = Robolectric.buildActivity(UserBindYYActivity.class, next).setup();
        final UserBindYYActivity bind = screen.get();
        bind.findViewById(R.id.login_btn).performClick();
        // An empty name is refused with a toast before anything is sent.
        assertEquals("请输入账号", ShadowToast.getTextOfLatestToast());
        ((EditText) bind.findViewById(R.id.login_name)).setText("steve");
        ((EditText) bind.findViewById(R.id.login_pw)).setText("secret");
        // taps closer than half a second apart are dropped
        ShadowSystemClock.advanceBy(Duration.ofMillis(600));
        bind.findViewById(R.id.login_btn).performClick();
        // The button is disabled as soon as the attempt starts, and stays so until the answer
        // comes.
        assertFalse("no second attempt while one runs", bind.findViewById(R.id.login_btn).isClickable());

        sdkAnswers("{\"event\":\"LoginEvent\",\"context\":\"c\",\"uiAction\":0,\"uid\":\"77\",\"yyid\":\"9001\",\"passport\":\"steve\"}");
        waitMain(bind::isFinishing);
        assertTrue(bind.isFinishing());
        // AccountServer.USER is the rule's signed-in user, whose store entry receives the bound
        // id.
        JsonObject user = accountServer.server.store.first("users", o -> o.get("userId").getAsLong() == AccountServer.USER);
        assertEquals("9001", user.get("yy").getAsString());

        // Pausing and resuming makes the account screen read the bound account again.
        account.pause().resume();
        assertEquals("9001", ((TextView) account.get().findViewById(R.id.yy_account)).getText().toString());
        assertEquals("9001", MyApplication.getInstance().getYyAccount());
    }

    @Test
    public void aRefusedYYSignInLetsTheUserTryAgain() throws Exception {
        screen = Robolectric.buildActivity(UserBindYYActivity.class).setup();
        UserBindYYActivity bind = screen.get();
        ((EditText) bind.findViewById(R.id.login_name)).setText("steve");
        ((EditText) bind.findViewById(R.id.login_pw)).setText("wrong");
        bind.findViewById(R.id.login_btn).performClick();
        // uiAction 3 is a refusal. The description is the SDK's message for the user.
        sdkAnswers("{\"event\":\"LoginEvent\",\"context\":\"c\",\"uiAction\":3,\"description\":\"密码错误\"}");
        waitMain(() -> bind.findViewById(R.id.login_btn).isClickable());
        assertTrue(bind.findViewById(R.id.login_btn).isClickable());
        assertFalse(bind.isFinishing());
        JsonObject user = accountServer.server.store.first("users", o -> o.get("userId").getAsLong() == AccountServer.USER);
        // A refused sign-in leaves no yy field on the stored user.
        assertFalse(user.has("yy"));
    }
}
