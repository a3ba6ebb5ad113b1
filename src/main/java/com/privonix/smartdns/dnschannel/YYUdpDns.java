/*
 * Sends name queries over UDP to DNS servers on port 15189 and matches each reply to its pending
 * request by a random sequence id. queryByName stores a YYUdpRequest in the pending map and sends
 * it through UdpLinkMgr. UdpLinkMgr lazily creates one NetMgr UDP link per server address and
 * reuses it. Replies travel from UdpLink.onData through UdpLinkMgr.onData to YYUdpDns.onData,
 * which parses them on the task pool and hands them to the request with that id. Nothing here
 * schedules onResendTimer and onDelayTimer: the first resends unfinished requests, the second
 * reports stats for finished ones and removes them.
 */
package com.privonix.smartdns.dnschannel;

import android.util.Log;

import com.privonix.smartdns.SDnsCommon;
import com.privonix.smartdns.SmartDnsImpl;
import com.privonix.smartdns.SmartDnsStats;
import com.privonix.smartdns.SmartDnsThread;
import com.privonix.smartdns.nio.INetLinkHandler;
import com.privonix.smartdns.nio.NetMgr;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class YYUdpDns {

    /**
     * Pending requests keyed by sequence id. An entry stays until onDelayTimer finds it finished,
     * so a reply arriving after removal no longer matches anything.
     */
    private ConcurrentHashMap<Long, YYUdpRequest> mUdpRequestHashMap = new ConcurrentHashMap<Long, YYUdpRequest>();
    private AtomicLong mUdpRequestIndex = new AtomicLong(0);
    /**
     * Supplies sequence ids in queryByName, which lie in 1..Integer.MAX_VALUE.
     */
    private final SecureRandom mRequestIdRandom = new SecureRandom();
    private UdpLinkMgr mLinkMgr = null;
    private DnsQueryMgr mQueryMgr = null;

    public YYUdpDns(DnsQueryMgr dnsQueryMgr) {
        mQueryMgr = dnsQueryMgr;
        mLinkMgr = new UdpLinkMgr(this);

    }

    public static class UdpLinkMgr {
        /**
         * Remote port used by connectDirect for every server link.
         */
        public static final short kUdpPort = 15189;
        public YYUdpDns mUdpMgr = null;
        /**
         * Holds one UdpLink per server address string; entries are added only under this manager's
         * lock in getUdpLinkId.
         */
        private ConcurrentHashMap<String, UdpLink> mSrv2NetUdpLinkIds = new ConcurrentHashMap<String, UdpLink>();


        /**
         * Holds the same lock as link creation, so no link can be added while the links are being
         * closed and their timers removed.
         */
        public void close() {
            synchronized (this) {
                Iterator<Map.Entry<String, UdpLink>> it = mSrv2NetUdpLinkIds.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, UdpLink> kv = it.next();
                    int linkId = kv.getValue().getLinkId();
                    NetMgr.getInstance().close(linkId);
                    NetMgr.getInstance().removeTimer(linkId);
                }
            }
        }

        /**
         * Per-server link handler. Only onData does any work, and it tags each reply with the
         * server address this link was created for.
         */
        public static class UdpLink implements INetLinkHandler {
            public int mLinkId = 0;
            public String mAddrSrv = null;
            public UdpLinkMgr mLinkMgr = null;

            public UdpLink(UdpLinkMgr linkMgr, String elem) {
                mLinkMgr = linkMgr;
                mAddrSrv = elem;
            }

            public void setLinkId(int linkId) {
                this.mLinkId = linkId;
            }

            public int getLinkId() {
                return mLinkId;
            }

            @Override
            public INetLinkHandler onAccept() {
                return null;
            }

            @Override
            public void onConnected(int linkId) {

            }

            @Override
            public void onDisconnected() {

            }

            @Override
            public void onData(ByteBuffer byteBuffer) {

                // Empty datagrams are dropped before they reach the manager.
                int rcvLength = byteBuffer.remaining();
                if (rcvLength <= 0) {
                    return;
                }
                mLinkMgr.onData(byteBuffer, mAddrSrv);
            }

            @Override
            public void onTimer(int timerId) {

            }
        }


        public UdpLinkMgr(YYUdpDns mgr) {
            if (mgr != null) {
                mUdpMgr = mgr;
            }
        }

        /**
         * Returns the cached link id. With isCreate it creates and connects a new link; otherwise,
         * or if creation fails, it returns -1. The lock-free lookup is the fast path, and the
         * recheck under the lock stops two threads from creating two links for one address.
         */
        public int getUdpLinkId(String addSrv, boolean isCreate) {
            int udpLinkId = -1;
            if (mSrv2NetUdpLinkIds.containsKey(addSrv)) {
                UdpLink udpLink = mSrv2NetUdpLinkIds.get(addSrv);
                udpLinkId = udpLink.getLinkId();
            } else if (isCreate) {
                synchronized (this) {
                    UdpLink existing = mSrv2NetUdpLinkIds.get(addSrv);
                    if (existing != null) {
                        return existing.getLinkId();
                    }
                    UdpLink udpLinkCtx = new UdpLink(this, addSrv);
                    udpLinkId = NetMgr.getInstance().create(false, udpLinkCtx);
                    // The link is stored only after setLinkId, so other threads never read an
                    // unset id from the map. On failure nothing is stored, and the next call tries
                    // again.
                    if (udpLinkId != -1) {
                        Log.i("smartdns", "YYUDPRequest, query, link created");
                        NetMgr.getInstance().connectDirect(udpLinkId, addSrv, kUdpPort);
                        Log.i("smartdns", "YYUDPRequest, query, link connectDirect!");
                        udpLinkCtx.setLinkId(udpLinkId);
                        mSrv2NetUdpLinkIds.put(addSrv, udpLinkCtx);
                    } else {
                        Log.i("smartdns", "YYUdpDns fail to create udp link");
                    }
                }
            }
            return udpLinkId;

        }

        /**
         * Returns the length handed to sendDirect, not a count of bytes confirmed sent, or -1 when
         * no link could be found or made.
         */
        public int sendData(byte[] data, String srvAddr) {
            int udpLinkId = getUdpLinkId(srvAddr, true);
            if (udpLinkId != -1) {
                NetMgr.getInstance().sendDirect(udpLinkId, data);

                return data.length;
            } else {
                Log.i("smartdns", "sendData failed! cann't find the udp link");
            }
            return -1;
        }

        public int onData(ByteBuffer data, String srvAddr) {
            return mUdpMgr.onData(data, srvAddr);
        }

    }


    public void stop() {

    }

    /**
     * One query for one host to one server. mFinished stops resends and marks the request for
     * cleanup, while mResponded lets only one reply be handled.
     */
    public static class YYUdpRequest {
        public String mHost;
        public int mRid;
        public String mSrvAddr;
        public Integer mWaiter;
        SmartDnsStats.DnsReqDetaiStats mstats = null;
        // Minimum wait in ms before each successive resend
        private static final int[] retryIntervals = {80, 160, 1000, 3000, 5000};

        private YYUdpDns mUdpMgr;
        private int mRetryCnt = 0;
        private long mBeginMs = 0;
        private long mUdpRequestId = 0;
        private long mLastSendTime = 0;
        /**
         * Set by a reply or by running out of retries; onDelayTimer removes the request only after
         * this is set.
         */
        AtomicBoolean mFinished = new AtomicBoolean(false);
        private final AtomicBoolean mResponded = new AtomicBoolean(false);

        public YYUdpRequest(YYUdpDns mgr, String Host, int rid, long uid, String srv, Integer waiter) {
            mHost = Host;
            mRid = rid;
            mSrvAddr = srv;
            mWaiter = waiter;
            mUdpMgr = mgr;
            mstats = new SmartDnsStats.DnsReqDetaiStats();
            mUdpRequestId = uid;
        }

        /**
         * Parse failure, a non-zero status and a failed cache insert each hand the host to
         * checkSwitchISPDns. Only a successful insert updates ISP, WAN IP, stats and RTT, and
         * wakes the waiters.
         */
        public void onResponse(YYDnsProto.YYDnsResponse response, long rcvTs, boolean parseres) {

            // The request is marked finished first so the resend timer stops retrying, whatever
            // the outcome. Only the first reply to this sequence id is processed.
            if (mResponded.getAndSet(true)) {
                return;
            }
            mFinished.set(true);
            if (!parseres) {
                mstats.msg = "EParse";
                mstats.res = "res_fail";
                mUdpMgr.mQueryMgr.mISPDnsMgr.checkSwitchISPDns(mHost, mRid, mWaiter, true);

            } else if (response.mStatus == 0) {
                int cacheres = mUdpMgr.getSmartContext().getCacheMgr().currentCache().insertYYResult(response);
                if (cacheres >= 0) {
                    mstats.res = "res_sucess";

                    mUdpMgr.getSmartContext().setIsp(response.muser_isp);
                    mUdpMgr.getSmartContext().getCacheMgr().currentCache().setUserWanIP(response.muser_ip);
                    // Cost is measured from the first send in query(), not from the last resend.
                    mstats.cost = rcvTs - mBeginMs;

                    if (mstats.cost != 0) {
                        mUdpMgr.getSmartContext().getStats().setRequestInfo(mRid, mSrvAddr, mstats.cost, "yyudp", SDnsCommon.PROTO_UDP);
                    }
                    // Threads waiting on the same Integer object given to queryByName are woken
                    // here, but only on this success path. The failure paths pass the waiter on to
                    // checkSwitchISPDns instead.
                    synchronized (mWaiter) {
                        Log.i(SDnsCommon.TAG, "YYUdpRequest.run notify , time=" + System.currentTimeMillis() + "," + "SrvAddr=" + mSrvAddr);
                        mWaiter.notifyAll();
                    }
                    mUdpMgr.mQueryMgr.addUdpResCnt(mSrvAddr, 1);
                    mUdpMgr.getSmartContext().getHttpSrvMgr().setRtt(mUdpMgr.getSmartContext().curentNetworkInfo(), mSrvAddr, mstats.cost);
                } else {
                    mstats.msg = "EIPS";
                    mstats.res = "res_fail";
                    mUdpMgr.mQueryMgr.mISPDnsMgr.checkSwitchISPDns(mHost, mRid, mWaiter, true);
                }
            } else {
                mstats.msg = "EResFail-" + response.mStatus;
                mstats.res = "res_fail";
                mUdpMgr.mQueryMgr.mISPDnsMgr.checkSwitchISPDns(mHost, mRid, mWaiter, true);
            }

            // Overwrites cost with the time at the end of handling, for every outcome; this is the
            // value onDelayTimer reports.
            mstats.cost = System.currentTimeMillis() - mBeginMs;
        }

        /**
         * Records the start time and sets the result to unres_timeout, which stays if no reply
         * ever arrives.
         */
        public void query() {
            Log.i("smartdns", "YYUDPRequest, query begin rid=" + mRid + " seqid=" + mUdpRequestId);
            mBeginMs = System.currentTimeMillis();
            mstats.reqType = "yyudp";
            mstats.srv = mSrvAddr;
            mstats.res = "unres_timeout";
            mUdpMgr.getSmartContext().getStats().insertRequestInfo(mRid);
            doQuery();
        }

        /**
         * Builds a fresh packet with the same sequence id on every send, so a reply to any resend
         * matches the request. If Serialize returns null nothing is sent, but mLastSendTime is
         * still updated.
         */
        public void doQuery() {
            mLastSendTime = System.currentTimeMillis();
            Log.i("smartdns", "YYUDPRequest, doQuery, begin srvAddr=" + mSrvAddr + " rid=" + mRid);
            ArrayList<String> urlList = new ArrayList<String>();
            urlList.add(mHost);
            YYDnsProto.UDPRequest udpReq = new YYDnsProto.UDPRequest(mUdpRequestId, urlList);
            byte[] data = udpReq.Serialize();
            if (data != null) {
                mUdpMgr.mLinkMgr.sendData(data, mSrvAddr);
            }
            Log.i("smartdns", "YYUDPRequest, doQuery, end SrvAddr=" + mSrvAddr + " rid=" + mRid);
        }

        public boolean finished() {
            return mFinished.get();
        }

        /**
         * Each gap is measured from the last send. Example: sent at t=0, a call at t=81 exceeds
         * 80, so it resends and mRetryCnt becomes 1. The next resend needs more than 160 ms after
         * t=81. After five resends the next call marks the request finished. Timing accuracy
         * depends on how often the caller runs this.
         */
        public void onReSendTimer(long now) {
            if (mRetryCnt < retryIntervals.length) {
                long nextWait = retryIntervals[mRetryCnt];
                if (now - mLastSendTime > nextWait) {
                    mRetryCnt++;
                    Log.i("smartdns", "YYUDPRequest.resend request, rid=" + mRid + " mRetryCnt=" + mRetryCnt + " seqid=" + mUdpRequestId);
                    doQuery();
                }
            } else {
                mFinished.set(true);
            }
        }

    }


    SmartDnsImpl getSmartContext() {
        return mQueryMgr.mSmart;
    }

    SmartDnsThread getTaskThreadPool() {
        return mQueryMgr.mSmart.getThreadPool();
    }

    public YYUdpRequest getUdpRequest(long uid) {
        return mUdpRequestHashMap.get(uid);
    }

    /**
     * The receive time is taken before queuing, so pool delay counts toward cost. Bytes are copied
     * out first, so the task never touches the buffer, and they are decoded with the platform
     * default charset.
     */
    public int onData(final ByteBuffer data, final String srvAddr) {
        final long rcvTimeMs = System.currentTimeMillis();
        final byte[] d = new byte[data.remaining()];
        data.get(d);
        final String proto = new String(d);
        try {
            getTaskThreadPool().addTask(new Runnable() {
                @Override
                public void run() {

                    YYDnsProto.YYDnsResponse resp = new YYDnsProto.YYDnsResponse();
                    boolean parseRet = resp.parse(proto);
                    // A reply without a sequence id is dropped silently. It is accepted only if it
                    // came from the server address the request was sent to.
                    if (resp.mSeqId != -1) {
                        YYUdpRequest request = getUdpRequest(resp.mSeqId);
                        if (request != null && srvAddr.equals(request.mSrvAddr)) {
                            request.onResponse(resp, rcvTimeMs, parseRet);
                        } else {
                            Log.i("smartdns", "YYUdpDns onData, damn can't find request, seqid=" + resp.mSeqId);
                            dumpUdpRequest();
                        }
                    }


                }
            });
        } catch (RejectedExecutionException e) {

            e.printStackTrace();
            Log.i(SDnsCommon.TAG, "YYUdpDns thread reject task, " + getTaskThreadPool().dump());
            return -1;
        }
        return 0;

    }

    public void onResendTimer() {
        long now = System.currentTimeMillis();
        // Locking the map orders the two timer sweeps and dumpUdpRequest with respect to each
        // other. queryByName inserts without this lock, which ConcurrentHashMap iteration
        // tolerates.
        synchronized (mUdpRequestHashMap) {
            for (Map.Entry<Long, YYUdpRequest> entry :
                    mUdpRequestHashMap.entrySet()) {
                YYUdpRequest request = entry.getValue();
                if (!request.finished()) {
                    request.onReSendTimer(now);
                }
            }
        }
    }

    public void onDelayTimer() {
        synchronized (mUdpRequestHashMap) {
            for (Map.Entry<Long, YYUdpRequest> entry :
                    mUdpRequestHashMap.entrySet()) {
                YYUdpRequest request = entry.getValue();
                if (request.finished()) {
                    getSmartContext().getStats().setRequestDetai(request.mRid, request.mstats);
                    // Stats are reported once, just before removal. Removing while iterating is
                    // allowed on a ConcurrentHashMap.
                    mUdpRequestHashMap.remove(entry.getKey());
                }
            }
        }
    }


    /**
     * Finds or creates a link for each address, so later sends to those servers reuse it.
     */
    public void preInitUdpLink(ArrayList<String> linkList) {
        Iterator<String> srvIterator = linkList.iterator();
        while (srvIterator.hasNext()) {
            String elem = srvIterator.next();
            mLinkMgr.getUdpLinkId(elem, true);
        }
    }

    /**
     * The loop picks new ids until putIfAbsent succeeds, so no two pending requests share an id.
     * The request is stored before query() sends, so even a very fast reply can find it.
     */
    void queryByName(String host, int rid, String srvAddr, Integer waiter) {
        Log.i("smartdns", "YYUdpDns queryByName");

        long uid;
        YYUdpRequest udpRequest;
        do {
            uid = 1L + mRequestIdRandom.nextInt(Integer.MAX_VALUE);
            udpRequest = new YYUdpRequest(this, host, rid, uid, srvAddr, waiter);
        } while (mUdpRequestHashMap.putIfAbsent(uid, udpRequest) != null);
        udpRequest.query();
    }


    /**
     * Logs the sequence id of every pending request, used when a reply matches none.
     */
    private void dumpUdpRequest() {
        Log.i("smartdns", "dumpUdpRequest, begin");
        synchronized (mUdpRequestHashMap) {
            for (Map.Entry<Long, YYUdpRequest> entry :
                    mUdpRequestHashMap.entrySet()) {
                Log.i("smartdns", "dumpUdpRequest, seqid=" + entry.getKey());
            }
        }
        Log.i("smartdns", "dumpUdpRequest, end");

    }
}
