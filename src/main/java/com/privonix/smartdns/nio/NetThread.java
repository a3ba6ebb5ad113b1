/*
 * Network loop thread for NetMgr. Each pass waits on the selector, drains NetQueue, runs each
 * message through the matching NetMgr *Direct method, and then checks timers. stopNetThread clears
 * the volatile running flag and joins for up to one second.
 */
package com.privonix.smartdns.nio;

import java.util.ArrayDeque;

public class NetThread extends Thread {
	private NetMgr mNetMgr = null;
	private ArrayDeque<NetMsg> mNetMsgs = new ArrayDeque<NetMsg>();

	private volatile boolean mBRunning = true;

	public NetThread(NetMgr netMgr) {
		mNetMgr = netMgr;
	}

	private void onAddTimer(int linkid, int timerid, int interval) {
		mNetMgr.addTimerDirect(linkid, timerid, interval);
	}

	private void onBind(int linkid, short port) {
		mNetMgr.bindDirect(linkid, port);
	}

	private void onClose(int linkid) {
		mNetMgr.closeDirect(linkid);
	}

	private void onConnect(int linkid, String ip, short port) {
		mNetMgr.connectDirect(linkid, ip, port);
	}

	private void onRemoveTimer(int linkid) {
		mNetMgr.removeTimerDirect(linkid);
	}

	private void onSend(int linkid, byte[] buf) {
		mNetMgr.sendDirect(linkid, buf);
	}

	@Override
	public void run() {
		while (mBRunning) {
			mNetMgr.select();

			// Checked again after select, so a stop requested during the wait of up to 20 ms skips
			// the queued messages.
			if (!mBRunning) {
				break;
			}

			mNetMgr.getMsgs(mNetMsgs);
			// Messages run in the order they were pushed; an unknown type code matches no case and
			// is discarded by the clear below.
			for (NetMsg msg : mNetMsgs) {
				switch (msg.type) {
				case 8: // bind
					onBind(msg.linkid, msg.port);
					break;
				case 6: // close
					onClose(msg.linkid);
					break;
				case 5: // connect
					onConnect(msg.linkid, msg.ip, msg.port);
					break;
				case 4: // send
					onSend(msg.linkid, msg.buf);
					break;
				case 9: // add timer
					onAddTimer(msg.linkid, msg.timerid, msg.interval);
					break;
				case 10: // remove timer
					onRemoveTimer(msg.linkid);
					break;
				}
			}
			// The deque is reused every pass, so it must be cleared or each message would run
			// again.
			mNetMsgs.clear();

			mNetMgr.checkTimer();
		}
		
		NetLog.log("exit net thread");
	}
	
	public void stopNetThread() {
		NetLog.log("stop net thread");
		
		mBRunning = false;
		try {
			// The join is bounded, so a caller waits at most one second even when the loop is slow
			// to exit.
			join(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
