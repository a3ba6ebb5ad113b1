/*
 * Each entry keeps its next due time; check reads the clock once and fires every entry due by
 * then.
 */
package com.privonix.smartdns.nio;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Repeating timers of the links, fired by check() on the net thread.
 */
public class NetTimerMgr {
	private static class Timer {
		int linkid;
		int timerid;
		int interval;
		long next;
	}

	private final NetMgr mNetMgr;
	private final List<Timer> mTimers = new ArrayList<Timer>();

	public NetTimerMgr(NetMgr netMgr) {
		mNetMgr = netMgr;
	}

	public void addTimer(int linkid, int timerid, int interval) {
		Timer t = new Timer();
		t.linkid = linkid;
		t.timerid = timerid;
		t.interval = interval;
		t.next = System.currentTimeMillis() + interval;
		mTimers.add(t);
	}

	public void removeTimer(int linkid) {
		for (Iterator<Timer> it = mTimers.iterator(); it.hasNext(); ) {
			if (it.next().linkid == linkid) {
				it.remove();
			}
		}
	}

	public void check() {
		long now = System.currentTimeMillis();
		// A copy is walked so that timerDirect may add or remove timers without a
		// ConcurrentModificationException.
		for (Timer t : new ArrayList<Timer>(mTimers)) {
			if (now >= t.next) {
				// The next time counts from now, not from the missed due time: a 1000 ms timer
				// checked 3500 ms late fires once, not three times.
				t.next = now + t.interval;
				mNetMgr.timerDirect(t.linkid, t.timerid);
			}
		}
	}
}
