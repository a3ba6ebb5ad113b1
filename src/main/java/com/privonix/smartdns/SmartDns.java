package com.privonix.smartdns;

import android.content.Context;
import android.util.Base64;

import com.privonix.smartdns.cache.SDnsCacheMgr;

import java.util.ArrayList;

/**
 * Static entry points that forward to the SmartDnsImpl singleton.
 */
public class SmartDns {
    public static class DnsResFlag {
        /**
         * Each flag is a separate bit, so a cache or server flag can be OR'd with a protocol flag
         * in DNS_RES.dnsResFlag.
         */
        public static final int FlAG_NONE = 0x00;
        public static final int FLAG_FROM_CACHED  = 0x01; // 来自本地的cache
        public static final int FLAG_FROM_SERVER = 0x02; //来自smartDns的解析IP列表
        public static final int FLAG_PROTO_UDP     = 0x04; // 用户UDP方式获取IP
        public static final int FLAG_PROTO_HTTP    = 0x08; // 使用HTTP方式获取IP
        public static final int FLAG_PROTO_ISPDNS  = 0x10; // 使用运营商dns获取IP
    }

    public static class DNS_RES {
        public ArrayList<String> IPList;
        public boolean success;
        public String errMsg;
        public int dnsResFlag;
    }

    /**
     * Values for the flags argument of getByName.
     */
    public static final int GFLAG_NONE = 0x00;
    public static final int GFLAG_SYNC_SERVER = 0x01;

    public static void setDnsCacheExpireTimeMs(long expireTimeMs){
        SDnsCacheMgr.setDnsCacheExpireTimeMs(expireTimeMs);
    }

    public static void setDnsCacheExpireTimeMs(String host, long expireTimeMs){
        SDnsCacheMgr.setDnsCacheExpireTimeMs(host, expireTimeMs);
    }

    /**
     * this function can be called by user
     * to init smart dns
     */
    public static void setContext(Context context) {
        SmartDnsImpl.Instance().setContext(context);
    }

    /**
     * this function can be called by user
     * to configure the default httpDns address usage.
     */
    public static void setDefaultHttpDnsAddr(boolean v) {
        SmartDnsImpl.Instance().setDefaultHttpDnsAddr(v);
    }

    public static void SetHttpDnsAddr(ArrayList<String> ips, String bakHttpDns) {
        SmartDnsImpl.Instance().SetHttpDnsAddr(ips, bakHttpDns);
    }

    /**
     * This function can be called by user
     * to get ip for host.
     * @param host domain name for parsing
     * @param timeoutMs timeout for a host
     * @param flags GFLAG_NONE or GFLAG_SYNC_SERVER
     * @return an ip list for host
     */
    public static DNS_RES getByName(final String host, long timeoutMs, int flags) {
        return SmartDnsImpl.Instance().getByName(host, timeoutMs, flags);
    }

    /**
     * This function can be called by user
     * to get WAN address.
     * @return WAN address
     */
    public static String getClientWanIp() {
        return SmartDnsImpl.Instance().getClientWanIp();
    }

    /**
     * This function can be called by user
     * to release res from smartDns
     */
    public static void release() {
        // Calls the static Release on SmartDnsImpl rather than going through Instance().
        SmartDnsImpl.Release();
    }

    /**
     * This function can be called by user
     * to set the application for device uuid
     */
    public static void setUUid(String uuid) {
        //需要将uuid 更换为base64编码
        if (uuid != null) {
            // A null uuid is ignored, and the previous value is kept. The encoding matches the
            // default value: getBytes uses the platform charset, and Base64.DEFAULT adds a
            // trailing line break.
            SDnsCommon.mUUid.set(Base64.encodeToString(uuid.getBytes(), Base64.DEFAULT));
        }
    }
}
