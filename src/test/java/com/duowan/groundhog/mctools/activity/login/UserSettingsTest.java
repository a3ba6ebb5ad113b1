package com.duowan.groundhog.mctools.activity.login;

import static com.duowan.groundhog.mctools.activity.pay.AccountServer.waitMain;
import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.pay.AccountServer;
import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The signed-in user's settings: the profile shown, a new signature kept at the server, signing out. */
@RunWith(RobolectricTestRunner.class)
public class UserSettingsTest {
    @Rule
    public AccountServer account = new AccountServer();

    @Test
    public void aNewSignatureIsKeptAtTheServer() throws Exception {
        JsonObject user = account.server.store.first("users", o -> o.get("userId").getAsLong() == AccountServer.USER);
        user.addProperty("signature", "likes caves");
        final UserSettings settings = Robolectric.buildActivity(UserSettings.class).setup().get();
        assertEquals("Steve", ((TextView) settings.findViewById(R.id.user_setting_nickname)).getText().toString());
        // the screen shows the profile the server keeps before the user edits it
        final TextView signature = settings.findViewById(R.id.user_setting_signature);
        waitMain(() -> signature.getText().toString().equals("likes caves"));

        settings.findViewById(R.id.user_signature_layout).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.input_str)).setText("builds castles");
        dialog.findViewById(R.id.twice_confirm).performClick();
        waitMain(() -> signature.getText().toString().equals("builds castles"));
        assertEquals("builds castles", signature.getText().toString());
        assertEquals("builds castles", user.get("signature").getAsString());
        assertEquals("builds castles", MyApplication.getInstance().getSignature());
    }
}
