/*
 * Keeps one DnsIPCache per network environment reported by the SmartDnsImpl and creates each one
 * the first time it is looked up. It also holds process-wide expiry times: a global default, plus
 * per-host values that take precedence over it. Clearing, whether of everything or of one host, is
 * applied to every per-network cache while holding this manager's lock.
 */
package com.privonix.smartdns.cache;

import com.privonix.smartdns.SDnsCommon;
import com.privonix.smartdns.SmartDnsImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class SDnsCacheMgr {
	public SmartDnsImpl m_smartdns;
	
	/**
	 * Default expiry of 3*60*1000 = 180000 ms (three minutes), returned for any host that has no
	 * entry of its own.
	 */
	public static AtomicLong s_MaxDnsCacheExpireTimeMs = new AtomicLong(3*60*1000);
	
	/**
	 * Read and written only while holding the SDnsCacheMgr class lock in both accessors below.
	 */
	public static HashMap<String,Long> s_hostLocalCacheExpireTimeMs = new HashMap<String,Long>();
	
	//网络环境->DnsIPCache, 每个网络环境对应一个IP缓存
	public HashMap<SDnsCommon.NetworkHPInfo,DnsIPCache> mNetwork2Cached = new HashMap<SDnsCommon.NetworkHPInfo,DnsIPCache>();

	public SDnsCacheMgr(SmartDnsImpl smartdns){
		m_smartdns = smartdns;
	}

	public static long getCacheExpireTimeMs(String host){
		Long res = null;
		synchronized(SDnsCacheMgr.class){
			res = s_hostLocalCacheExpireTimeMs.get(host);
		}
		return res!=null ? res : s_MaxDnsCacheExpireTimeMs.get();
	}
	
	public static void setDnsCacheExpireTimeMs(long cacheExpireTimeMs){
		s_MaxDnsCacheExpireTimeMs.set(cacheExpireTimeMs);
	}
	
	public static void setDnsCacheExpireTimeMs(String host, long cacheExpireTimeMs){
		synchronized(SDnsCacheMgr.class){
			// The first value stored for a host wins, so a later call for the same host leaves the
			// earlier expiry unchanged.
			if(s_hostLocalCacheExpireTimeMs.get(host)==null){
				s_hostLocalCacheExpireTimeMs.put(host,new Long(cacheExpireTimeMs));
			}
		}
	}
	
	public void clearAllCache(){
		synchronized(this){
			for(Map.Entry<SDnsCommon.NetworkHPInfo, DnsIPCache> item: mNetwork2Cached.entrySet()){
				DnsIPCache ipCache = item.getValue();
				ipCache.clearAllCache();
			}
		}
	}
	
	public void clearCache(String host) {
		synchronized(this){
			for(Map.Entry<SDnsCommon.NetworkHPInfo, DnsIPCache> item: mNetwork2Cached.entrySet()){
				DnsIPCache ipCache = item.getValue();
				ipCache.clearCache(host);
			}
		}
	}
	
	//获取m_smartdns现在所使用的IP缓存
	public DnsIPCache currentCache(){
		DnsIPCache ipCache = null;
		// The network info is read outside the lock, while the lookup and insert run together
		// under it, so concurrent callers here do not create two caches for the same network.
		SDnsCommon.NetworkHPInfo info = m_smartdns.curentNetworkInfo();
		synchronized(this){
			ipCache = mNetwork2Cached.get(info);
			if(ipCache==null){
				ipCache = new DnsIPCache(info);
				mNetwork2Cached.put(info, ipCache);
			}
		}
		return ipCache;
	}
	
	//获取m_smartdns现在所使用的IP缓存上指定host的IP地址列表
	public ArrayList<DnsIPInfo> getIPInfo(String host){
		DnsIPCache ipCache = currentCache();
		if(ipCache!=null){
			return ipCache.getIPInfo(host);
		}else
			return null;
	}
	
}
