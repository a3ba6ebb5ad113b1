/*
 * Keeps per-network RTT score calculators for one DNS server address and persists their scores.
 * addRtt creates a RttScoreCalulator the first time a network is seen and feeds it samples.
 * getScore reads that calculator's score, or a fixed 1000 for a network with no calculator.
 * storeInfo and restore convert the map to and from a count followed by pairs of network bytes and
 * an int64 score. Every access to the map happens under the instance lock.
 */
package com.privonix.smartdns.httpsrv;

import android.util.Log;

import com.privonix.smartdns.SDnsCommon;
import com.privonix.smartdns.score.IScoreCalulator;
import com.privonix.smartdns.score.RttScoreCalulator;
import com.privonix.smartdns.util.Marshallable;

import java.util.HashMap;
import java.util.Map;

public class HttpSrvInfo {
	public String mIsp;
	public String mServerAddr;
	/**
	 * Entries are added only by addRtt and restore and are never removed here.
	 */
	public HashMap<SDnsCommon.NetworkHPInfo, IScoreCalulator> mNetworkHPInfoScoreMap = null;

	public HttpSrvInfo(String isp, String serverAddr) {
		mNetworkHPInfoScoreMap = new HashMap<SDnsCommon.NetworkHPInfo, IScoreCalulator>();
		mIsp = new String(isp);
		mServerAddr = new String(serverAddr);
	}

	public void addRtt(SDnsCommon.NetworkHPInfo networkInfo, SDnsCommon.Rtt rtt) {
		IScoreCalulator scoreCalculator = null;
		// Lookup and creation happen under the lock so that two threads reporting a new network
		// end up sharing one calculator. The sample itself is added after the lock is released.
		synchronized (this) {
			scoreCalculator = this.mNetworkHPInfoScoreMap.get(networkInfo);
			if (scoreCalculator == null) {
				scoreCalculator = new RttScoreCalulator();
				this.mNetworkHPInfoScoreMap.put(networkInfo, scoreCalculator);
			}
		}
		scoreCalculator.addRtt(rtt);
	}

	public long getScore(SDnsCommon.NetworkHPInfo networkInfo) {
		IScoreCalulator scoreCalculator = null;
		synchronized (this) {
			scoreCalculator = this.mNetworkHPInfoScoreMap.get(networkInfo);
			if (scoreCalculator != null) {
				return scoreCalculator.getScore();
			}
		}
		// A network with no calculator yet gets 1000, and HttpSrvMgr.SortByScore compares that
		// value like any other score.
		return 1000;
	}

	public void restore(byte[] info) {
		synchronized (this) {
			// Null or empty data leaves the map unchanged.
			if (info == null || info.length == 0) {
				return;
			}
			Log.i("smartdns", "HttpSrvInfo restore begin, http="
					+ mServerAddr + " info.len=" + info.length);
			IScoreCalulator scoreCalculator = null;
			try {
				Marshallable marshaller = new Marshallable(false);
				marshaller.unmarshall(info);
				// The layout matches storeInfo: a count, then network bytes and an int64 score per
				// entry. Bad data throws and is caught below, and entries already read stay
				// applied.
				int count = marshaller.popInt();
				for (int i = 0; i < count; i++) {
					SDnsCommon.NetworkHPInfo networkInfo = new SDnsCommon.NetworkHPInfo(
							marshaller.popBytes());
					long score = marshaller.popInt64();
					scoreCalculator = this.mNetworkHPInfoScoreMap
							.get(networkInfo);
					if (scoreCalculator == null) {
						scoreCalculator = new RttScoreCalulator();
						this.mNetworkHPInfoScoreMap.put(networkInfo,
								scoreCalculator);

						Log.i("smartdns", "HttpSrvInfo storeInfo, http="
								+ mServerAddr + " networkInfo="
								+ networkInfo.toString() + " score=" + score);
					}
					// The saved score is also written into a calculator that already exists for
					// that network, replacing its current score.
					scoreCalculator.setScore(score);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			Log.i("smartdns", "HttpSrvInfo restore end, http=" + mServerAddr
					+ " score="
					+ (scoreCalculator == null ? "null" : scoreCalculator.getScore()));
		}
	}

	public byte[] storeInfo() {
		byte[] info = null;
		synchronized (this) {
			Log.i("smartdns", "HttpSrvInfo storeInfo begin, http=" + mServerAddr);
			if (this.mNetworkHPInfoScoreMap.size() == 0) {
				Log.i("smartdns","HttpSrvInfo storeInfo end, http=" + mServerAddr + " has no score container");
				// With no networks recorded this returns null, and HttpSrvMgr.store pushes that
				// null as the server's blob.
				return null;
			}
			try {
				Marshallable marshaller = new Marshallable(true);
				// The count is written first so that restore knows how many pairs to pop.
				marshaller.pushInt(this.mNetworkHPInfoScoreMap.size());
				for (Map.Entry<SDnsCommon.NetworkHPInfo, IScoreCalulator> pair : mNetworkHPInfoScoreMap.entrySet()) {
					marshaller.pushBytes(pair.getKey().getBytes());
					marshaller.pushInt64(pair.getValue().getScore());

					Log.i("smartdns", "HttpSrvInfo storeInfo, http="
							+ mServerAddr + " networkInfo="
							+ pair.getKey().toString() + " score="
							+ pair.getValue().getScore());
				}
				info = marshaller.marshall();
			} catch (Exception e) {
				e.printStackTrace();
			}
			Log.i("smartdns", "HttpSrvInfo storeInfo end, http=" + mServerAddr
					+ " ret=" + (info == null ? "null" : info.length));
		}
		return info;
	}
}
