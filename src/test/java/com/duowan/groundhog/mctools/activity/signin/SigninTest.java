package com.duowan.groundhog.mctools.activity.signin;

import static com.duowan.groundhog.mctools.activity.pay.AccountServer.waitMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.pay.AccountServer;
import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** The daily sign-in: opening the screen signs the day in at the server, once a day. */
@RunWith(RobolectricTestRunner.class)
public class SigninTest {
    @Rule
    public AccountServer s = new AccountServer();

    private static String today() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    private JsonObject todaysSign() {
        return s.server.store.first("signs", o -> o.get("userId").getAsLong() == AccountServer.USER
                && today().equals(o.get("day").getAsString()));
    }

    @Test
    public void openingTheScreenSignsTheDayIn() throws Exception {
        Robolectric.buildActivity(SigninActivity.class).setup();
        waitMain(() -> ShadowToast.getLatestToast() != null);
        assertNotNull("today is signed at the server", todaysSign());
        TextView msg = ShadowToast.getLatestToast().getView().findViewById(R.id.msg);
        assertEquals("签到成功", msg.getText().toString());
        assertEquals(1, s.server.store.where("signs", o -> true).size());
    }

    @Test
    public void aDayAlreadySignedIsNotSignedAgain() throws Exception {
        s.add("signs", "{\"userId\":42,\"day\":\"" + today() + "\",\"re\":0}");
        Robolectric.buildActivity(SigninActivity.class).setup();
        waitMain(() -> false);
        assertNull(ShadowToast.getLatestToast());
        assertEquals(1, s.server.store.where("signs", o -> true).size());
    }
}
