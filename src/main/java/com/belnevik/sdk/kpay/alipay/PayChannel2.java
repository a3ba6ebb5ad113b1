/*
 * Subclasses choose how an order is paid, and the static part does the work for all of them. Each
 * call runs its HTTP request on a shared cached thread pool. It then posts the outcome to the main
 * looper, where it looks up the current listener and tells nothing if none is set. Payments go
 * through order; payInWebView then opens the answer's url in PayWebViewActivity, while
 * AliPayService hands the url to AliPayTask.
 */
package com.belnevik.sdk.kpay.alipay;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.belnevik.sdk.kpay.KPaySDK;
import com.belnevik.sdk.kpay.activity.PayWebViewActivity;
import com.belnevik.sdk.kpay.api.PayCallbackRegistry;
import com.belnevik.sdk.kpay.entity.CardPayChannel;
import com.belnevik.sdk.kpay.entity.PayChannel;
import com.belnevik.sdk.kpay.entity.PayParam;
import com.belnevik.sdk.kpay.listener.GetPayChannelListListener;
import com.belnevik.sdk.kpay.listener.PayResultListener;
import com.belnevik.sdk.kpay.listener.QueryPayOrderStatusListener;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A way of paying, and the talk with the payment service (KPaySDK.getGlobalConfig().getServerUrl()):
 * GET channels, order/status and order/pay, each answering JSON with "code" (0: done) and "msg".
 * Answers are told on the main thread. Code -10000 means the service could not be reached.
 */
public abstract class PayChannel2 {
    public static final int ERROR_NETWORK = -10000;

    /**
     * Bound to the main looper, so listener calls and startActivity run on the UI thread,
     * whichever worker made the answer.
     */
    static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A cached pool: each blocking request gets an idle or new thread, so slow requests do not
     * queue behind one another.
     */
    static final ExecutorService executor = Executors.newCachedThreadPool();

    public abstract void pay(Activity activity, PayParam payParam);

    /**
     * Never throws. Any failure, such as a bad URL, a timeout, an HTTP error status that makes
     * getInputStream fail, or a body that is not a JSON object, comes back as a JSON object with
     * code ERROR_NETWORK and the exception's message.
     */
    static JSONObject request(String path, String... query) {
        try {
            StringBuilder url = new StringBuilder(KPaySDK.getGlobalConfig().getServerUrl()).append('/').append(path);
            // query is read as key, value pairs, and a last key with no value is skipped. For
            // example, ("order/status", "orderId", "A 1") appends "/order/status?orderId=A+1"; a
            // null value is sent as empty.
            for (int i = 0; i + 1 < query.length; i += 2) {
                url.append(i == 0 ? '?' : '&').append(query[i]).append('=')
                        .append(URLEncoder.encode(query[i + 1] == null ? "" : query[i + 1], "UTF-8"));
            }
            HttpURLConnection conn = (HttpURLConnection) new URL(url.toString()).openConnection();
            // Ten seconds to connect and ten to wait on each read, so a dead service ends in
            // ERROR_NETWORK instead of a stuck thread.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            InputStream in = conn.getInputStream();
            try {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                // Reads to the end of the stream, where read returns -1 and the loop ends.
                for (int n; (n = in.read(buf)) > 0; ) {
                    body.write(buf, 0, n);
                }
                return new JSONObject(body.toString("UTF-8"));
            } finally {
                // The stream is closed even when the body is not valid JSON.
                in.close();
            }
        } catch (Exception e) {
            JSONObject failed = new JSONObject();
            try {
                failed.put("code", ERROR_NETWORK).put("msg", "payment service: " + e.getMessage());
            } catch (Exception ignored) {
            }
            return failed;
        }
    }

