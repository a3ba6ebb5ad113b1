/*
 * Schedules DNS queries per host and per server. ScheduleRequest, scheduleTask and
 * scheduleGetApiTask put DnsQueryTask entries into a host-to-server map, and the Timer started by
 * start() fires onSendTimer every 30 ms after a 100 ms delay. Each tick removes the tasks whose
 * interval has elapsed and sends them outside the map lock: HTTP-flagged tasks go through
 * YYHttpDns and API-flagged ones through ISPDns. sendRequest queries at once, UDP first, and uses
 * the per-server UDP response counts in mSrvUdpResMap to decide whether the HTTP query is
 * deferred. stop() sets a flag that each tick checks and cancels the timer.
 */
package com.privonix.smartdns.dnschannel;

import android.util.Log;

import com.privonix.smartdns.SDnsCommon;
import com.privonix.smartdns.SmartDnsImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

//SmartDns的DNS管理模块，不同的请求，按照不同的请求方式发出。
public class DnsQueryMgr {
	public static final int REQ_FLAG_HTTP = 1; //http请求的标记
    public static final int REQ_FLAG_API = 2; //ISPDns请求的标记
	public static final String TMTASK_KEY = "timeoutTask";
	SmartDnsImpl mSmart; //所属的SmartDns
	Timer mSendTimer;
	TimerTask m30MsTimerTask;
	
	/**
	 * The outer key is the host and the inner key is a server address, or TMTASK_KEY for the
	 * host's single ISP DNS task.
	 */
	HashMap<String,HashMap<String,DnsQueryTask>> mHost2TaskList;
	/**
	 * Per-server count of UDP responses, grown by addUdpResCnt and reset to empty by onNetChanged.
	 */
	public HashMap<String, Integer> mSrvUdpResMap = new HashMap<String, Integer>();

	public YYUdpDns mUdpMgr = null;
	public YYHttpDns mHttpDnsMgr = null;
	public ISPDns mISPDnsMgr = null;

	private AtomicBoolean mStoped = new AtomicBoolean(false);

	public DnsQueryMgr(SmartDnsImpl smart){
		mSmart = smart;
		mHost2TaskList = new HashMap<String,HashMap<String,DnsQueryTask>>();
	
		mSendTimer = new Timer();
		m30MsTimerTask = new TimerTask() {
			@Override
			public void run() {
				onSendTimer();
			}
		};
		mUdpMgr = new YYUdpDns(this);
		mHttpDnsMgr = new YYHttpDns(this);
		mISPDnsMgr = new ISPDns(this);
	}

    private boolean checkUdpChannel(String serverAddr) {
        synchronized (mSrvUdpResMap) {
            Integer v = mSrvUdpResMap.get(serverAddr);
            // A missing count, or fewer than two responses, means the server is not yet treated as
            // UDP-capable.
            if (v == null || v < 2) return false;
            return true;
        }
    }

    //增加一个调度请求
    //@param ipList 服务器地址列表
	public void ScheduleRequest(ArrayList<String> ipList, String host, int rid, Integer waiter){
        if (ipList==null || ipList.size()==0 || host==null)
    		return;
    	
    	//放入队列中,等待下一个可用的窗口请求即可发送
		synchronized (mHost2TaskList) {
	    	long TaskInterval;
	    	int cnt = 0;
			HashMap<String,DnsQueryTask> taskList = mHost2TaskList.get(host);
			if(taskList==null){
				taskList =  new HashMap<String,DnsQueryTask> ();
				mHost2TaskList.put(host, taskList);
			}
			

	    	for (String srvip : ipList) {
                // Only newly added servers advance cnt, so the first three new ones wait 1000 ms
                // and later ones wait 1500 ms; four new servers get 1000, 1000, 1000 and 1500.
                TaskInterval = cnt < 3? 1000 : 1500;
	    		// A server that already has a pending task keeps its existing task, along with
	    		// that task's timing, waiter and rid.
	    		if (!taskList.containsKey(srvip)) {
	    			DnsQueryTask task = new DnsQueryTask(TaskInterval, host, REQ_FLAG_HTTP,waiter,srvip,rid);
	    			taskList.put(srvip, task);
					cnt++;
	    		}
	    	}
		}
	}

    public void addUdpResCnt(String serverAddr, int c) {
        synchronized (mSrvUdpResMap) {
            Integer v = mSrvUdpResMap.get(serverAddr);
            if (v == null) v = c;
            else v = v + c;
            mSrvUdpResMap.put(serverAddr, v);
        }
    }

	//取消某个请求，具体是取消发送请求的定时任务
	public void cancelRequest(String host){
		if(host==null){
			return;
		}
		synchronized(mHost2TaskList){
			// Drops every pending task for the host, including its ISP DNS task; queries already
			// sent are not affected.
			mHost2TaskList.remove(host);
		}
	}
	
	public void initYYHttpSrv(ArrayList<String> ipList) {
		Log.i("smartdns", "initYYHttpSrv, srvAddrs.size=" + ipList.size());
		mUdpMgr.preInitUdpLink(ipList);
	}
	
    //定时处理需要处理和超时的请求
	public void onDelayWorkTimer(){
		mUdpMgr.onDelayTimer();
        mISPDnsMgr.onDelayTimer();
	}

	public void onNetChanged() {
        synchronized (mSrvUdpResMap) {
            mSrvUdpResMap.clear();
        }
    }

