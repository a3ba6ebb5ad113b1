/*
 * Fills the phone field on RegisterActivity, taps next, and then hands in the account SDK's events
 * in the order the screen expects: a register check, then an SMS send. A success on both shows a
 * toast and finishes the screen, passing the number to RegisterNextActivity. A malformed number is
 * refused locally with a toast, and a check answered with uiAction 1 shows the SDK's description
 * and keeps the user on the screen.
 */
package com.duowan.groundhog.mctools.activity.login;

import static com.duowan.groundhog.mctools.activity.login.UserBindYYTest.sdkAnswers;
import static com.duowan.groundhog.mctools.activity.pay.AccountServer.waitMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.duowan.groundhog.mctools.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Registering by phone through the account SDK (its engine is the host's; the test hands its
 * answers in): the number is checked, a code is sent, and the next step gets the number.
 */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    @Test
    public void aFreeNumberGetsItsCodeAndGoesToTheNextStep() throws Exception {
        final RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        EditText phone = activity.findViewById(R.id.phone_number);
        phone.setText("13800000000");
        activity.findViewById(R.id.register_next).performClick();

        // uiAction 0 marks each step as successful. The check's answer must come first, since the
        // code is only sent after the number is found free.
        sdkAnswers("{\"event\":\"CheckRegisterEvent\",\"context\":\"c\",\"uiAction\":0}");
        sdkAnswers("{\"event\":\"SendSmsEvent\",\"context\":\"s\",\"uiAction\":0}");
        waitMain(activity::isFinishing);
        assertEquals("验证码已发送", ShadowToast.getTextOfLatestToast());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(RegisterNextActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("13800000000", next.getStringExtra("phone"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theNumberIsFiguresOnlyElevenOfThemAndARegisteredOneIsRefused() throws Exception {
        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        EditText phone = activity.findViewById(R.id.phone_number);
        // Setting "138a" leaves "138", because the field drops characters that are not digits.
        phone.setText("138");
        phone.setText("138a");
        assertEquals("138", phone.getText().toString());

        // Ten digits are refused by the screen itself with a toast, before any SDK event is
        // needed.
        phone.setText("1380000000");
        activity.findViewById(R.id.register_next).performClick();
        assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());

        phone.setText("13800000000");
        activity.findViewById(R.id.register_next).performClick();
        // The toast shows the event's description text as given.
        sdkAnswers("{\"event\":\"CheckRegisterEvent\",\"context\":\"c\",\"uiAction\":1,\"description\":\"该手机号已注册\"}");
        waitMain(() -> "该手机号已注册".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("该手机号已注册", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }
}
