/*
 * Polls a payment order's status on an Android Handler until a final answer arrives, then reports
 * it and closes the activity. The constructor posts queryTask after initialDelay; start runs it
 * once immediately, registers a PollListener in PayCallbackRegistry and posts pollTask after
 * interval. Each status the listener receives either posts pollTask again or posts one notifier
 * that reports to the app and calls release. The registry slot doubles as the stop switch:
 * clearing it makes scheduleNextPoll post nothing more.
 */
package com.belnevik.sdk.kpay.poll;

import android.app.Activity;
import android.os.Handler;

import com.belnevik.sdk.kpay.api.PayCallbackRegistry;
import com.belnevik.sdk.kpay.entity.order.Order;
import com.belnevik.sdk.kpay.listener.QueryPayOrderStatusListener;

public class PayOrderPoller {
    private PollListener listener;
    Handler handler;
    private Activity activity;
    String orderId;
    /**
     * 首次查询时间
     */
    long initialDelay;
    /**
     * 每次轮询间隔
     */
    private long interval;
    /**
     * 开始轮询时间
     */
    long startTime;
    /**
     * Field initializers run before the constructor body, so both tasks exist by the time the
     * constructor posts queryTask.
     */
    private Runnable queryTask = new QueryTask(this);
    private Runnable pollTask = new PollTask(this);

    /**
     * @param activity
     * @param handler
     * @param orderId
     * @param initialDelay 首次查询时间
     * @param interval 轮询间隔
     */
    public PayOrderPoller(Activity activity, Handler handler, String orderId, long initialDelay, long interval) {
        this.handler = handler;
        this.orderId = orderId;
        this.activity = activity;
        this.initialDelay = initialDelay;
        this.interval = interval;
        this.startTime = System.currentTimeMillis();
        handler.postDelayed(queryTask, initialDelay);
    }

    /**
     * Called by the notifiers after reporting; removing both tasks drops any poll still queued,
     * and finish closes the activity passed in.
     */
    final void release() {
        if (handler != null) {
            handler.removeCallbacks(queryTask);
            handler.removeCallbacks(pollTask);
        }
        if (activity != null) {
            activity.finish();
        }
    }

    /**
     * 开始轮询查询支付状态
     */
    public void start() {
        // The first query runs synchronously on the caller's thread, before the listener is
        // registered.
        queryTask.run();
        if (listener == null) {
            listener = new PollListener();
        }
        PayCallbackRegistry.setQueryOrderStatusListener(listener);
        listener.scheduleNextPoll();
    }

    /**
     * Tasks already posted still run, but scheduleNextPoll then finds no listener and stops
     * reposting.
     */
    public void unregister() {
        //中断轮询队列
        PayCallbackRegistry.setQueryOrderStatusListener(null);
    }

    /**
     * After this, handler and activity are null, so later scheduleNextPoll and release calls skip
     * them.
     */
    public void destroy() {
        if (handler != null) {
            handler.removeCallbacks(queryTask);
            handler.removeCallbacks(pollTask);
        }
        activity = null;
        handler = null;
        PayCallbackRegistry.setQueryOrderStatusListener(null);
    }

    class PollListener implements QueryPayOrderStatusListener {
        final PayOrderPoller poller = PayOrderPoller.this;

        private PollListener() {
        }

        /**
         * 无需回调用户的结果
         */

        public void scheduleNextPoll() {
            if (PayCallbackRegistry.getQueryOrderStatusListener() == null) {
                return;
            }
            if (handler != null)
                handler.postDelayed(pollTask, interval);
        }

        @Override
        public void onError(String orderId, int errorCode, String message) {
            // -10000 is treated as not final and retried after interval; any other code clears the
            // registry before posting PayErrorCallback, so nothing further is scheduled.
            if (errorCode == -10000) {
                scheduleNextPoll();
            } else {
                //将final校验结果返回用户
                PayCallbackRegistry.setQueryOrderStatusListener(null);
                if (handler != null) {
                    handler.post(new PayErrorCallback(this, orderId, errorCode, message));
                }
            }
        }

        @Override
        public void onSuccess(String orderId, int status, String message) {
            // Unknown codes map to null and are reported as errors with the raw status as the
            // code, for example 42.
            Order.Status orderStatus = Order.Status.valueOf(status);
            if (orderStatus == null) {
                PayCallbackRegistry.setQueryOrderStatusListener(null);
                handler.post(new PayErrorNotifier(this, orderId, status, message));
                return;
            }
            // Codes 1 to 5 keep polling, 6 reports success, 102 and 103 report pending, and 7, 100
            // and 101 fall to default and report an error.
            switch (orderStatus) {
                case START_ORDER:
                case CARD_PAY_START:
                case PENDING:
                case PAY_SUCCESS:
                case NOTICE_CURRENCY_SUCCESS:
                    //继续轮询
                    scheduleNextPoll();
                    break;
                case NOTICE_BUSINESS_SUCCESS_PAY_SUCCESS:
                    //中断轮询队列,将final校验结果返回用户
                    PayCallbackRegistry.setQueryOrderStatusListener(null);
                    handler.post(new PaySuccessNotifier(this, orderId));
                    break;
                case NOTICE_CURRENCY_FAIL:
                case NOTICE_BUSINESS_FAIL:
                    PayCallbackRegistry.setQueryOrderStatusListener(null);
                    handler.post(new PayPendingNotifier(this, orderId));
                    break;
                default:
                    //中断轮询队列,将final校验结果返回用户
                    PayCallbackRegistry.setQueryOrderStatusListener(null);
                    handler.post(new PayErrorNotifier(this, orderId, status, message));
            }
        }
    }
}
