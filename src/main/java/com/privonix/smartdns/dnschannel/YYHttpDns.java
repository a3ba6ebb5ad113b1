/*
 * Runs HTTP DNS queries against a YY DNS server on the shared thread pool and feeds the results
 * into SmartDnsImpl. queryByName wraps each query in a YYHttpDnsRequest and queues it. On a worker
 * thread, queryByHttpDns fetches the reply, parses it with YYDnsProto, and then either fills the
 * cache and wakes the waiter or asks the ISP DNS manager to fall back. Each finished query records
 * per-request stats, updates the server's RTT when a reply arrived, and calls SmartDnsCdn.clear.
 */
package com.privonix.smartdns.dnschannel;

import android.util.Log;

import com.privonix.smartdns.SDnsCommon;
import com.privonix.smartdns.SmartDnsImpl;
import com.privonix.smartdns.SmartDnsStats;
import com.privonix.smartdns.util.HttpUtil;

import java.util.concurrent.RejectedExecutionException;

public class YYHttpDns {
    public DnsQueryMgr mQueryMgr = null;
    
    public YYHttpDns(DnsQueryMgr queryMgr){
        mQueryMgr = queryMgr;
    }
    
    SmartDnsImpl getSmartDnsImpl(){
        return mQueryMgr.mSmart;
    }
    
    public static class YYHttpDnsRequest{
        private int mrid;
        private String mHost;
        private String mSrvAddr;        
        /**
         * The monitor that the requesting thread waits on. It is notified only when the cache
         * insert succeeds.
         */
        private Integer mWaiter;
        SmartDnsStats.DnsReqDetaiStats m_stats = null;
        private YYHttpDns mHttpDnsMgr;
        
        public YYHttpDnsRequest(String host, String srvName, int rid, Integer waiter, 
        		YYHttpDns httpDnsMgr){
            mHost = host;
            m_stats=new SmartDnsStats.DnsReqDetaiStats();
            setRid(rid);
            mSrvAddr = srvName;
            mWaiter = waiter;            
            mHttpDnsMgr = httpDnsMgr;
        }
        public int getRid(){
            return  mrid;
        }
                
        public void setRid(int rid){
            mrid = rid;
        }
        /**
         * Sends the query to port 15189 of mSrvAddr. A null reply is recorded as a timeout with no
         * ISP fallback. A parse failure or a nonzero status triggers checkSwitchISPDns with false.
         * A successful insert stores the user's ISP and WAN IP, records the request info and wakes
         * all threads waiting on mWaiter.
         */
        public void queryByHttpDns(){
            long t1 = System.currentTimeMillis();
            SmartDnsImpl mSmartDns = mHttpDnsMgr.getSmartDnsImpl();
            m_stats.reqType="yyhttp";
            m_stats.srv = mSrvAddr;
        	
            Log.i(SDnsCommon.TAG, "queryByHttpDns.run begin, time="+System.currentTimeMillis()
                        +" tid="+Thread.currentThread().getId() + " rid ="+getRid()+" httpDns=" + mSrvAddr);
            mSmartDns.getStats().insertRequestInfo(mrid);
            String result = HttpUtil.getHttpURLConnectionResult(
                    "http://" + mSrvAddr + ":15189/dns_query", "?dns=" + mHost, null);
                
            if (result == null) {
                m_stats.res = "unres_timeout";
                m_stats.msg = "0";
            }
            
            if (result!=null) {
                Log.i(SDnsCommon.TAG, "HttpDnsRequest res: " + result + " host="+ mHost 
                        +" httpdns="+mSrvAddr+" rid="+getRid());  
                long t2 = System.currentTimeMillis();
                long cost = t2 -t1;
                YYDnsProto.YYDnsResponse yyDnsResponse = new YYDnsProto.YYDnsResponse();
                if (!yyDnsResponse.parse(result)){
                    m_stats.msg = "EParse";
                    m_stats.res = "res_fail";
                    mHttpDnsMgr.mQueryMgr.mISPDnsMgr.checkSwitchISPDns(mHost, mrid, mWaiter, false);
                }else{
                    if (yyDnsResponse.mStatus != 0){
                        m_stats.msg = "EParse"+yyDnsResponse.mStatus;
                        m_stats.res = "res_fail";
                        mHttpDnsMgr.mQueryMgr.mISPDnsMgr.checkSwitchISPDns(mHost, mrid, mWaiter, false);
                    }else{
                        int cnt = mHttpDnsMgr.getSmartDnsImpl().getCacheMgr().currentCache().
                        		insertYYResult(yyDnsResponse);               
                        // insertYYResult returns a negative number on failure, so a count of 0
                        // still counts as success and wakes the waiter.
                        if (cnt >= 0)
                        {                           
                            m_stats.msg = "" + cnt;
                            mHttpDnsMgr.getSmartDnsImpl().setIsp(yyDnsResponse.muser_isp);
                            mHttpDnsMgr.getSmartDnsImpl().getCacheMgr().currentCache().
                            		setUserWanIP(yyDnsResponse.muser_ip);
                            m_stats.res = "res_sucess";
                            if (cost != -1) {
                                mSmartDns.getStats().setRequestInfo(mrid, 
                                        mSrvAddr, cost, "yyhttp", SDnsCommon.PROTO_HTTP);
                            }
                            
                            // notifyAll must run while holding mWaiter's monitor, otherwise it
                            // throws IllegalMonitorStateException.
                            synchronized (mWaiter) {
                                Log.i(SDnsCommon.TAG, "queryByHttpDns.run notify , time="
                                        +System.currentTimeMillis());
                                mWaiter.notifyAll();
                            }
                        }
                        else 
                        {
                            m_stats.msg = "EIPS";
                            m_stats.res = "res_fail";
                            mHttpDnsMgr.mQueryMgr.mISPDnsMgr.
                            	checkSwitchISPDns(mHost, mrid, mWaiter, false);                      
                        }                
                    }
                    
                }
                m_stats.cost = cost;
                // RTT is estimated as half the total elapsed time, for example a cost of 180 ms
                // gives 90. It is recorded whenever a reply arrived, including when parsing
                // failed.
                long rtt = cost / 2;
                SmartDnsImpl smartDns = mHttpDnsMgr.mQueryMgr.mSmart;
                smartDns.getHttpSrvMgr().setRtt(smartDns.curentNetworkInfo(), mSrvAddr, rtt); 
            }      
            // Runs on every path, including timeouts, so each request id gets a stats record.
            mSmartDns.getStats().setRequestDetai(getRid(), m_stats);             
            // clear out-of-date cdn request infos
            SmartDnsCdn.clear();
    	}
    }
    
    /**
     * Returns true once the query is queued, before it has run. Returns false when the pool
     * rejects the task, in which case no query is made and the waiter is never notified by this
     * request.
     */
    public boolean queryByName(String host, int rid, String httpddns, Integer waiter) {

    	final YYHttpDnsRequest httpDnsRequest=new YYHttpDnsRequest(host,httpddns,rid,waiter,this);
    	try {
    		mQueryMgr.mSmart.getThreadPool().
    		addTask(()-> { httpDnsRequest.queryByHttpDns(); });
    		return true;
    	}catch (RejectedExecutionException exception) {
            exception.printStackTrace();
            Log.i(SDnsCommon.TAG, "onSendTimer, thread pool reject" 
                        + ", poolSize=" + mQueryMgr.mSmart.getThreadPool().getPoolSize()
                        + " activeCount=" + mQueryMgr.mSmart.getThreadPool().getActiveCount()
                        + " ts="+System.currentTimeMillis());
    	}
    	return false;
    }

}
