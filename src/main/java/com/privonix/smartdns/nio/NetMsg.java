package com.privonix.smartdns.nio;

/**
 * One request queued for the net thread; type is the code NetThread.run switches on.
 */
public class NetMsg {
	public int type;
	public int linkid;
	public int timerid;
	public int interval;
	public String ip;
	public short port;
	public byte[] buf;
}
