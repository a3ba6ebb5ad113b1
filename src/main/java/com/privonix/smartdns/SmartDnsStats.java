/*
 * Collects per-request DNS resolution statistics keyed by request id and uploads each record once
 * it is more than thirty seconds old. insertRequest creates a DnsReqStats record and widens the id
 * window. setRequestRes and setRequestDetai fill the record in as resolution proceeds.
 * onDelayWorkTimer then scans ids from mBegin up to mEnd, removes aged records from both maps and
 * sends each one as JSON over HTTP to two endpoints. A second map of DnsReqInfo keeps
 * first-response details, which are recorded only once per id. start and stop flip a volatile flag
 * that makes the scan and upload loops exit early.
 */
package com.privonix.smartdns;

import android.util.Log;

import com.privonix.smartdns.util.HttpUtil;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmartDnsStats {
    /**
     * One request's report, emitted by serilize as JSON under the same field names; SmartDnsStats
     * writes its result fields while holding the record's own monitor.
     */
    public static class DnsReqStats {
        public int rid = 0;
        public String host = "";
        public int rtmout = 0;
        public String result = "";
        public String platform = "android";
        /**
         * Read from SDnsCommon.mUUid when the record is created, so it can be null, in which case
         * serilize leaves the key out.
         */
        public String uuid = SDnsCommon.mUUid.get();
        public int nettype = 1;
        public String version = "2.0.7";
        public long beginMs = 0;
        public String resPath = "";
        public long req_cost = 0;
        public String fstSrv = null;
        public long fstSrvRtt = 0;
        public long networkCost = 0;
   
        /**
         * Holds one serialized DnsReqDetaiStats per attempt; every access locks the array itself
         * because writers and the serializer may run on different threads.
         */
        public JSONArray reqs_detail = new JSONArray();

        public Object getLock() {
            return platform;
        }

        /**
         * Null details are ignored, and each detail is serialized at insertion, so later changes
         * to the passed object are not reflected.
         */
        public void putReqDetail(DnsReqDetaiStats reqDtail) {
            if (reqDtail == null) {
                return;
            }

            synchronized (reqs_detail) {
                JSONObject obj = reqDtail.serialize();
                reqs_detail.put(obj);
            }
        }

        public String serilize() {
            JSONObject obj = new JSONObject();

            try {
                obj.put("rid", rid);
                obj.put("host", host);
                obj.put("rtmout", rtmout);
                obj.put("result", result);
                obj.put("platform", platform);

                if (uuid != null) {
                    obj.put("uuid", uuid);
                }

                obj.put("nettype", nettype);
                obj.put("version", version);
                obj.put("resPath", resPath);
                obj.put("req_cost", req_cost);

                if (fstSrv != null) {
                    obj.put("fstSrv", fstSrv);
                }

                obj.put("fstSrvRtt", fstSrvRtt);
                obj.put("networkCost", networkCost);

                synchronized (reqs_detail) {
                    // Re-parses the array text into a separate JSONArray while holding its lock,
                    // so a concurrent putReqDetail cannot interleave with the copy.
                    obj.put("reqs_detail", new JSONArray(reqs_detail.toString()));
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // If a put throws, the returned string holds only the keys added before the failure.
            return obj.toString();
        }
    }

    /**
     * One attempt within a request; null srv, res and msg values are left out of the JSON.
     */
    public static class DnsReqDetaiStats {
        public String reqType = "";
        public String srv = null;
        public String res = null;
        public String msg = null;
        public long cost = 0;
        public int retryCnt = 0;

        public JSONObject serialize() {
            JSONObject obj = new JSONObject();

            try {
                obj.put("reqType", reqType);

                if (srv != null) {
                    obj.put("srv", srv);
                }

                if (res != null) {
                    obj.put("res", res);
                }

                if (msg != null) {
                    obj.put("msg", msg);
                }

                obj.put("cost", cost);

                // retryCnt is written only for the "yyudp" type, and reqType must be non-null or
                // equals throws.
                if (reqType.equals("yyudp")) {
                    obj.put("retryCnt", retryCnt);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            return obj;
        }
    }

    /**
     * First-response summary for a request: the server that answered first, its round trip, the
     * result path and the protocol.
     */
    public static class DnsReqInfo {
        public String mFastestSrv = "";
        public long mNetWorkBeginTS = 0;
        public long mFristResRtt = 0;
        public long mNetworkCost = 0;
        public String mResPath = "unknown";
        public boolean mFlag = false;
        public int mProto = 0;

        /**
         * Records only the network start time, so the first later setReqInfo call can compute
         * mNetworkCost.
         */
        public DnsReqInfo(long mNetWorkBeginTS) {
            super();
            this.mNetWorkBeginTS = mNetWorkBeginTS;
        }

        public DnsReqInfo(String fastestSrv, long firstResRtt, String resPath,
                int proto) {
            setReqInfo(fastestSrv, firstResRtt, resPath, proto);
        }

        public void setReqInfo(String fastestSrv, long firstResRtt,
                String resPath, int proto) {
            // mFlag makes the first call win and ignores later ones. Example: begin at 1000 ms and
            // first response at 1250 ms gives mNetworkCost 250. When the info was built by the
            // four-argument constructor, mNetWorkBeginTS is 0 and the cost stays 0.
            if (!mFlag) {
                mFlag = true;
                mFastestSrv = fastestSrv;
                mFristResRtt = firstResRtt;
                mResPath = resPath;
                mProto = proto;

                if (mNetWorkBeginTS != 0) {
                    mNetworkCost = System.currentTimeMillis() - mNetWorkBeginTS;
                }
            }
        }
    }

    private AtomicInteger mBegin; // 还在被请求的，最小的
    private AtomicInteger mEnd; // 没有被请求到的
    ConcurrentHashMap<Integer, DnsReqStats> mStats; // request info
    ConcurrentHashMap<Integer, DnsReqInfo> mReqInfos; // request info
    SmartDnsImpl m_SmartDns;
    /**
     * Volatile so a stop() from another thread is seen by the timer loops without locking.
     */
    volatile boolean mStoped;

    SmartDnsStats(SmartDnsImpl impl) {
        mBegin = new AtomicInteger(0);
        mEnd = new AtomicInteger(1);
        mStoped = false;
        m_SmartDns = impl;
        mStats = new ConcurrentHashMap<Integer, DnsReqStats>();
        mReqInfos = new ConcurrentHashMap<Integer, DnsReqInfo>();
    }
    
    public DnsReqInfo getRequestInfo(int rid) {
        return mReqInfos.get(rid);
    }

    /**
     * Timestamps the record for both req_cost and the 30-second upload cutoff. mEnd grows by one
     * on each insert, and mBegin moves from 0 to 1 on the first insert, which opens the scan
     * window. Because the scan visits only ids below mEnd, ids greater than the insert count are
     * not scanned.
     */
    public void insertRequest(int rid, int rtmout, String host, int netType) {
        DnsReqStats stats = new DnsReqStats();
        stats.rid = rid;
        stats.rtmout = rtmout;
        stats.host = host;
        stats.beginMs = System.currentTimeMillis();
        stats.nettype = netType;
        mStats.put(rid, stats);
        mEnd.addAndGet(1);
        mBegin.compareAndSet(0, 1);
    }

    /**
     * Leaves an existing entry untouched, so its start time and any recorded first response are
     * kept.
     */
    public void insertRequestInfo(int rid) {
        if (!mReqInfos.containsKey(rid)) {
            mReqInfos.put(rid, new DnsReqInfo(System.currentTimeMillis()));
        }
    }

    /**
     * Skips ids with no record. A record whose beginMs is more than 30000 ms old is removed from
     * both maps and queued for upload. Each removal advances mBegin by one if it still holds the
     * last value read. Example: mBegin 1, mEnd 4, ids 1 and 2 expired and id 3 fresh gives mBegin
     * 3.
     */
    public void onDelayWorkTimer() {
        ArrayList<DnsReqStats> data = new ArrayList<DnsReqStats>();
        long curTs = System.currentTimeMillis();
        int begin = mBegin.get();
        int end = mEnd.get();
        int saveBegin = begin;
        for (; begin < end && begin > 0 && !mStoped; ++begin) {
            DnsReqStats stats = mStats.get(begin);
            if (stats == null) {
                continue;
            }

            // Locks the record so the age check and removal do not interleave with setRequestRes
            // writing the same record.
            synchronized (stats) {
                if (stats.beginMs != 0
                        && curTs - stats.beginMs > 30 * 1000) {
                    data.add(stats);
                    mStats.remove(begin);
                    mReqInfos.remove(begin);

                    mBegin.compareAndSet(saveBegin, saveBegin + 1);
                    saveBegin = mBegin.get();
                }
            }
        }

        // Uploads run after the scan, outside any record lock; once stop() is seen, the remaining
        // removed records are not sent.
        for (DnsReqStats item : data) {
            if (mStoped) {
                break;
            }

            String dnsjson = item.serilize();

            // Sends the JSON as the stats parameter to the StatSrv endpoint.
            HttpUtil.getHttpURLConnectionXXX(StatSrv,
                    "stats=" + dnsjson);
            Log.i(SDnsCommon.TAG, "Send HTTP Statistic, beginRid=" + saveBegin
                    + "endRid=" + end + "json = " + dnsjson);
            
            // also report to the metrics server
            YYMetricStats.statMsg statmsg = new YYMetricStats.statMsg();
            // The metrics copy carries the request id as _seq and the record's uuid as _client;
            // getUrl puts these in the query string and getContent supplies the JSON body.
            statmsg._seq = item.rid;
            statmsg._dnsJsonStr = dnsjson;
            statmsg._client = item.uuid;
            HttpUtil.postHttpURLConnectionXXX(statmsg.getUrl(), statmsg.getContent());
        }
    }

    /**
     * Does nothing when the id is unknown or its record was already uploaded.
     */
    public void setRequestDetai(int rid, DnsReqDetaiStats reqDetail) {
        DnsReqStats stats = mStats.get(rid);

        if (stats == null) {
            return;
        }

        stats.putReqDetail(reqDetail);
    }

    public void setRequestInfo(int rid, String fastestSrv, long firstResRtt,
            String resPath, int proto) {
        // putIfAbsent returns null when this call installed the new info, which already holds the
        // values; otherwise the existing info is offered the values and keeps them only if it has
        // none yet.
        DnsReqInfo info = mReqInfos.putIfAbsent(rid,
                new DnsReqInfo(fastestSrv, firstResRtt, resPath, proto));
        if (info != null) {
            // Locks the SmartDnsStats instance so two concurrent calls cannot both pass the mFlag
            // check on one info.
            synchronized (this) {
                info.setReqInfo(fastestSrv, firstResRtt,
                        resPath, proto);
            }
        }
    }

    /**
     * req_cost is the time elapsed since insertRequest, and fstSrvRtt is taken from httpRtt.
     */
    public void setRequestRes(int rid, String result, String resPath,
            long firstResRtt, String fstSrv, long httpRtt, long networkCost) {
        DnsReqStats stats = mStats.get(rid);

        if (stats == null) {
            return;
        }

        synchronized (stats) {
            stats.result = result;
            stats.resPath = resPath;
            stats.req_cost = System.currentTimeMillis() - stats.beginMs;
            stats.fstSrv = fstSrv;
            stats.fstSrvRtt = httpRtt;
            stats.networkCost = networkCost;
        }
    }

    public void start() {
        mStoped = false;
    }

    public void stop() {
        mStoped = true;
    }
    
    /**
     * metriSrvAddr is static, so changing it affects every message built afterwards; each statMsg
     * is stamped with its creation time.
     */
    public static class YYMetricStats {

        public static String metriSrvAddr = "http://127.0.0.1/n"; 
        public static class statMsg {
            public String _caller;
            public String _called;
            public int _seq;
            public long _ts;
            public String _fmt;
            public String _client;
            public String _dnsJsonStr;
            
            public statMsg() {
                _caller = "1";
                _called = "2";
                _ts = System.currentTimeMillis();
                _fmt = "0";
            }
            
            public String toString() {
                // Same query fields as getUrl plus the JSON as stats, with a null client written
                // as "noimei".
                return "_client=" + (_client == null ? "noimei": _client)
                        + "&_caller=" + _caller + "&_called=" + _called + "&_seq=" + _seq
                        + "&_ts=" + _ts + "&_fmt=" + _fmt + "&stats=" + _dnsJsonStr;
            }
            
            public String getContent() {
                return _dnsJsonStr;
            }
            
            public String getUrl() {
                return metriSrvAddr + "?" + "_client=" + (_client == null ? "noimei": _client)
                        + "&_caller=" + _caller + "&_called=" + _called + "&_seq=" + _seq
                        + "&_ts=" + _ts + "&_fmt=" + _fmt;
            }
        }
    }
    
    final public  String StatSrv = "http://127.0.0.1/dns.jpg";
}
