/*
 * Holds one cached address with its source flags, ISP, refresh time, TTL in seconds and weight.
 * The low flag bits record where the address came from. getResPath and the ordering both read them
 * in the same priority: CDN, then HTTP, then the get API. compareTo sorts CDN entries first (100),
 * then HTTP (150), get-API (190) and unflagged entries (200).
 */
package com.privonix.smartdns.cache;

import com.privonix.smartdns.util.BitFlagHelper;

public class DnsIPInfo implements Comparable<DnsIPInfo> {
    public static final int HTTP_FLAG = 0X00000001;
    public static final int GETAPI_FLAG = 0X00000002;
    public static final int CDN_KUAIWANG_FLAG = 0X00000004;
    public static final int CDN_WANGSU_FLAG = 0X00000008;
    public static final int CDN_FLAG = (CDN_KUAIWANG_FLAG|CDN_WANGSU_FLAG);
    public static final int SRV_FLAG = (HTTP_FLAG|CDN_KUAIWANG_FLAG|CDN_WANGSU_FLAG);
    
    public DnsIPInfo(String aAddress, long flushTs) {
        ip = new String(aAddress);
        flushTimeMs = flushTs;
        mIsp = "ISP_UNKNWON";
        flag = 0;
        mTTL = -1;
        weight = 0;
    }

    /**
     * flag starts at its default 0 before the HTTP bit is set or cleared; isp must be non-null.
     */
    public DnsIPInfo(String aAddress, long flushTs, boolean httpSrc, String isp) {
        ip = new String(aAddress);
        flushTimeMs = flushTs;
        setHttpFlag(httpSrc);
        mIsp = new String(isp);
        mTTL = -1;
        weight = 0;
    }

    /**
     * Deep copy used by DnsIPCache.getIPInfo when handing entries out.
     */
    public DnsIPInfo(DnsIPInfo copy) {
        ip = new String(copy.ip);
        flag = copy.flag;
        flushTimeMs = copy.flushTimeMs;
        mIsp = new String(copy.mIsp);
        mTTL = copy.mTTL;
        weight = copy.weight;
    }
    
    private int ComparableValue() {
        int val = 200;

        if (testCdnFlag()) {
            val = 100;
        } else if (testHttpFlag()) {
            val = 150;
        } else if (testGetAPIFlag()) {
            val = 190;
        }

        return val;
    }
    
    /**
     * Example: a CDN entry against an HTTP one gives 100 - 150 = -50, so the CDN entry sorts
     * first; two entries of the same class compare as 0.
     */
    public int compareTo(DnsIPInfo o) {
        return this.ComparableValue() - o.ComparableValue();
    }
    
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        DnsIPInfo objInfo = (DnsIPInfo) obj;
        return (ip.equals(objInfo.ip)
                && flag == objInfo.flag && flushTimeMs == objInfo.flushTimeMs
                && mIsp.equals(objInfo.mIsp) && mTTL == objInfo.mTTL && weight == objInfo.weight);
    }

    public String getResPath() {
        String resPath = "resp_unkown";
        if (BitFlagHelper.testFlag(flag, CDN_KUAIWANG_FLAG)) {
            resPath = "res_cdn_kw";
        } else if (BitFlagHelper.testFlag(flag, CDN_WANGSU_FLAG)) {
            resPath = "res_cdn_ws";
        } else if (BitFlagHelper.testFlag(flag, HTTP_FLAG)) {
            resPath = "res_http";
        } else if (BitFlagHelper.testFlag(flag, GETAPI_FLAG)) {
            resPath = "res_getApi";
        }

        return resPath;
    }

    /**
     * An mTTL of -1 means the entry has no TTL of its own, so the caller's window applies;
     * otherwise mTTL seconds are scaled to ms. Example: mTTL 60 with a refresh 61000 ms ago is
     * expired.
     */
    public boolean hasExpired(long curTime, long cacheExpireTimeMs) {        
        return (((mTTL == -1) && (curTime - flushTimeMs > cacheExpireTimeMs)) ||
                (((mTTL != -1) && (curTime - flushTimeMs > mTTL * 1000))));
    }
    
    public int hashCode() {
        return (ip == null ? 10 : ip.hashCode()) + flag
                + (mIsp == null ? 0 : mIsp.hashCode()) + weight;
    }
    
    /**
     * Changes only the HTTP bit, leaving any CDN or get-API bits as they are.
     */
    public void setHttpFlag(boolean httpSrc) {
        flag = httpSrc ? BitFlagHelper.setFlag(flag, HTTP_FLAG)
                : BitFlagHelper.unsetFlag(flag, HTTP_FLAG);
    }

    public boolean testCdnFlag() {
        return 0 != (flag & CDN_FLAG);
    }

    public boolean testGetAPIFlag() {
        return 0 != (flag & GETAPI_FLAG);
    }

    public boolean testHttpFlag() {
        return 0 != (flag & HTTP_FLAG);
    }

    public String ip;
    public int flag;
    public long flushTimeMs;
    public String mIsp;
    public long mTTL; // second
    public int weight = 0;  //权重
}
