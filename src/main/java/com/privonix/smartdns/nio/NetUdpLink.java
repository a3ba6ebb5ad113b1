/*
 * Drives one non-blocking DatagramChannel: the constructor opens it and bind picks the local port.
 * connect fixes the single peer, registers for OP_READ with this link attached and tells the
 * handler at once, since UDP has no handshake to wait for.
 */
package com.privonix.smartdns.nio;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;

/**
 * A UDP link: connected to one server, each datagram read is handed to the handler.
 */
public class NetUdpLink extends NetLinkBase {
	private DatagramChannel mChannel;
	private final ByteBuffer mReadBuf = ByteBuffer.allocate(64 * 1024);

	public NetUdpLink(NetMgr netMgr, int linkid, Selector selector, INetLinkHandler netHlr) {
		super(netMgr, linkid, selector, netHlr);
		try {
			mChannel = DatagramChannel.open();
			mChannel.configureBlocking(false);
		} catch (IOException e) {
			NetLog.log("NetUdpLink open exception=" + e.getMessage());
		}
	}

	@Override
	public void bind(short port) {
		try {
			// port & 0xffff maps the signed short back to 0..65535, e.g. -12536 to 53000.
			mChannel.socket().bind(new InetSocketAddress(port & 0xffff));
		} catch (IOException e) {
			NetLog.log("NetUdpLink.bind exception=" + e.getMessage());
		}
	}

	@Override
	public void connect(String ip, short port) {
		try {
			mChannel.connect(new InetSocketAddress(ip, port & 0xffff));
			mChannel.register(mSelector, SelectionKey.OP_READ, this);
			mHandler.onConnected(mLinkId);
		} catch (IOException e) {
			NetLog.log("NetUdpLink.connect exception=" + e.getMessage());
		}
	}

	@Override
	public void send(byte[] buf, int len) {
		try {
			// A datagram is sent whole or not at all, so unlike the TCP link there is no loop; a
			// write that takes nothing is not retried.
			mChannel.write(ByteBuffer.wrap(buf, 0, len));
		} catch (IOException e) {
			NetLog.log("NetUdpLink.send exception=" + e.getMessage());
		}
	}

	@Override
	public void onRead() {
		try {
			mReadBuf.clear();
			if (mChannel.read(mReadBuf) > 0) {
				mReadBuf.flip();
				mHandler.onData(mReadBuf);
			}
		} catch (IOException e) {
			// A read error is only logged; the link stays open and registered, whereas the TCP
			// link closes on a read error.
			NetLog.log("NetUdpLink.onRead exception=" + e.getMessage());
		}
	}

	@Override
	public void close() {
		try {
			mChannel.close();
		} catch (IOException e) {
			NetLog.log("NetUdpLink.close exception=" + e.getMessage());
		}
	}
}
