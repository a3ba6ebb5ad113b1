/*
 * Seeds the account server with a user and two tip amounts, shows a RewardDialog of type 400 for
 * that user, and waits for the amounts and the Web channel to appear. Choosing the second amount
 * and tapping reward must open PayWebViewActivity and create a kpay order of 5. A success URL sent
 * to the payment page's WebViewClient still ends in a failure toast, and the thanks panel stays
 * hidden, since the server leaves the order unpaid.
 */
package com.duowan.groundhog.mctools.activity.reward;

import static com.duowan.groundhog.mctools.activity.pay.AccountServer.waitMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.belnevik.sdk.kpay.activity.PayWebViewActivity;
import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.pay.AccountServer;
import com.google.gson.JsonObject;
import com.selbezo.model.entity.loginentity.UserInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Rewarding a user from their home page (RewardDialog, type 400): the amounts the server offers,
 * a payment through the payment service, which leaves it unpaid: no thanks are shown.
 */
@RunWith(RobolectricTestRunner.class)
public class RewardDialogTest {
    @Rule
    public AccountServer account = new AccountServer();

    @Test
    public void aRewardGoesToThePaymentServiceAndStaysUnpaid() throws Exception {
        account.add("users", "{\"userId\":7,\"nickName\":\"Alex\"}");
        account.add("tipTags", "{\"tipText\":\"1盒币\",\"tipMoney\":1,\"tags\":[{\"tagId\":5,\"name\":\"赞\"}]}");
        account.add("tipTags", "{\"tipText\":\"5盒币\",\"tipMoney\":5,\"tags\":[]}");
        // A bare Activity hosts the dialog, and its shadow records the start of the payment page.
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        UserInfo alex = new UserInfo();
        alex.userId = 7;
        alex.nickName = "Alex";
        final RewardDialog dialog = new RewardDialog(home, R.style.reward_dialog, alex, 400, 7, null, null);
        dialog.show();
        final TextView second = dialog.findViewById(R.id.reward_money_txt2);
        final TextView channel = dialog.findViewById(R.id.choosed_channel_btn);
        // The amounts and the channel both load asynchronously, so the wait covers both before the
        // assertions.
        waitMain(() -> "5盒币".equals(second.getText().toString()) && "Web".equals(channel.getText().toString()));
        assertEquals("1盒币", ((TextView) dialog.findViewById(R.id.reward_money_txt1)).getText().toString());
        assertEquals("5盒币", second.getText().toString());
        assertEquals("Web", channel.getText().toString());

        dialog.findViewById(R.id.reward_money_layout_2).performClick();
        dialog.findViewById(R.id.reward_btn).performClick();
        final Intent[] page = new Intent[1];
        // peekNextStartedActivity reads the next intent without removing it; the one-element array
        // holds the value that the lambda sets.
        waitMain(() -> (page[0] = shadowOf(home).peekNextStartedActivity()) != null);
        assertNotNull("the payment page opens", page[0]);
        assertEquals(PayWebViewActivity.class.getName(), page[0].getComponent().getClassName());
        JsonObject order = account.server.store.first("orders", o -> "kpay".equals(o.get("kind").getAsString()));
        // The amount may come back as 5, 5.0 or 5.00; the regex strips a trailing point and zeros,
        // so all three compare as 5.
        assertEquals("5", order.get("amount").getAsString().replaceAll("\\.0+$", ""));

        PayWebViewActivity pay = Robolectric.buildActivity(PayWebViewActivity.class, page[0]).setup().get();
        WebView web = AccountServer.findWebView(pay.getWindow().getDecorView());
        // Calling the WebViewClient directly acts as the payment page reaching the kpay success
        // URL, without loading any page.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "kpay://pay/success");
        waitMain(() -> ShadowToast.getTextOfLatestToast() != null);
        // String.valueOf turns a null toast into "null" instead of throwing, and puts the text
        // into the failure message.
        assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()), String.valueOf(ShadowToast.getTextOfLatestToast()).contains("失败"));
        assertEquals("no thanks for an unpaid reward", View.GONE, dialog.findViewById(R.id.reward_success_layout).getVisibility());
    }
}
