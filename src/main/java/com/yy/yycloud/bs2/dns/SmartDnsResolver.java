/*
 * Resolves a host name to a list of IP strings through SmartDns, retrying on failure with a fixed
 * pause between attempts and raising a BS2ServiceException of type Service when every attempt
 * fails. The timeout, retry count and pause can be set with plain setters or chained with* methods
 * before resolving.
 */
package com.yy.yycloud.bs2.dns;

import com.privonix.smartdns.SmartDns;
import com.yy.yycloud.bs2.BS2ServiceException;
import com.yy.yycloud.bs2.utility.Logger;

import java.util.ArrayList;
import java.util.List;

public class SmartDnsResolver implements DnsResolver {

	private static final int DEFAULT_TIMEOUT = 5000;      // millisecond
	private static final int DEFAULT_RETRY_TIMES = 5;
	private static final int DEFAULT_RETRY_INTERVAL = 1000;    // millisecond

	private static Logger log = Logger.getLogger(SmartDnsResolver.class);

	private int timeOut = DEFAULT_TIMEOUT;
	private int retryTimes = DEFAULT_RETRY_TIMES;
	private int retryInterval = DEFAULT_RETRY_INTERVAL;

	/**
	 * Always throws, so callers never continue past it.
	 */
	private void throwException (String errMsg) {
		BS2ServiceException exception = new BS2ServiceException(errMsg);

		exception.setErrorType(BS2ServiceException.ErrorType.Service);

		throw exception;
	}

	@Override
	public List<String> resovle(String domainName) {
		log.info("smart dns resolve start, host :%s , timeout :%d , retryTimes :%d , retryInterval :%d", domainName, timeOut, retryTimes, retryInterval);

		String errMsg = "";
		int totalTimes = 0;
		// The loop allows retryTimes + 1 attempts; with the defaults that is 6 calls, each up to
		// 5000 ms, with 1000 ms of sleep after each failed one.
		while (totalTimes <= retryTimes) {
			totalTimes++;

			SmartDns.DNS_RES dnsRes = SmartDns.getByName(domainName, timeOut, 0);
			if (dnsRes.success) {
				log.info("smart dns resolve succ, host :%s ,ip addr list: %s", domainName, dnsRes.IPList.toString());

				return dnsRes.IPList;
			} else {
				// Only the last failure's message is kept for the exception thrown after all
				// attempts.
				errMsg = dnsRes.errMsg;
				log.warn("smart dns resolve failed, host :%s, err msg %s", domainName, errMsg);
			}

			try {
				// The sleep also runs after the final failed attempt, before the loop exits.
				Thread.sleep(retryInterval);
			} catch (InterruptedException e) {
				log.warn("smart dns resolve sleep interrupted, host :%s", domainName);

				// An interrupted sleep ends the retries at once with the latest error message.
				throwException(errMsg);
			}
		}

		throwException(errMsg);

		return new ArrayList<String>();
	}

	public void setRetryInterval(int retryInterval) {
		this.retryInterval = retryInterval;
	}

	public void setRetryTimes(int retryTimes) {
		this.retryTimes = retryTimes;
	}

	public void setTimeout(int timeOut) {
		this.timeOut = timeOut;
	}

	public SmartDnsResolver withRetryInterval(int retryInterval) {
		this.retryInterval = retryInterval;

		return this;
	}

	public SmartDnsResolver withRetryTimes(int retryTimes) {
		this.retryTimes = retryTimes;

		return this;
	}

	public SmartDnsResolver withTimeout(int timeOut) {
		this.timeOut = timeOut;

		return this;
	}
}
