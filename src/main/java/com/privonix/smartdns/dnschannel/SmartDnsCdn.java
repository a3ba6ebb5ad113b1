/*
 * Resolves a host through one of two HTTP DNS services, chosen by the vendor pattern found in a
 * domain name, and writes the returned addresses into the SmartDnsImpl cache. process classifies
 * the domain with getCdnVendor, asks checkTriggerTime whether this request id should query now,
 * and then calls CdnWangsu or CdnKuaiWang resolveDomain. Per-request state lives in the static
 * mRid2CdnInfos map under the SmartDnsCdn.class lock. checkTriggerTime creates each entry, a
 * successful cache insert sets its flag through setSuccessFlag, and clear prunes old entries.
 * setSmartDns must run before any resolve, because both resolvers reach the cache through
 * getSmartDns.
 */
package com.privonix.smartdns.dnschannel;

import android.util.Log;

import com.privonix.smartdns.SDnsCommon;
import com.privonix.smartdns.SmartDnsImpl;
import com.privonix.smartdns.cache.DnsIPInfo;
import com.privonix.smartdns.util.HttpUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmartDnsCdn {

    /**
     * Static and shared by every resolve call. If it is still null when a response is parsed, the
     * NullPointerException is caught by the resolver's catch block and reported as res_fail.
     */
    private static SmartDnsImpl mSmartDns;

    /**
     * Age in milliseconds (60 s) after which clear drops a request's entry, measured from
     * ReqCdnInfo.mStartTime.
     */
    public static final long kOutOfDataInterval = 60 * 1000; 
    /**
     * Window in milliseconds from a request's first trigger during which later triggers wait
     * instead of querying at once.
     */
    public static final long kTriggerInterval = 1 * 1000;
    public static final int kSmartDnsHttpRequestTimeoutInterval = 2;
        
    private final static String kVendorWangsu = "wangsu";    
    private final static String kVendorKuaiwang = "kuaiwang";
    
    /**
     * Request id to CDN state. Every read and write in this class holds the SmartDnsCdn.class
     * lock, because resolvers on worker threads and clear touch it concurrently.
     */
    public static HashMap<Integer, ReqCdnInfo> mRid2CdnInfos = new HashMap<Integer, ReqCdnInfo>();
    /**
     * Gate for clear. It is read without the lock, and clear resets it to the map's size after
     * pruning.
     */
    public static AtomicInteger mRidSize = new AtomicInteger(0);    
    
    public static void setSmartDns(SmartDnsImpl smartdns) {
        mSmartDns = smartdns;
    }
    
    public static SmartDnsImpl getSmartDns() {
        return mSmartDns;
    }
    
    /**
     * Does nothing when the rid has no entry, for example when it was never triggered or clear has
     * already removed it.
     */
    public static void setSuccessFlag(int rid){
        synchronized (SmartDnsCdn.class) {            
            ReqCdnInfo rCdnInfo = mRid2CdnInfos.get(rid);
            if (null == rCdnInfo){                
                return;
            }else{
                rCdnInfo.mSuccess = true;
            }        
        }        
        
    }
    
    /**
     * A missing entry also counts as success. A rid that is unknown or already pruned therefore
     * makes a waiting checkTriggerTime caller skip its query.
     */
    public static boolean isSuccess(int rid){
        synchronized (SmartDnsCdn.class) {
            ReqCdnInfo rCdnInfo = mRid2CdnInfos.get(rid);            
            if (null == rCdnInfo || true == rCdnInfo.mSuccess){
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Decides whether this call should query the CDN. The first call for a rid records its start
     * time and returns true at once. A later call within kTriggerInterval sleeps until the window
     * closes and returns true only if no earlier call for the rid has succeeded by then. Calls
     * after the window return true. The sleep happens outside the lock so that other threads can
     * update the entry meanwhile.
     */
    public static boolean checkTriggerTime(int rid){
        Iterator<Long> iter = null;
        long tmpInterval = 0;
        long tsBegin = 0;
        synchronized (SmartDnsCdn.class) {
            long currTs = System.currentTimeMillis();
            ReqCdnInfo rCdnInfo = mRid2CdnInfos.get(rid);
            if (null == rCdnInfo){                
                // The first trigger sets tmpInterval to kTriggerInterval so that the check below
                // skips the sleep and returns true.
                rCdnInfo = new ReqCdnInfo(currTs);
                rCdnInfo.mTriggerTimes.add(currTs);
                mRid2CdnInfos.put(rid, rCdnInfo);
                tmpInterval = kTriggerInterval;
            }else{
                iter = rCdnInfo.mTriggerTimes.iterator();
                tsBegin = rCdnInfo.mStartTime;
                tmpInterval = currTs - tsBegin;
                // The end of the window is recorded once. Because mTriggerTimes is a HashSet,
                // every later trigger for the same rid adds the same timestamp again with no
                // effect.
                if(tmpInterval<kTriggerInterval && tmpInterval>0){
                    rCdnInfo.mTriggerTimes.add(tsBegin + kTriggerInterval);
                }
            }
        }        
        
        // Example: a second call 300 ms after the first gives tmpInterval 300 and sleeps 700 ms. A
        // call in the same millisecond gives tmpInterval 0 and sleeps the full 1000 ms.
        if (tmpInterval < kTriggerInterval){
            try {
                Thread.sleep(kTriggerInterval - tmpInterval);
            } catch (InterruptedException e) {
                Log.i("smartdns", "SmartdnsCdn sleep exception:"+ e.toString());
                e.printStackTrace();
            }
            // Checked only after waking, so that a resolve started by the first trigger has had
            // the whole window to set the success flag.
            return (!isSuccess(rid));
        }else{
            return true;
        }
    }
    
    /**
     * Prunes entries older than kOutOfDataInterval. The scan runs only when mRidSize is a nonzero
     * multiple of 11. For example, 22 triggers a scan, while 0 or 23 returns at once.
     */
    public static void clear() {
        long curts = System.currentTimeMillis();
        int totalSize = mRidSize.get();   
        if ((totalSize % 11 == 0) && (totalSize != 0))
        {
            synchronized (SmartDnsCdn.class) {
                Iterator<Map.Entry<Integer, ReqCdnInfo>> iter = mRid2CdnInfos.entrySet().iterator();                               
                while (iter.hasNext()) {
                    Map.Entry<Integer, ReqCdnInfo> val = iter.next();
                    ReqCdnInfo reqCdnInfo = val.getValue();   
                    long time_cost = curts - reqCdnInfo.mStartTime;
                    if (time_cost > kOutOfDataInterval) {
                        iter.remove();
                        Log.i("smartdns","SmartdnsCdn clear out of data");
                    }
                }
                // Resynchronizes the counter with the map after removals, so the next scan again
                // depends on the map's size.
                mRidSize.set(mRid2CdnInfos.size());
            }               
        }              
    }    
    
    // 通用类,保存cdn解析结果
    public static class CdnRes{
        /**
         * True when the resolve inserted at least one address. process also sets it when it skips
         * a query because another trigger already succeeded.
         */
        public boolean bSucess;
        /**
         * JSON text that describes the outcome (httpRes, cdnType, httpCost, msg). It stays
         * "unknown" on paths that never assign it.
         */
        public String requestStats;
        /**
         * Number of addresses the cache reported as inserted. It is set only on success.
         */
        public int cnt;        
        
        public CdnRes(boolean bBool, String stats){
            bSucess = bBool;
            requestStats = stats;
            cnt = 0;
        }
    };
    
    //记录每个请求的cdn启动时间、触发时间和是否成功
    public static class ReqCdnInfo{
        /**
         * Time of the first trigger for the rid. Both the trigger window and the pruning age count
         * from it.
         */
        public long mStartTime = 0;
        public boolean mSuccess = false;
        /**
         * Written only inside checkTriggerTime.
         */
        HashSet<Long> mTriggerTimes = null;
        ReqCdnInfo(long ts){
            mStartTime = ts;
            mTriggerTimes = new HashSet<Long>();                    
        }
    }
    
    /**
     * Resolver for domains that getCdnVendor maps to kVendorKuaiwang. It alternates between two
     * base URLs whenever a request returns no result.
     */
    public static class CdnKuaiWang{
        static final String kSmartDnsHttpDNSVendorGLBServiceBaseURL = "http://111.1.38.138/httpdns?dn=";
        static final String kSmartDnsHttpDNSVendorGLBBackupServiceBaseURL = "http://112.25.11.133/httpdns?dn=";

        /**
         * Cache lifetime in milliseconds (89 s) given to every address from this service, since
         * its response carries no TTL.
         */
        static final Integer kCacheTimeMs = 89 * 1000; 
        /**
         * Shared across threads and calls. true selects the primary base URL and false the backup
         * one.
         */
        static AtomicBoolean bMaster = new AtomicBoolean(true);
        
        public static String getRequestUrl(String host){
            String baseurl = "";
            if (bMaster.get())
            {
                baseurl = (kSmartDnsHttpDNSVendorGLBServiceBaseURL+ host);
            }else{
                baseurl = (kSmartDnsHttpDNSVendorGLBBackupServiceBaseURL+ host);
            }
            
            return baseurl;
        }
        
        /**
         * Queries the current base URL, parses the first element of the returned JSON array,
         * splits its comma-separated "address" field and inserts the addresses with kCacheTimeMs.
         * On success it marks req_id successful so that callers waiting in checkTriggerTime skip
         * their own query.
         */
        public static CdnRes resolveDomain(int req_id, String host){
            Log.i(SDnsCommon.TAG, "CDN process, GLB reslove start");
            String msg = "";
            JSONObject glbObj = new JSONObject();
            CdnRes glbRes = new CdnRes(false, "unknown");    
            long t1 = System.currentTimeMillis();        
            String url = getRequestUrl(host);                
            HashMap<String, String> headers = new HashMap<String, String>();
            headers.put("ContentType", "text/html;charset=utf-8");
            Log.i(SDnsCommon.TAG, "CDN process, GLB reslove url" + url);
                
            // A null result is handled as a timeout below.
            String result = HttpUtil.getHttpURLConnectionResult(url, "", headers);
            if(result == null) {
                try {
                    glbObj.put("httpRes", "unres_timeout");
                    glbObj.put("cdnType", "CNC");
                    Log.i(SDnsCommon.TAG, "CDN process, GLB timeout");
                    // Flips between the primary and backup URL, so the next call to getRequestUrl
                    // targets the other server.
                    bMaster.set(!bMaster.get());
                } catch (JSONException jsonException) {
                    msg = "jsonException:" + jsonException.toString();
                }
                glbRes.requestStats = glbObj.toString();
                Log.i(SDnsCommon.TAG, "CDN process, GLB reslove end");
                return glbRes;                                        
            }
            
            Log.i(SDnsCommon.TAG, "CDN process, GLB res="+result);
            try{
                glbObj.put("cdnType", "GLB");
                long current = System.currentTimeMillis();
                long httpCost = current - t1;
                
                glbObj.put("httpCost", httpCost);                
                JSONArray arr = new JSONArray(result);
                // Only the first element is used. An empty array throws here and is reported
                // through the catch block as res_fail.
                JSONObject object = arr.getJSONObject(0);
                String addrs = object.getString("address").trim();
                               
                if (addrs == null)
                {
                    Log.i(SDnsCommon.TAG, "CDN process, GLB reslove end");
                    return glbRes;
                }else if (addrs.equals("NULL")){
                    
                    glbObj.put("httpRes", "res_fail");
                    glbObj.put("msg", "host is not GLB host");
                    Log.i(SDnsCommon.TAG, "CDN process, GLB reslove end");
                    return glbRes;
                }
                
                // Example: "a,,b" splits into "a", "", "b". The empty token is skipped, so two
                // addresses are inserted, each cached for 89000 ms.
                String[] addrList = addrs.split(",");
                HashMap<String, Integer> ipInfos = new HashMap<String, Integer>();            
                for (String addr : addrList) {                
                    if (!addr.isEmpty()) {
                        ipInfos.put(addr, kCacheTimeMs);
                    }
                }
                
                // InsertIPs returns the number of addresses accepted. Only a positive count counts
                // as success.
                int cnt = getSmartDns().getCacheMgr().currentCache().InsertIPs(host, ipInfos, DnsIPInfo.CDN_KUAIWANG_FLAG);
                
                if (cnt > 0) {                
                    glbObj.put("httpRes", "res_success");
                    glbObj.put("msg", cnt);             
                    
                    glbRes.bSucess = true;
                    glbRes.requestStats = glbObj.toString();
                    glbRes.cnt = cnt;                                 
                    // Lets other triggers for the same request id see success once their wait
                    // ends.
                    setSuccessFlag(req_id);
                }
                else {
                    glbObj.put("httpRes", "res_fail");
                    glbObj.put("msg", "no valid ip");
                    
                    glbRes.bSucess = false;
                    glbRes.requestStats = glbObj.toString();              
                }
                
            }catch(Exception exception) {
                exception.printStackTrace();
                // Any failure in parsing or inserting ends up here. If even building the JSON
                // fails, the result stays unsuccessful with its previous requestStats.
                try {
                    glbObj.put("httpRes", "res_fail");
                    msg = "exception:" + exception.toString();
                    glbObj.put("msg", msg);
                    
                    glbRes.bSucess = false;
                    glbRes.requestStats = glbObj.toString();
                } catch (JSONException e) {
                    glbRes.bSucess = false;
                }
                
            }
            Log.i(SDnsCommon.TAG, "CDN process, GLB reslove end");
            return glbRes;
        }
        
    }
    //分析出cdn厂商,走不同的流程
    public static String getCdnVendor(String domain){        
        // Each alternative is wrapped in patterns that match any characters, so matches()
        // effectively tests whether the domain contains one of the suffixes anywhere. The first
        // list is checked first and wins when both match.
        if (domain.matches("[\\s|\\S]{0,}(wscdns\\.com|lxdns\\.com|cdn20\\.com|cdn30\\.com|ourplat\\.net|wsdvs\\.com|wsglb0\\.com|wswebcdn\\.com|wswebpic\\.com)[\\s|\\S]{0,}"))
        {
            // process compares with == against these constants, which works because this method
            // returns the constant references themselves.
            return kVendorWangsu;
        }else if(domain.matches("[\\s|\\S]{0,}(cloudcdn\\.net)[\\s|\\S]{0,}")){
            return kVendorKuaiwang;
        }else{
            return "unknown";
        }
    }
    
    /**
     * Resolver for domains that getCdnVendor maps to kVendorWangsu. The response is plain text
     * with one address and its TTL per line.
     */
    public static class CdnWangsu{
        public static final String kSmartDnsHttpDNSVendorCNCServiceBaseURL = "http://58.215.139.22?ws_domain=%@&ws_cli_IP=%@";
        public static String getRequestUrl(String host){
            // The query carries the host as ws_domain and a fixed ws_cli_IP value.
            return "http://58.215.139.22?ws_domain=" + host +"&ws_cli_IP=192.168.0.1";
        }
        
        public static CdnRes resolveDomain(int req_id, String host){
            Log.i(SDnsCommon.TAG, "CDN process, CNC reslove start");
            String msg = "";
            JSONObject cncObj = new JSONObject();     
            CdnRes wsRes = new CdnRes(false, "unknown");            
            long t1 = System.currentTimeMillis();
            HashMap<String, String> headers = new HashMap<String, String>();
            // The host being resolved is also sent as the Host header of the request.
            headers.put("Host", host);
            String url = getRequestUrl(host);
            String result = HttpUtil.getHttpURLConnectionResult(url, "", headers);
            if(result == null) {
                try {
                    cncObj.put("httpRes", "unres_timeout");
                    cncObj.put("cdnType", "CNC");
                    Log.i(SDnsCommon.TAG, "CDN process, CNC timeout");
                    
                } catch (JSONException jsonException) {
                    msg = "jsonException:" + jsonException.toString();              
                }
                wsRes.requestStats = cncObj.toString();
                Log.i(SDnsCommon.TAG, "CDN process, CNC reslove end");
                return wsRes;         
            }
            
            Log.i(SDnsCommon.TAG, "CDN process for rid "+req_id+" CNC res="+result);
            try{
                cncObj.put("cdnType", "CNC");
                long current = System.currentTimeMillis();
                long httpCost = current - t1;
                cncObj.put("httpCost", httpCost);
                                        
                // Each line is split on single spaces and the empty tokens are dropped. The first
                // token is the address and the second is its TTL in seconds.
                String[] lines = result.trim().split("\n");    
                HashMap<String, Integer> ipInfos = new HashMap<String, Integer>();                
                for (String line : lines) {
                    String[] strs = line.split(" ");
                    ArrayList<String> ips = new ArrayList<String>();
                    for (String str : strs) {                  
                        if (!str.isEmpty()) {
                            ips.add(str);
                        }
                    }
                    if(ips.size()>= 2)
                    {
                        int ttl = Integer.valueOf(ips.get(1)).intValue();
                        if (ttl != 0){
                            //直接取返回的第2个字段作为ttl(秒)
                            ipInfos.put(ips.get(0), ttl * 1000);  
                        }
                    }
                }
                
                // Lines with fewer than two tokens add nothing. If no line qualifies, the insert
                // gets an empty map and the count decides success.
                int cnt = getSmartDns().getCacheMgr().currentCache().InsertIPs(host, ipInfos, DnsIPInfo.CDN_WANGSU_FLAG);
                if (cnt > 0) {                
                    cncObj.put("httpRes", "res_success");
                    cncObj.put("msg", cnt);    
                    wsRes.bSucess = true;
                    wsRes.requestStats = cncObj.toString();
                    wsRes.cnt = cnt;                    
                    // Marks the request id successful so that concurrent triggers waiting in
                    // checkTriggerTime return false.
                    setSuccessFlag(req_id);
                }
                else {
                    cncObj.put("httpRes", "res_fail");
                    cncObj.put("msg", "no valid ip");
                    wsRes.bSucess = false;
                    wsRes.requestStats = cncObj.toString();                
                }
                
            }catch(Exception exception) {
                exception.printStackTrace();
                try {
                    cncObj.put("httpRes", "res_fail");
                    msg = "exception:" + exception.toString();
                    cncObj.put("msg", msg);
                    wsRes.bSucess = false;
                    wsRes.requestStats = cncObj.toString();
                } catch (JSONException e) {
                    wsRes.bSucess = false;
                }
                
            }
            Log.i(SDnsCommon.TAG, "CDN process, CNC reslove end");
            return wsRes;
            
        }
    }
   
    /**
     * Entry point. It returns an unsuccessful "unknown" result for unrecognized vendors, the
     * resolver's result when checkTriggerTime allows a query, and otherwise a successful result
     * with msg "CSO".
     */
    public static CdnRes process(int req_id, String domain, String host)
    {  
        Log.i(SDnsCommon.TAG, "CDN process, domain="+ domain + " host ="+ host);
        boolean bValid = false;
        CdnRes res = new CdnRes(bValid, "unknown");        

        String wsdnsDomain = getCdnVendor(domain);

        if (wsdnsDomain == kVendorWangsu){
            bValid = checkTriggerTime(req_id);
            if (bValid) {
                res = CdnWangsu.resolveDomain(req_id, host);
            }else{                
                // Reported as success because another trigger for this request id already inserted
                // addresses during the wait window.
                res.bSucess = true; 
                try {
                    JSONObject object = new JSONObject();
                    object.put("msg", "CSO");
                    res.requestStats = object.toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Log.i("smartdns", "already query ip info of host("+ host +")" 
                + " from cdn for request id("+ req_id +")"
                + ", so do nothing now");
            }
        }else if(wsdnsDomain == kVendorKuaiwang){
            bValid = checkTriggerTime(req_id);
            if (bValid){
                res = CdnKuaiWang.resolveDomain(req_id, host);
            }else{ 
                res.bSucess = true; 
                try {
                    JSONObject object = new JSONObject();
                    object.put("msg", "CSO");
                    res.requestStats = object.toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Log.i("smartdns", "already query ip info of host("+ host +")" 
                + " from cdn for request id("+ req_id +")"
                + ", so do nothing now");
            }
        }else{
            // No query is made. The result keeps bSucess false and requestStats "unknown".
            Log.i(SDnsCommon.TAG, "CDN process, unknow CDN Vendor="+ domain + " host="+ host);
        }
            
        return res;
    }
    
}
