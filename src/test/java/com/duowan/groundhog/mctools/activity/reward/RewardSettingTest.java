package com.duowan.groundhog.mctools.activity.reward;

import static com.duowan.groundhog.mctools.activity.pay.AccountServer.waitMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.pay.AccountServer;
import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The reward settings: the switch kept at the server, and a text the givers see, set through its editor. */
@RunWith(RobolectricTestRunner.class)
public class RewardSettingTest {
    @Rule
    public AccountServer account = new AccountServer();

    @Test
    public void theSwitchAndTheThanksTextAreKeptAtTheServer() throws Exception {
        final JsonObject user = account.server.store.first("users", o -> o.get("userId").getAsLong() == AccountServer.USER);
        user.addProperty("tip_tipText", "Coins welcome");
        final RewardSettingActivity activity = Robolectric.buildActivity(RewardSettingActivity.class).setup().get();
        // the screen shows the settings the server keeps (the switch off) before the user taps
        final TextView tip = activity.findViewById(R.id.tip_txt);
        waitMain(() -> tip.getText().toString().equals("Coins welcome"));
        com.selbezo.app.widget.WiperSwitch rewardSwitch = activity.findViewById(R.id.reward_switch);
        // a tap on the switch turns it
        rewardSwitch.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        rewardSwitch.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        waitMain(() -> user.has("tip_tipSwitch"));
        assertEquals("1", user.get("tip_tipSwitch").getAsString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.reward_setting_view).getVisibility());

        activity.findViewById(R.id.thank_desc_layout).performClick();
        Dialog editor = ShadowDialog.getLatestDialog();
        assertEquals("设置感谢文案", ((TextView) editor.findViewById(R.id.title)).getText().toString());
        ((EditText) editor.findViewById(R.id.edit)).setText("谢谢你的投币\uD83D\uDE00");
        editor.findViewById(R.id.btn_confirm).performClick();
        waitMain(() -> user.has("tip_rewardText"));
        // the text goes out without the characters the server can't keep (the emoji)
        assertEquals("谢谢你的投币", user.get("tip_rewardText").getAsString());
        final TextView thanks = activity.findViewById(R.id.reward_txt);
        waitMain(() -> thanks.getText().length() > 0);
        assertEquals("谢谢你的投币", thanks.getText().toString());
        assertFalse(editor.isShowing());
    }
}