    /**
     * Fetches the channels for one order and splits them. Entries whose channelType is "PhoneCard"
     * or "GameCard" become CardPayChannel objects with their "values" list and go only to the card
     * list; all others go to the first list.
     */
    public static void fetchPayChannelList(final String orderId) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final JSONObject answer = request("channels", "appId", KPaySDK.getAppId(), "orderId", orderId);
                final List<PayChannel> channels = new ArrayList<>();
                final List<CardPayChannel> cards = new ArrayList<>();
                JSONArray list = answer.optJSONArray("channels");
                for (int i = 0; list != null && i < list.length(); i++) {
                    JSONObject c = list.optJSONObject(i);
                    PayChannel channel = new PayChannel();
                    if ("PhoneCard".equals(c.optString("channelType")) || "GameCard".equals(c.optString("channelType"))) {
                        CardPayChannel card = new CardPayChannel();
                        ArrayList<Integer> values = new ArrayList<>();
                        JSONArray v = c.optJSONArray("values");
                        for (int j = 0; v != null && j < v.length(); j++) {
                            values.add(v.optInt(j));
                        }
                        card.setValueList(values);
                        cards.add(card);
                        // channel now points at the card, so the shared fields below are set on
                        // the card as well.
                        channel = card;
                    } else {
                        channels.add(channel);
                    }
                    channel.setId(c.optInt("id"));
                    channel.setTitle(c.optString("title"));
                    channel.setType(c.optInt("type"));
                    channel.setChannelType(c.optString("channelType"));
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        GetPayChannelListListener listener = KPaySDK.getApi().getPayChannelListListener();
                        if (listener == null) {
                            return;
                        }
                        // Only code 0 hands the lists over; any other code, including -10000 from
                        // request, goes to onError with the answer's msg.
                        int code = answer.optInt("code", ERROR_NETWORK);
                        if (code == 0) {
                            listener.onSuccess(channels, cards);
                        } else {
                            listener.onError(code, answer.optString("msg"));
                        }
                    }
                });
            }
        });
    }

    /**
     * Status answers go to the listener in PayCallbackRegistry, not to the api's listeners; a
     * missing "status" reads as 0.
     */
    public static void queryOrderStatus(final String orderId) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final JSONObject answer = request("order/status", "orderId", orderId);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        QueryPayOrderStatusListener listener = PayCallbackRegistry.getQueryOrderStatusListener();
                        if (listener == null) {
                            return;
                        }
                        int code = answer.optInt("code", ERROR_NETWORK);
                        if (code == 0) {
                            listener.onSuccess(orderId, answer.optInt("status"), answer.optString("msg"));
                        } else {
                            listener.onError(orderId, code, answer.optString("msg"));
                        }
                    }
                });
            }
        });
    }

    /** Makes the order at the service; the answer's "url" is where it is paid. */
    static JSONObject order(PayParam p) {
        // Numbers are sent as their Java string forms, so an amount of 6.5 goes as "6.5" and 6 as
        // "6.0"; a null product text or card parameter goes as an empty value.
        return request("order/pay", "appId", p.getAppId(), "orderId", p.getOrderId(),
                "channelId", String.valueOf(p.getChannelId()), "channelType", String.valueOf(p.getChannelType()),
                "amount", String.valueOf(p.getAmount()), "currency", String.valueOf(p.getCurrency()),
                "productName", p.getProductName(), "productDesc", p.getProductDesc(), "card", p.getCardChannelParam());
    }

    /**
     * Static, so the web channels and AliPayService all report order failures the same way, on the
     * main thread.
     */
    static void notifyError(final String orderId, final int code, final String message) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                PayResultListener listener = KPaySDK.getApi().getPayResultListener();
                if (listener != null) {
                    listener.onError(orderId, code, message);
                }
            }
        });
    }

    /** Orders at the service and opens the page the answer names in PayWebViewActivity. */
    static void payInWebView(final Activity activity, final PayParam payParam) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final JSONObject answer = order(payParam);
                int code = answer.optInt("code", ERROR_NETWORK);
                if (code != 0) {
                    notifyError(payParam.getOrderId(), code, answer.optString("msg"));
                    return;
                }
                // startActivity is posted to the main thread; the page gets the pay url as "URL"
                // and the order id as "orderId".
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(activity, PayWebViewActivity.class);
                        intent.putExtra("URL", answer.optString("url"));
                        intent.putExtra("orderId", payParam.getOrderId());
                        activity.startActivity(intent);
                    }
                });
            }
        });
    }
}
