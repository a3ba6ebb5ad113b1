/*
 * Bundles static helpers for checking connectivity, finding the device's IPv4 address, looking up
 * a location string for it, measuring free external storage, and downloading a file over OkHttp. A
 * download goes through downFile, which checks the URL, storage and target folder, builds a client
 * with long timeouts, and may set an HTTP proxy before handing off to doDownload. doDownload
 * streams the body to disk, posts throttled percentages to an optional Handler, and turns failures
 * into DownloadResultType values by matching exception message text. The static field address is
 * shared state: once getIpInfo stores a non-blank location there, every later call returns it
 * without a network lookup.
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
import com.github.kevinsawicki.http.HttpRequest;
import com.selbezo.util.network.NetUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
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

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class NetToolUtil {

    private final int TYPE_PROGRESS = 1;
    private final int TYPE_STATE = 2;
    public static String address = "";

    public static final String PESERVER = "peserver";
    public static String umengChannel = "official";
    public static String testChannel = "yydebug";
    public static String aliyunChannel = "aliyun";

    public static final String MAP_INSTRUCTION_URL = "http://articles.example/box/article/app/97723.html";
    public static final String SKIN_INSTRUCTION_URL = "http://articles.example/box/article/app/97726.html";
    public static final String TEXTURE_INSTRUCTION_URL = "http://articles.example/box/article/app/97729.html";
    public static final String PLUGIN_INSTRUCTION_URL = "http://articles.example/box/article/app/97735.html";
    public static final String ADDON_INSTRUCTION_URL = "http://articles.example/box/article/app/119338.html";

    public static final String FAQ_URL = "http://articles.example/box/article/app/101995.html";



    /**
     * 头条中返回的url的识别标识
     */
    public static final String HEADLINE = "/article/";


    /**
     * True only when umengChannel holds the same text as testChannel; both are mutable statics, so
     * the answer follows whatever was last assigned to them, and a null umengChannel gives false.
     */
    public static boolean isDebugChannel() {
        return null != umengChannel && umengChannel.equals(testChannel);
    }

    /**
     * 判断网络连接是有可用
     * @param context
     * @return
     */
    public static boolean checkEnable(Context context) {
        // Any exception, including a missing ConnectivityManager, makes this return true, so
        // callers treat an unreadable state as connected.
        boolean enabled = false;
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkinfo = manager.getActiveNetworkInfo();
            if (networkinfo != null && networkinfo.isAvailable()) {
                enabled = true;
            }
        }catch (Exception e)
        {
            e.printStackTrace();
            enabled = true;
        }
        return enabled;
    }

    public static boolean isWifi(Context context) {
        // Like checkEnable, an exception yields true here; with no active network the result is
        // false.
        boolean wifi = false;
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkinfo = manager.getActiveNetworkInfo();
            if (networkinfo != null && networkinfo.getType() == ConnectivityManager.TYPE_WIFI) {
                wifi = true;
            }
        }catch (Exception e)
        {
            e.printStackTrace();
            wifi = true;
        }
        return wifi;
    }


    /**
     * Returns null when no network is active; otherwise the local IP goes to getIpInfo, whose
     * result may come from the cached address rather than a fresh lookup.
     */
    public static String getAddress(Context context) {
        String ip = "";
        String netState = getNetWorkStateStr(context);
        if (netState != null) {
            ip = getLocalIpAddress(context, netState);
            ip = getIpInfo(ip);

        } else {
            return null;
        }
        return ip;
    }

    /**
     * Same first step as getAddress without the location lookup; the result is null with no active
     * network or when getLocalIpAddress finds no address.
     */
    public static String getIp(Context context) {
        String ip = "";
        String netState = getNetWorkStateStr(context);
        if (netState != null) {
            ip = getLocalIpAddress(context, netState);
        } else {
            ip = null;
        }
        return ip;
    }



    /**
     * Gives the active network's type name, such as "WIFI" for Wi-Fi, or null when there is no
     * active network or it is not available; unlike checkEnable, exceptions are not caught here.
     */
    public static String getNetWorkStateStr(Context context) {

        String state = null;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkinfo = manager.getActiveNetworkInfo();
        if (networkinfo != null && networkinfo.isAvailable()) {
            state = networkinfo.getTypeName();
        }
        return state;
    }

    public static String int2ip(int ipInt) {
        StringBuilder sb = new StringBuilder();
        sb.append(ipInt & 0xFF).append(".");
        sb.append((ipInt >> 8) & 0xFF).append(".");
        sb.append((ipInt >> 16) & 0xFF).append(".");
        sb.append((ipInt >> 24) & 0xFF);
        return sb.toString();
    }

    public static String getLocalIpAddress(Context context, String netState) {
        // A null netState throws inside this try and ends up returning null.
        try {
            // The exact text "WIFI" must match what getNetWorkStateStr returns from getTypeName
            // for Wi-Fi; any other state falls through to scanning the interfaces.
            if (netState.equals("WIFI")) {
                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                int ipAddress = wifiInfo.getIpAddress();
                return int2ip(ipAddress);
            } else {

                // Returns the first non-loopback IPv4 address found in interface order; IPv6
                // addresses are skipped, and null is returned if nothing matches or an exception
                // occurs.
                for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                    NetworkInterface intf = en.nextElement();
                    for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                        InetAddress inetAddress = enumIpAddr.nextElement();
                        if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                            return inetAddress.getHostAddress().toString();
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public static String getIpInfo(String ip) {
        String destCity = "";
        try {
            // A non-empty cached address short-circuits the lookup, so the ip argument is ignored
            // from then on.
            if (address != null && address.length() > 0) {
                destCity = address;
                return destCity;
            }
            String result = "";
            result = HttpRequest.get("http://int.dpool.sina.com.cn/iplookup/iplookup.php?format=json&ip" + ip).body();
            if (result != null&&result.length()>0) {

                Gson gson = new Gson();
                // Parsing into Map<String, Object> lets each field be read by key; a non-string
                // value makes the cast below throw, which the catch absorbs, leaving whatever
                // destCity held so far.
                Map<String, Object> retMap = gson.fromJson(
                        result,
                        new TypeToken<Map<String, Object>>() {
                        }.getType());
                if(retMap!=null)
                {
                    // Joins the three fields in order with commas, e.g. country "A", province "B",
                    // city "C" gives "A,B,C"; if country is absent but province present, the
                    // result starts with a comma.
                    if (retMap.get("country") != null) {
                        destCity = (String) retMap.get("country");
                    }
                    if (retMap.get("province") != null) {
                        destCity = destCity+"," + (String) retMap.get("province");
                    }
                    if (retMap.get("city") != null) {
                        destCity = destCity+"," + (String) retMap.get("city");
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Only a non-blank result is cached, so a failed or empty lookup is retried on the next
        // call.
        if (destCity.trim().length() > 0) {
            address = destCity;
        }
        return destCity;
    }

    /**
     * 外部是否可用
     */
    public static boolean externalMemoryAvailable() {
        return android.os.Environment.getExternalStorageState().equals(
                android.os.Environment.MEDIA_MOUNTED);
    }

    /**
     * 可用大小
     */
    public static long getAvailableExternalMemorySize() {
        // Returns -1 when storage is not mounted, which makes the size check in doDownload report
        // noSpace for any body length of zero or more.
        if (externalMemoryAvailable()) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            // Free space is block count times block size, e.g. 1000 blocks of 4096 bytes gives
            // 4,096,000 bytes; both are longs, so the product is computed in long.
            return availableBlocks * blockSize;
        }
        return -1;
    }
    /**
     * Runs one blocking request with the prepared builders and writes the body to savePath; every
     * exit, including early returns, passes through the finally block that closes the input
     * stream, file stream and response.
     */
    private static DownloadResultType doDownload(Request.Builder requestBuilder, OkHttpClient.Builder ctBuilder, String savePath, final Handler myHandler, StringBuffer sb, Context context)
    {
        FileOutputStream bos = null;
        InputStream in = null;
        Response resp = null;
        try {
            Request request = requestBuilder.build();
            long lastUpdateProcessTime = 0;
            int lastProcess = 0;
            resp = ctBuilder.build().newCall(request).execute();
            // A non-2xx response is reported as unKnowError without reading the body or touching
            // savePath.
            if (resp.isSuccessful()) {

                String downpath = new File(savePath).getParentFile().getAbsolutePath();
                File file = new File(downpath);
                if (!file.exists()) {
                    file.mkdirs();
                }
                // The output file is created or truncated before the space check, so a noSpace
                // return still leaves an empty file at savePath.
                bos = new FileOutputStream(savePath);
                // contentLength is -1 when the server sends no length, so the space check passes
                // and the progress updates below are skipped.
                long total_length = resp.body().contentLength();
                long availableSize = getAvailableExternalMemorySize();
                if (total_length > availableSize) {
                    return DownloadResultType.noSpace;
                }
                in = resp.body().byteStream();
                byte[] buffer = new byte[1024];
                int len = 0;
                int current_len = 0;

                while ((len = in.read(buffer)) != -1) {
                    bos.write(buffer, 0, len);
                    current_len += len;
                    // 更新进度条
                    if(myHandler!=null && total_length > 0) {
                        // Percent of bytes written, e.g. 512 of 2048 bytes gives 25.
                        int process = (int) (((float) current_len / total_length) * 100);
                        // Dividing milliseconds by 500 gives half-second buckets; a message goes
                        // out at most once per bucket and only when the percent changed, except
                        // that 100 is always sent, so the Handler receives the percent as the
                        // message what value.
                        long time = (System.currentTimeMillis()) / 500;
                        if (process == 100 || (time > lastUpdateProcessTime && lastProcess != process)) {
                            myHandler.sendEmptyMessage(process);
                            lastUpdateProcessTime = time;
                            lastProcess = process;
                        }
                    }
                }

                return DownloadResultType.sucess;

            }else
            {
                return DownloadResultType.unKnowError;
            }

        } catch (Exception e) {
            // The raw message is appended to the caller's buffer before classification, even when
            // it is null.
            if(sb!=null)
            {
                sb.append("download Exception->"+e.getMessage());
            }
            String exceptstr = e.getLocalizedMessage();

            e.printStackTrace();
            // With no localized message the method returns unKnowError before
            // UmengReportData.onEvent is called.
            if(exceptstr==null){
                return DownloadResultType.unKnowError;
            }else
            {

                UmengReportData.onEvent(context, "download_exception/"+e.getMessage(),null);

                // Checks run top to bottom and the first substring found wins, so a message
                // containing both "timed out" and "Failed to connect to" maps to timeOut;
                // connection failures and truncated streams share econnreset.
                if(exceptstr.indexOf("Unable to resolve host")>=0)
                {
                    return DownloadResultType.unableResolveHost;
                }else if(exceptstr.indexOf("timed out")>=0)
                {
                    return DownloadResultType.timeOut;
                }else if(exceptstr.indexOf("reset by peer")>=0)
                {
                    return DownloadResultType.econnreset;
                }else if(exceptstr.indexOf("No such file")>=0)
                {
                    return DownloadResultType.noSuchFile;
                }else if(exceptstr.indexOf("refused")>=0)
                {
                    return DownloadResultType.refused;
                }else if(exceptstr.indexOf("No space left on device")>=0)
                {
                    return DownloadResultType.noSpace;
                }else if(exceptstr.indexOf("Failed to connect to")>=0)
                {
                    return DownloadResultType.econnreset;
                }else if(exceptstr.indexOf("unexpected end of stream")>=0)
                {
                    return DownloadResultType.econnreset;
                }else {
                    return DownloadResultType.unKnowError;
                }
            }
        } finally {
            if(in!=null)
            {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
            if(bos!=null)
            {
                try {
                    bos.close();
                } catch (IOException e) {
                }
            }
            if(resp!=null)
            {
                // Closing the response releases its connection back to the client.
                resp.close();
            }
        }
    }
    /**
     * 下载文件
     *
     * @param urlStr
     * @param savePath
     */
    public static DownloadResultType downFile(String urlStr, String savePath, final Handler myHandler, StringBuffer sb, Context context) {
        // Validation runs in order: empty URL, unmounted storage, then a parent folder that cannot
        // be created or written, each with its own result before any network work.
        if (urlStr == null || urlStr.isEmpty()) {
            return DownloadResultType.urlIsNull;
        }
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return DownloadResultType.storageStateError;
        }
        try {
            // A savePath with no parent folder makes getParentFile return null; the resulting
            // exception is caught and reported as savePathError.
            if(!new File(savePath).getParentFile().exists())
            {
                new File(savePath).getParentFile().mkdirs();
            }
            if(!new File(savePath).getParentFile().canWrite())
            {
                return DownloadResultType.savePathError;
            }
        }catch (Exception e)
        {
            return DownloadResultType.savePathError;
        }
        // newBuilder starts from the shared NetUtil.client, keeping its settings, and raises
        // connect and write timeouts to 120 seconds and read to 180 seconds for this download
        // only.
        OkHttpClient.Builder ctBuilder =  NetUtil.client.newBuilder()
                .connectTimeout(120000, TimeUnit.MILLISECONDS)
                .writeTimeout(120000, TimeUnit.MILLISECONDS)
                .readTimeout(180000, TimeUnit.MILLISECONDS);
        Request.Builder requestBuilder = new Request.Builder().url(urlStr);
        DownloadResultType reuslt = DownloadResultType.unKnowError;
        // reuslt starts as unKnowError, so this block runs and it is the value returned only when
        // the IP list is non-empty but every entry is null.
        if(reuslt.getCode()!=DownloadResultType.sucess.getCode())
        {
            // If operator IPs exist, the first non-null one becomes an HTTP proxy on port 80 and
            // only one download attempt is made; with no IPs the download goes direct.
            List<String> webIps = StringUtils.getOperatorIps(urlStr);
            if(webIps!=null&&webIps.size()>0)
            {
                for(String ip:webIps)
                {
                    if(!StringUtils.isNull(ip))
                    {
                        // 使用第一个有效的运营商IP作为HTTP代理下载
                        String[] strs = ip.split("\\.");
                        int size = strs.length;
                        byte[] addre = new byte[size];
                        for(int jj=0;jj<size;jj++){
                            addre[jj]=(byte)Integer.parseInt(strs[jj]);
                        }
                        try {
                            Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(InetAddress.getByAddress(addre),80));
                            ctBuilder.proxy(proxy);
                        } catch (UnknownHostException e) {
                            e.printStackTrace();
                        }
                        return doDownload(requestBuilder,ctBuilder,savePath,myHandler,sb,context);

                    }
                }
            }else
            {
                return doDownload(requestBuilder,ctBuilder,savePath,myHandler,sb,context);
            }
        }
        return reuslt;

    }

    /**
     * Sends one request with redirects turned off so that a 301 or 302 response can be seen; other
     * status codes, such as 303 or 307, are not reported.
     */
    public static void checkUrlIsRedirected(Context context,String downloadUrl) {
        String redirectUrl = "";
        HttpURLConnection urlcon = null;
        try {
            URL url = null;
            url = new URL(downloadUrl);

            urlcon = (HttpURLConnection) url.openConnection();
            urlcon.setConnectTimeout(10000);
            urlcon.setReadTimeout(10000);
            urlcon.setInstanceFollowRedirects(false);
            int responseCode = urlcon.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_MOVED_PERM
                    || responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
                redirectUrl = urlcon.getHeaderField("Location");
                // This resolves the original host through DNS, not the redirect target; a
                // resolution failure is an IOException and ends the check without reporting.
                String ip = InetAddress.getByName(url.getHost()).getHostAddress();
                HashMap<String,String> umentMap = new HashMap<String,String>();
                umentMap.put("url",downloadUrl);
                umentMap.put("redirect",redirectUrl);
                umentMap.put("ip",ip);
                // The event carries the original URL, the Location header and the resolved host
                // IP.
                UmengReportData.onCustomEvent(context,"down_url_redirect",umentMap);

            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (urlcon != null) {
                urlcon.disconnect();
            }
        }
    }
    /**
     * 下载结果
     */
    public static enum DownloadResultType {
        /**
         * Each code is unique, so getName(int) and netFail can match by code; reTry and netFail do
         * not agree everywhere, e.g. fileMd5Error has reTry true but is not a netFail case.
         */
        sucess(1, "下载成功", false),
        unKnowError(-1, "下载失败，请检查网络后重试。(多次失败请通过反馈系统告知我们)", true),
        unableResolveHost(-2, "下载失败，请检查网络或稍后重试", true),
        storageStateError(-3, "储存卡不可用，请检查", false),
        savePathError(-4, "下载失败，请检查保存路径是否可写", false),
        noSpace(-5, "存储空间不足,请检查存储卡状态", false),
        noNetwork(-6, "亲，您没有连网哦", false),
        noSuchFile(-7, "下载失败，请稍后再试", true),
        refused(-8, "服务器请求失败，请稍后再试", true),
        fileMd5Error(-9, "下载的数据不完整,请重新下载或反馈给官方人员", true),
        timeOut(-10, "连接超时，请检查网络或稍后重试", true),
        econnreset(-11, "下载失败，请检查网络或稍后重试", true),
        urlIsNull(-12, "下载失败，下载地址为空", true);

        private DownloadResultType(int code, String _name, boolean needReTry) {
            this.name = _name;
            this.code = code;
            this.reTry = needReTry;
        }

        private String name;
        private int code;
        private boolean reTry = true;

        /**
         * Linear search over all values; an unknown code gives null.
         */
        public static String getName(int index) {
            for (DownloadResultType c : DownloadResultType.values()) {
                if (c.getCode() == index) {
                    return c.name;
                }
            }
            return null;
        }

        public String getName() {
            return name;
        }

        public int getCode() {
            return code;
        }
        public boolean getReTry() {
            return reTry;
        }
        /**
         * True for seven results: unableResolveHost, timeOut, noSuchFile, refused, econnreset,
         * unKnowError and urlIsNull; a null argument throws.
         */
        public static boolean netFail(DownloadResultType downloadResultType) {
            return downloadResultType.code == NetToolUtil.DownloadResultType.unableResolveHost.code || downloadResultType.code == NetToolUtil.DownloadResultType.timeOut.code || downloadResultType.code == NetToolUtil.DownloadResultType.noSuchFile.code || downloadResultType.code == NetToolUtil.DownloadResultType.refused.code || downloadResultType.code == NetToolUtil.DownloadResultType.econnreset.code || downloadResultType.code == NetToolUtil.DownloadResultType.unKnowError.code || downloadResultType.code == NetToolUtil.DownloadResultType.urlIsNull.code;
        }
    }
}
