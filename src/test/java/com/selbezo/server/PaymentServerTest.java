/*
 * Drives the payment SDK against a LocalServer started here directly instead of through
 * ServerTestBase, with one Web channel stored before the SDK is pointed at the server's /kpay
 * path. The test first lists channels and then pays. Paying makes the SDK start PayWebViewActivity
 * with a page URL; the page is fetched from the server to check its content, and the activity's
 * web view is made to follow the success link. Every outcome the SDK reports lands in the shared
 * results list, which the last assertion compares whole.
 */
package com.selbezo.server;

import static com.duowan.groundhog.mctools.activity.pay.AccountServer.findWebView;
import static com.duowan.groundhog.mctools.activity.pay.AccountServer.waitMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.belnevik.sdk.kpay.KPaySDK;
import com.belnevik.sdk.kpay.activity.PayWebViewActivity;
import com.belnevik.sdk.kpay.entity.CardPayChannel;
import com.belnevik.sdk.kpay.entity.PayChannel;
import com.belnevik.sdk.kpay.entity.PayParam;
import com.belnevik.sdk.kpay.listener.GetPayChannelListListener;
import com.belnevik.sdk.kpay.listener.PayResultListener;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Billing: the payment SDK's service answered by the server replacement; the stored channels are offered and an order stays unpaid. */
@RunWith(RobolectricTestRunner.class)
public class PaymentServerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private LocalServer server;
    /**
     * Both the pay result listener and the channel error listener append here. A channel failure
     * therefore also ends the first wait, after which offered.get(0) fails.
     */
    private final List<String> results = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server pick a free port. The channel goes into the payChannels table
        // before any SDK call reads it.
        server = LocalServer.start(0, null, tmp.newFolder());
        server.store.add("payChannels", JsonParser.parseString("{\"id\":11,\"title\":\"Web\",\"type\":2,\"channelType\":\"Web\"}").getAsJsonObject());
        KPaySDK.initialize("1");
        // Set after initialize so that the SDK's requests go to the local server.
        KPaySDK.getGlobalConfig().setServerUrl(server.base() + "/kpay");
        KPaySDK.getApi().setPayResultListener(new PayResultListener() {
            public void onSuccess(String orderId) { results.add("success " + orderId); }
            public void onCancel(String orderId) { results.add("cancel " + orderId); }
            public void onPending(String orderId) { results.add("pending " + orderId); }
            public void onError(String orderId, int code, String msg) { results.add("error " + orderId + " " + code); }
        });
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void theStoredChannelsAreOfferedAndAnOrderPaidOnThePageStaysUnpaid() throws Exception {
        final List<PayChannel> offered = new ArrayList<PayChannel>();
        KPaySDK.getApi().setPayChannelListListener(new GetPayChannelListListener() {
            public void onSuccess(List<PayChannel> channels, List<CardPayChannel> cards) { offered.addAll(channels); }
            public void onError(int code, String msg) { results.add("channels " + code); }
        });
        KPaySDK.getApi().getPayChannelList("order-1");
        // The wait ends when channels arrive or an error is recorded; offered.get(0) then needs
        // the first case.
        waitMain(() -> !offered.isEmpty() || !results.isEmpty());
        assertEquals("Web", offered.get(0).getTitle());

        PayParam p = new PayParam();
        p.setOrderId("order-1");
        p.setAmount(6f);
        p.setChannelId(11);
        p.setChannelType(2);
        p.setProductName("vip");
        p.setAppId("1");
        // pay needs a host activity. Robolectric records what it starts instead of launching it,
        // and the one-element array lets the lambda hand the peeked intent out.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        KPaySDK.getApi().pay(host, p);
        final Intent[] started = new Intent[1];
        waitMain(() -> (started[0] = shadowOf(host).peekNextStartedActivity()) != null);
        assertNotNull(started[0]);
        assertEquals(PayWebViewActivity.class.getName(), started[0].getComponent().getClassName());
        String page;
        // The page is read over plain HTTP from the "URL" extra, and the assertion prints the
        // whole page on failure.
        try (InputStream in = new URL(started[0].getStringExtra("URL")).openStream()) {
            page = new String(LocalServer.readAll(in), "UTF-8");
        }
        assertTrue(page, page.contains("order-1") && page.contains("kpay://pay/success"));

        PayWebViewActivity pay = Robolectric.buildActivity(PayWebViewActivity.class, started[0]).setup().get();
        android.webkit.WebView web = findWebView(pay.getWindow().getDecorView());
        // Stands in for the page following its success link, as the web view client would receive
        // it.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "kpay://pay/success");
        waitMain(() -> !results.isEmpty());
        // Exactly one outcome is expected: an error for order-1 with code 7, and no success
        // despite the page's success link.
        assertEquals(Collections.singletonList("error order-1 7"), results);
    }
}
