/*
 * Runs the app's PayApi calls against the local server from ServerTestBase, seeded with one user,
 * one coin product and one paid resource. Each test signs in as user 7, passes the base class's
 * cookies() with every call, and collects the asynchronous answer through a Told listener or a
 * PayApiObserver before asserting. The answers are cast or compared as Integer, depending on
 * whether the call succeeded.
 */
package com.selbezo.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.selbezo.netapi.PayApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Billing, a stand-in: no balance, nothing bought, an order stays unpaid, through the wallet's PayApi. */
@RunWith(RobolectricTestRunner.class)
public class BillingServerTest extends ServerTestBase {
    @Override
    protected String seed() {
        // Seeds user 7, product 1 worth 60 coins, and resource 2001 of base type 1 priced at 10,
        // which the buy test cannot afford with a balance of 0.
        return "{\"users\":[{\"userId\":7}],\"products\":[{\"id\":1,\"name\":\"60 coins\",\"hebi\":60}],"
                + "\"resources\":[{\"id\":2001,\"baseTypeId\":1,\"title\":\"Paid map\",\"payMoney\":10}]}";
    }

    /** Records one answer of a PayApi call. */
    static class Told<T extends PayApi.PayApiResult> implements PayApi.PayApiListener<T> {
        /**
         * Holds the result object from onSuccess or the Integer code from onError, so get() may
         * return either one.
         */
        final List<Object> answers = new ArrayList<Object>();

        /**
         * Returns false for every call.
         */
        public boolean isCanceled() { return false; }
        public void onError(int code, String msg, Object... params) { answers.add(code); }
        public void onSuccess(T result, Object... params) { answers.add(result); }

        /**
         * Waits through Answer.await until at least one answer is recorded and returns the first
         * one; any later answers are ignored.
         */
        Object get() throws InterruptedException {
            new Answer<Object>().await(() -> !answers.isEmpty());
            return answers.get(0);
        }
    }

    @Test
    public void thereIsNoBalanceAndBuyingIsRefused() throws Exception {
        signIn(7);
        Told<PayApi.GetBalanceResult> balance = new Told<PayApi.GetBalanceResult>();
        PayApi.getBalance(cookies(), balance);
        // User 7 was seeded with nothing bought, so the balance is 0.
        assertEquals(0, ((PayApi.GetBalanceResult) balance.get()).balance);

        Told<PayApi.BuyResourceResult> buy = new Told<PayApi.BuyResourceResult>();
        // Buying resource 2001, priced 10, with a balance of 0 ends in onError, and the code 305
        // is compared as a boxed Integer.
        PayApi.buyResource(cookies(), 2001, 1, 1, 0, buy, 7);
        assertEquals(305, buy.get());
    }

    @Test
    public void anOrderIsMadeAndStaysUnpaid() throws Exception {
        signIn(7);
        Told<PayApi.GetOrderIdResult> order = new Told<PayApi.GetOrderIdResult>();
        // Asks for an order for product 1 with amount 60; the order id from the result is used to
        // look up the order's status.
        PayApi.getOrderId(cookies(), 1, 60, 11, 0, 0, 0, order);
        String id = ((PayApi.GetOrderIdResult) order.get()).businessOrderId;
        assertNotNull(id);

        Told<PayApi.CheckOrderResult> status = new Told<PayApi.CheckOrderResult>();
        PayApi.checkOrderResult(cookies(), id, "1", status, 7, 0);
        // The order was never paid, so its status stays 0.
        assertEquals(0, ((PayApi.CheckOrderResult) status.get()).item.status);
    }

    @Test
    public void resourcesOfTwoKindsAskedTogetherAreBothChecked() throws Exception {
        signIn(7);
        final List<Integer> checkedKinds = new ArrayList<Integer>();
        // Records the objectType of each successful CheckPaid answer and ignores every other call
        // and every error.
        PayApi.PayApiObserver observer = new PayApi.PayApiObserver() {
            public void onPayApiError(PayApi.PayApiWhich which, int code, String msg) { }
            public void onPayApiSuccess(PayApi.PayApiWhich which, PayApi.PayApiResult result) {
                if (which == PayApi.PayApiWhich.ePayApiCheckPaid) checkedKinds.add(((PayApi.CheckPaidResult) result).objectType);
            }
        };
        PayApi.addObserver(observer);
        try {
            // Both checks, for resource 2001 of kind 1 and resource 3001 of kind 2, are queued and
            // each returns 0.
            assertEquals(0, PayApi.enqueuePendingCheck(7, cookies(), 2001, 1, false));
            assertEquals(0, PayApi.enqueuePendingCheck(7, cookies(), 3001, 2, false));
            // Moves the paused main looper's clock forward 500 ms, so that work posted or delayed
            // to the main thread runs.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            new Answer<Object>().await(() -> checkedKinds.size() == 2);
        } finally {
            // Removed in finally, so the observer does not carry over into other tests even when
            // an assertion fails.
            PayApi.removeObserver(observer);
        }
        // After resource 2001 has been checked, queuing it again returns 2 instead of 0.
        assertEquals(2, PayApi.enqueuePendingCheck(7, cookies(), 2001, 1, false));
    }
}
