/*
 * Takes a user with no membership from a bare host activity into the membership centre, on to the
 * purchase screen, and through the payment web page, then checks that no membership results. Each
 * step takes the Intent the previous activity recorded as started and passes it to
 * Robolectric.buildActivity, so the screens run in order without a real task stack. The
 * AccountServer rule seeds the server's stores beforehand, and the test reads them back to find
 * the order that was created. waitMain holds the test until each asynchronous load has produced
 * the state that the next step needs.
 */
package com.duowan.groundhog.mctools.activity.vip;

import static com.duowan.groundhog.mctools.activity.pay.AccountServer.waitMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import com.belnevik.sdk.kpay.activity.PayWebViewActivity;
import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.pay.AccountServer;
import com.google.gson.JsonObject;
import com.selbezo.app.util.UiUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The membership centre of a user who never paid (the "not paid" screen), joining from it, and
 * paying: the payment service leaves the order unpaid, so no membership comes of it.
 */
@RunWith(RobolectricTestRunner.class)
public class VipPayTest {
    /**
     * The rule supplies the account server that this test seeds with add and later inspects
     * through server.store.
     */
    @Rule
    public AccountServer account = new AccountServer();

    /**
     * Reads the summary TextView inside the balance channel bar. The bar is dereferenced without a
     * check, so callers that may run before layout test the bar for null first, as the first wait
     * does.
     */
    private static String summary(VipPayActivity pay) {
        return ((TextView) pay.findViewById(R.id.hebi_channel_bar).findViewById(R.id.text_summary)).getText().toString();
    }

    @Test
    public void joiningIsOfferedAndAnUnpaidOrderMakesNoMember() throws Exception {
        // A single membership product is seeded, so the product grid later holds exactly one
        // entry.
        account.add("vipProducts", "{\"id\":3,\"name\":\"一个月\",\"title\":\"一个月\",\"hebi\":1000}");
        Activity mine = Robolectric.buildActivity(Activity.class).setup().get();
        // openVipCenter only records a started Intent on the host activity, which
        // getNextStartedActivity then pops. No member info is set here, and the centre chosen is
        // the not-paid screen.
        UiUtil.openVipCenter(mine, 2);
        Intent centre = shadowOf(mine).getNextStartedActivity();
        assertEquals(VipStateNoPayActivity.class.getName(), centre.getComponent().getClassName());
        VipStateNoPayActivity noPay = Robolectric.buildActivity(VipStateNoPayActivity.class, centre).setup().get();
        noPay.findViewById(R.id.join_vip).performClick();
        Intent join = shadowOf(noPay).getNextStartedActivity();
        assertEquals(VipPayActivity.class.getName(), join.getComponent().getClassName());
        // Because the default is true, a missing extra would make this assertion fail. It
        // therefore checks that joining sends the keep flag explicitly as false.
        assertFalse(join.getBooleanExtra("EXTRA_BOOL_KEEP_VIP", true));

        final VipPayActivity pay = Robolectric.buildActivity(VipPayActivity.class, join).setup().get();
        // The bar and its balance summary appear asynchronously. The null check comes first
        // because summary would throw on a missing bar.
        waitMain(() -> pay.findViewById(R.id.hebi_channel_bar) != null && summary(pay).startsWith("账户余额"));
        waitMain(() -> ((GridView) pay.findViewById(R.id.grid_products)).getAdapter().getCount() > 0);
        // The grid count must equal the one seeded product.
        assertEquals(1, ((GridView) pay.findViewById(R.id.grid_products)).getAdapter().getCount());
        // the balance (none) can't pay it: the first channel of the payment service is chosen
        pay.findViewById(R.id.hebi_channel_bar).performClick();
        // With a zero balance the pay button stays disabled. The summary text is passed as the
        // assertion message, so a failure shows what was actually displayed.
        assertFalse(pay.findViewById(R.id.btn_pay).isEnabled());
        assertTrue(summary(pay), summary(pay).contains("余额不足"));
        GridView channels = pay.findViewById(R.id.list_channels);
        // the payment service's channel, laid out on screen
        waitMain(() -> channels.getChildCount() > 0);
        assertEquals("Web", ((TextView) channels.getChildAt(0).findViewById(R.id.text_channel)).getText().toString());
        // performItemClick with a null view and an id of 0 selects the first channel by position
        // alone.
        channels.performItemClick(null, 0, 0);
        pay.findViewById(R.id.btn_pay).performClick();

        // The lambda can only capture effectively final locals, so it stores the Intent in a
        // one-element array. peekNextStartedActivity leaves the Intent queued for the drain loop
        // below.
        final Intent[] page = new Intent[1];
        waitMain(() -> (page[0] = shadowOf(pay).peekNextStartedActivity()) != null);
        assertNotNull("the payment page opens", page[0]);
        assertEquals(PayWebViewActivity.class.getName(), page[0].getComponent().getClassName());
        // The order of kind kpay must already be in the server store, which shows the pay click
        // reached the server before the page opened.
        JsonObject order = account.server.store.first("orders", o -> "kpay".equals(o.get("kind").getAsString()));
        assertNotNull(order);
        PayWebViewActivity web = Robolectric.buildActivity(PayWebViewActivity.class, page[0]).setup().get();
        WebView view = AccountServer.findWebView(web.getWindow().getDecorView());
        // Feeds the success callback URL straight to the page's WebViewClient, as if the page had
        // navigated there. The server still holds the order unpaid.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "kpay://pay/success");
        // the payment service answers unpaid; the order is checked at the server: no membership comes of it
        waitMain(() -> ShadowDialog.getLatestDialog() != null);
        // The test waits for a dialog to appear and then to close, so the server check has
        // finished before the started intents are drained.
        waitMain(() -> !ShadowDialog.getLatestDialog().isShowing());
        Intent next;
        // Drains every queued start from the pay screen. None may be the done screen, and intents
        // without a component are allowed.
        while ((next = shadowOf(pay).getNextStartedActivity()) != null) {
            assertFalse(next.getComponent() != null && VipPayDoneActivity.class.getName().equals(next.getComponent().getClassName()));
        }
        // The application singleton must still report no membership.
        assertFalse(MyApplication.getInstance().isVip());
    }
}
