/*
 * Tracks DNS server addresses grouped by ISP and hands out address lists picked at random or by
 * score. Three HashMaps must stay in step under mSrvLocks: address to HttpSrvInfo, ISP to address
 * list, and ISP to HttpSrvInfo list. Each per-ISP HttpSrvInfo list is also locked on itself,
 * because setRtt and dumpScore sort it in place by the current network's score, and getByScore and
 * getByScoreAndIsp read that order. store writes one blob per server to the cache key
 * "smartdns_httpsrv". restore reads those blobs back and keeps them, so servers inserted later
 * still receive their saved scores.
 */
package com.privonix.smartdns.httpsrv;

import android.util.Log;

import com.privonix.smartdns.SDnsCommon;
import com.privonix.smartdns.SmartDnsImpl;
import com.privonix.smartdns.util.CommonUtil;
import com.privonix.smartdns.util.Marshallable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class HttpSrvMgr {

	// The HTTP/UDP DNS servers asked (port 15189): settings, pointed at this machine.
	public static String[] s_CtlHttpDnsArray = { "127.0.0.3",
			"127.0.0.4", "127.0.0.5" };
	public static String[] s_CncHttpDnsArray = { "127.0.0.6",
			"127.0.0.7" };
	public static String[] s_EduHttpDnsArray = { "127.0.0.8" };
	public static String[] s_CMcHttpDnsArray = { "127.0.0.1",
			"127.0.0.2" };

	/**
	 * Holds whether the default server arrays are currently inserted, so setDefaultHttpSrv inserts
	 * or removes them only when the state flips.
	 */
	private AtomicBoolean mDefaultEnable;
	public HashMap<String, ArrayList<String>> mIsp2Server;
	public HashMap<String, HttpSrvInfo> mHttpSrvInfos;
	public HashMap<String, ArrayList<HttpSrvInfo>> mIsp2SrvInfos;
	public HttpSrvSelectPolicy mSelectPolicy;
	/**
	 * Holds saved blobs by address. They are kept after being applied, so an address that is
	 * removed and then inserted again gets them back. Only clearRestoreData empties this map.
	 */
	public ConcurrentHashMap<String, byte[]> mRestoreHttp2SrvInfo;
	/**
	 * Counts RTT updates per ISP and drives how often setRtt re-sorts. InsertHttpDnsSrv creates
	 * the counter, and it is dropped when the ISP's last address is removed.
	 */
	public ConcurrentHashMap<String, AtomicLong> mIsp2RttUpdates;
	/**
	 * Guards the three HashMaps above. The per-ISP HttpSrvInfo lists are locked separately.
	 */
	public Object mSrvLocks;
	public SmartDnsImpl mSmartDnsImpl = null;

	public static class SortByScore implements Comparator {

		private HttpSrvMgr mSrvMgr;

		public SortByScore(HttpSrvMgr srvMgr) {
			mSrvMgr = srvMgr;
		}

		/**
		 * Orders servers by ascending score for the current network, so lower scores come first.
		 * The current network is fetched again for each comparison.
		 */
		public int compare(Object obj1, Object obj2) {
			HttpSrvInfo srv1 = (HttpSrvInfo) obj1;
			HttpSrvInfo srv2 = (HttpSrvInfo) obj2;

			SDnsCommon.NetworkHPInfo networkInfo = mSrvMgr.mSmartDnsImpl
					.curentNetworkInfo();
			long score1 = srv1.getScore(networkInfo);
			long score2 = srv2.getScore(networkInfo);

			return (int) (score1 - score2);
		}
	}

	public HttpSrvMgr(SmartDnsImpl impl) {
		mIsp2Server = new HashMap<String, ArrayList<String>>();
		mHttpSrvInfos = new HashMap<String, HttpSrvInfo>();
		mSmartDnsImpl = impl;
		mDefaultEnable = new AtomicBoolean(false);
		mIsp2SrvInfos = new HashMap<String, ArrayList<HttpSrvInfo>>();
		mSelectPolicy = new HttpSrvSelectPolicy(this);
		mRestoreHttp2SrvInfo = new ConcurrentHashMap<String, byte[]>();
		mIsp2RttUpdates = new ConcurrentHashMap<String, AtomicLong>();
		mSrvLocks = new Object();
		// Because the defaults are inserted here, the four default ISPs are present as soon as the
		// object is constructed.
		setDefaultHttpSrv(true);
	}

	public void InsertHttpDnsSrv(ArrayList<String> httpIp, String isp) {
		if (httpIp.size() == 0) {
			return;
		}

		synchronized (mSrvLocks) {
			ArrayList<String> ispServer = getSrvList(isp, true);
			ArrayList<HttpSrvInfo> srvList = getSrvInfoList(isp, true);
			synchronized (srvList) {
				for (String httpAddr : httpIp) {
					// An address already known under any ISP is skipped, so each address belongs
					// to exactly one ISP.
					if (mHttpSrvInfos.containsKey(httpAddr)) {
						continue;
					}

					HttpSrvInfo srvInfo = new HttpSrvInfo(isp, httpAddr);
					mHttpSrvInfos.put(httpAddr, srvInfo);
					srvList.add(srvInfo);
					ispServer.add(httpAddr);

					// Applies scores saved by an earlier restore call, even if restore ran before
					// this address was registered.
					byte[] info = mRestoreHttp2SrvInfo.get(httpAddr);
					if (info != null) {
						srvInfo.restore(info);
					}
				}
			}
			// Randomizes the stored order of the ISP's address list.
			Collections.shuffle(ispServer);
			// An existing counter is kept, so inserting more servers for an ISP does not reset how
			// often it re-sorts.
			if (!mIsp2RttUpdates.containsKey(isp)) {
				mIsp2RttUpdates.put(isp, new AtomicLong(0));
			}
		}
	}

	public void clearRestoreData() {
		synchronized (this) {
			this.mRestoreHttp2SrvInfo.clear();
		}
	}

	public void dealloc() {
		store();
	}

	public void dumpScore(String isp) {
		ArrayList<HttpSrvInfo> list = null;
		synchronized (mSrvLocks) {
			list = mIsp2SrvInfos.get(isp);
		}

		if (list != null) {
			synchronized (list) {
				// Sorting here is done in place, so it also changes the order that getByScore
				// returns.
				Collections.sort(list, new SortByScore(this));
				SDnsCommon.NetworkHPInfo networkInfo = mSmartDnsImpl.curentNetworkInfo();
				for (HttpSrvInfo info : list) {
					Log.i("smartdns",
							"dumpScore: httpdns=" + info.mServerAddr + ", score="
									+ info.getScore(networkInfo)
									+ " networkInfo=" + networkInfo.toString());
				}
			}
		}
	}

	/**
	 * Takes up to topN random addresses from each ISP, then shuffles them together. For example,
	 * topN=2 over the defaults yields 2+2+2+1=7 addresses. It returns null when topN<=0 or when no
	 * addresses exist.
	 */
	public ArrayList<String> getAllIsp(int topN) {
		ArrayList<String> ret = null;
		if (topN <= 0) {
			return ret;
		}
		ArrayList<String> list = new ArrayList<String>();
		synchronized (mSrvLocks) {
			Iterator<Map.Entry<String, ArrayList<String>>> iter = mIsp2Server
					.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, ArrayList<String>> pair = iter.next();
				List<String> ips = new ArrayList<String>(pair.getValue());
				Collections.shuffle(ips);
				if (ips.size() > topN) {
					ips = ips.subList(0, topN);
				}

				list.addAll(ips);
			}
		}

		if (list.size() != 0) {
			Collections.shuffle(list);
			ret = list;
		}

		return ret;
	}

	public ArrayList<String> getByIsp(String isp, int limit) {
		ArrayList<String> ret = null;
		// The list is copied under mSrvLocks before shuffling, so the shared list is never
		// reordered by a reader.
		synchronized (this) {
			if (limit <= 0) {
				return ret;
			}
			ArrayList<String> srvList = null;
			synchronized (mSrvLocks) {
				srvList = mIsp2Server.get(isp);
			}

			if (srvList != null) {
				synchronized (mSrvLocks) {
					srvList = new ArrayList<String>(srvList);
				}
				Collections.shuffle(srvList);
				if (srvList.size() > limit) {
					try {
						// The subList view is copied, so the returned list does not depend on
						// srvList.
						srvList = new ArrayList<String>(srvList.subList(0, limit));
					} catch (Exception e) {
						Log.i("smartdns",
								"getByIsp exception, message: " + e.toString());
					}
				}
				ret = srvList;
			}
		}

		return ret;
	}

	/**
	 * Returns the first topN addresses in the list's last sorted order; no sort is done here. It
	 * returns null for an unknown ISP.
	 */
	public ArrayList<String> getByScore(int topN, String isp) {
		ArrayList<String> ret = null;
		synchronized (this) {
			if (topN <= 0) {
				return ret;
			}

			ArrayList<HttpSrvInfo> sortedList = null;
			synchronized (mSrvLocks) {
				sortedList = mIsp2SrvInfos.get(isp);
			}

			if (sortedList != null) {
				synchronized (sortedList) {
					int n = 0;
					ret = new ArrayList<String>();
					for (HttpSrvInfo info : sortedList) {
						++n;
						if (n > topN) {
							break;
						}
						ret.add(new String(info.mServerAddr));
					}
				}
			}
		}

		return ret;
	}

	public ArrayList<String> getByScoreAndIsp(int topN, int topN1, String isp) {
		ArrayList<String> ret = null;
		// Returns the topN1 best-ranked addresses plus random others, up to topN in total. For
		// example, with topN=3, topN1=1 and three servers, the first-ranked one is taken and then
		// both remaining ones in random order. With topN1 of 0 the split loop is skipped, so other
		// stays empty and the result is an empty list.
		if (topN1 > topN || topN <= 0 || isp.equals("ISP_UNKNWON")) {
			return ret;
		}

		ArrayList<HttpSrvInfo> sortedList = null;
		synchronized (mSrvLocks) {
			sortedList = mIsp2SrvInfos.get(isp);
		}

		if (sortedList != null) {
			synchronized (sortedList) {
				ret = new ArrayList<String>();
				ArrayList<String> other = new ArrayList<String>();

				if (topN1 > 0) {
					int n = 0;
					for (HttpSrvInfo info : sortedList) {
						if (n < topN1) {
							ret.add(info.mServerAddr);
						} else {
							other.add(info.mServerAddr);
						}
						n++;
					}
				}

				int otherN = topN - topN1;
				// Caps the random part at what exists. For example, topN=5, topN1=1 and two other
				// servers gives otherN=2.
				if (otherN > other.size()) {
					otherN = other.size();
				}
				if (otherN > 0) {
					Collections.shuffle(other);
					int n = 0;
					for (String ip : other) {
						if (n >= otherN) {
							break;
						}
						ret.add(ip);
						++n;
					}
				}
			}
		}

		return ret;
	}

	/**
	 * Works like getAllIsp but skips every address belonging to the given ISP.
	 */
	public ArrayList<String> getExcluIsp(String isp, int topN) {
		ArrayList<String> ret = null;

		if (topN <= 0) {
			return ret;
		}

		ArrayList<String> list = new ArrayList<String>();
		synchronized (mSrvLocks) {
			Iterator<Map.Entry<String, ArrayList<String>>> iter = mIsp2Server
					.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, ArrayList<String>> pair = iter.next();
				if (pair.getKey().equals(isp)) {
					continue;
				}
				List<String> ips = new ArrayList<String>(pair.getValue());
				Collections.shuffle(ips);

				if (ips.size() > topN) {
					ips = ips.subList(0, topN);
				}
				list.addAll(ips);
			}
		}

		if (list.size() != 0) {
			Collections.shuffle(list);
			ret = list;
		}

		return ret;
	}

	/**
	 * Looks up the list for isp, or creates and registers an empty one. Callers hold mSrvLocks
	 * because the map is a plain HashMap.
	 */
	private ArrayList<HttpSrvInfo> getSrvInfoList(String isp,
			boolean createIfNotExist) {
		ArrayList<HttpSrvInfo> ret = null;
		ret = mIsp2SrvInfos.get(isp);
		if (ret == null) {
			ret = new ArrayList<HttpSrvInfo>();
			mIsp2SrvInfos.put(isp, ret);
		}
		return ret;
	}

	/**
	 * Looks up the address list for isp, or creates and registers an empty one. Callers must hold
	 * mSrvLocks.
	 */
	private ArrayList<String> getSrvList(String isp, boolean createIfNotExist) {
		ArrayList<String> srvList = null;
		srvList = mIsp2Server.get(isp);
		if (srvList == null) {
			srvList = new ArrayList<String>();
			mIsp2Server.put(isp, srvList);
		}
		return srvList;
	}

	public void removeHttpDnsSrv(ArrayList<String> httpIp) {
		if (httpIp.size() == 0) {
			return;
		}

		synchronized (mSrvLocks) {
			for (String httpAddr : httpIp) {
				HttpSrvInfo srvInfo = mHttpSrvInfos.get(httpAddr);
				// Removes the address from both per-ISP indexes. When an ISP's address list
				// empties, its entry and its update counter are dropped.
				ArrayList<String> srvList = getSrvList(srvInfo.mIsp, false);
				if (srvList != null) {
					srvList.remove(httpAddr);
					if (srvList.size() == 0) {
						mIsp2Server.remove(srvInfo.mIsp);
						mIsp2RttUpdates.remove(srvInfo.mIsp);
					}
				}

				ArrayList<HttpSrvInfo> srvInfoList = getSrvInfoList(srvInfo.mIsp, false);
				synchronized (srvInfoList) {
					if (srvInfoList != null) {
						srvInfoList.remove(srvInfo);
						if (srvInfoList.size() == 0) {
							mIsp2SrvInfos.remove(srvInfo.mIsp);
						}
					}
				}

				mHttpSrvInfos.remove(httpAddr);
			}
		}
	}

	/**
	 * Loads saved per-server data keyed by address. It is applied to servers already present and
	 * when InsertHttpDnsSrv next adds that address. Layout: an int count, then pairs of address bytes and
	 * HttpSrvInfo.storeInfo bytes.
	 */
	public void restore() {
		synchronized (this) {
			byte[] raw = CommonUtil.getDataFromCache("smartdns_httpsrv",mSmartDnsImpl.getContext());
			if (raw != null) {
				try {
					Marshallable marshaller = new Marshallable(false);
					marshaller.unmarshall(raw);
					int mapSize = marshaller.popInt();
					for (int i = 0; i < mapSize; ++i) {
						byte[] keyArray = marshaller.popBytes();
						byte[] valueArray = marshaller.popBytes();
						if (keyArray != null || valueArray != null) {
							mRestoreHttp2SrvInfo.put(new String(keyArray), valueArray);
						}
					}
					// Applies the data to servers already registered. Servers added later get it
					// through InsertHttpDnsSrv.
					synchronized (mSrvLocks) {
						for (Map.Entry<String, HttpSrvInfo> pair : mHttpSrvInfos.entrySet()) {
							byte[] info = mRestoreHttp2SrvInfo.get(pair.getKey());
							if (info != null) {
								pair.getValue().restore(info);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void setDefaultHttpSrv(boolean enabled) {
		if (enabled) {
			// getAndSet lets only the caller that flips the flag from false to true insert the
			// defaults.
			boolean defaultEnabled = mDefaultEnable.getAndSet(true);
			if (defaultEnabled == false) {
				ArrayList<String> httpIp = new ArrayList<String>();

				httpIp.addAll(Arrays.asList(s_CMcHttpDnsArray));
				InsertHttpDnsSrv(httpIp, "ISP_YiDong");
				httpIp.clear();

				httpIp.addAll(Arrays.asList(s_CtlHttpDnsArray));
				InsertHttpDnsSrv(httpIp, "ISP_DianXin");
				httpIp.clear();

				httpIp.addAll(Arrays.asList(s_CncHttpDnsArray));
				InsertHttpDnsSrv(httpIp, "ISP_LianTong");
				httpIp.clear();

				httpIp.addAll(Arrays.asList(s_EduHttpDnsArray));
				InsertHttpDnsSrv(httpIp, "ISP_JiaoYuWang");
			}
		} else {
			// Turning the defaults off removes all eight default addresses, listed one by one from
			// the arrays.
			boolean defaultEnabled = mDefaultEnable.getAndSet(false);
			if (defaultEnabled == true) {
				ArrayList<String> httpIp = new ArrayList<String>();
				httpIp.add(s_CMcHttpDnsArray[0]);
				httpIp.add(s_CMcHttpDnsArray[1]);

				httpIp.add(s_CtlHttpDnsArray[0]);
				httpIp.add(s_CtlHttpDnsArray[1]);
				httpIp.add(s_CtlHttpDnsArray[2]);

				httpIp.add(s_CncHttpDnsArray[0]);
				httpIp.add(s_CncHttpDnsArray[1]);

				httpIp.add(s_EduHttpDnsArray[0]);

				removeHttpDnsSrv(httpIp);
			}
		}
	}

	public void setRtt(SDnsCommon.NetworkHPInfo networkInfo, String httpAddr, long rtt) {
		HttpSrvInfo srvInfo = null;
		synchronized (mSrvLocks) {
			srvInfo = mHttpSrvInfos.get(httpAddr);
		}

		if (srvInfo == null) {
			return;
		}

		srvInfo.addRtt(networkInfo, new SDnsCommon.Rtt(rtt));

		// The counter is missing if the ISP was removed in the meantime, and then no re-sort
		// happens.
		AtomicLong updateCounter = mIsp2RttUpdates.get(srvInfo.mIsp);
		if (updateCounter != null) {
			// getAndAdd returns the value before the increment, so the first update sees 0.
			// Sorting happens at values 0 through 9, then at 10, 15, 20 and so on.
			long beforInc = updateCounter.getAndAdd(1);
			// re-sort on each of the first 10 updates, then on every 5th
			if (beforInc < 10 || beforInc % 5 == 0) {
				ArrayList<HttpSrvInfo> list = null;

				synchronized (mSrvLocks) {
					list = mIsp2SrvInfos.get(srvInfo.mIsp);
				}

				if (list != null) {
					synchronized (list) {
						// Sorting under the list's own lock keeps getByScore and getByScoreAndIsp
						// from reading a half-sorted list.
						Collections.sort(list, new SortByScore(this));
					}
				}
			}
		}
	}

	public void store() {
		synchronized (mSrvLocks) {
			try {
				Marshallable marshaller = new Marshallable(true);
				// Follows the layout read by restore. A server with no scores contributes the null
				// returned by storeInfo.
				marshaller.pushInt(mHttpSrvInfos.size());
				for (Map.Entry<String, HttpSrvInfo> pair : mHttpSrvInfos
						.entrySet()) {
					marshaller.pushBytes(pair.getKey().getBytes());
					marshaller.pushBytes(pair.getValue().storeInfo());
				}
				// Replaces the whole cached snapshot on each call. dealloc also calls store.
				CommonUtil.cacheData("smartdns_httpsrv",marshaller.marshall(), mSmartDnsImpl.getContext());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
