/*
 * Charges the wallet from the charge screen. The balance and the product grid load from the
 * server, paying creates an order of kind pay and opens the payment web page, and a success
 * callback still ends in a failure toast. The server store is read back to check the order's user
 * and amount. Every start recorded on the charge screen is then drained to confirm that the
 * charged screen never opens.
 */
package com.duowan.groundhog.mctools.activity.wallet;

import static com.duowan.groundhog.mctools.activity.pay.AccountServer.waitMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import com.belnevik.sdk.kpay.activity.PayWebViewActivity;
import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.pay.AccountServer;
import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Charging the wallet: the balance and products from the server; paying goes to the payment service, which leaves the order unpaid. */
@RunWith(RobolectricTestRunner.class)
public class MyWalletChargeTest {
    @Rule
    public AccountServer account = new AccountServer();

    @Test
    public void theBalanceAndProductsShowAndAPaidChargeStaysUnpaid() throws Exception {
        // Two products are seeded, worth 100 and 600; the first of them is the preselected one.
        account.add("products", "{\"id\":1,\"name\":\"100盒币\",\"hebi\":100}");
        account.add("products", "{\"id\":2,\"name\":\"600盒币\",\"hebi\":600}");
        final MyWalletChargeActivity activity = Robolectric.buildActivity(MyWalletChargeActivity.class).setup().get();
        final TextView balance = activity.findViewById(R.id.text_my_balance);
        final GridView products = activity.findViewById(R.id.grid_products);
        // Both the balance and the grid load asynchronously, so the test waits on the two together
        // before checking either.
        waitMain(() -> balance.getText().toString().contains("0 盒币") && products.getAdapter().getCount() == 2);
        assertEquals("我的余额：0 盒币", balance.getText().toString());
        assertEquals(2, products.getAdapter().getCount());
        // the first product worth the minimum is chosen
        assertEquals(0, products.getCheckedItemPosition());

        activity.findViewById(R.id.btn_pay).performClick();
        final Intent[] page = new Intent[1];
        // peekNextStartedActivity leaves the Intent queued, so the drain loop below still sees it.
        // The array lets the lambda hand the Intent out.
        waitMain(() -> (page[0] = shadowOf(activity).peekNextStartedActivity()) != null);
        assertNotNull("the payment page opens", page[0]);
        assertEquals(PayWebViewActivity.class.getName(), page[0].getComponent().getClassName());
        // Orders are matched on kind pay. The has check guards against stored orders without a
        // kind field, where get would return null and getAsString would throw.
        JsonObject order = account.server.store.first("orders", o -> o.has("kind") && "pay".equals(o.get("kind").getAsString()));
        assertNotNull("an order is asked of the server", order);
        assertEquals(AccountServer.USER, order.get("userId").getAsLong());
        // An amount of 100 matches the hebi value of the preselected first product.
        assertEquals(100, order.get("amount").getAsLong());

        // the payment service leaves the order unpaid: a failure, no "charged" screen
        PayWebViewActivity pay = Robolectric.buildActivity(PayWebViewActivity.class, page[0]).setup().get();
        WebView web = AccountServer.findWebView(pay.getWindow().getDecorView());
        // Feeds the success callback URL to the page's WebViewClient, as if the page had navigated
        // there.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "kpay://pay/success");
        waitMain(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().contains("支付失败"));
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("支付失败"));
        Intent next;
        // Drains every start queued on the charge screen. Intents without a component pass, and
        // none may be the charged screen.
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            assertTrue(next.getComponent() == null
                    || !MyWalletChargeDoneActivity.class.getName().equals(next.getComponent().getClassName()));
        }
        // The balance text must be unchanged after the failed payment.
        assertEquals("我的余额：0 盒币", balance.getText().toString());
    }
}
