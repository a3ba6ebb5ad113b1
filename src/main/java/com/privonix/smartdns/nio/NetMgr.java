/*
 * Runs a single selector-driven network loop and hands out integer link ids for TCP, UDP and
 * server links. Public calls such as connect, send, bind, close and the timer methods only push a
 * NetMsg onto NetQueue. The NetThread started in the constructor drains that queue and calls the
 * matching *Direct method, which looks the link up in mLinkMap and acts on it. Link lookups, link
 * creation and dispatch of ready keys all hold mLinkMapLocker, so they do not interleave. Once
 * close sets mBQuit, most calls return early and the create methods return -1.
 */
package com.privonix.smartdns.nio;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

public class NetMgr {
	private static NetMgr sInstance = null;
	/**
	 * The counter is static and taken under the lock, so ids start at 1 and rise by one per link,
	 * even across release and a new instance.
	 */
	private static int sLinkId = 1;

	private Selector mSelector = null;
	private NetThread mThread = null;

	private ReentrantLock mLinkMapLocker = new ReentrantLock();
	private HashMap<Integer, NetLinkBase> mLinkMap = new HashMap<Integer, NetLinkBase>();
	private NetQueue mNetQueue = null;
	private NetTimerMgr mTimerMgr = null;

	private boolean mBQuit = false;

	public NetMgr() {
		try {
			// Set process-wide before the selector and any link socket is opened.
			System.setProperty("java.net.preferIPv4Stack", "true");
			System.setProperty("java.net.preferIPv6Addresses", "false");

			mNetQueue = new NetQueue();
			mTimerMgr = new NetTimerMgr(this);
			// If Selector.open throws, the thread is never started, so queued messages are not
			// processed.
			mSelector = Selector.open();
			mThread = new NetThread(this);
			mThread.setName("videosdk_netio");
			mThread.start();
		} catch (IOException e) {
			NetLog.log("NetMgr::NetMgr, Selector open exception="
					+ e.getMessage());
		}
	}

	/**
	 * Lazily creates the manager, which also starts its network thread; synchronized so that
	 * concurrent first calls create only one instance.
	 */
	public static synchronized NetMgr getInstance() {
		if (sInstance == null) {
			sInstance = new NetMgr();
		}
		return sInstance;
	}

	public static void release() {
		if (sInstance != null) {
			sInstance.close();
			sInstance = null;
		}
	}

	public void addTimer(int linkid, int timerid, int interval) {
		if (mBQuit) {
			return;
		}
		mLinkMapLocker.lock();

		NetMsg msg = new NetMsg();
		// Type codes must match the cases in NetThread.run: 4 send, 5 connect, 6 close, 8 bind, 9
		// add timer, 10 remove timer; NetThread drops a message with any other type.
		msg.type = 9; // add timer
		msg.linkid = linkid;
		msg.timerid = timerid;
		msg.interval = interval;
		mNetQueue.push(msg);

		mLinkMapLocker.unlock();
	}

	/**
	 * Called by NetThread while it drains the queue; the *Direct methods act at once instead of
	 * enqueueing.
	 */
	public void addTimerDirect(int linkid, int timerid, int interval) {
		if (mBQuit) {
			return;
		}
		mLinkMapLocker.lock();

		mTimerMgr.addTimer(linkid, timerid, interval);

		mLinkMapLocker.unlock();
	}

	public void bind(int linkid, short port) {
		if (mBQuit) {
			return;
		}

		NetLog.log("NetMgr.bind, enter.");

		mLinkMapLocker.lock();

		NetMsg msg = new NetMsg();
		msg.linkid = linkid;
		msg.type = 8; // bind
		msg.port = port;
		mNetQueue.push(msg);

		mLinkMapLocker.unlock();
	}

	public void bindDirect(int linkid, short port) {
		if (mBQuit) {
			return;
		}

		mLinkMapLocker.lock();

		// For an unknown link id this also clears its timers, whereas the other *Direct methods
		// only log the miss.
		if (mLinkMap.containsKey(linkid) == false) {
			NetLog.log("NetMgr.bindDirect, fail to find linkid=" + linkid);

			mTimerMgr.removeTimer(linkid);
		} else {
			NetLinkBase link = mLinkMap.get(linkid);
			if (link != null && link.getLinkId() == linkid) {
				link.bind(port);
			} else {
				NetLog.log("NetMgr.bindDirect, link==null, linkid=" + linkid);
			}
		}

		mLinkMapLocker.unlock();
	}

