/*
 * Implements KPayApi by choosing a payment channel object for each PayParam and handing the
 * payment to it. pay first checks the global open-pay switch. Then remapChannelParam rewrites a
 * channel type 4 request into a concrete Alipay or native request, and resolveChannel maps the
 * channel type and id to one of five channel instances created with this object. The two listeners
 * are stored here for other code to read through the getters, and fetching the channel list is
 * delegated to PayChannel2.
 */
package com.belnevik.sdk.kpay.api.impl;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.belnevik.sdk.kpay.KPaySDK;
import com.belnevik.sdk.kpay.alipay.AliPayService;
import com.belnevik.sdk.kpay.alipay.CardChannelPay;
import com.belnevik.sdk.kpay.alipay.NativePayChannel;
import com.belnevik.sdk.kpay.alipay.PayChannel2;
import com.belnevik.sdk.kpay.alipay.UnionPayChannel;
import com.belnevik.sdk.kpay.alipay.WebPayChannel;
import com.belnevik.sdk.kpay.api.KPayApi;
import com.belnevik.sdk.kpay.entity.PayParam;
import com.belnevik.sdk.kpay.listener.GetPayChannelListListener;
import com.belnevik.sdk.kpay.listener.PayResultListener;
import com.belnevik.sdk.kpay.poll.AppInstallChecker;

/**
 * 抽象出来的各个api的实现
 */
public class KPayApiImpl implements KPayApi {

    /**
     * Set and read only through this object's setter and getter.
     */
    private GetPayChannelListListener payChannelListListener;
    private PayResultListener payResultListener;

    /**
     * One instance per channel kind, reused for every payment made through this object.
     */
    private NativePayChannel nativeChannel = new NativePayChannel();
    private WebPayChannel webChannel = new WebPayChannel();
    private AliPayService alipayChannel = new AliPayService();
    private CardChannelPay cardChannel = new CardChannelPay();
    private UnionPayChannel unionChannel = new UnionPayChannel();

    @Override
    public void setPayChannelListListener(GetPayChannelListListener listListener) {
        this.payChannelListListener = listListener;
    }

    @Override
    public void getPayChannelList(String orderId) {
        // When pay is switched off in the global config, the request is dropped without any
        // callback.
        if (!KPaySDK.getGlobalConfig().isOpenPay()) {
            return;
        }
        PayChannel2.fetchPayChannelList(orderId);
    }

    @Override
    public void setPayResultListener(PayResultListener listener) {
        this.payResultListener = listener;
    }

    private PayChannel2 resolveChannel(PayParam payParam){
        // Returns null for a null param, and also for channel type 3 with an id other than 9 or
        // 14; in both cases pay does nothing.
        if(payParam == null) return null;

        PayChannel2 channel = null;
        switch (payParam.getChannelType()){
            case 1:
                channel = nativeChannel;
                break;
            case 2:
                channel = webChannel;
                break;
            case 3:
                // Type 3 covers two channels told apart by channel id: 9 goes to Alipay and 14 to
                // UnionPay.
                if(payParam.getChannelId() == 9){
                    channel = alipayChannel;
                }else if(payParam.getChannelId() == 14){
                    channel = unionChannel;
                }
                break;
            case 5:
                channel = cardChannel;
                break;
            default:
                // A call from pay never logs type 4 here, because remapChannelParam has already
                // replaced it.
                Log.e("KPayApiImpl", "unknown channel type for pay param: " + payParam.getChannelType());
                break;
        }

        return channel;
    }

    //转换支付参数
    private PayParam remapChannelParam(Context context, PayParam orignalParam){
        // Only type 4 is rewritten, into a fresh PayParam, so the caller's object keeps its
        // values; other types pass through unchanged. orignalParam must not be null, since its
        // type is read first.
        if(orignalParam.getChannelType() == 4){
            PayParam newParam = new PayParam();
            newParam.setCurrency(orignalParam.getCurrency());
            newParam.setAmount(orignalParam.getAmount());
            newParam.setProductName(orignalParam.getProductName());
            newParam.setOrderId(orignalParam.getOrderId());
            newParam.setProductDesc(orignalParam.getProductDesc());
            newParam.setCardChannelParam(orignalParam.getCardChannelParam());
            newParam.setAppId(orignalParam.getAppId());

            int channelType = 0;
            // Example: id 9 with the Alipay app installed becomes id 9 and type 3, which
            // resolveChannel sends to alipayChannel. Id 9 without the app, or any other id,
            // becomes id 10 and type 1, which goes to nativeChannel.
            if(orignalParam.getChannelId() == 9 && AppInstallChecker.isAppInstalled(context, "com.eg.android.AlipayGphone")){
                newParam.setChannelId(9);
                channelType = 3;
            }else{
                newParam.setChannelId(10);
                channelType = 1;
            }

            newParam.setChannelType(channelType);

            return newParam;
        }else{
            return orignalParam;
        }
    }

    @Override
    public void pay(Activity activity, PayParam payParam) {

        // Same switch as getPayChannelList; nothing is reported while pay is closed.
        if (!KPaySDK.getGlobalConfig().isOpenPay()) {
            return;
        }

        // Remapping must come before resolveChannel, which has no case for type 4 and would return
        // null.
        payParam = remapChannelParam(activity, payParam);

        PayChannel2 channel = resolveChannel(payParam);
        if(channel != null) {
            channel.pay(activity, payParam);
        }
    }

    @Override
    public GetPayChannelListListener getPayChannelListListener() {
        return payChannelListListener;
    }

    @Override
    public PayResultListener getPayResultListener() {
        return payResultListener;
    }
}
