// Stand-in for Umeng's social SDK (UMSocialService): a sign-in service, not rebuilt; no SSO
// handler is registered, so none answers a request code.
package com.umeng.socialize.controller;

import android.util.SparseArray;

import com.umeng.socialize.sso.UMSsoHandler;

public class UMSocialService {
    public static class Config {
        private final SparseArray<UMSsoHandler> handlers = new SparseArray<>();

        public UMSsoHandler getSsoHandler(int requestCode) {
            return handlers.get(requestCode);
        }
    }

    private final Config config = new Config();

    public Config getConfig() {
        return config;
    }
}
