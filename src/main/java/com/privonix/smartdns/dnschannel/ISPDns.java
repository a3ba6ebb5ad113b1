/*
 * Resolves a host with the platform resolver, InetAddress.getAllByName, after repeated failures
 * for a request id. checkSwitchISPDns counts failures per rid in mRid2YYResErr and, on the second
 * one, resolves either on the calling thread or on the SmartDnsImpl thread pool. Resolved
 * addresses are stored in the current network's cache, stats are recorded per rid, and threads
 * blocked on the Integer waiter are woken with notifyAll. onDelayTimer drops failure counters more
 * than 30 seconds after their creation.
 */
package com.privonix.smartdns.dnschannel;

import android.util.Log;

import com.privonix.smartdns.SDnsCommon;
import com.privonix.smartdns.SmartDnsStats;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;

//使用系统(运营商)DNS解析域名
public class ISPDns {
	private DnsQueryMgr mQueryMgr = null;
	public HashMap<Integer, YYResErr> mRid2YYResErr = new HashMap<Integer, YYResErr>();
	
	public ISPDns(DnsQueryMgr queryMgr) {
		mQueryMgr = queryMgr;
	}

	public static class YYResErr {
		public long mTimeMs;
		public int cnt = 0;
		
		public YYResErr() {
			mTimeMs = System.currentTimeMillis();
		}
		
		//错误次数达到2次时切换到ISPDns
		public boolean checkSwitchISPDns() {
			// True only when cnt equals exactly 2, so the third and later failures for the same
			// rid do not trigger another lookup while the entry lives.
			if (cnt == 2) {
				return true;
			}else {
				return false;
			}
		}
		
		//如果已经超时，需要删除
		public boolean isExpired(long curTimeMs) {
			// Age is measured from construction, not from the last failure; 30000 ms after
			// creation the entry counts as expired.
			if (curTimeMs - mTimeMs > 1000 * 30) {
				return true;
			}else {
				return false;
			}
		}
	}

	//解析一个域名
	private boolean getHostByName(String host, SmartDnsStats.DnsReqDetaiStats stats){
		long startTime = System.currentTimeMillis();
		try {
			//原生DNS解析
			InetAddress[] ifaces = InetAddress.getAllByName(host);
			// An empty result falls through to the failure path with stats.msg left unchanged.
			if(ifaces.length>0){
			    ArrayList<String> ips = new ArrayList<String>();
                for(InetAddress ip : ifaces){
                    ips.add(ip.getHostAddress());
                }
				stats.res = "res_success";
				// stats.msg holds the return value of InsertIPs as a string.
				stats.msg = "" + mQueryMgr.mSmart.getCacheMgr().currentCache().InsertIPs(host, ips, false, "ISP_UNKOWN");
				stats.cost = System.currentTimeMillis() - startTime;
				return true;
			}
		} catch (UnknownHostException e) {
			Log.i(SDnsCommon.TAG, "InetAddress.getByName exception, name=" + host);
			e.printStackTrace();
			stats.msg = "exception";
		}
		stats.res = "res_fail";
		stats.cost = System.currentTimeMillis() - startTime;
		return false;
	}

    void checkSwitchISPDns(String host, int rid, Integer waiter, boolean useDelay) {
        boolean trySwith = false;
        // The counter is created on the first failure for a rid and incremented under the map
        // lock, so concurrent reports see distinct counts and only one of them sees 2.
        synchronized (mRid2YYResErr) {
            YYResErr err = mRid2YYResErr.get(rid);
            if (err == null) {
                err = new YYResErr();
                mRid2YYResErr.put(rid, err);
            }
            ++err.cnt;
            trySwith = err.checkSwitchISPDns();
        }
        Log.i("smartdns", "ISPDns checkSwitchISPDns, begin");
        if (trySwith) {
            // useDelay chooses between running the lookup on the thread pool and running it on the
            // calling thread.
            if (useDelay) {
                Log.i("smartdns", "ISPDns checkSwitchISPDns, schdeuleQueryByName");
                scheudleQueryByName(host, rid, waiter, 0);
            }else {
                Log.i("smartdns", "ISPDns checkSwitchISPDns, queryByName");
                queryByName(host, rid, waiter);
            }
        }
    }

	public void onDelayTimer() {
		Iterator<Map.Entry<Integer, YYResErr>> it = null;
        long curTimeMs = System.currentTimeMillis();
		synchronized (mRid2YYResErr) {
			it = mRid2YYResErr.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<Integer, YYResErr> entry = it.next();
				if (entry.getValue().isExpired(curTimeMs)) {
					Log.i("smartdns", "ISPDns clear the rid2ResError, rid=" + entry.getKey());
					it.remove();
				}else {
                    continue;
                }
			}
		}
	}

	void queryByName(String host, int rid, Integer waiter) {
		SmartDnsStats.DnsReqDetaiStats stats = new SmartDnsStats.DnsReqDetaiStats();
		stats.reqType = "ispdns";
		if (getHostByName(host, stats)) {
			// The request info is set only for a success with non-zero cost, while the detail
			// stats are recorded for every attempt.
			if (stats.cost != 0)
				mQueryMgr.mSmart.getStats().setRequestInfo(rid, "ispdns", stats.cost, "ispdns", SDnsCommon.PROTO_ISPDNS);
            // Waiters are woken only on success; a failed lookup does not notify them here.
            synchronized (waiter) { //吐出所有等待的线程
                Log.i(SDnsCommon.TAG, "ISPDnsRequest.run notify , time=" + System.currentTimeMillis());
                waiter.notifyAll();
            }
		}
		mQueryMgr.mSmart.getStats().setRequestDetai(rid, stats);
	}
	
	void scheudleQueryByName(final String host, final int rid, final Integer waiter, long delay) {
		if (delay == 0) {
			try {
				mQueryMgr.mSmart.getThreadPool().addTask(new Runnable() {
					@Override
					public void run() {
						Log.i("smartdns", "ISPDns scheudleQueryByName, delay ==0");
						queryByName(host, rid, waiter);
					}
				});
			}catch (RejectedExecutionException e) {
                e.printStackTrace();
				Log.i(SDnsCommon.TAG, "scheudleQueryByName, thread pool reject, " + mQueryMgr.mSmart.getThreadPool().dump());
			}
		}
	}

}
