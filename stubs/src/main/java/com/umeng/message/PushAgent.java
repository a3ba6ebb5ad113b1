// Stand-in for Umeng push's PushAgent. Maven Central serves it (com.umeng.umsdk:push 6.0.1), but
// its classes carry no stack map frames, so the JVM under Robolectric rejects them (VerifyError);
// with verification off, onAppStart()/enable() at once connect to the maker's fixed addresses.
// It keeps what it is handed (enabled, app starts, the bound user) and answers at once.
package com.umeng.message;

import android.content.Context;

public class PushAgent {
    private static PushAgent instance;

    private boolean enabled;
    private int appStarts;
    private String alias;

    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null) {
            instance = new PushAgent();
        }
        return instance;
    }

    public void onAppStart() {
        appStarts++;
    }

    public void enable(IUmengCallback callback) {
        enabled = true;
        if (callback != null) {
            callback.onSuccess();
        }
    }

    public void disable(IUmengCallback callback) {
        enabled = false;
        if (callback != null) {
            callback.onSuccess();
        }
    }

    /** Binds the device to a user of the app (alias of a type); answered at once. */
    public void addAlias(String alias, String aliasType, UTrack.ICallBack callback) {
        this.alias = alias;
        if (callback != null) {
            callback.onMessage(true, "");
        }
    }

    public String getAlias() {
        return alias;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getAppStarts() {
        return appStarts;
    }
}
