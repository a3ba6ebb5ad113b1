/*
 * Opens VipBuyResourceActivity with the AccountServer rule supplying the account and payment
 * responses. The screen shows the title and price, then loads the balance and payment channels,
 * and confirm followed by pay starts PayWebViewActivity. The payment page is driven by handing its
 * WebViewClient the success URL directly. The test expects a toast containing 失败 and the purchase
 * screen left open. A second test covers the minimum charge.
 */
package com.duowan.groundhog.mctools.activity.vip;

import static com.duowan.groundhog.mctools.activity.pay.AccountServer.waitMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belnevik.sdk.kpay.activity.PayWebViewActivity;
import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.pay.AccountServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Unlocking a resource by charging: its price, the charge it needs, and a payment that the payment service leaves unpaid unlocks nothing. */
@RunWith(RobolectricTestRunner.class)
public class VipBuyResourceTest {
    @Rule
    public AccountServer account = new AccountServer();

    /**
     * Passes the title, the price as EXTRA_INT_BI_TO_PAY, the object id 5 as a long and the object
     * type 100.
     */
    private VipBuyResourceActivity start(int price) {
        Intent intent = new Intent().putExtra("EXTRA_STRING_OBJECT_TITLE_TO_BUY", "Castle")
                .putExtra("EXTRA_INT_BI_TO_PAY", price)
                .putExtra("EXTRA_INT_OBJECT_ID_TO_BUY", 5L)
                .putExtra("EXTRA_INT_OBJECT_TYPE_TO_BUY", 100);
        return Robolectric.buildActivity(VipBuyResourceActivity.class, intent).setup().get();
    }

    @Test
    public void thePriceAndChargeShowAndAnUnpaidChargeUnlocksNothing() throws Exception {
        final VipBuyResourceActivity activity = start(350);
        assertEquals("Castle", ((TextView) activity.findViewById(R.id.text_resource_title)).getText().toString());
        assertEquals("350", ((TextView) activity.findViewById(R.id.text_resource_money)).getText().toString());
        final TextView needed = activity.findViewById(R.id.text_bi_needed);
        final ListView channels = activity.findViewById(R.id.list_channels);
        // The needed amount and the single payment channel arrive after the screen opens, so both
        // are waited for on the main looper.
        waitMain(() -> needed.getText().length() > 0 && channels.getAdapter().getCount() == 1);
        assertEquals("0盒币", ((TextView) activity.findViewById(R.id.text_my_balance)).getText().toString());
        // Worked example: a balance of 0 and a price of 350 leave 350 to charge, at or above 100,
        // so the text carries no minimum note.
        assertEquals("350 ", needed.getText().toString());

        activity.findViewById(R.id.btn_confirm).performClick();
        // Confirm reveals the pay bar, whose pay button starts the payment page.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bar_pay).getVisibility());
        activity.findViewById(R.id.btn_pay).performClick();
        final Intent[] page = new Intent[1];
        // peekNextStartedActivity leaves the intent queued. The one-element array lets the lambda
        // hand the intent out.
        waitMain(() -> (page[0] = shadowOf(activity).peekNextStartedActivity()) != null);
        assertNotNull(page[0]);
        PayWebViewActivity pay = Robolectric.buildActivity(PayWebViewActivity.class, page[0]).setup().get();
        android.webkit.WebView web = AccountServer.findWebView(pay.getWindow().getDecorView());
        // Calls the page's WebViewClient with the success URL as if the page had navigated there.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "kpay://pay/success");
        waitMain(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().contains("失败"));
        assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()), String.valueOf(ShadowToast.getTextOfLatestToast()).contains("失败"));
        assertFalse("nothing unlocked: the screen stays", activity.isFinishing());
    }

    @Test
    public void aSmallShortfallStillChargesTheMinimum() throws Exception {
        final VipBuyResourceActivity activity = start(30);
        final TextView needed = activity.findViewById(R.id.text_bi_needed);
        waitMain(() -> needed.getText().length() > 0);
        // Worked example: a balance of 0 and a price of 30 leave 30, below 100, so 100 is shown
        // with the minimum note.
        assertEquals("100 （最低100盒币）", needed.getText().toString());
    }
}
