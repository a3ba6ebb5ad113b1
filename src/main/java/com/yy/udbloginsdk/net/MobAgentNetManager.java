/*
 * Uses MobAgentSDK as the transport behind the login SDK's network layer. init first sets up the
 * auth proxy through the parent class, then the transport, and only then registers for responses
 * and marks itself usable. Incoming bytes go from handleResponse to the parent, which hands them
 * to the proxy. Connection events update mIsReady and the proxy's net status, and the listener is
 * notified on the main thread. The two volatile flags gate sendDataToServer, because they are
 * written from transport callbacks and read on sending threads.
 */
package com.yy.udbloginsdk.net;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import com.yy.mobagentsdk.IMobAgentLogger;
import com.yy.mobagentsdk.IMobAgentRspHandler;
import com.yy.mobagentsdk.MobAgentSDK;
import com.yy.udbauth.AuthSDK;
import com.yy.udbauth.UdbAuthSDKProxy;
import com.yy.udbauth.log.ALog;
import com.yy.udbloginsdk.EventWatcher;
import com.yy.udbloginsdk.OnConnectionChangedListener;
import com.yy.udbloginsdk.other.ErrorCode;

import java.util.concurrent.CopyOnWriteArrayList;

public class MobAgentNetManager extends INetManager implements IMobAgentLogger, IMobAgentRspHandler {

    volatile boolean mIsInitOK = false;
    volatile boolean mIsReady = false;

    CopyOnWriteArrayList<EventWatcher> mWatcherList = new CopyOnWriteArrayList<EventWatcher>();

    SparseArray<String> mUriToServiceName = new SparseArray<String>();

    /**
     * Bound to the main looper, so listener callbacks run on the UI thread no matter which thread
     * delivers notifyEvent.
     */
    Handler mHandler = new Handler(Looper.getMainLooper());


    OnConnectionChangedListener mOnConnectionChangedListener;

    /**
     * Read only inside init, so setDebugIp must be called before init to take effect.
     */
    String mDebugIp = null;

    @Override
    public void destroy() {
        // Shuts down only the shared MobAgentSDK instance; the auth proxy and the flags are left
        // as they are.
        MobAgentSDK.getInstance().destroy();
    }

    @Override
    public void handleResponse(byte[] data) {

        handleDataFromServer(data);
    }

    @Override
    public int init(Context context, String appId, String appKey) {

        // The auth proxy is set up first; if it fails, the transport is never initialised and the
        // auth error code is returned unchanged.
        int authRet = super.init(context, appId, appKey);
        if (authRet != ErrorCode.Init.SUCCESS) {
            mIsInitOK = false;
            return authRet;
        }

        MobAgentSDK.getInstance().setLogger(this);

        int ret = MobAgentSDK.getInstance().init(context, mDebugIp);
        if (ret == 0) {
            // Responses are watched only after a successful transport init, so handleResponse
            // cannot run against an uninitialised proxy.
            MobAgentSDK.getInstance().watchRsp(this);
            mapUriToServerName();
            mIsInitOK = true;

            return ErrorCode.Init.SUCCESS;
        } else {
            ALog.e(this, new Throwable("MobAgentSDK init failed with code=" + ret));
            mIsInitOK = false;

            return ErrorCode.Init.NET_SDK_FAILED;
        }
    }

    @Override
    public void log(int level, byte[] msg) {
        // The bytes are decoded with the platform default charset, and any exception is swallowed
        // so a logging failure never propagates into the transport.
        try {
            // 1 debug, 2 info, 3 warn, 4 error, otherwise verbose
            switch (level) {
                case 1:
                    ALog.d(this, "%s", new String(msg));
                    break;
                case 2:
                    ALog.i(this, "%s", new String(msg));
                    break;
                case 3:
                    ALog.w(this, "%s", new String(msg));
                    break;
                case 4:
                    ALog.e(this, "%s", new String(msg));
                    break;
                default:
                    ALog.v(this, "%s", new String(msg));
                    break;
            }
        } catch (Exception e) {
        }

    }

