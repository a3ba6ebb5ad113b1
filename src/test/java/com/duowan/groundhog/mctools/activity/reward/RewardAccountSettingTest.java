/*
 * Drives the reward account form against AccountServer's stored user record. Empty fields and a
 * ten-digit phone number are refused with toasts. An eleven-digit number opens the code dialog and
 * makes the server store tipCode and tipTel, and the code is then typed one figure at a time, with
 * the account sent only once four figures are in. A second test compares live Timer- threads
 * before and after the dialog opens to find its resend countdown, and checks that those threads
 * end once the dialog closes.
 */
package com.duowan.groundhog.mctools.activity.reward;

import static com.duowan.groundhog.mctools.activity.pay.AccountServer.waitMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.pay.AccountServer;
import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.Set;

/** The account rewards are extracted to: the form's checks, the code sent to the phone, the four figures typed keep the account at the server. */
@RunWith(RobolectricTestRunner.class)
public class RewardAccountSettingTest {
    /**
     * The rule provides the server and its store; the tests read and change the current user's
     * JSON object in it directly.
     */
    @Rule
    public AccountServer account = new AccountServer();

    /**
     * setText is called once per character, each call replacing the text with that single
     * character, so anything reacting to text changes runs once per figure.
     */
    private static void type(Dialog dialog, String code) {
        EditText input = dialog.findViewById(R.id.edit).findViewById(R.id.edittext);
        for (char c : code.toCharArray()) {
            input.setText(String.valueOf(c));
        }
    }

    @Test
    public void theCodeSentToThePhoneKeepsTheAccount() throws Exception {
        final RewardAccountSettingActivity activity = Robolectric.buildActivity(RewardAccountSettingActivity.class).setup().get();
        // The returned object is the one the server changes, which is why later waits can watch it
        // for new keys.
        final JsonObject user = account.server.store.first("users", o -> o.get("userId").getAsLong() == AccountServer.USER);

        activity.findViewById(R.id.extract_request_btn).performClick();
        assertEquals("请填写完您的所有信息！", ShadowToast.getTextOfLatestToast());

        ((EditText) activity.findViewById(R.id.edit_name)).setText("张三");
        ((EditText) activity.findViewById(R.id.edit_account)).setText("steve@pay.example");
        ((EditText) activity.findViewById(R.id.edit_phone)).setText("1380000000");
        activity.findViewById(R.id.extract_request_btn).performClick();
        // 1380000000 has ten digits, and the form asks for eleven.
        assertEquals("请检查输入的手机号是否正确！！", ShadowToast.getTextOfLatestToast());

        ((EditText) activity.findViewById(R.id.edit_phone)).setText("13800000000");
        activity.findViewById(R.id.extract_request_btn).performClick();
        final Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        // Sending the code is asynchronous: the dialog is already open before the server has
        // stored tipCode.
        waitMain(() -> user.has("tipCode"));
        assertEquals("13800000000", user.get("tipTel").getAsString());

        // the server's code is what the user received
        user.addProperty("tipCode", "4321");
        type(dialog, "432");
        // This waits for a key that must not appear, so it only gives a wrong send after three
        // figures the time to happen; the next line checks that none did.
        waitMain(() -> user.has("tip_realName"));
        assertFalse("three figures send nothing", user.has("tip_realName"));
        type(dialog, "1");
        waitMain(() -> user.has("tip_realName"));
        assertEquals("张三", user.get("tip_realName").getAsString());
        assertEquals("steve@pay.example", user.get("tip_accountInfo").getAsString());
        // the form is loaded again: the phone is bound now, and changed only through its own link
        waitMain(() -> activity.findViewById(R.id.tel_modify).getVisibility() == View.VISIBLE);
        assertFalse(activity.findViewById(R.id.edit_phone).isEnabled());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tel_modify).getVisibility());
    }

    @Test
    public void closingTheCodeDialogStopsItsResendCountdown() throws Exception {
        final RewardAccountSettingActivity activity = Robolectric.buildActivity(RewardAccountSettingActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.edit_name)).setText("张三");
        ((EditText) activity.findViewById(R.id.edit_account)).setText("steve@pay.example");
        ((EditText) activity.findViewById(R.id.edit_phone)).setText("13800000000");
        // Timer threads already running before the click are left out, so only the dialog's
        // countdown is tracked.
        Set<Thread> before = timerThreads();
        activity.findViewById(R.id.extract_request_btn).performClick();
        final Dialog dialog = ShadowDialog.getLatestDialog();
        // The resend button is disabled while the countdown runs, which shows that it has started.
        waitMain(() -> !dialog.findViewById(R.id.send_again_btn).isEnabled());
        final Set<Thread> countdown = timerThreads();
        countdown.removeAll(before);
        assertFalse("the countdown runs", countdown.isEmpty());

        dialog.findViewById(R.id.close).performClick();
        // Polls until every countdown thread has ended; the assertion after it reports a thread
        // that is still alive.
        waitMain(() -> countdown.stream().noneMatch(Thread::isAlive));
        assertTrue("the countdown still ticks after the dialog closed", countdown.stream().noneMatch(Thread::isAlive));
    }

    /**
     * Finds live threads by the Timer- prefix that java.util.Timer gives its unnamed threads.
     */
    private static Set<Thread> timerThreads() {
        Set<Thread> timers = new HashSet<Thread>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("Timer-") && thread.isAlive()) {
                timers.add(thread);
            }
        }
        return timers;
    }
}
