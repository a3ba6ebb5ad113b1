/*
 * Static entry points for the native smartdns library. They forward to the SmartDns facade and
 * return results as byte arrays.
 */
package com.privonix.smartdns;

import android.util.Log;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

public class SmartDnsJni {
	public static native void InitSmartDNS();
	
	public static void SetHttpDnsAddr(String szHttpDnsAddr, String szIspName)
	{
		// The address argument is a comma-separated list; each piece becomes one server entry for
		// the given ISP.
		String[] szAddr = szHttpDnsAddr.split(",");

		if (szAddr == null || szAddr.length <= 0)
		 return ;

		ArrayList<String> httpDnsList = new ArrayList<String>();
		for (String srvAddr : szAddr) { 
			httpDnsList.add(srvAddr);
		} 
		SmartDns.SetHttpDnsAddr(httpDnsList, szIspName); 
	} 

	public static void csDnsSetHostCacheExpireTime(String host, long expireTimeMs)
	{
		SmartDns.setDnsCacheExpireTimeMs(host, expireTimeMs);
	}
 
	public static byte[] getClientWanIp()
	{
		String retIp = SmartDns.getClientWanIp();

		return retIp == null? null : retIp.getBytes();
	}
	
	public static byte[] getHostByName(String fHost, long timeout, int flags)
	{  
		SmartDns.DNS_RES dnsRes = null;
		
		dnsRes = SmartDns.getByName(fHost, timeout, flags);
		
		String sHost = new String();
		
		// Success gives "success|" and each IP followed by a comma, then "|" and the flag: two IPs
		// a and b give "success|a,b,|flag". Failure gives "fail|" and the message.
		if (dnsRes.success)
		{ 
			sHost += "success|";
			for (String ip : dnsRes.IPList)
			{ 
				sHost += ip;
				sHost += ",";
			}
			sHost += "|" + dnsRes.dnsResFlag;
		} else {
			sHost += "fail|" + dnsRes.errMsg;
		}
		Log.i("smartdns", "getHostByname ret =" + sHost);
		return sHost.getBytes();
	}

	public static AtomicReference<Boolean> mInited = new AtomicReference<Boolean>(false);
	public static void init()
	{
		Log.i("smartdns", "SmartDnsJni::init");
		// getAndSet makes only the first call load the library.
		boolean inited = mInited.getAndSet(true);
		if (!inited)
		{ 
			System.loadLibrary("smartdns");
		}
	} 

	public static void release()
	{
		SmartDns.release(); 
	}
	
	public static void setCacheMaxExpireTime(long validTime)
	{
		SmartDns.setDnsCacheExpireTimeMs(validTime);
	}
	
	public static void setDefaultHttpDnsAddr(boolean release)
	{ 
		SmartDns.setDefaultHttpDnsAddr(release);
	}

}
