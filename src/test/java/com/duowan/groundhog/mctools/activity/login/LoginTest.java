/*
 * Signs in through LoginActivity by typing a name and password, tapping the button and then
 * handing the account SDK's answer in with UserBindYYTest.sdkAnswers. The test then waits for the
 * server sign-in to finish, and checks what MyApplication keeps and what the fake server's store
 * holds. A first sign-in goes on to LoginSettingActivity, where the chosen nickname reaches both
 * the app and the store. A cancelled account stays signed out on the login screen.
 */
package com.duowan.groundhog.mctools.activity.login;

import static com.duowan.groundhog.mctools.activity.pay.AccountServer.waitMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.pay.AccountServer;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Signing in (LoginActivity, where UiUtil.startLoginActivity sends the user): the account SDK
 * signs in to YY, LoginManager signs its ids in at the server and MyApplication keeps the user; a
 * new account then names itself on LoginSettingActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @Rule
    public AccountServer account = new AccountServer();

    /**
     * Signing out before each test makes isLoggedIn start false, whatever an earlier test left.
     */
    @Before
    public void signedOut() {
        MyApplication.getInstance().logout();
    }

    /** the account SDK tells every screen that watches it: a screen of an earlier test is closed */
    @After
    public void closeScreen() {
        screen.destroy();
    }

    /**
     * Set by signIn and destroyed after each test, so every test here must go through signIn.
     */
    private ActivityController<LoginActivity> screen;

    /**
     * The SDK answer is handed in only after the button click, so the screen has already started
     * its sign-in when the event arrives.
     */
    private LoginActivity signIn(String password, String answer) {
        screen = Robolectric.buildActivity(LoginActivity.class, new Intent().putExtra("tip", "").putExtra("from", "我")).setup();
        LoginActivity login = screen.get();
        ((EditText) login.findViewById(R.id.login_name)).setText("alex");
        ((EditText) login.findViewById(R.id.login_pw)).setText(password);
        login.findViewById(R.id.login_btn).performClick();
        UserBindYYTest.sdkAnswers(answer);
        return login;
    }

    @Test
    public void aNewAccountSignsInAndNamesItself() throws Exception {
        LoginActivity login = signIn("secret",
                "{\"event\":\"LoginEvent\",\"context\":\"c\",\"uiAction\":0,\"uid\":\"77\",\"yyid\":\"9001\",\"passport\":\"alex\"}");
        MyApplication app = MyApplication.getInstance();
        // Still signed out right after the SDK answer, because the server sign-in that follows
        // runs asynchronously.
        assertFalse(app.isLoggedIn());
        waitMain(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertTrue(app.isLoggedIn());
        // The server created this user on the first sign-in. It is found by the yyid 9001 from the
        // SDK answer.
        JsonObject user = account.server.store.first("users", o -> "9001".equals(o.has("yy") ? o.get("yy").getAsString() : null));
        assertEquals(user.get("userId").getAsLong(), app.getLoginUserId());
        assertEquals("yy", app.getLoginType());

        // a first sign-in (code 201) goes on to the settings screen, with the name the server holds
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(LoginSettingActivity.class.getName(), next.getComponent().getClassName());
        LoginSettingActivity setting = Robolectric.buildActivity(LoginSettingActivity.class, next).setup().get();
        EditText nick = setting.findViewById(R.id.nickname_edit);
        // The field starts with "9001", the same value as the yyid in the SDK answer.
        assertEquals("9001", nick.getText().toString());
        nick.setText("Alex2024");
        setting.findViewById(R.id.login_setting_complete).performClick();
        waitMain(setting::isFinishing);
        assertTrue(setting.isFinishing());
        assertEquals("Alex2024", app.getNickName());
        assertEquals("Alex2024", user.get("nickName").getAsString());
        Intent home = shadowOf(setting).getNextStartedActivity();
        // resolveActivity checks that the manifest routes the loginsuc action to the home screen.
        assertEquals("com.duowan.groundhog.mctools.loginsuc", home.getAction());
        assertEquals("the home screen takes it", "com.duowan.groundhog.mctools.activity.MainActivity",
                setting.getPackageManager().resolveActivity(home, 0).activityInfo.name);
    }

    @Test
    public void aCancelledAccountIsNotSignedIn() throws Exception {
        // The stored user's userName "77" matches the uid in the SDK answer, and cancelled is 1.
        account.add("users", "{\"userId\":50,\"userName\":\"77\",\"nickName\":\"Old\",\"cancelled\":1}");
        LoginActivity login = signIn("secret",
                "{\"event\":\"LoginEvent\",\"context\":\"c\",\"uiAction\":0,\"uid\":\"77\",\"yyid\":\"9001\",\"passport\":\"alex\"}");
        // The button becoming clickable again shows that the server's answer was handled.
        waitMain(() -> login.findViewById(R.id.login_btn).isClickable());
        assertTrue("the answer came", login.findViewById(R.id.login_btn).isClickable());
        assertFalse(MyApplication.getInstance().isLoggedIn());
        assertFalse(login.isFinishing());
    }
}
