/*
 * Opens the report screen for comment 42 against a ServerRule mock server. Choosing type 106,
 * entering a code and confirming must send one request to /comments/informComment with
 * informTypes=106 and commentId=42 in its body, and then finish the screen. Without a type or with
 * an empty code nothing is sent, and choosing a type unchecks the one chosen before.
 */
package com.duowan.groundhog.mctools.activity.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.duowan.groundhog.mctools.R;
import com.selbezo.netapi.http.ServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import okhttp3.mockwebserver.RecordedRequest;

/** The comment report screen sends the chosen type and the captcha through the network layer. */
@RunWith(RobolectricTestRunner.class)
public class UserReportActivityTest {
    @Rule
    public final ServerRule server = new ServerRule();

    private UserReportActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserReportActivity.class);
        // The id goes in under the key commmendId, spelled as the screen reads it, and is expected
        // back as commentId=42 in the request body.
        intent.putExtra("commmendId", 42L);
        return Robolectric.buildActivity(UserReportActivity.class, intent).setup().get();
    }

    @Test
    public void reportWithATypeAndTheCodeIsSentAndClosesTheScreen() throws Exception {
        final UserReportActivity activity = open();
        // The answer is queued before the click so the request gets a 200 reply, after which the
        // screen finishes.
        server.answer("{\"code\":200,\"msg\":\"ok\"}");
        activity.findViewById(R.id.report_type_106).performClick();
        assertTrue(((CheckBox) activity.findViewById(R.id.report_type_106).findViewById(R.id.checkbox)).isChecked());
        ((EditText) activity.findViewById(R.id.auth_edit)).setText("8k3d");
        activity.findViewById(R.id.yes).performClick();
        // Finishing only follows the server's answer, so it is polled.
        ServerRule.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        });
        // Taken after the finish, so the request has certainly been recorded.
        RecordedRequest request = server.takeRequest();
        String body = request.getBody().readUtf8();
        assertTrue(request.getPath(), request.getPath().contains("/comments/informComment"));
        assertTrue(body, body.contains("informTypes=106"));
        assertTrue(body, body.contains("commentId=42"));
    }

    @Test
    public void nothingIsSentWithoutATypeOrACode() {
        UserReportActivity activity = open();
        // First press: no type and no code.
        activity.findViewById(R.id.yes).performClick();
        activity.findViewById(R.id.report_type_105).performClick();
        ((EditText) activity.findViewById(R.id.auth_edit)).setText("");
        // Second press: a type but an empty code.
        activity.findViewById(R.id.yes).performClick();
        assertEquals(0, server.getRequestCount());
        assertFalse(activity.isFinishing());
        // one type at a time
        activity.findViewById(R.id.report_type_107).performClick();
        // Choosing 107 must clear 105, so only one type is ever checked.
        assertFalse(((CheckBox) activity.findViewById(R.id.report_type_105).findViewById(R.id.checkbox)).isChecked());
    }
}
