/*
 * Holds the SDK's process-wide state in statics: the api made on the first initialize, the app id,
 * one settings object for the service and one for the screens, and a shared key-value map. The
 * settings objects exist from class load, so they can be changed before initialize.
 */
package com.belnevik.sdk.kpay;

import com.belnevik.sdk.kpay.api.KPayApi;
import com.belnevik.sdk.kpay.api.impl.KPayApiImpl;

import java.util.HashMap;
import java.util.Map;

/**
 * The payment SDK's entry: its api, global settings, UI settings and named parameters. getApi()
 * is null until initialize.
 */
public class KPaySDK {
    /** The settings of the payment service; its address is a setting, pointed at this machine. */
    public static class GlobalConfig {
        private boolean openPay = true;
        /**
         * Base of every service request; PayChannel2.request appends a slash and the path to it.
         */
        private String serverUrl = "http://127.0.0.1/kpay";

        public boolean isOpenPay() {
            return openPay;
        }

        public void setOpenPay(boolean openPay) {
            this.openPay = openPay;
        }

        public String getServerUrl() {
            return serverUrl;
        }

        public void setServerUrl(String serverUrl) {
            this.serverUrl = serverUrl;
        }
    }

    /** Texts of the SDK's own screens. */
    public static class Ui {
        private String qrCodeScanActivityTitle;

        public void setQRCodeScanActivityTitle(String title) {
            qrCodeScanActivityTitle = title;
        }

        public String getQRCodeScanActivityTitle() {
            return qrCodeScanActivityTitle;
        }
    }

    private static KPayApi api;
    private static String appId;
    private static final GlobalConfig globalConfig = new GlobalConfig();
    private static final Ui ui = new Ui();
    private static final Map<String, Object> params = new HashMap<>();

    /**
     * Synchronized so that two first calls make one api; a later call replaces the app id but
     * keeps the existing api.
     */
    public static synchronized void initialize(String id) {
        appId = id;
        if (api == null) {
            api = new KPayApiImpl();
        }
    }

    public static KPayApi getApi() {
        return api;
    }

    public static String getAppId() {
        return appId;
    }

    public static GlobalConfig getGlobalConfig() {
        return globalConfig;
    }

    public static Ui getUi() {
        return ui;
    }

    /**
     * Guarded by the map itself, since a HashMap is not thread-safe; a second put on the same key
     * replaces its value.
     */
    public static void setParam(String key, Object value) {
        synchronized (params) {
            params.put(key, value);
        }
    }

    public static Object getParam(String key) {
        synchronized (params) {
            return params.get(key);
        }
    }
}
