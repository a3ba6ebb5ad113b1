package com.privonix.smartdns.nio;

import java.nio.ByteBuffer;

/**
 * What a link tells its owner. onAccept is asked by a listening link for the handler of a new
 * connection.
 */
public interface INetLinkHandler {
	INetLinkHandler onAccept();

	void onConnected(int linkId);

	void onDisconnected();

	void onData(ByteBuffer data);

	void onTimer(int timerId);
}