    /**
     * Adds fifteen fixed URI-to-service-name entries; several URIs share a service name, and
     * calling it again overwrites the same keys.
     */
    public void mapUriToServerName() {

        mUriToServiceName.put(19822, "lganonymousuid");
        mUriToServiceName.put(780292, "lg_antihack");
        mUriToServiceName.put(335570153, "lg_login2_yy");
        mUriToServiceName.put(369124585, "lg_login2_app");
        mUriToServiceName.put(436233449, "lg_login2_yy");
        mUriToServiceName.put(469787881, "lg_login2_yy");
        mUriToServiceName.put(503342313, "lg_login2_app");
        mUriToServiceName.put(536896745, "lg_login2_yy");
        mUriToServiceName.put(570451177, "lg_login2_app");
        mUriToServiceName.put(604005609, "lg_login2_yy");
        mUriToServiceName.put(637560041, "lgsdklog");
        mUriToServiceName.put(671114473, "lg_login2_yy");
        mUriToServiceName.put(704668905, "lg_login2_app");
        mUriToServiceName.put(771777769, "lg_login2_yy");
        mUriToServiceName.put(805332201, "lg_login2_yy");

    }

    @Override
    public void notifyEvent(int connectStatus) {

        // 1 = connect failed, 2 = connected
        mIsReady = connectStatus == 2 ? true : false;

        // Statuses other than 1 and 2 leave the proxy's net status unchanged.
        if (connectStatus == 1) {

            mUdbAuthSDKProxy.setNetStatus(UdbAuthSDKProxy.AuthNetState.UDBAUTH_NETSTATUS_ERROR.ordinal());
        } else if (connectStatus == 2) {
            mUdbAuthSDKProxy.setNetStatus(UdbAuthSDKProxy.AuthNetState.UDBAUTH_NETSTATUS_READY.ordinal());
        }

        if (mOnConnectionChangedListener != null) {

            // Collapses every status to 1 or 2; for example status 0 reaches the listener as 1.
            int res = connectStatus == 2 ? 2 : 1;

            // The runnable captures the listener at post time, so replacing the listener later
            // does not redirect callbacks that are already queued.
            mHandler.post(new InnerRunnable(mOnConnectionChangedListener, res));
        }
    }

    @Override
    public int sendDataToServer(int uri, byte[] data) {

        // The checks run in order, so an uninitialised manager reports NOT_INIT even when the
        // connection is also down.
        if (!mIsInitOK) {
            ALog.e(this, "sendDataToServer init failed");
            return ErrorCode.SendReqCode.NOT_INIT;
        }

        if (!mIsReady) {
            ALog.e(this, "sendDataToServer failed, network is not ready");
            return ErrorCode.SendReqCode.NOT_READY;
        }

        // The service name comes from AuthSDK rather than mUriToServiceName; if no name is found,
        // the request is rejected before reaching the transport.
        String srvName = AuthSDK.getSrvNameByUri("" + uri);

        if (srvName == null) {
            return ErrorCode.SendReqCode.URI_ERROR;
        }

        // The transport's own return value is passed through unchanged, and the name is encoded
        // with the default charset.
        return MobAgentSDK.getInstance().sendData(srvName.getBytes(), data);
    }

    @Override
    public void setDebugIp(String ip) {
        mDebugIp = ip;
    }

    @Override
    public void setOnConnectionChangedListener(OnConnectionChangedListener listener) {

        mOnConnectionChangedListener = listener;
    }

    @Override
    public void syncServerTime(int currentTime) {

        onSyncServerTime(currentTime);
    }

    class InnerRunnable implements Runnable {

        int status;
        OnConnectionChangedListener listener;

        public InnerRunnable(OnConnectionChangedListener listener, int status) {
            this.status = status;
            this.listener = listener;
        }

        @Override
        public void run() {

            // Guards against a null listener being passed to the constructor.
            if (listener != null) {
                listener.onChanged(status);
            }
        }
    }

}
