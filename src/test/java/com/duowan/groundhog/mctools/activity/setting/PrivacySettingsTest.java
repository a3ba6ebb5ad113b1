/*
 * Stores msgUnknown 1 and msgBoard 1 on the AccountServer rule's first user, opens PrivacySettings
 * and waits until the private message tip reads the everyone string. The test picks the
 * followed-users radio in the dialog that the layout click opens and checks the tip at once. After
 * destroying the activity it polls the store until msgUnknown is 0, with msgBoard left at 1.
 */
package com.duowan.groundhog.mctools.activity.setting;

import static com.duowan.groundhog.mctools.activity.pay.AccountServer.waitMain;
import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.pay.AccountServer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Who may send private messages: the server's choice shown, changed to followed users only, sent back on leaving. */
@RunWith(RobolectricTestRunner.class)
public class PrivacySettingsTest {

    @Rule
    public AccountServer account = new AccountServer();

    @Test
    public void thePrivateMessageChoiceIsShownChangedAndSent() throws Exception {
        account.server.store.list("users").get(0).add("setting", JsonParser.parseString("{\"msgUnknown\":1,\"msgBoard\":1}"));
        ActivityController<PrivacySettings> screen = Robolectric.buildActivity(PrivacySettings.class).setup();
        PrivacySettings activity = screen.get();
        TextView tip = (TextView) activity.findViewById(R.id.private_message_tip);
        // The expected texts come from the app's own resources, so the checks hold whatever
        // language those strings are in.
        String everyone = activity.getString(R.string.everyone_txt);
        String followed = activity.getString(R.string.my_attend_txt);
        waitMain(() -> everyone.equals(tip.getText().toString()));
        assertEquals(everyone, tip.getText().toString());

        activity.findViewById(R.id.private_message_layout).performClick();
        // getLatestDialog returns the dialog the layout click just showed; picking the radio
        // updates the tip without waiting on the server.
        ShadowDialog.getLatestDialog().findViewById(R.id.radio_myattend).performClick();
        assertEquals(followed, tip.getText().toString());

        // The choice reaches the server only as the screen is left, which is why the store is
        // checked after destroy and not after the click.
        screen.pause().stop().destroy();
        waitMain(() -> account.server.store.list("users").get(0).getAsJsonObject("setting").get("msgUnknown").getAsInt() == 0);
        JsonObject set = account.server.store.list("users").get(0).getAsJsonObject("setting");
        assertEquals(0, set.get("msgUnknown").getAsInt());
        assertEquals(1, set.get("msgBoard").getAsInt());
    }
}
