/*
 * Robolectric tests of the payment SDK against an in-process HttpServer on a free local port. The
 * server records each request's path and query and answers by path suffix: order/pay returns a
 * page URL on the same server, order/status returns code 0 with status 7, and anything else
 * returns a 404 body. setUp points the SDK at that server and turns every listener callback into a
 * string in results. Each test then calls pay() and polls the main looper until requests or
 * results appear.
 */
package com.belnevik.sdk.kpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.belnevik.sdk.kpay.activity.PayWebViewActivity;
import com.belnevik.sdk.kpay.activity.QQWalletCallbackActivity;
import com.belnevik.sdk.kpay.entity.PayParam;
import com.belnevik.sdk.kpay.listener.PayResultListener;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Payment: an order is made at the payment service (a stand-in here that answers unpaid), paid, polled and told. */
@RunWith(RobolectricTestRunner.class)
public class KPayTest {
    private HttpServer server;
    /**
     * Appended from the HttpServer's own threads, so it is a synchronized list.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and base is built from the port actually bound,
        // so no fixed port is assumed.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        final String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/kpay";
        server.createContext("/kpay", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Kept as path?query; a request without a query records the word null, because
            // getQuery returns null there.
            requests.add(path + "?" + exchange.getRequestURI().getQuery());
            String body = path.endsWith("/order/pay")
                    ? "{\"code\":0,\"url\":\"" + base + "/page\"}"
                    : path.endsWith("/order/status") ? "{\"code\":0,\"status\":7,\"msg\":\"unpaid\"}"
                    : "{\"code\":404,\"msg\":\"no such call\"}";
            byte[] b = body.getBytes("UTF-8");
            // The length is the UTF-8 byte count of the body, so the client reads exactly the
            // body.
            exchange.sendResponseHeaders(200, b.length);
            exchange.getResponseBody().write(b);
            exchange.close();
        });
        server.start();
        KPaySDK.initialize("1");
        KPaySDK.getGlobalConfig().setServerUrl(base);
        // E.g. onError("order-1", 7, msg) becomes "error order-1 7"; the message is dropped, so
        // tests compare only the order id and code.
        KPaySDK.getApi().setPayResultListener(new PayResultListener() {
            public void onSuccess(String orderId) { results.add("success " + orderId); }
            public void onCancel(String orderId) { results.add("cancel " + orderId); }
            public void onPending(String orderId) { results.add("pending " + orderId); }
            public void onError(String orderId, int code, String msg) { results.add("error " + orderId + " " + code); }
        });
    }

    @After
    public void tearDown() {
        // Stopped with no delay so the port is released before the next test.
        server.stop(0);
    }

    private void waitMain(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Up to 100 rounds 30 ms apart, about 3 s, idling the paused main looper each round so
        // posted work runs; on timeout it returns quietly and leaves the failure to the assert
        // that follows.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * An order of amount 6 for product vip under app id 1; channelId and channelType pick the
     * payment path each test exercises.
     */
    private static PayParam param(String orderId, int channelId, int channelType) {
        PayParam p = new PayParam();
        p.setOrderId(orderId);
        p.setAmount(6f);
        p.setChannelId(channelId);
        p.setChannelType(channelType);
        p.setProductName("vip");
        p.setAppId("1");
        return p;
    }

    @Test
    public void webPaymentIsPolledAndTheUnpaidResultTold() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        KPaySDK.getApi().pay(host, param("order-1", 11, 2));

        final Intent[] started = new Intent[1];
        // The assignment inside the lambda keeps the started intent for the asserts below.
        waitMain(() -> (started[0] = shadowOf(host).peekNextStartedActivity()) != null);
        assertNotNull(started[0]);
        assertEquals(PayWebViewActivity.class.getName(), started[0].getComponent().getClassName());
        assertTrue(started[0].getStringExtra("URL").endsWith("/kpay/page"));
        assertTrue(requests.get(0).contains("orderId=order-1"));

        PayWebViewActivity page = Robolectric.buildActivity(PayWebViewActivity.class, started[0]).setup().get();
        // The WebView is taken as the first child three levels under the content root, so this
        // depends on the page's view layout.
        WebView web = (WebView) ((ViewGroup) ((ViewGroup) ((ViewGroup) page.findViewById(android.R.id.content))
                .getChildAt(0)).getChildAt(0)).getChildAt(0);
        assertEquals(started[0].getStringExtra("URL"), shadowOf(web).getLastLoadedUrl());
        // the page tells the payment is done: the order's status is asked and the answer told
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "kpay://pay/success");
        waitMain(() -> !results.isEmpty());
        // Status 7 from the status answer is passed on as the error code, and the page finishes
        // itself.
        assertEquals(Collections.singletonList("error order-1 7"), results);
        assertTrue(page.isFinishing());
    }

    @Test
    public void alipayAndQQWalletAnswerUnpaid() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        KPaySDK.getApi().pay(host, param("order-2", 9, 3));
        // waitMain returns once any result arrives, so results.get(0) is this payment's outcome.
        waitMain(() -> !results.isEmpty());
        assertEquals("error order-2 -10003", results.get(0));

        KPaySDK.setParam("qqAppId", "app");
        // Started with an intent carrying no payment response, it reports error -2 with a null
        // order id and finishes.
        QQWalletCallbackActivity wallet = Robolectric.buildActivity(QQWalletCallbackActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), QQWalletCallbackActivity.class)).create().get();
        assertEquals("error null -2", results.get(1));
        assertTrue(wallet.isFinishing());
    }

    @Test
    public void alipayWithoutItsAppPaysThroughTheNativeChannelAndClosedPayDoesNothing() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        KPaySDK.getApi().pay(host, param("order-3", 9, 4));
        waitMain(() -> !requests.isEmpty());
        // Channel 9 type 4 is sent to the server as channel 10 type 1; the message argument prints
        // the actual request if the check fails.
        assertTrue(requests.get(0), requests.get(0).contains("channelId=10&channelType=1"));

        // With payment switched off, pay sends nothing, so after 200 ms the server still holds
        // only the earlier request. The finally switches it back on because the config is shared
        // through KPaySDK's static accessor.
        KPaySDK.getGlobalConfig().setOpenPay(false);
        try {
            KPaySDK.getApi().pay(host, param("order-4", 11, 2));
            Thread.sleep(200);
            assertEquals(1, requests.size());
        } finally {
            KPaySDK.getGlobalConfig().setOpenPay(true);
        }
    }
}
