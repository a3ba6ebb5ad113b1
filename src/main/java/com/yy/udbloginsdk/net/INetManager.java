/*
 * Provides the shared network layer of the login SDK: it owns a UdbAuthSDKProxy, registers itself
 * as that proxy's callback and relays traffic both ways. Outgoing auth requests arrive through
 * sendReqToServer and go to the subclass's sendDataToServer. Server replies enter through
 * handleDataFromServer and go back to the proxy, and UI events from the proxy are converted and
 * dispatched through AuthEventHandler. init must run before any method that touches
 * mUdbAuthSDKProxy.
 */
package com.yy.udbloginsdk.net;

import android.content.Context;

import com.yy.udbauth.AuthEvent;
import com.yy.udbauth.AuthSDK;
import com.yy.udbauth.IUdbAuthCallback;
import com.yy.udbauth.UdbAuthSDKProxy;
import com.yy.udbloginsdk.OnConnectionChangedListener;
import com.yy.udbloginsdk.impl.AuthEventHandler;
import com.yy.udbloginsdk.other.ErrorCode;

/**
 * 维护一个网络层对象<br>
 * 封装发包，收包过程<br>
 * 将UDB协议传给网络层发送
 */
public abstract class INetManager implements IUdbAuthCallback {

    Context mContext;

    /**
     * Volatile so the double-checked lock in getDefault publishes a fully constructed instance to
     * other threads.
     */
    static volatile INetManager sINetManager;

    UdbAuthSDKProxy mUdbAuthSDKProxy;

    /**
     * The first call creates a MobAgentNetManager and later calls return that same instance; the
     * second null check stops two racing threads from both creating one.
     */
    public static INetManager getDefault() {

        if (sINetManager == null) {
            synchronized (INetManager.class) {
                /**
                 * 默认使用mobagent实现
                 */
                if (sINetManager == null) {
                    sINetManager = new MobAgentNetManager();
                }

            }
        }

        return sINetManager;
    }

    public void destroy() {

    }

    public abstract int sendDataToServer(int uri, byte[] data);

    public abstract void setDebugIp(String ip);

    /**
     * 来自服务端的网络数据
     *
     * @param bytes
     */
    public void handleDataFromServer(byte[] bytes) {

        // Throws if init was never called, because mUdbAuthSDKProxy is still null.
        mUdbAuthSDKProxy.handleResponseByAuth(bytes);
    }

    /**
     * A new proxy is created on every call; this object is registered as its callback only when
     * the proxy's init succeeds.
     */
    public int init(Context context, String appId, String appKey) {
        mUdbAuthSDKProxy = new UdbAuthSDKProxy();
        if (mUdbAuthSDKProxy.init(context, appId, appKey)) {
            mUdbAuthSDKProxy.setIUdbAuthCallback(this);

            return ErrorCode.Init.SUCCESS;
        } else {
            return ErrorCode.Init.AUTH_SDK_FAILED;
        }
    }


    public abstract void setOnConnectionChangedListener(OnConnectionChangedListener listener);

    public void logout() {
        mUdbAuthSDKProxy.logout();
    }

    @Override
    public void sendReqToServer(int uri, byte[] data) {
        // The send result code is discarded, because the callback method returns nothing.
        sendDataToServer(uri, data);
    }

    public int sendDataToAuth(byte[] data) {
        if (mUdbAuthSDKProxy != null) {
            // Returns NOT_INIT only while init has never run; once the proxy exists, the boolean
            // result of the proxy is mapped to SUCCESS or UNKNOWN_ERROR.
            if (mUdbAuthSDKProxy.sendRequestToAuth(data)) {
                return ErrorCode.SendReqCode.SUCCESS;
            } else {
                return ErrorCode.SendReqCode.UNKNOWN_ERROR;
            }
        } else {
            //not init ok
            return ErrorCode.SendReqCode.NOT_INIT;
        }
    }

    /**
     * Hook for subclasses; MobAgentNetManager calls it from syncServerTime.
     */
    public void onSyncServerTime(long serverTime) {

    }

    /**
     * call back from auth with an event for the UI
     *
     * @param event
     * @param proto
     */
    @Override
    public void sendEventToUI(int event, byte[] proto) {

        AuthEvent.AuthBaseEvent baseEvent = AuthSDK.toAuthEvent(proto);
        AuthEventHandler.getInstance().dispatchAuthEvent(baseEvent);
    }
}
