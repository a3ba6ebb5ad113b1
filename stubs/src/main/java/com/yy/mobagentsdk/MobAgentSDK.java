// Stand-in for the maker's network agent SDK (MobAgentSDK, not served): it would carry the
// sign-in service's traffic. A sign-in service is not rebuilt: the link is answered as failed
// and nothing is sent.
package com.yy.mobagentsdk;

import android.content.Context;

public class MobAgentSDK {
    public static final int SEND_NOT_CONNECTED = -2;

    private static final MobAgentSDK instance = new MobAgentSDK();

    private IMobAgentLogger logger;

    public static MobAgentSDK getInstance() {
        return instance;
    }

    public void setLogger(IMobAgentLogger logger) {
        this.logger = logger;
    }

    public int init(Context context, String debugIp) {
        return 0;
    }

    public void watchRsp(IMobAgentRspHandler handler) {
        handler.notifyEvent(1);
    }

    public int sendData(byte[] serviceName, byte[] data) {
        if (logger != null) {
            logger.log(3, ("no sign-in service for " + new String(serviceName)).getBytes());
        }
        return SEND_NOT_CONNECTED;
    }

    public void destroy() {
    }
}
