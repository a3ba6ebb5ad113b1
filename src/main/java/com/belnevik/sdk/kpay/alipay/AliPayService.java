/*
 * Pays an order through the wallet app. On a worker thread it asks the service for the order, then
 * runs AliPayTask with the order id and the answer's url. Outcomes reach the app's
 * PayResultListener on the main thread. If the order request fails, that is told as an error and
 * the task is not run. parseResult splits the app's raw answer into status, memo and result.
 */
package com.belnevik.sdk.kpay.alipay;

import android.app.Activity;

import com.belnevik.sdk.kpay.KPaySDK;
import com.belnevik.sdk.kpay.entity.PayParam;
import com.belnevik.sdk.kpay.entity.order.AliPayOrder;
import com.belnevik.sdk.kpay.listener.PayResultListener;
import com.belnevik.sdk.kpay.poll.TextExtractor;

import org.json.JSONObject;

/**
 * Pays in the Alipay app: the service's order string goes to Alipay's PayTask (AliPayTask),
 * whose answer is told to the PayResultListener.
 */
public class AliPayService extends PayChannel2 {

    /** Alipay's answer: "resultStatus={9000};memo={...};result={...}". */
    public static class AliPayResult {
        private final String resultStatus;
        private final String memo;
        private final String result;

        AliPayResult(String resultStatus, String memo, String result) {
            this.resultStatus = resultStatus;
            this.memo = memo;
            this.result = result;
        }

        public String getResultStatus() {
            return resultStatus;
        }

        public String getMemo() {
            return memo;
        }

        public String getResult() {
            return result;
        }
    }

    /**
     * Each field is read separately by TextExtractor.extractBetween, with its own opening marker
     * and the closing brace.
     */
    public static AliPayResult parseResult(String raw) {
        return new AliPayResult(TextExtractor.extractBetween(raw, "resultStatus={", "}"),
                TextExtractor.extractBetween(raw, "memo={", "}"),
                TextExtractor.extractBetween(raw, "result={", "}"));
    }

    @Override
    public void pay(final Activity activity, final PayParam payParam) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                JSONObject answer = order(payParam);
                // A missing code counts as ERROR_NETWORK; request already puts -10000 in its own
                // failure answers.
                int code = answer.optInt("code", ERROR_NETWORK);
                if (code != 0) {
                    notifyError(payParam.getOrderId(), code, answer.optString("msg"));
                    return;
                }
                // run() is called directly, so the task runs on this worker thread, not on a new
                // one.
                new AliPayTask(AliPayService.this, activity,
                        new AliPayOrder(payParam.getOrderId(), answer.optString("url"))).run();
            }
        });
    }

    private interface Tell {
        void to(PayResultListener listener);
    }

    private void tell(final Tell tell) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The listener is looked up when the post runs, not when the result was made, so a
                // listener set in between is the one told; with none set, the result is dropped.
                PayResultListener listener = KPaySDK.getApi().getPayResultListener();
                if (listener != null) {
                    tell.to(listener);
                }
            }
        });
    }

    void notifySuccess(final String orderId) {
        tell(new Tell() {
            public void to(PayResultListener l) {
                l.onSuccess(orderId);
            }
        });
    }

    void notifyCancel(final String orderId) {
        tell(new Tell() {
            public void to(PayResultListener l) {
                l.onCancel(orderId);
            }
        });
    }

    void notifyFail(final String orderId) {
        // -10002 marks a failed payment, apart from the -10000 of an unreachable service.
        notifyError(orderId, -10002, "Alipay: payment failed");
    }
}
