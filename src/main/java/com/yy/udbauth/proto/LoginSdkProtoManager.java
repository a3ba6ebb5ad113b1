/*
 * Adapts the LoginSDK singleton to the IProtoMagager interface. init sets up the SDK and, only on
 * success, registers this object for its events. Requests go straight to the SDK, and each
 * incoming event is posted to the main thread once per registered watcher. init must run before
 * sendAuthRequestWithToast, which uses the stored context for its network check and toast.
 */
package com.yy.udbauth.proto;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.yy.android.udbauth_ui.R;
import com.yy.udbauth.AuthEvent;
import com.yy.udbauth.AuthRequest;
import com.yy.udbauth.ui.IAuthEventWatcher;
import com.yy.udbauth.ui.InitCode;
import com.yy.udbauth.ui.tools.AndroidHelper;
import com.yy.udbloginsdk.EventWatcher;
import com.yy.udbloginsdk.LoginSDK;

import java.util.concurrent.CopyOnWriteArraySet;

public class LoginSdkProtoManager extends IProtoMagager implements EventWatcher {

    /**
     * Bound to the main looper, so watcher callbacks run on the UI thread whichever thread calls
     * onEvent.
     */
    Handler mHandler = new Handler(Looper.getMainLooper());
    Context mContext;
    /**
     * Copy-on-write set: a duplicate add is ignored, and adding or removing during a dispatch loop
     * does not disturb that loop.
     */
    CopyOnWriteArraySet<IAuthEventWatcher> mWatcherList = new CopyOnWriteArraySet<IAuthEventWatcher>();

    @Override
    public void addAuthEventWatcher(IAuthEventWatcher watcher) {
        mWatcherList.add(watcher);
    }

    @Override
    public String getName() {
        return "loginsdk";
    }

    /**
     * 初始化
     * @param context Context
     * @param appId 应用id
     * @param secret 应用密钥
     */
    @Override
    public int init(Context context, String appId, String secret, String channel, boolean isTest) {
        mContext = context.getApplicationContext();
        // The SDK returns 0 on success; only then is this object registered, so a failed init
        // receives no events.
        if (LoginSDK.instance().init(context, appId, secret) == 0) {
            LoginSDK.instance().addEventWatcher(this);
            return InitCode.SUCCESS;
        } else {
            return InitCode.PROTO_INIT_ERROR;
        }
    }

    @Override
    public void logout() {
        LoginSDK.instance().logout();
    }

    @Override
    public void onEvent(AuthEvent.AuthBaseEvent event) {
        synchronized (this) {
            for (IAuthEventWatcher watcher : mWatcherList) {
                // One runnable per watcher; a watcher removed after posting still gets this event.
                mHandler.post(new InnerRunnable(event, watcher));
            }
        }
    }

    @Override
    public void removeAuthEventWatcher(IAuthEventWatcher watcher) {
        mWatcherList.remove(watcher);
    }

    /**
     * 发送请求
     */
    @Override
    public int sendAuthRequest(AuthRequest.AuthBaseReq req) {
        return LoginSDK.instance().sendRequest(req);
    }

    @Override
    public boolean sendAuthRequestWithToast(AuthRequest.AuthBaseReq req) {
        int rid;
        // do/while(false) serves as a breakable block, so both failure paths set a message id and
        // fall through to one toast.
        do {
            if (!AndroidHelper.isNetworkAvailable(mContext)) {
                rid = R.string.ua_network_unavailable;
                break;
            }
            if (sendAuthRequest(req) == 0) {
                return true;
            } else {
                rid = R.string.ua_send_request_failed;
                break;
            }
        } while (false);
        showShortToast(rid);
        return false;
    }

    private void showShortToast(int rid) {
        Toast.makeText(mContext, rid, Toast.LENGTH_SHORT).show();
    }

    class InnerRunnable implements Runnable {
        AuthEvent.AuthBaseEvent event;
        IAuthEventWatcher watcher;

        public InnerRunnable(AuthEvent.AuthBaseEvent event, IAuthEventWatcher watcher) {
            this.event = event;
            this.watcher = watcher;
        }

        @Override
        public void run() {
            // A null event or watcher is skipped without a callback.
            if (event != null && watcher != null) {
                watcher.onAuthRes(event);
            }
        }
    }
}
