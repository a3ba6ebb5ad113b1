// Stand-in for the WeChat SDK's factory of API handles: the handle keeps the requests it is
// handed (sent) and answers each one as not sent, as when WeChat is not installed.
package com.tencent.mm.sdk.openapi;

import android.content.Context;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

import java.util.ArrayList;
import java.util.List;

public class WXAPIFactory {

    /** The requests handed to the handles, oldest first. */
    public static final List<SendMessageToWX.Req> sent = new ArrayList<SendMessageToWX.Req>();

    public static IWXAPI createWXAPI(Context context, String appId) {
        return new IWXAPI() {
            @Override
            public boolean sendReq(SendMessageToWX.Req req) {
                synchronized (sent) {
                    sent.add(req);
                }
                return false;
            }
        };
    }
}
