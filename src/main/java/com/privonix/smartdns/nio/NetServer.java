/*
 * Listening TCP link. bind attaches it to a port and registers it for accept events on the shared
 * selector, with this object as the key's attachment so NetMgr.select routes accepts to onAccept.
 * Each accepted connection becomes a new TCP link created through NetMgr, with a handler supplied
 * by this server's handler. The ids of accepted links are kept so that close can enqueue their
 * closing before it shuts the listening channel.
 */
package com.privonix.smartdns.nio;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;

public class NetServer extends NetLinkBase {
	private ServerSocketChannel mSSChannel;

	private List<Integer> mIds = new ArrayList<Integer>();

	public NetServer(NetMgr netMgr, int linkid, Selector selector, INetLinkHandler netHlr) {
		super(netMgr,linkid, selector, netHlr);

		try {
			mSSChannel = ServerSocketChannel.open();
			mSSChannel.configureBlocking(false);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void bind(short port) {
		try {
			ServerSocket socket = mSSChannel.socket();
			socket.bind(new InetSocketAddress(port));

			mSSChannel.register(mSelector, SelectionKey.OP_ACCEPT);
			SelectionKey key = mSSChannel.keyFor(mSelector);
			key.attach(this);

		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void close() {
		// This only enqueues each close; the accepted links are closed later, when NetThread
		// drains the queue.
		for(int linkid : mIds) {
			NetMgr.getInstance().close(linkid);
		}
		if (mSSChannel != null) {
			try {
				mSSChannel.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onAccept() {
		try {
			SocketChannel sc = mSSChannel.accept();
			INetLinkHandler newNetHlr = mHandler.onAccept();
			int linkId = NetMgr.getInstance().create(true, sc, newNetHlr);
			mIds.add(linkId);
			// The new handler learns its link id through onConnected right after the link is
			// created and recorded.
			newNetHlr.onConnected(linkId);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