	//30ms的定时器，定时算法精度不高，差距可能在[-30ms,30ms]之间。
	public void onSendTimer(){
		if(mStoped.get()){
			return;
		}
		
		ArrayList<DnsQueryTask> tasks = new ArrayList<DnsQueryTask>();
		synchronized(mHost2TaskList){
			if(mHost2TaskList.size()==0){
				return;
			}
			//按照时间片次序找出所有能够运行的请求
			long timems = System.currentTimeMillis();
			Iterator<String> it = mHost2TaskList.keySet().iterator();
			while(it.hasNext()){
				String host = it.next();
				HashMap<String,DnsQueryTask> tmMap = mHost2TaskList.get(host);
				Iterator<Map.Entry<String,DnsQueryTask>> taskIt = tmMap.entrySet().iterator();
				//判断每个请求是否需要执行发送
				while(taskIt.hasNext()){
					Map.Entry<String, DnsQueryTask> tmItem = taskIt.next();
					DnsQueryTask tmTask = tmItem.getValue();
					// A task fires once, when more than mInterval ms have passed since its mNow,
					// and is then removed so it is not sent again.
					if(timems - tmTask.mNow>tmTask.mInterval ){
						tasks.add(tmTask);
						taskIt.remove();
					}
				}
				//tmMap已经为空了，需要从mHost2TaskList中删除
				if(tmMap.isEmpty()!=false){
					it.remove();
				}
			}
		}
		
		//按照时间片执行各个探测请求
		Iterator<DnsQueryTask> iter = tasks.iterator();
		while(iter.hasNext()){
			if(mStoped.get()){
				break;
			}
			DnsQueryTask task = iter.next();
			// Sending happens under the waiter's monitor, so waiter must not be null or this
			// throws NullPointerException.
			synchronized (task.mWaiter) {
				// The HTTP bit is tested first, so a task carrying both flags would go over HTTP.
				if((task.mFlag & REQ_FLAG_HTTP)!=0){
					mHttpDnsMgr.queryByName(task.mHost, task.mRid, task.mHttpSrv, task.mWaiter);
				}else if((task.mFlag & REQ_FLAG_API)!=0){
                    Log.i(SDnsCommon.TAG, "run ISPDns request, host=" + task.mHost);
					mISPDnsMgr.scheudleQueryByName(task.mHost, task.mRid, task.mWaiter, 0);
				}
			}
        }

		//udp任务中也可能有已经超时的，需要重新发
		mUdpMgr.onResendTimer();
	}

    //调度一次获取api请求任务
    public void scheduleGetApiTask(String host, int rid, Integer waiter, long timoutMs) {
        if(host==null){
            return;
        }
        synchronized(mHost2TaskList){
            HashMap<String,DnsQueryTask> taskList = mHost2TaskList.get(host);
            if(taskList==null){
                taskList =  new HashMap<String,DnsQueryTask> ();
                mHost2TaskList.put(host, taskList);
            }
            // Interval from timeout: 1000 ms gives 1000, anything from 1500 to 4000 gives 1500,
            // and 5000 gives 5000-1500 = 3500.
            long taskInterval = 1500;
            if (timoutMs < 1500)
                taskInterval = 1000;
            else if (timoutMs > 4000)
                taskInterval = timoutMs - 1500;
	    	DnsQueryTask task = new DnsQueryTask(taskInterval, host, REQ_FLAG_API,waiter, TMTASK_KEY, rid);
	    	// Replaces any earlier ISP task for the host, so each host has at most one.
	    	taskList.put(TMTASK_KEY, task);
		}
    }


	//针对某个特定查询推迟任务，调整定时器
	public void scheduleTask(String srvip, String host, long delayms, int rid, Integer waiter){
		if(srvip==null || host==null){
			return;
		}
		synchronized(mHost2TaskList){
			HashMap<String,DnsQueryTask> taskList = mHost2TaskList.get(host);
			if(taskList==null){
				taskList =  new HashMap<String,DnsQueryTask> ();
				mHost2TaskList.put(host, taskList);
			}
			// An existing task keeps its original waiter and rid; only its interval is set to
			// delayms.
			DnsQueryTask task = taskList.get(srvip);
			if(task==null){
				task = new DnsQueryTask(delayms, host, REQ_FLAG_HTTP,waiter,srvip,rid);
				taskList.put(srvip, task);
			}
			task.setInterval(delayms);
		}
	}
	
	//立即对列表中的服务器发起查询
	public int sendRequest(ArrayList<String> ipList, String host, int rid, Integer waiter, int count){
        if (ipList==null || ipList.size() == 0 || count == 0) {
            return 0;
        }
		int ridx = 0;
		for (String srvaddr : ipList) {
			if (ridx >= count)
				break;
            //favor to udp request
            mUdpMgr.queryByName(host, rid, srvaddr, waiter);
            // Servers with at least two UDP responses get their HTTP query deferred by 120 ms as a
            // scheduled task, which cancelRequest can still drop; other servers get an HTTP query
            // right away as well.
            if (checkUdpChannel(srvaddr))
                scheduleTask(srvaddr, host, 120, rid, waiter);
            else
			    mHttpDnsMgr.queryByName(host, rid, srvaddr, waiter);
            ridx++;
		}
        // With a non-empty list this only happens when count is negative, because count 0 already
        // returned 0; count -1 returns -1.
        if (ridx == 0 && ipList.size()!=0) ridx = -1;
		return ridx;
	}

	//启动管理定时器，定时发送连接请求
	public void start(){
		mSendTimer.schedule(m30MsTimerTask, 100, 30);
	}
	
	public void stop() {
		mStoped.set(true);
		// A cancelled Timer cannot schedule again, so calling start() after stop() throws
		// IllegalStateException.
		mSendTimer.cancel();
		mUdpMgr.stop();
	}
}
