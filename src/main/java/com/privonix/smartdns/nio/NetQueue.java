/*
 * Lock-free FIFO that carries NetMsg from any thread to the network thread; fetch moves every
 * queued message, in order, into the given deque.
 */
package com.privonix.smartdns.nio;

import java.util.ArrayDeque;
import java.util.concurrent.ConcurrentLinkedQueue;

public class NetQueue {
	private ConcurrentLinkedQueue<NetMsg> mMsgList = new ConcurrentLinkedQueue<NetMsg>();

	public void fetch(ArrayDeque<NetMsg> msgs) {
		NetMsg msg;
		while ((msg = mMsgList.poll()) != null) {
			msgs.add(msg);
		}
	}
	
	public void push(NetMsg msg) {
		mMsgList.add(msg);
	}
}
