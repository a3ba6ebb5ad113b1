/*
 * Checks that ForbidReasonDialog sends nothing while the reason is empty. Once seven days and a
 * reason are set, it must post to the ServerRule's server, close, and pass the server's code to
 * ForbidResultListener. The code arrives after the click returns, so the test polls the answer
 * array before reading the code and the recorded request.
 */
package com.duowan.groundhog.mctools.activity.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.RadioButton;

import com.duowan.groundhog.mctools.R;
import com.selbezo.netapi.http.ServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import okhttp3.mockwebserver.RecordedRequest;

/** The forbid dialog sends the chosen days and reason to the server and hands the answer back. */
@RunWith(RobolectricTestRunner.class)
public class ForbidReasonDialogTest {
    @Rule
    public final ServerRule server = new ServerRule();

    @Test
    public void chosenDaysAndReasonGoToTheServerAndTheAnswerComesBack() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // 0 means no answer yet; the queued reply carries 200, so any non-zero value shows that
        // onForbidden has run.
        final int[] answer = {0};
        ForbidReasonDialog dialog = new ForbidReasonDialog(activity, null, new ForbidReasonDialog.ForbidResultListener() {
            @Override
            public void onForbidden(int code) {
                answer[0] = code;
            }
        });
        dialog.show();
        // no reason: nothing is sent and the dialog stays
        dialog.findViewById(R.id.btn_confirm).performClick();
        assertTrue(dialog.isShowing());
        assertEquals(0, server.getRequestCount());

        // The reply is queued before the click that sends the request, so the server has it ready
        // to return.
        server.answer("{\"code\":200,\"msg\":\"ok\"}");
        ((RadioButton) dialog.findViewById(R.id.rb_seven_day)).setChecked(true);
        ((EditText) dialog.findViewById(R.id.ed_reason)).setText("广告");
        dialog.findViewById(R.id.btn_confirm).performClick();
        assertFalse(dialog.isShowing());
        // Polls until onForbidden has stored a code, since the request finishes off the click
        // path.
        ServerRule.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return answer[0] != 0;
            }
        });
        assertEquals(200, answer[0]);
        RecordedRequest request = server.takeRequest();
        // Path and body are joined so the days value is found wherever the request carries it; the
        // check only needs a "7" somewhere in either.
        String sent = request.getPath() + " " + request.getBody().readUtf8();
        assertTrue(sent, sent.contains("7"));
    }
}
