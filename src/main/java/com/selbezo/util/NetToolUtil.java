/*
 * Network helpers for an Android app: downloading a URL to a file with typed results, describing
 * the device's connection, IP and coarse location, and logging redirects. download validates the
 * URL and storage, clones the shared OkHttp client with long timeouts, optionally points it at a
 * resolved IP as an HTTP proxy, and hands off to doDownload, which streams the body, posts percent
 * progress to a Handler and maps exceptions to DownloadResultType values. getLocalIp chains
 * getActiveNetworkTypeName, getIpByNetType and getIpLocation, and the static cachedLocation keeps
 * the first non-blank location for the rest of the process.
 */
package com.selbezo.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.selbezo.util.network.HttpClientHolder;
import com.github.kevinsawicki.http.HttpRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.Proxy;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Response;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class NetToolUtil {

	public static String dnsProvider = "aliyun";
	public static String channel = "official";
	public static String debugChannel ="yydebug";
	/**
	 * Set by getIpLocation from its first non-blank result; once set, later lookups return it
	 * without a request, whatever IP they are given.
	 */
	public static String cachedLocation = "";

	/**
	 * Each outcome carries a numeric code (1 for success, negatives for failures), a user-facing
	 * message and a flag telling callers whether a retry makes sense.
	 */
	public enum DownloadResultType {
		sucess(1,"下载成功",false),
		unKnowError(-1,"下载失败，请检查网络后重试。(多次失败请通过反馈系统告知我们)",true),
		unableResolveHost(-2,"下载失败，请检查网络或稍后重试",true),
		storageStateError(-3,"储存卡不可用，请检查",false),
		savePathError(-4,"下载失败，请检查保存路径是否可写",false),
		noSpace(-5,"存储空间不足,请检查存储卡状态",false),
		noNetwork(-6,"亲，您没有连网哦",false),
		noSuchFile(-7,"下载失败，请稍后再试",true),
		refused(-8,"服务器请求失败，请稍后再试",true),
		fileMd5Error(-9,"下载的数据不完整,请重新下载或反馈给官方人员",true),
		timeOut(-10,"连接超时，请检查网络或稍后重试",true),
		econnreset(-11,"下载失败，请检查网络或稍后重试",true),

		urlIsNull(-12,"下载失败，下载地址为空",true),

		;

		private int code;
		private String name;
		private boolean reTry = true;
		
		private DownloadResultType(int code,String name, boolean reTry){
			this.name = name;
			this.code = code;
			this.reTry = reTry;
		}
		
		/**
		 * Linear scan over the constants; returns null when no constant has the given code.
		 */
		public static String getName(int code) {
			for (DownloadResultType c : DownloadResultType.values()) {
				if (c.getCode() == code) {
					return c.name;
				}
			}
			return null;
		}

		/**
		 * True for connection and server failures plus unKnowError and urlIsNull; success,
		 * storage, path, space, no-network and checksum results give false.
		 */
		public static boolean netFail(DownloadResultType e) {
			return (e.code == DownloadResultType.unableResolveHost.code || e.code ==DownloadResultType.timeOut.code
                    || e.code == DownloadResultType.noSuchFile.code || e.code == DownloadResultType.refused.code
                    || e.code == DownloadResultType.econnreset.code ||e.code == DownloadResultType.unKnowError.code
					||e.code == DownloadResultType.urlIsNull.code);
        }

        public int getCode() {
            return this.code;
        }

        public String getName() {
            return this.name;
        }

		public boolean getReTry(){
			return  this.reTry;
		}

	}

	/**
	 * Reports every outcome as a result instead of throwing: an empty URL, unmounted external
	 * storage or an unwritable parent directory (created first if absent) is rejected before any
	 * network work.
	 */
	public static DownloadResultType download(String url, String savePath, Handler handler, StringBuffer logSb, Context context) {
		if(url == null || url.isEmpty()) {
			return DownloadResultType.urlIsNull;
		}

		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			return DownloadResultType.storageStateError;
		}
		try {
			if (!new File(savePath).getParentFile().exists()) {
				new File(savePath).getParentFile().mkdirs();
			}
			File file = new File(savePath);
			if (!file.getParentFile().canWrite()) {
				return DownloadResultType.savePathError;
			}
		}
		catch (Exception x) {
			return DownloadResultType.savePathError;
		}

		// newBuilder starts from the shared client's settings, so these timeouts (120 s connect
		// and write, 180 s read) apply only to this download.
		OkHttpClient.Builder cBuilder = HttpClientHolder.instance.newBuilder();
		cBuilder.connectTimeout(120 * 1000, TimeUnit.MILLISECONDS);
		cBuilder.writeTimeout(120 * 1000, TimeUnit.MILLISECONDS);
		cBuilder.readTimeout(60 * 3 * 1000, TimeUnit.MILLISECONDS);

		Request.Builder builder = new Request.Builder().url(url);

		// Starting at unKnowError makes the branch below always run, and is also what comes back
		// when every resolved IP is blank.
		DownloadResultType result = DownloadResultType.unKnowError;
		if (result.getCode() != DownloadResultType.sucess.getCode()) {
			List<String> ips = StringUtil.getDomainIps(url);
			if (ips != null && ips.size() > 0) {
				// Route the request through the first non-blank resolved IP as an HTTP proxy
				String ip = null;
				for (String item : ips) {
					if (StringUtil.isBlank(item)) {
						continue;
					}
					ip = item;
					break;
				}
				if (ip == null) {
					return result;
				}
				String[] strSplit = ip.split("\\.");
				byte[] bytes = new byte[strSplit.length];
				for (int i = 0, size = strSplit.length; i < size; i++) {
					bytes[i] = (byte) Integer.parseInt(strSplit[i]);
				}

				try {
					// getByAddress takes only 4 or 16 bytes; any other count throws
					// UnknownHostException, which is printed and leaves the client with no proxy,
					// as when no IPs come back.
					cBuilder.proxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(InetAddress.getByAddress(bytes), 80)));
				}
				catch (UnknownHostException e) {
					e.printStackTrace();
				}
			}
			result = doDownload(builder, cBuilder, savePath, handler, logSb, context);
		}
		return result;
	}

	/**
	 * Runs the call synchronously on the calling thread; a non-2xx response skips the body and
	 * falls through to unKnowError at the end.
	 */
	private static DownloadResultType doDownload(Request.Builder builder, OkHttpClient.Builder cBuilder, String savePath, Handler handler, StringBuffer logSb, Context context) {
		FileOutputStream os = null;
		InputStream is = null;
		Response response = null;
		Request request = builder.build();
		try {
			OkHttpClient httpClient = cBuilder.build();

			response = httpClient.newCall(request).execute();

			if (response.isSuccessful()) {
				File realPath = new File(savePath).getParentFile();

				String parent = realPath.getAbsolutePath();
				realPath = new File(parent);
				if (!realPath.exists()) {
					realPath.mkdirs();
				}

				// Opening the stream creates or truncates the file at savePath before the space
				// check below runs.
				os = new FileOutputStream(savePath);

				long contentLength = response.body().contentLength();
				// contentLength is -1 when the server sends no length, which never exceeds free
				// space; when storage is unmounted getAvailableStorage is -1, so any known length,
				// even 0, gives noSpace.
				if (contentLength > getAvailableStorage()) {
					return DownloadResultType.noSpace;
				}
				is = response.body().byteStream();

				byte[] buffer = new byte[1024];
				int byteCount = -1;
				int position = 0;
				int lastPercent = 0;
				long time = 0;
				while ((byteCount = is.read(buffer)) != -1) {
					os.write(buffer, 0, byteCount);
					position += byteCount;
					if (handler != null && contentLength > 0) {
						// Sent as the message's what value, e.g. 1024 of 2048 bytes gives 50; a
						// value goes out at most once per half-second slot and only if it changed,
						// except that 100 is always sent.
						int percent = (int) (((float) position / contentLength) * 100);
						long halfSeconds = System.currentTimeMillis() / 500;
						if (percent == 100 ||  (halfSeconds > time && lastPercent != percent)) {
							lastPercent = percent;
							time = halfSeconds;
							handler.sendEmptyMessage(percent);
						}

					}
				}
				return DownloadResultType.sucess;
			}
		} catch (Exception ex) {
			if(logSb != null) {
				logSb.append("download Exception->" + ex.getMessage());
			}
			// Classifies by substrings of the localized message, first match winning; a null
			// message stays unKnowError and is the only case not reported to StatisticsUtil, and
			// unmatched text also stays unKnowError.
			String err = ex.getLocalizedMessage();
			ex.printStackTrace();
			DownloadResultType dr = DownloadResultType.unKnowError;
			if (err == null) {
				dr = DownloadResultType.unKnowError;
			} else {
				StatisticsUtil.onEvent(context, "download_exception/" + ex.getMessage(), (String) null);
				if (err.indexOf("Unable to resolve host") >= 0) {
					dr = DownloadResultType.unableResolveHost;
				} else if (err.indexOf("timed out") >= 0) {
					dr = DownloadResultType.timeOut;
				} else if (err.indexOf("reset by peer") >= 0) {
					dr = DownloadResultType.econnreset;
				} else if (err.indexOf("No such file") >= 0) {
					dr = DownloadResultType.noSuchFile;
				} else if (err.indexOf("refused") >= 0) {
					dr = DownloadResultType.refused;
				} else if (err.indexOf("No space left on device") >= 0) {
					dr = DownloadResultType.noSpace;
				} else if (err.indexOf("Failed to connect to") >= 0) {
					dr = DownloadResultType.econnreset;
				} else if (err.indexOf("unexpected end of stream") >= 0) {
					dr = DownloadResultType.econnreset;
				}
			}
			return dr;
		} finally {
			// Runs after the return value is chosen, closing the body stream, file and response on
			// every path, including noSpace and exceptions.
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
				}
			}
			if (response != null) {
				response.close();
			}
		}
		return DownloadResultType.unKnowError;
	}

	public static String ipToString(int ip) {
		return (ip & 0xFF) + "." + (0xFF & ip >> 8) + "." + (0xFF & ip >> 16) + "." + (0xFF & ip >> 24);
	}

	/**
	 * Returns the location text from getIpLocation, not the address; null when no network is
	 * active, and empty when the lookup yields nothing.
	 */
	public static String getLocalIp(Context context) {
		String activeNetworkTypeName = NetToolUtil.getActiveNetworkTypeName(context);
		String rvalue = null;
		if (activeNetworkTypeName != null) {
			rvalue = NetToolUtil.getIpLocation(NetToolUtil.getIpByNetType(context, activeNetworkTypeName));
		}
		return rvalue;
	}

	/**
	 * For "WIFI" the address comes from WifiManager; for any other type name it is the first
	 * non-loopback IPv4 address on any interface. Null when nothing matches or a lookup throws,
	 * including for a null networkName.
	 */
	public static String getIpByNetType(Context context, String networkName) {
		try {
			if (networkName.equals("WIFI")) {
				WifiManager wifi_service = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				WifiInfo wifiinfo = wifi_service.getConnectionInfo();
				return NetToolUtil.ipToString(wifiinfo.getIpAddress());
			}

			Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
			while (en.hasMoreElements()) {
				NetworkInterface intf = en.nextElement();
				Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
				while (enumIpAddr.hasMoreElements()) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
						return inetAddress.getHostAddress().toString();
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Fetches JSON from a remote lookup service into a map and joins country, province and city
	 * with commas, e.g. "A,B,C"; a missing country leaves a leading comma, as in ",B,C". Any
	 * failure, including a non-string field, is printed and the text built so far is kept.
	 */
	public static String getIpLocation(String ip) {
		String rvalue = "";
		try {
			if (cachedLocation != null && cachedLocation.length() > 0) {
				return cachedLocation;
			}
			String url = "http://int.dpool.sina.com.cn/iplookup/iplookup.php?format=json&ip" + ip;
			HttpRequest req = HttpRequest.get((CharSequence) url);
			String rb = req.body();

			if (rb != null && rb.length() > 0) {
				Gson gson = new Gson();
				Type t = new TypeToken<Map<String, Object>>() {}.getType();
				Map<String, Object> map = gson.fromJson(rb, t);
				if (map != null) {
					if (map.get("country") != null) {
						rvalue = (String) map.get("country");
					}
					if (map.get("province") != null) {
						rvalue = rvalue + "," + (String) map.get("province");
					}
					if (map.get("city") != null) {
						rvalue = rvalue + "," + (String) map.get("city");
					}
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Blank results are not cached, so the next call sends the request again.
		if(rvalue.trim().length() > 0) {
			cachedLocation = rvalue;
		}
		return rvalue;
	}

	/** The servers' environment the app talks to: null for the live one, testEnvironment for the test one. */
	public static String environment;
	public static final String testEnvironment = "test";

	/**
	 * False with the default channel value; true only once channel is set equal to debugChannel.
	 */
	public static boolean isDebugChannel() {
		return channel != null && channel.equals(debugChannel);
	}

	/**
	 * Redirects are not followed, so a 301 or 302 stays visible; for those it reports the URL, the
	 * Location header and the host's resolved IP as a down_url_redirect event. Errors are only
	 * printed and nothing is returned.
	 */
	public static void checkRedirect(Context context, String url) {
		URL urlObject = null;
		HttpURLConnection conn = null;
		try {
			urlObject = new URL(url);
			conn = (HttpURLConnection) urlObject.openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.setInstanceFollowRedirects(false);
			int code = conn.getResponseCode();
			if(code == 301 || code == 302) {
				String location = conn.getHeaderField("Location");
				InetAddress address = InetAddress.getByName(urlObject.getHost());
				String ip = address.getHostAddress();
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("url", url);
				map.put("redirect", location);
				map.put("ip", ip);
				StatisticsUtil.onEventWithParams(context, "down_url_redirect", map);
			}
		}
		catch (MalformedURLException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	public static boolean isExternalStorageMounted() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	/**
	 * An exception from the system service yields true, so a failed check counts as connected.
	 */
	public static boolean isNetworkAvailable(Context ctx){
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) ctx
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
			if (ni != null && ni.isAvailable()) {
				return true;
			} else {
				return false;
			}
		}catch(Exception x){
			x.printStackTrace();
			return true;
		}

	}

	/**
	 * Free bytes on external storage as available blocks times block size, multiplied as longs so
	 * large volumes do not overflow int; -1 when unmounted.
	 */
	public static long getAvailableStorage() {
		if (isExternalStorageMounted()) {
			StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
			long blockSize = stat.getBlockSize();
			long availableBlocks = stat.getAvailableBlocks();
			return availableBlocks * blockSize;
		}
		return -1L;
	}

	/**
	 * Like isNetworkAvailable, an exception here yields true.
	 */
	public static boolean isWifiConnected(Context ctx) {
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
			if ((netInfo != null) && (netInfo.getType() == ConnectivityManager.TYPE_WIFI)) {
				return true;
			}
			return false;
		} catch (Exception x) {
			x.printStackTrace();
			return true;
		}
	}

	/**
	 * Returns the platform's type name, such as the "WIFI" that getIpByNetType checks for, or null
	 * when no network is active and available.
	 */
	public static String getActiveNetworkTypeName(Context context) {
		String networkName = null;
		ConnectivityManager connectivityManger = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNoInfo = connectivityManger.getActiveNetworkInfo();
		if (activeNoInfo != null && activeNoInfo.isAvailable()) {
			networkName = activeNoInfo.getTypeName();
		}
		return networkName;
	}
}
