/*
 * Holds what every link shares (its id, its owning NetMgr, the net thread's selector and the
 * handler) and gives empty defaults, so a subclass overrides only the calls it supports.
 */
package com.privonix.smartdns.nio;

import java.nio.channels.Selector;

/**
 * One socket owned by NetMgr; the net thread drives it through these calls.
 */
public abstract class NetLinkBase {
	protected NetMgr mNetMgr;
	protected int mLinkId;
	protected Selector mSelector;
	protected INetLinkHandler mHandler;

	public NetLinkBase(NetMgr netMgr, int linkid, Selector selector, INetLinkHandler netHlr) {
		mNetMgr = netMgr;
		mLinkId = linkid;
		mSelector = selector;
		mHandler = netHlr;
	}

	public int getLinkId() {
		return mLinkId;
	}

	public void bind(short port) {
	}

	public void connect(String ip, short port) {
	}

	public void send(byte[] buf, int len) {
	}

	public void close() {
	}

	public void onAccept() {
	}

	public void onRead() {
	}

	public void onConnected() {
	}

	/**
	 * Unlike the empty hooks above, a timer tick goes on to the handler, and is dropped when the
	 * link has none.
	 */
	public void onTimer(int timerid) {
		if (mHandler != null) {
			mHandler.onTimer(timerid);
		}
	}
}
