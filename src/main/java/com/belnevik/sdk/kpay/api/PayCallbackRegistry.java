/*
 * Keeps one lazily created shared instance that holds the pay result, order status query and
 * channel list listeners. Static setters and getters expose them, so every caller reaches the same
 * slots. queryOrderStatus keeps no state and passes the order id straight to
 * PayChannel2.queryOrderStatus. Each getter returns null until its matching setter has been
 * called.
 */
package com.belnevik.sdk.kpay.api;

import com.belnevik.sdk.kpay.alipay.PayChannel2;
import com.belnevik.sdk.kpay.listener.GetPayChannelListListener;
import com.belnevik.sdk.kpay.listener.PayResultListener;
import com.belnevik.sdk.kpay.listener.QueryPayOrderStatusListener;

/**
 * 用于维护支付结果、查询订单支付状态、获取支付渠道列表等等功能的回调保存和调用
 */
public class PayCallbackRegistry {
    /**
     * Created on first use by getInstance and never replaced.
     */
    private static PayCallbackRegistry instance;

    private PayResultListener payResultListener;
    private QueryPayOrderStatusListener queryOrderStatusListener;
    private GetPayChannelListListener payChannelListListener;

    private PayCallbackRegistry() {

    }

    /**
     * Every static accessor goes through getInstance, so the first call from any of them creates
     * the instance.
     */
    public static PayResultListener getPayResultListener() {
        return getInstance().payResultListener;
    }

    public static void setPayChannelListListener(GetPayChannelListListener listListener) {
        getInstance().payChannelListListener = listListener;
    }

    public static void setPayResultListener(PayResultListener listener) {
        getInstance().payResultListener = listener;
    }

    public static void setQueryOrderStatusListener(QueryPayOrderStatusListener listener) {
        getInstance().queryOrderStatusListener = listener;
    }

    //查询订单状态
    public static void queryOrderStatus(String orderId) {
        PayChannel2.queryOrderStatus(orderId);
    }

    public static QueryPayOrderStatusListener getQueryOrderStatusListener() {
        return getInstance().queryOrderStatusListener;
    }

    public static GetPayChannelListListener getPayChannelListListener() {
        return getInstance().payChannelListListener;
    }

    /**
     * Holding the class lock makes concurrent first calls produce a single instance; only creation
     * happens under the lock.
     */
    private static PayCallbackRegistry getInstance() {
        synchronized (PayCallbackRegistry.class) {
            if (instance == null) {
                instance = new PayCallbackRegistry();
            }

            return instance;
        }
    }
}
