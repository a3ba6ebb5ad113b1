/*
 * Drives one non-blocking SocketChannel, registered with the shared selector with this link as the
 * key's attachment. An outgoing link opens its channel in the constructor; connect either finishes
 * at once or registers for OP_CONNECT, and once the channel is connected, onConnected moves the
 * key to OP_READ and tells the handler. Each read refills one buffer reused across reads, so the
 * handler must consume the bytes before the next read.
 */
package com.privonix.smartdns.nio;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

/**
 * A TCP link: an outgoing connection, or one accepted by a NetServer (sc not null).
 */
public class NetTcpLink extends NetLinkBase {
	private SocketChannel mChannel;
	private final ByteBuffer mReadBuf = ByteBuffer.allocate(64 * 1024);

	public NetTcpLink(NetMgr netMgr, int linkid, Selector selector, SocketChannel sc, INetLinkHandler netHlr) {
		super(netMgr, linkid, selector, netHlr);
		try {
			if (sc == null) {
				mChannel = SocketChannel.open();
				mChannel.configureBlocking(false);
			} else {
				mChannel = sc;
				mChannel.configureBlocking(false);
				// An accepted socket is already connected, so it is registered for reads at once
				// and never goes through connect.
				mChannel.register(mSelector, SelectionKey.OP_READ, this);
			}
		} catch (IOException e) {
			NetLog.log("NetTcpLink open exception=" + e.getMessage());
		}
	}

	@Override
	public void connect(String ip, short port) {
		try {
			// port & 0xffff turns the signed short back into 0..65535: a port of 53000 arrives as
			// -12536 and goes out as 53000.
			if (mChannel.connect(new InetSocketAddress(ip, port & 0xffff))) {
				onConnected();
			} else {
				mChannel.register(mSelector, SelectionKey.OP_CONNECT, this);
			}
		} catch (IOException e) {
			NetLog.log("NetTcpLink.connect exception=" + e.getMessage());
			mHandler.onDisconnected();
		}
	}

	public void finishConnect() {
		try {
			mChannel.finishConnect();
		} catch (IOException e) {
			NetLog.log("NetTcpLink.finishConnect exception=" + e.getMessage());
		}
	}

	@Override
	public void onConnected() {
		if (!mChannel.isConnected()) {
			mHandler.onDisconnected();
			return;
		}
		try {
			mChannel.register(mSelector, SelectionKey.OP_READ, this);
		} catch (IOException e) {
			NetLog.log("NetTcpLink.onConnected exception=" + e.getMessage());
		}
		mHandler.onConnected(mLinkId);
	}

	@Override
	public void send(byte[] buf, int len) {
		try {
			ByteBuffer data = ByteBuffer.wrap(buf, 0, len);
			while (data.hasRemaining()) {
				mChannel.write(data);
			}
		} catch (IOException e) {
			NetLog.log("NetTcpLink.send exception=" + e.getMessage());
		}
	}

	@Override
	public void onRead() {
		try {
			mReadBuf.clear();
			int n = mChannel.read(mReadBuf);
			// A negative count means the peer closed; the link is dropped from NetMgr before the
			// handler hears of it. A zero count is ignored.
			if (n < 0) {
				mNetMgr.close(mLinkId);
				mHandler.onDisconnected();
			} else if (n > 0) {
				mReadBuf.flip();
				mHandler.onData(mReadBuf);
			}
		} catch (IOException e) {
			NetLog.log("NetTcpLink.onRead exception=" + e.getMessage());
			mNetMgr.close(mLinkId);
			mHandler.onDisconnected();
		}
	}

	@Override
	public void close() {
		try {
			mChannel.close();
		} catch (IOException e) {
			NetLog.log("NetTcpLink.close exception=" + e.getMessage());
		}
	}
}
