/*
 * Holds the constants shared across the smart DNS code: protocol ids, round-trip-time defaults,
 * carrier and area labels, and statistics strings. NetworkHPInfo describes one network by name,
 * carrier and type, and round-trips through Marshallable bytes. Its equality and hash treat Wi-Fi
 * networks as the same when their names match and cellular ones as the same when their carriers
 * match. A Base64-encoded device id sits in an atomic reference, so it can be replaced while other
 * threads read it.
 */
package com.privonix.smartdns;

import android.util.Base64;

import com.privonix.smartdns.net.DevNetHelper;
import com.privonix.smartdns.util.Marshallable;

import java.util.concurrent.atomic.AtomicReference;

public class SDnsCommon {
    public static final int PROTO_HTTP   = 1;
    public static final int PROTO_UDP    = 2;
    public static final int PROTO_ISPDNS = 3;

    public static final long RTT_INIT = 1000; //1000 ms
    public static final long RTT_UNREACHABLE = 5000; //5000 ms

    public static String TAG = "smartdns";

    /**
     * Pairs a measured round-trip time with the wall-clock moment the Rtt object was built, so
     * readers can tell how old the measurement is.
     */
    public static class Rtt {
        public long mTimeMs;
        public long mRtt;

        public Rtt(long rtt) {
            mTimeMs = System.currentTimeMillis();
            mRtt = rtt;
        }
    }
    /**
     * 友好的网络运营商名称
     */
    public static final String ISP_CTL = "ISP_DianXin";
    public static final String ISP_CNC = "ISP_LianTong";
    public static final String ISP_CMC = "ISP_YiDong";
    public static final String ISP_EDU = "ISP_JiaoYuWang";
    public static final String ISP_UNKNOWN = "ISP_UNKNWON";

    public static final String AREA_UNKNOWN = "AREA_UNKNOWN";

    public static final String KUNKNOWN = "UNKNOWN";

    public static final String KGETHOSTBYNAME = "kGetHostbyName";

    /**
     * Identifies a network so that equal networks compare equal and hash alike. Only the field
     * that matters for the net type takes part in the comparison.
     */
    public static class NetworkHPInfo {
        public String mName = null;
        public String mIsp = null;
        public int mNetType = DevNetHelper.NetType.NETTYPE_UNKNOW;

        public NetworkHPInfo(String name, int nettype, String ISP) {
            mName = name;
            mNetType = nettype;
            mIsp = ISP;
        }

        /**
         * Fills the text fields with placeholder labels rather than null, while the net type keeps
         * its unknown default.
         */
        public NetworkHPInfo() {
            mName = KUNKNOWN;
            mIsp = ISP_UNKNOWN;
        }

        /**
         * With null data, all three fields keep their declared defaults (null, null and unknown
         * type), unlike the no-arg constructor. If a read fails, any fields popped before the
         * failure keep their new values and the exception is only printed.
         */
        public NetworkHPInfo(byte[] data) {
            if (data == null) {
                return;
            }

            try {

                Marshallable marshallable = new Marshallable(false);
                marshallable.unmarshall(data);
                // The fields are popped in the same order getBytes pushes them: name, then
                // carrier, then type. Changing one side without the other corrupts the decode.
                mName = marshallable.popString16();
                mIsp = marshallable.popString16();
                mNetType = marshallable.popInt();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Produces exactly the byte layout that the byte-array constructor reads back.
         */
        public byte[] getBytes() {
            Marshallable mar = new Marshallable(true);
            mar.pushString16(mName);
            mar.pushString16(mIsp);
            mar.pushInt(mNetType);
            return mar.marshall();
        }

        @Override
        public int hashCode() {
            // Other net types return just the type, so their name and carrier never affect the
            // hash, matching equals. For example, a Wi-Fi entry named "home" hashes to
            // NETTYPE_WIFI plus "home".hashCode().
            int hash = mNetType;
            String hashstr;
            // type 2 is keyed by name, types 3-5 by ISP
            if (mNetType == DevNetHelper.NetType.NETTYPE_WIFI && mName != null) {
                hashstr = mName;
            } else if ((mNetType == DevNetHelper.NetType.NETTYPE_2G
                    || mNetType == DevNetHelper.NetType.NETTYPE_3G
                    || mNetType == DevNetHelper.NetType.NETTYPE_4G)
                    && (mIsp != null)) {
                hashstr = mIsp;
            } else {
                return hash;
            }
            hash += hashstr.hashCode();
            return hash;
        }

        @Override
        public String toString(){
            String str = "{";
            str += "mname:" + (mName == null ? "null" : mName);
            str += " misp:" + (mIsp == null ? "null" : mIsp);
            str += " nettype:" + mNetType;
            str += "}";
            return str;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null || getClass() != obj.getClass())
                return false;

            NetworkHPInfo other = (NetworkHPInfo) obj;
            if (mNetType != other.mNetType) {
                return false;
            }

            // A null name equals only another null name. A non-null name is compared by content.
            if (mNetType == DevNetHelper.NetType.NETTYPE_WIFI) {
                if (mName == null) {
                    if (mName != other.mName) {
                        return false;
                    }
                } else {
                    return mName.equals(other.mName);
                }

                return true;
            } else if (mNetType == DevNetHelper.NetType.NETTYPE_2G
                    || mNetType == DevNetHelper.NetType.NETTYPE_3G
                    || mNetType == DevNetHelper.NetType.NETTYPE_4G) {
                if (mIsp == null) {
                    if (mIsp != other.mIsp) {
                        return false;
                    }
                } else {
                    return mIsp.equals(other.mIsp);
                }

                return true;
            }

            // For any other net type, matching types alone make two entries equal.
            return true;
        }
    }

    /**
     * Starts as the Base64 form of "unknown" until a real id is stored.
     */
    public static AtomicReference<String> mUUid = new AtomicReference<>(Base64.encodeToString("unknown".getBytes(), Base64.DEFAULT));


    /**统计信息描述开始**/
     public static final String CDN_TIMEOUT = "cdn_timeout"; //cdn超时
     public static final String CDN_FAIL    = "cdn_fail";    //cdn无结果
     public static final String CDN_SUCCESS = "cdn_success"; //cdn获取结果成功，且结果可用
     public static final String UNRES_TIMEOUT = "unres_timeout"; //超时
     public static final String UNKNOWN_ERROR = "unknow_error";  //未知错误
     public static final String RES_PATH_UNKNOW = "resp_unkown";
     public static final String RES_PATH_GETAPI = "res_getApi";
     public static final String RES_PATH_HTTP = "res_http";
     public static final String RES_PATH_CDN_KUAIWANG = "res_cdn_kw";
     public static final String RES_PATH_CDN_WANGSU = "res_cdn_ws";
     public static final String RES_PATH_CDN = "res_cdn";
     public static final String RES_SUCCESS = "res_success";
     public static final String RES_FAIL = "res_fail";
     public static final String RES_LOC_CACHE = "res_local_cache";
    /*统计信息描述结束*/
}
