/*
 * Runs the process-wide DNS resolver behind the public lookup calls. The constructor builds the
 * thread pool, stats, query manager, network receiver, HTTP server manager and cache manager, and
 * starts a repeating timer. setContext later attaches the Android context. getByName answers from
 * an IP literal or the cache when it can. Otherwise it picks server lists by ISP, sends through
 * the query manager, blocks on a per-host monitor until notified or timed out, then reads the
 * cache again for the answer. The mRelease flag, set by Release, makes lookups and server edits
 * return early.
 */
package com.privonix.smartdns;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.privonix.smartdns.cache.DnsIPInfo;
import com.privonix.smartdns.cache.SDnsCacheMgr;
import com.privonix.smartdns.dnschannel.DnsQueryMgr;
import com.privonix.smartdns.dnschannel.SmartDnsCdn;
import com.privonix.smartdns.httpsrv.HttpSrvMgr;
import com.privonix.smartdns.net.DevNetHelper;
import com.privonix.smartdns.net.SDnsNetStateReceiver;
import com.privonix.smartdns.nio.NetMgr;
import com.privonix.smartdns.util.BitFlagHelper;
import com.privonix.smartdns.util.CommonUtil;
import com.privonix.smartdns.util.ErrCodeUtil;
import com.privonix.smartdns.util.IPUtil;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class SmartDnsImpl {

	/**
	 * Guarded by the class monitor in Instance and Release; after Release sets it to null, the
	 * next Instance call builds a new resolver.
	 */
	private static SmartDnsImpl s_pInstance;
	
    private DnsQueryMgr mDnsQryMgr; 
	private SDnsNetStateReceiver mNetRecver = null;	
	private HttpSrvMgr mHttpSrvMgr = null;
	
	private SDnsCacheMgr mCacheMgr = null;
	
	private SmartDnsStats mStats;
	private Timer mDelayWorkTimer = null;
    private TimerTask m10SecTimerTask = null;

	private SmartDnsThread mThreadPool;
	
	/**
	 * Maps each host to the Integer used as its wait/notify monitor; putIfAbsent keeps the first
	 * caller's request id, so concurrent lookups of one host share one monitor.
	 */
	ConcurrentMap<String, Integer> mHostWaiters;

	/**
	 * Empty until setContext, which accepts only the first non-null context.
	 */
	private AtomicReference<Context> mContext = new AtomicReference<Context>(null);
	
	private AtomicReference<SDnsCommon.NetworkHPInfo> mCurentNetworkInfo = new AtomicReference<SDnsCommon.NetworkHPInfo>();
	
	private AtomicBoolean mRelease;
	
	/**
	 * Request ids for getByName start at 1 and rise by one per server-bound or cached lookup: 1,
	 * 2, 3.
	 */
	private AtomicInteger mIndex; 
	
	/**
	 * Country-level ISP derived in setIsp, used as the server-selection ISP on wifi or when the
	 * device ISP is unknown; "ISP_UNKNWON" is the same marker getByName compares against.
	 */
	private AtomicReference<String> mIsp;
	private AtomicReference<String> mProvinceIsp;
	
	public static SmartDnsImpl Instance()
	{
		SmartDnsImpl instance;
		synchronized(SmartDnsImpl.class)
		{
			if (s_pInstance == null)
			{
				s_pInstance = new SmartDnsImpl();
			}
			instance = s_pInstance;
		}
		return instance;
	}
	
	//Release instance outside
	public static void Release()
	{
		synchronized(SmartDnsImpl.class)
		{
			if (s_pInstance != null)
			{
				Log.i("smartdns", "SmartDnsImpl release begin");
				s_pInstance.dealloc();
				s_pInstance = null;
				Log.i("smartdns", "SmartDnsImpl release end");
			}
		}
	}
	
	private SmartDnsImpl()
	{
		Log.i("smartdns", "SmartDnsImpl created, version:2.0.7");
		
		mCurentNetworkInfo.set(new SDnsCommon.NetworkHPInfo());
		
		NetMgr.getInstance();
		 
		mDelayWorkTimer = new Timer();
		
		mHostWaiters = new ConcurrentHashMap<String, Integer>();
		
		setThreadPool(new SmartDnsThread(5, 5 * 28));
		
		mRelease = new AtomicBoolean(false);
		
		mIndex = new AtomicInteger(1);
		
		mIsp = new AtomicReference<String>("ISP_UNKNWON");
		mProvinceIsp = new AtomicReference<String>("ISP_UNKNWON");
		
		SmartDnsCdn.setSmartDns(this);
		
		setStats(new SmartDnsStats(this));
		getStats().start();
		
		final SmartDnsImpl smartDns = this;
		
		mDnsQryMgr = new DnsQueryMgr(this);
		mDnsQryMgr.start();
		  
		mNetRecver = new SDnsNetStateReceiver(this); 

		setHttpSrvMgr(new HttpSrvMgr(this));
				
		setCacheMgr(new SDnsCacheMgr(this));
		
		// Runs on the pool, so the constructor does not wait for the server list initialisation.
		mThreadPool.addTask(new Runnable() { 
			@Override
			public void run() { 
				smartDns.mDnsQryMgr.initYYHttpSrv(smartDns.mHttpSrvMgr.getAllIsp(3));
			} 
		});
		   
		m10SecTimerTask = new TimerTask() {  
			@Override
			public void run() { 
				smartDns.mDnsQryMgr.onDelayWorkTimer();
				smartDns.mStats.onDelayWorkTimer();
			} 
		};
		// First tick 5 s after construction, then every 10 s; each tick drives both the query
		// manager and the stats.
		mDelayWorkTimer.schedule(m10SecTimerTask, 5 * 1000, 10 * 1000);
	}
	
	/**
	 * Runs at most once: the flag is set before teardown, so lookups and server edits that check
	 * it return early. The pool is stopped first, then the receiver, HTTP manager, query manager,
	 * network layer and timer are shut down.
	 */
	private void dealloc()
	{
		if (mRelease.get())
			return ;
		mRelease.set(true);

		getThreadPool().stop(50L);
		
		mNetRecver.unregister(mContext.get());
		
		mHttpSrvMgr.dealloc();
		
		mDnsQryMgr.stop();
		
		NetMgr.release();
		
		mDelayWorkTimer.cancel();
	}
	
	public void onNetStateChanged()
	{
		SDnsCommon.NetworkHPInfo netInfo = DevNetHelper.getNetworkInfo(mContext.get());
		mCurentNetworkInfo.set(netInfo);
		// Cached answers are dropped whenever the network changes, so the next lookups go past the
		// cache.
		mCacheMgr.clearAllCache();
	}
	
	public String getClientWanIp()
	{
		return this.mCacheMgr.currentCache().getUserWanIP();
	}
	
	public SDnsCacheMgr getCacheMgr() {
		return mCacheMgr;
	}
	
	public Context getContext(){
		return mContext.get();
	}
	
	public Timer getDelayWorkTimer() {
		return mDelayWorkTimer;
	}
	
	public HttpSrvMgr getHttpSrvMgr() {
		return mHttpSrvMgr;
	}

	public SmartDnsStats getStats() {
		return mStats;
	} 


	public SmartDnsThread getThreadPool() {
		return mThreadPool;
	}

	/**
	 * Sends to servers of the given ISP first. A result of 0 or less sends at once to servers of
	 * other ISPs, and overload is returned only if that also gives -1. A result of 1 waits for the
	 * pending request; any other positive result queues the backup list. A return of 0 only means
	 * the wait ended, not that an answer arrived.
	 */
	private int queryExclMobileIsp(final String fHost, final int requestId, final String ISPName, final long fixedTimeoutMs)
	{
		Log.i("smartdns", "smartdnsimp.queryExclMobileIsp begin");
		mHostWaiters.putIfAbsent(fHost, requestId);
		
		// Returns the monitor stored for this host, which may belong to an earlier, still running
		// request.
		Integer waiter = mHostWaiters.get(fHost);
		int sendreqRes;
		
		// notify needs this monitor, so a notification cannot slip in between sending the requests
		// and the wait below.
		synchronized(waiter)
		{
			Log.i("smartdns", "smartdnsimp.queryExclMobileIsp get waiter!!!");
			mDnsQryMgr.scheduleGetApiTask(fHost, requestId, waiter, fixedTimeoutMs);
			
			
			Log.i("smartdns", "smartdnsimp.makeSrvListByIsp begin");
			ArrayList<String> mainSrvList = mHttpSrvMgr.mSelectPolicy.makeSrvListByIsp(ISPName, 3);
			Log.i("smartdns", "smartdnsimp.makeSrvListByIsp end");
			sendreqRes = mDnsQryMgr.sendRequest(mainSrvList, fHost, requestId, waiter, 2);
			
			Log.i("smartdns", "smartdnsimp.makeSrvListExcluIsp begin");
			ArrayList<String> backupSrvList = mHttpSrvMgr.mSelectPolicy.makeSrvListExcluIsp(ISPName, 3);
			Log.i("smartdns", "smartdnsimp.makeSrvListExcluIsp end");
			
			
			if (sendreqRes <= 0)
			{
				int sendReqRes2 = mDnsQryMgr.sendRequest(backupSrvList, fHost, requestId, waiter, 7);
				if (sendReqRes2 == -1)
				{
					return ErrCodeUtil.kEOverload;
				}
			} else if (sendreqRes != 1) {
				mDnsQryMgr.ScheduleRequest(backupSrvList, fHost, requestId, waiter);
			} //else just wait for the pending request.
			
			try {
				// wait releases the monitor while blocked and returns on notify, timeout or a
				// spurious wakeup; getByName re-reads the cache in every case.
				waiter.wait(fixedTimeoutMs);
			} catch (InterruptedException e) {
				e.printStackTrace();
				return ErrCodeUtil.kEException;
			} catch (Exception e)
			{
				e.printStackTrace();
				Log.i(SDnsCommon.TAG, "exception:" + e.toString());
				return ErrCodeUtil.kEException;
			}
			return 0;  
		}   
	}
	
	/**
	 * Same pattern for a known device ISP. The backup list of other ISPs is sent only when the
	 * first send returns 0 or less, and any negative second result means overload. There is no
	 * scheduled backup when the first send succeeds.
	 */
	private int queryMobileIsp(final String fHost, final String ispName, final int requestId, final long fixedTimeoutMs)
	{
		mHostWaiters.putIfAbsent(fHost, requestId);
		
		Integer waiter = mHostWaiters.get(fHost);
		
		synchronized(waiter)   
		{ 
			DnsQueryMgr qryMgr = mDnsQryMgr;

			qryMgr.scheduleGetApiTask(fHost, requestId, waiter, fixedTimeoutMs);
			
			ArrayList<String> mainSrvList = getHttpSrvMgr().mSelectPolicy.makeSrvListByIsp(ispName, 3);
			int sendRes = qryMgr.sendRequest(mainSrvList, fHost, requestId, waiter, 3);
			if (sendRes <= 0)
			{ 
				//if fail, fall back to the servers of other ISPs.
				ArrayList<String> backupSrvList = mHttpSrvMgr.mSelectPolicy.makeSrvListExcluIsp(ispName, 2);
				int sendReqRes2 = mDnsQryMgr.sendRequest(backupSrvList, fHost, requestId, waiter, 7);
				if (sendReqRes2 < 0)
					return ErrCodeUtil.kEOverload;
			}
			
			try {
				waiter.wait(fixedTimeoutMs);
			} catch (InterruptedException e) {  
				e.printStackTrace();
				return ErrCodeUtil.kEException;
			}  
			return 0;
		}
	}

	private void setStats(SmartDnsStats stats) {
		this.mStats = stats;
	}
	
	public void setUUid(String uuid)
	{
		if (uuid == null)
			return;
		
		// NO_WRAP keeps the encoded id on one line; the bytes come from the platform default
		// charset.
		String strUUid = Base64.encodeToString(uuid.getBytes(), Base64.NO_WRAP); 
		
		SDnsCommon.mUUid.set(strUUid);
	}
	
	public void SetHttpDnsAddr(ArrayList<String> httpDnsList, String szIspName)
	{
		addHttpDnsSrv(httpDnsList, szIspName);
	}
	

	public SDnsCommon.NetworkHPInfo curentNetworkInfo()
	{ 
		return mCurentNetworkInfo.get();
	}
	
	
	/**
	 * Always returns a DNS_RES, never null; failures are reported through its success flag and
	 * error fields.
	 */
	public SmartDns.DNS_RES getByName(String host, long timeout, int flags)
	{
		final long begTime = System.currentTimeMillis();

		final String fHost = host;
		// The fixed timeout is used both for the wait and in the stats record.
		final long fixedTimeoutMs = CommonUtil.fixTimeout(timeout);
		
		SmartDns.DNS_RES dnsRes = CommonUtil.newDnsRes(false, null, "unknow", 0);
		
		if (mRelease.get())
		{ 
			CommonUtil.setDnsRes(dnsRes, false, ErrCodeUtil.kERelased);
			return dnsRes;
		}
		
		// An IP literal is returned as its own answer with errMsg "host_is_ip"; no request id is
		// taken and no query is made.
		if (IPUtil.isValidIP(host))
		{
			CommonUtil.setDnsRes(dnsRes, true, ErrCodeUtil.kSuccess);
			dnsRes.IPList = new ArrayList<String>();
			dnsRes.IPList.add(host);
			dnsRes.errMsg = "host_is_ip";
			return dnsRes;
		}
		//force query.
		if (BitFlagHelper.testFlag(flags, SmartDns.GFLAG_SYNC_SERVER)) {
			mCacheMgr.clearCache(fHost);
		}
		
		final int requestId = mIndex.getAndAdd(1);
		
		if (!BitFlagHelper.testFlag(flags, SmartDns.GFLAG_SYNC_SERVER)) 
		{
			ArrayList<DnsIPInfo> dnsIpInfo = mCacheMgr.currentCache().getIPInfo(host); 
			if (dnsIpInfo != null)
			{
				CommonUtil.setDnsRes(dnsRes, true, ErrCodeUtil.kSuccess, CommonUtil.toIPArray(dnsIpInfo), SmartDns.DnsResFlag.FLAG_FROM_CACHED);
				
				// Cache hits are recorded with path "res_local_cache" and a fixed cost of 10;
				// insertRequest runs on the pool so the caller does not wait for it.
				getStats().setRequestRes(requestId, "res_success", "res_local_cache", 10, null, 0 , 0);

				mThreadPool.addTask(new Runnable() {
					public void run() {
						getStats().insertRequest(requestId, (int)fixedTimeoutMs, fHost, SmartDnsImpl.this.mCurentNetworkInfo.get().mNetType);
						Log.i(SDnsCommon.TAG, "getByName smartdnsImp insertRequest end");
					}
				});
								
				long endTime = System.currentTimeMillis();
				long nCost = endTime - begTime;
				Log.i(SDnsCommon.TAG, "getByName end, host=" + host +" cost=" + nCost + "sdkcost=" + nCost + "networkCost=0 "
						+ CommonUtil.toString(dnsRes) + " fstResRtt=0");

				return dnsRes; 
			}
		}
		
		final int netType = DevNetHelper.getNetworkType(mContext.get());
		// A network type of 0 is treated as disconnected and returns without a query.
		if (netType == 0)
		{
			CommonUtil.setDnsRes(dnsRes, false, ErrCodeUtil.kENetDisconnected);
			long endTime = System.currentTimeMillis();
			Log.i(SDnsCommon.TAG, "getByName end, host=" + host + " cost=" + (endTime - begTime) + " " + CommonUtil.toString(dnsRes));
			return dnsRes;
		} 

		int res;
		String szLocalIsp = mIsp.get(); 
		
		// Wifi and unknown networks use the ISP set through setIsp. Mobile networks use the device
		// ISP, and fall back to the setIsp path when the device reports "ISP_UNKNWON".
		if (netType == DevNetHelper.NetType.NETTYPE_WIFI || netType == DevNetHelper.NetType.NETTYPE_UNKNOW) {
			res = queryExclMobileIsp(fHost, requestId, szLocalIsp, fixedTimeoutMs);
		} else {
			Log.i(SDnsCommon.TAG, "getByName smartdnsImp getCliIsp begin");
			String cliLocalIsp = DevNetHelper.getISP(mContext.get());
			Log.i(SDnsCommon.TAG, "getByName smartdnsImp getCliIsp end");
			if (cliLocalIsp.equals("ISP_UNKNWON")) {
				res = queryExclMobileIsp(fHost, requestId, szLocalIsp, fixedTimeoutMs);
			} else {
				res = queryMobileIsp(fHost, cliLocalIsp, requestId, fixedTimeoutMs);
			} 
		} 


		Log.i("smartdns", "SmartdnsImpl getByName recv notify");
		
		// The answer is read from the cache, not from the query result; res matters only when the
		// cache still has nothing.
		ArrayList<DnsIPInfo> dnsIpInfo = mCacheMgr.currentCache().getIPInfo(host); 
		Log.i("smartdns", "SmartdnsImpl getByName get ip from database again");
		
		long fristResRtt = 0;
		long networkCost = 0;
		if (dnsIpInfo != null)
		{
			CommonUtil.setDnsRes(dnsRes, true, ErrCodeUtil.kSuccess, CommonUtil.toIPArray(dnsIpInfo), SmartDns.DnsResFlag.FLAG_FROM_SERVER);
			String strResPath = CommonUtil.getResPath(dnsIpInfo);

			
			//unless the result came from the getApi path, cancel the outstanding request.
			if (!strResPath.equals("res_getApi"))
			{
				mDnsQryMgr.cancelRequest(fHost);
				Log.i("smartdns", "SmartdnsImpl getByName cancel request end");
			}
			
			
			// When stats hold an entry for this request, its fastest server replaces errMsg and
			// its path replaces the cache path; the protocol flag is copied too.
			SmartDnsStats.DnsReqInfo reqStat = mStats.getRequestInfo(requestId);
			
			String srvFlag = null;
			if (reqStat != null) {
				
				dnsRes.errMsg = reqStat.mFastestSrv;
				Log.i("smartdns", "SmartdnsImpl getByName http rtt end, networkCost=" + reqStat.mNetworkCost);
				
				strResPath = reqStat.mResPath;
				srvFlag = reqStat.mFastestSrv;
				fristResRtt = reqStat.mFristResRtt;
				networkCost = reqStat.mNetworkCost;
				CommonUtil.setDnsResProtoFlag(dnsRes, reqStat.mProto); 
			}
			
			long currentTime = System.currentTimeMillis();
			mStats.setRequestRes(requestId, "res_success", strResPath, currentTime - begTime, srvFlag, fristResRtt, networkCost);
		} else {
			// An empty cache after a finished wait is a timeout, recorded with a network cost of
			// 5000. A negative res is passed through as the error code. A positive res leaves the
			// failed result created at the start.
			if (res == 0)
			{
				CommonUtil.setDnsRes(dnsRes, false, ErrCodeUtil.kETimeout); 
				mStats.setRequestRes(requestId, "unres_timeout", "res_http", 10, null, 0, 5000L);
			} else if (res < 0) {
				CommonUtil.setDnsRes(dnsRes,false, res);
			}
		}

		long endTime = System.currentTimeMillis();
		long nCost = endTime - begTime;
		// sdkcost is total time minus network time: a 120 ms lookup with an 80 ms network cost
		// logs sdkcost 40.
		Log.i(SDnsCommon.TAG, "getByName end, host=" + host +" cost=" + nCost + "sdkcost=" + (nCost-networkCost) + "networkCost=" + networkCost + " "
				+ CommonUtil.toString(dnsRes) + " fstResRtt=" + fristResRtt);
		return dnsRes;
	}
	
	public void addHttpDnsSrv(ArrayList<String> httpDnsList, String szIspName)
	{
		if (mRelease.get())
			return ;
		getHttpSrvMgr().InsertHttpDnsSrv(httpDnsList, szIspName);
	} 
	
	public void removeHttpDnsSrv(ArrayList<String> httpDnsList)
	{ 
		if (mRelease.get())
			return ;
		getHttpSrvMgr().removeHttpDnsSrv(httpDnsList);
	}

	public void setCacheMgr(SDnsCacheMgr cacheMgr) {
		this.mCacheMgr = cacheMgr;
	}

	/**
	 * The check before the lock lets only the first non-null context in; it registers the network
	 * receiver, restores the server manager and loads the current network info.
	 */
	public void setContext(Context context) {
		if (mContext.get() != null || context == null)
		{
			return ;
		}
		synchronized(this) {
			mContext.set(context);
			
			mNetRecver.register(context);
			
			mHttpSrvMgr.restore();
			
			SDnsCommon.NetworkHPInfo hpInfo = DevNetHelper.getNetworkInfo(context);
			mCurentNetworkInfo.set(hpInfo);
		}
	}
	
	public void setCurentNetworkInfo(SDnsCommon.NetworkHPInfo curentNetworkInfo) {
		this.mCurentNetworkInfo.set(curentNetworkInfo);
		Log.i("smartdns", "setCurentNetworkInfo, hpInfo=" + curentNetworkInfo.toString());
	}
	
	public void setDefaultHttpDnsAddr(boolean release)
	{
		if (mRelease.get())
			return ;
		getHttpSrvMgr().setDefaultHttpSrv(release);
	}
	
	public void setDnsCacheExpireTimeMs(long expireTimeMs)
	{
		SDnsCacheMgr.setDnsCacheExpireTimeMs(expireTimeMs);
	}
	
	public void setDnsCacheExpireTimeMs(String host, long expireTimeMs)
	{
		SDnsCacheMgr.setDnsCacheExpireTimeMs(host, expireTimeMs);
	}
	
	protected void setHttpSrvMgr(HttpSrvMgr httpSrvMgr) {
		mHttpSrvMgr = httpSrvMgr;
	}
	
	/**
	 * The raw value goes to mProvinceIsp and its country form to mIsp. When the ISP changes, a new
	 * NetworkHPInfo copy replaces the current one rather than changing the object readers already
	 * hold.
	 */
	public void setIsp(String ProvinceIsp)
	{
		mProvinceIsp.set(ProvinceIsp);
		String CountryIsp = IPUtil.toCountryIsp(ProvinceIsp);
		mIsp.set(CountryIsp);
		
		SDnsCommon.NetworkHPInfo hpInfo = curentNetworkInfo();
		if (!hpInfo.mIsp.equals(CountryIsp))
		{
			SDnsCommon.NetworkHPInfo newhpInfo = new SDnsCommon.NetworkHPInfo(hpInfo.mName, hpInfo.mNetType, hpInfo.mIsp);
			newhpInfo.mIsp = new String(CountryIsp);
			setCurentNetworkInfo(newhpInfo);
		}
	}

	public void setThreadPool(SmartDnsThread threadPool) {
		this.mThreadPool = threadPool;
	} 
}
