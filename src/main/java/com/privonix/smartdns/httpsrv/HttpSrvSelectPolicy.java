package com.privonix.smartdns.httpsrv;

import java.util.ArrayList;

/**
 * Picks the servers a query goes to: for the user's ISP the best scored one plus random others,
 * for an unknown ISP one of each; the backup list comes from the other ISPs.
 */
public class HttpSrvSelectPolicy {
	private final HttpSrvMgr mSrvMgr;

	public HttpSrvSelectPolicy(HttpSrvMgr srvMgr) {
		mSrvMgr = srvMgr;
	}

	public ArrayList<String> makeSrvListByIsp(String isp, int topN) {
		ArrayList<String> list = mSrvMgr.getByScoreAndIsp(topN, 1, isp);
		if (list == null || list.isEmpty()) {
			list = mSrvMgr.getAllIsp(1);
		}
		return cut(list, topN);
	}

	public ArrayList<String> makeSrvListExcluIsp(String isp, int topN) {
		return cut(mSrvMgr.getExcluIsp(isp, 1), topN);
	}

	private static ArrayList<String> cut(ArrayList<String> list, int topN) {
		if (list != null && list.size() > topN) {
			return new ArrayList<String>(list.subList(0, topN));
		}
		return list;
	}
}