	public void checkTimer() {
		if (mBQuit) {
			return;
		}
		mLinkMapLocker.lock();

		mTimerMgr.check();

		mLinkMapLocker.unlock();
	}

	public void close() {
		// The flag is set first so that concurrent calls return early before the queue and timer
		// manager are nulled below.
		mBQuit = true;
		if (mThread != null) {
			// stopNetThread waits up to one second for the loop to end before the selector is
			// closed.
			mThread.stopNetThread();
		}

		if (mSelector != null) {
			try {
				mSelector.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		mNetQueue = null;
		mTimerMgr = null;
	}

	public void close(int linkid) {
		if (mBQuit) {
			return;
		}

		mLinkMapLocker.lock();

		NetMsg msg = new NetMsg();
		msg.type = 6; // close
		msg.linkid = linkid;
		mNetQueue.push(msg);

		mLinkMapLocker.unlock();
	}

	public void closeDirect(int linkid) {
		if (mBQuit) {
			return;
		}

		mLinkMapLocker.lock();

		if (mLinkMap.containsKey(linkid) == false) {
			NetLog.log("NetMgr.closeDirect, fail to find linkid=" + linkid);
		} else {
			NetLinkBase link = mLinkMap.get(linkid);
			if (link != null && link.getLinkId() == linkid) {
				link.close();

				// The link is closed before its entry is removed, so a later message for the same
				// id only logs a miss.
				mLinkMap.remove(linkid);
			} else {
				NetLog.log("NetMgr.closeDirect, link==null, linkid=" + linkid);
			}
		}
		mLinkMapLocker.unlock();
	}

	public void connect(int linkid, String ip, short port) {
		if (mBQuit) {
			return;
		}
		mLinkMapLocker.lock();

		NetMsg msg = new NetMsg();
		msg.linkid = linkid;
		msg.type = 5; // connect
		msg.ip = ip;
		msg.port = port;
		mNetQueue.push(msg);

		NetLog.log("NetMgr::connect, linkid/ip=" + linkid + "," + ip);

		mLinkMapLocker.unlock();
	}

	public void connectDirect(int linkid, String ip, short port) {
		if (mBQuit) {
			return;
		}

		NetLog.log("NetMgr.connectDirect, linkid/ip=" + linkid + "," + ip);

		mLinkMapLocker.lock();

		if (mLinkMap.containsKey(linkid) == false) {
			NetLog.log("NetMgr.connectDirect, invalid linkid=" + linkid);
		} else {
			NetLinkBase link = mLinkMap.get(linkid);
			if (link != null && link.getLinkId() == linkid) {
				link.connect(ip, port);
			} else {
				NetLog.log("NetMgr.connectDirect, link==null, linkid=" + linkid);
			}
		}

		mLinkMapLocker.unlock();
	}

	public int create(Boolean bTcp, INetLinkHandler netHlr) {
		return create(bTcp, null, netHlr);
	}

	public int create(Boolean bTcp, SocketChannel sc, INetLinkHandler netHlr) {
		if (mBQuit) {
			return -1;
		}
		NetLog.log("NetMgr.create, enter.");

		mLinkMapLocker.lock();

		int linkid = sLinkId++;

		NetLinkBase link = null;
		// A non-null sc wraps a channel that is already accepted, as NetServer.onAccept passes it;
		// UDP links never receive sc.
		if (bTcp == true) {
			link = new NetTcpLink(this, linkid, mSelector, sc, netHlr);
		} else {
			link = new NetUdpLink(this, linkid, mSelector, netHlr);
		}

		mLinkMap.put(linkid, link);

		mLinkMapLocker.unlock();

		NetLog.log("NetMgr.create, linkid=" + linkid);

		return linkid;
	}

	public int createServer(INetLinkHandler netHlr) {
		if (mBQuit) {
			return -1;
		}

		NetLog.log("NetMgr.createServer, enter.");

		mLinkMapLocker.lock();

		int linkid = sLinkId++;

		NetServer link = new NetServer(this, linkid, mSelector, netHlr);
		mLinkMap.put(linkid, link);

		mLinkMapLocker.unlock();

		NetLog.log("NetMgr.createServer, linkid=" + linkid);

		return linkid;
	}

	public void getMsgs(ArrayDeque<NetMsg> msgs) {
		mNetQueue.fetch(msgs);
	}

	public NetTimerMgr getTimerMgr() {
		return mTimerMgr;
	}

	public void removeTimer(int linkid) {
		if (mBQuit) {
			return;
		}
		mLinkMapLocker.lock();

		NetMsg msg = new NetMsg();
		msg.type = 10; // remove timer
		msg.linkid = linkid;
		mNetQueue.push(msg);

		mLinkMapLocker.unlock();
	}

	public void removeTimerDirect(int linkid) {
		if (mBQuit) {
			return;
		}

		mLinkMapLocker.lock();

		mTimerMgr.removeTimer(linkid);

		mLinkMapLocker.unlock();
	}

	public void select() {
		// With no links the loop skips the 20 ms select wait, so NetThread goes straight on to
		// draining the queue and checking timers.
		if (mLinkMap.size() == 0) {
			return;
		}

		try {

			// The 20 ms limit bounds how long queued messages and timers wait between loop passes.
			int connectNum = mSelector.select(20);

			if (mBQuit) {
				return;
			}

			if (connectNum > 0) {
				mLinkMapLocker.lock();

				Set<SelectionKey> selectedKeys = mSelector.selectedKeys();
				Iterator<SelectionKey> it = selectedKeys.iterator();
				while (it.hasNext()) {
					SelectionKey key = it.next();
					NetLinkBase link = (NetLinkBase) key.attachment();

					if (link != null) {
						// Each key handles one event per pass, checked in the order accept, read,
						// connect; any other operation ready on the same key is seen on a later
						// select.
						if (key.isAcceptable()) {
							link.onAccept();
						} else if (key.isReadable()) {
							link.onRead();
						} else if (key.isConnectable()) {
							// The exact class match means only a plain NetTcpLink completes its
							// non-blocking connect before onConnected; other link types get
							// onConnected alone.
							if (link.getClass() == NetTcpLink.class) {
								NetTcpLink tcpLink = (NetTcpLink) link;
								tcpLink.finishConnect();
							}

							link.onConnected();
						}

						it.remove();
					}
				}

				// Keys with no attachment are skipped by the iterator removal, and clearing the
				// set here stops them staying in the selected set.
				selectedKeys.clear();

				mLinkMapLocker.unlock();
			}

		} catch (IOException e) {
			NetLog.log("NetMgr::select, exception=" + e.getMessage());
		}
	}

	public void send(int linkid, byte[] buf, int len) {
		if (mBQuit) {
			return;
		}

		mLinkMapLocker.lock();

		NetMsg msg = new NetMsg();
		msg.linkid = linkid;
		// Only the first len bytes are queued; when len is at least buf.length the caller's own
		// array is queued, so changing it before the network thread sends it changes what is sent.
		msg.buf = len < buf.length ? Arrays.copyOf(buf, len) : buf;
		msg.type = 4; // send
		mNetQueue.push(msg);

		mLinkMapLocker.unlock();
	}

	public void sendDirect(int linkid, byte[] buf) {
		if (mBQuit) {
			return;
		}

		mLinkMapLocker.lock();

		if (mLinkMap.containsKey(linkid) == false) {
			NetLog.log("NetMgr.sendDirect, fail to find link=" + linkid);
		} else {
			NetLinkBase link = mLinkMap.get(linkid);
			if (link != null && link.getLinkId() == linkid) {
				// The whole buffer is sent because send already trimmed it to len.
				link.send(buf, buf.length);
			} else {
				NetLog.log("NetMgr.sendDirect, link==null, linkid=" + linkid);
			}
		}
		mLinkMapLocker.unlock();
	}

	public void timerDirect(int linkid, int timerid) {
		if (mBQuit) {
			return;
		}

		mLinkMapLocker.lock();

		if (mLinkMap.containsKey(linkid) == false) {
			NetLog.log("NetMgr.timerDirect, fail to find linkid=" + linkid);
		} else {
			NetLinkBase link = mLinkMap.get(linkid);
			if (link != null && link.getLinkId() == linkid) {
				// Delivers timerid to the link's onTimer after the same id check as the other
				// *Direct methods.
				link.onTimer(timerid);
			} else {
				NetLog.log("NetMgr.timerDirect, link==null, linkid=" + linkid);
			}
		}
		mLinkMapLocker.unlock();
	}
}
