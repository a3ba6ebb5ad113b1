/*
 * Caches resolved IP addresses per host, each stored as a DnsIPInfo keyed by address, for the
 * network captured at construction. Each insert method validates each address, refreshes an
 * existing entry's timestamp and flags or adds a new entry, and returns how many addresses it
 * accepted. getIPInfo prunes expired entries as it reads and returns copies, dropping a host once
 * all its entries are gone. Every method that touches the host map locks the cache instance; the
 * user's WAN address is held separately in an atomic reference.
 */
package com.privonix.smartdns.cache;

import android.util.Log;

import com.privonix.smartdns.SDnsCommon;
import com.privonix.smartdns.dnschannel.YYDnsProto;
import com.privonix.smartdns.util.IPUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public class DnsIPCache {
    /**
     * Copies the network info, so later changes to the caller's object do not reach the cache; a
     * null argument leaves mNetworkInfo null.
     */
    public DnsIPCache(SDnsCommon.NetworkHPInfo networkInfo) {
        if (networkInfo != null) {
            mNetworkInfo = new SDnsCommon.NetworkHPInfo(networkInfo.mName,
                    networkInfo.mNetType, networkInfo.mIsp);
        }

        mHost2IPInfos = new HashMap<String, HashMap<String, DnsIPInfo>>();
    }

    /**
     * The caller must hold the cache lock; with create false, an unknown host yields null.
     */
    private HashMap<String, DnsIPInfo> getIPInfoMap(String host, boolean create) {
        HashMap<String, DnsIPInfo> infos = mHost2IPInfos.get(host);

        if (create && infos == null) {
            infos = new HashMap<String, DnsIPInfo>();
            mHost2IPInfos.put(host, infos);
        }

        return infos;
    }

    // return count of cache
    public int InsertIPs(String host, String ip,
            boolean isFstCache, String isp, String resPath) {
        synchronized (this) {
            // An invalid address is rejected before the host map is created, so no empty host
            // entry is left behind.
            if (!IPUtil.isValidIP(ip)) {
                return 0;
            }

            HashMap<String, DnsIPInfo> infos = getIPInfoMap(host, true);
            DnsIPInfo info = infos.get(ip);
            if (info != null) {
                info.flushTimeMs = System.currentTimeMillis();
                info.setHttpFlag(isFstCache);
                // isp must be non-null; a refresh replaces the ISP and sets or clears only the
                // HTTP bit.
                info.mIsp = new String(isp);
            } else {
                infos.put(ip, new DnsIPInfo(ip, System.currentTimeMillis(),
                        isFstCache, isp));
            }

            return 1;
        }
    }
    
    public int InsertIPs(String host, ArrayList<String> ips, boolean isFstCache,
            String isp) {
        synchronized (this) {
            // The host map is created even when no address in ips is valid, leaving an empty entry
            // until getIPInfo removes it.
            HashMap<String, DnsIPInfo> infos = getIPInfoMap(host, true);

            int cacheCnt = 0;
            for (String entry : ips) {
                if (IPUtil.isValidIP(entry)) {
                    DnsIPInfo info = infos.get(entry);
                    if (info != null) {
                        // Unlike the single-address form, a refreshed entry keeps its existing
                        // ISP.
                        info.flushTimeMs = System.currentTimeMillis();
                        info.setHttpFlag(isFstCache);
                    } else {
                        infos.put(entry, new DnsIPInfo(entry, System
                                .currentTimeMillis(), isFstCache, isp));
                    }
                    // Duplicates in ips are counted each time, so the result can exceed the number
                    // of distinct addresses.
                    cacheCnt++;
                }
            }
            return cacheCnt;
        }
    }

    /**
     * Each map value is a ttl in ms, kept in seconds, and must be non-null, since it is unboxed.
     * flag replaces the whole flag word, so any earlier HTTP or CDN bits are lost.
     */
    public int InsertIPs(String host, HashMap<String, Integer> ips, int flag) {
        synchronized (this) {
            int cacheCnt = 0;
            HashMap<String, DnsIPInfo> infos = getIPInfoMap(host, true);
            for (Map.Entry<String, Integer> entry : ips.entrySet()) {
                String ip = entry.getKey();
                Integer ttl = entry.getValue();
                
                if (IPUtil.isValidIP(ip)) {
                    DnsIPInfo info = infos.get(ip);
                    if (info != null) {
                        info.flushTimeMs = System.currentTimeMillis();
                        info.flag = flag;
                        // Example: a ttl of 90000 is stored as 90, and integer division turns 1500
                        // into 1.
                        info.mTTL = ttl / 1000;
                    } else {
                        DnsIPInfo newInfo = new DnsIPInfo(ip, System.currentTimeMillis());
                        newInfo.mTTL = ttl / 1000;
                        newInfo.flag = flag;
                        infos.put(ip, newInfo);
                    }
                    cacheCnt++;
                }
            }
            return cacheCnt;
        }
    }
    
    public void clearAllCache() {
        synchronized (this) {
            mHost2IPInfos.clear();
        }
    }

    public void clearCache(String host) {
        synchronized (this) {
            if (host != null) {
                mHost2IPInfos.remove(host);
            }
        }
    }

    /**
     * Returns copies, so callers cannot change cached entries; null means the host is unknown or
     * all its entries expired. Entries without their own TTL use the host's expiry time from
     * SDnsCacheMgr.
     */
    public ArrayList<DnsIPInfo> getIPInfo(String host) {
        synchronized (this) {
            HashMap<String, DnsIPInfo> infos = getIPInfoMap(host, false);
            if (infos != null) {
                ArrayList<DnsIPInfo> dst = new ArrayList<DnsIPInfo>();
                long curTime = System.currentTimeMillis();
                long cacheExpireTime = SDnsCacheMgr
                        .getCacheExpireTimeMs(host);

                for (Iterator<Map.Entry<String, DnsIPInfo>> iter = infos
                        .entrySet().iterator(); iter.hasNext();) {
                    DnsIPInfo info = iter.next().getValue();

                    if (info.hasExpired(curTime, cacheExpireTime)) {
                        iter.remove();
                    } else {
                        dst.add(new DnsIPInfo(info));
                    }
                }

                // Drops a host once pruning empties it, so stale hosts do not pile up.
                if (infos.isEmpty()) {
                    mHost2IPInfos.remove(host);
                }

                if (dst.size() != 0) {
                    return dst;
                }
            }

            return null;
        }
    }

    public String getUserWanIP() {
        return mMyWanIp.get();
    }

    /**
     * Stores every valid address under every ISP of every host, with its ISP, TTL and weight, and
     * marks it as HTTP-sourced. An address listed under two ISPs becomes one entry that ends with
     * the later ISP but is counted twice.
     */
    public int insertYYResult(YYDnsProto.YYDnsResponse rsp) {
        synchronized (this) {
            int cacheCnt = 0;
            for (Map.Entry<String, YYDnsProto.YYDnsResult> entry : rsp.mDns2Results
                    .entrySet()) {
                String host = entry.getKey();
                YYDnsProto.YYDnsResult result = entry.getValue();

                HashMap<String, DnsIPInfo> infos = getIPInfoMap(host, true);

                for (Map.Entry<String, YYDnsProto.YYDnsIspDataEntry> ispEnt : result.mIsp2Datas
                        .entrySet()) {
                    String isp = ispEnt.getKey();
                    YYDnsProto.YYDnsIspDataEntry vals = ispEnt.getValue();

                    for (YYDnsProto.YYDnsDataEntry dnsEntry : vals.mdatas) {
                        if (IPUtil.isValidIP(dnsEntry.mIp)) {
                            DnsIPInfo info = infos.get(dnsEntry.mIp);
                            if (info != null) {
                                info.flushTimeMs = System.currentTimeMillis();
                                info.mTTL = dnsEntry.ttl;
                                info.weight = dnsEntry.weight;
                                info.mIsp = isp;
                                info.setHttpFlag(true);
                            } else {
                                DnsIPInfo newIPInfo = new DnsIPInfo(
                                        dnsEntry.mIp,
                                        System.currentTimeMillis(), true, isp);
                                infos.put(dnsEntry.mIp, newIPInfo);
                                newIPInfo.weight = dnsEntry.weight;
                                newIPInfo.mTTL = dnsEntry.ttl;
                            }
                            cacheCnt++;
                        }
                    }
                }
            }
                        
            return cacheCnt;
        }
    }

    public void onNetStateChanged() {
        Log.i(SDnsCommon.TAG, "smartDataBase  onNetStateChanged!!!");
    }

    public void setUserWanIP(String wanIp) {
        // An invalid address is ignored and the previous value is kept.
        if (IPUtil.isValidIP(wanIp)) {
            mMyWanIp.set(wanIp);
        }
    }

    public SDnsCommon.NetworkHPInfo mNetworkInfo = null;
    public HashMap<String, HashMap<String, DnsIPInfo>> mHost2IPInfos; // 当前网络下，域名解析缓存
    public AtomicReference<String> mMyWanIp = new AtomicReference<String>(null);
}
