package com.selbezo.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.selbezo.netapi.PayApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Billing, a stand-in: no balance, nothing bought, an order stays unpaid, through the wallet's PayApi. */
@RunWith(RobolectricTestRunner.class)
public class BillingServerTest extends ServerTestBase {
    @Override
    protected String seed() {
        return "{\"users\":[{\"userId\":7}],\"products\":[{\"id\":1,\"name\":\"60 coins\",\"hebi\":60}],"
                + "\"resources\":[{\"id\":2001,\"baseTypeId\":1,\"title\":\"Paid map\",\"payMoney\":10}]}";
    }

    /** Records one answer of a PayApi call. */
    static class Told<T extends PayApi.PayApiResult> implements PayApi.PayApiListener<T> {
        final List<Object> answers = new ArrayList<Object>();

        public boolean isCanceled() { return false; }
        public void onError(int code, String msg, Object... params) { answers.add(code); }
        public void onSuccess(T result, Object... params) { answers.add(result); }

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
        assertEquals(0, ((PayApi.GetBalanceResult) balance.get()).balance);

        Told<PayApi.BuyResourceResult> buy = new Told<PayApi.BuyResourceResult>();
        PayApi.buyResource(cookies(), 2001, 1, 1, 0, buy, 7);
        assertEquals(305, buy.get());
    }

    @Test
    public void anOrderIsMadeAndStaysUnpaid() throws Exception {
        signIn(7);
        Told<PayApi.GetOrderIdResult> order = new Told<PayApi.GetOrderIdResult>();
        PayApi.getOrderId(cookies(), 1, 60, 11, 0, 0, 0, order);
        String id = ((PayApi.GetOrderIdResult) order.get()).businessOrderId;
        assertNotNull(id);

        Told<PayApi.CheckOrderResult> status = new Told<PayApi.CheckOrderResult>();
        PayApi.checkOrderResult(cookies(), id, "1", status, 7, 0);
        assertEquals(0, ((PayApi.CheckOrderResult) status.get()).item.status);
    }
}
