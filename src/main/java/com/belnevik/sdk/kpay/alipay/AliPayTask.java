/*
 * Runs one Alipay payment for an order and turns the SDK's result string into exactly one callback
 * on the owning AliPayService: success, cancel, error or fail. PayTask.pay blocks until the
 * payment flow returns, so run belongs on a worker thread.
 */
package com.belnevik.sdk.kpay.alipay;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.alipay.sdk.app.PayTask;
import com.belnevik.sdk.kpay.entity.order.AliPayOrder;

class AliPayTask implements Runnable {
    final AliPayService service;  //AliPayService 的实例引用
    final Activity activity;
    final AliPayOrder order;

    AliPayTask(AliPayService service, Activity activity, AliPayOrder order) {
        this.service = service;
        this.activity = activity;
        this.order = order;
    }

    @Override
    public void run() {
        // 构造PayTask 对象
        PayTask alipayApp = new PayTask(activity);
        // 调用支付接口，获取支付结果
        String result = alipayApp.pay(order.getUrl(), true);
        Log.i("AliPayService", "Pay alipayApp result: " + result);
        // An empty or null result reports error code -10001 and returns before any parsing.
        if (TextUtils.isEmpty(result)){

            service.notifyError(order.getOrderId(),-10001,"Alipay Result Parse Error.");
            return;
        }

        AliPayService.AliPayResult aliPayResult = AliPayService.parseResult(result);
        // Status stays 0 when the status text is missing or not a number, which lands in the
        // default branch and reports a plain failure.
        int status = 0;
        try {
            status = Integer.valueOf(aliPayResult.getResultStatus());
        } catch (Exception e) {
            e.printStackTrace();
        }
        switch (status){
            case 9000://支付成功
                service.notifySuccess(order.getOrderId());
                break;
            case 6001://用户中途取消
                service.notifyCancel(order.getOrderId());
                break;
            case 4000:
                service.notifyError(order.getOrderId(),-10003,"AliPayResult: memo:" + aliPayResult.getMemo() + " status:" + status);
                break;
            default:
                service.notifyFail(order.getOrderId());
        }
    }
}
