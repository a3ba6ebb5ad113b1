/*
 * Uploads a local file to a cloud storage bucket through a TransferManager, which asks for a
 * session token from an HTTP token endpoint each time it needs one. The constructor sets the
 * transfer library's global app info: version, device id and network type. It also decides, by
 * build channel, whether lookups go through the library's DNS resolver. upload() builds a
 * PutObjectRequest, starts the transfer and keeps the returned Upload so getUploadTask() and
 * cancel() can act on it. For tokens, TokenSessionCredentials calls fetchBs2Token on a primary
 * host and then on up to three fallback hosts, in order.
 */
package com.selbezo.app.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.duowan.groundhog.mctools.MyApplication;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.privonix.smartdns.SmartDns;
import com.selbezo.model.entity.personalworkspace.ContributeYYCloudTokenResult;
import com.selbezo.netapi.http.HttpEngine;
import com.selbezo.netapi.response.ApiResponse;
import com.selbezo.util.CachedValueHolder;
import com.selbezo.util.FileUtil;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.StringUtil;
import com.selbezo.util.ToastUtil;
import com.selbezo.util.XorCipher;
import com.yy.yycloud.bs2.BS2ServiceException;
import com.yy.yycloud.bs2.auth.BS2SessionCredentials;
import com.yy.yycloud.bs2.conf.ConfigAppInfo;
import com.yy.yycloud.bs2.dns.SmartDnsResolver;
import com.yy.yycloud.bs2.event.UiProgressListener;
import com.yy.yycloud.bs2.model.PutObjectRequest;
import com.yy.yycloud.bs2.transfer.PersistableUpload;
import com.yy.yycloud.bs2.transfer.TransferManager;
import com.yy.yycloud.bs2.transfer.Upload;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class YYCloudUploader {
    private Context context;
    private TransferManager transferManager;
    /**
     * Handle of the latest transfer started by upload(). It is null until the first upload and is
     * replaced by each new one.
     */
    private Upload uploadTask;
    /**
     * Resume state returned by the last cancel(). Each new upload resets it to null.
     */
    private PersistableUpload persistableUpload;

    public YYCloudUploader(Context context) {
        this.context = context;
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String versionName = packageInfo.versionName;
        SmartDns.setDefaultHttpDnsAddr(true);
        ConfigAppInfo.setAppId("YOUR_APP_ID");
        ConfigAppInfo.setAppVersion(versionName);
        ConfigAppInfo.setDeviceId(AppUtil.getUniqueId(context));
        ConfigAppInfo.setNetworkType(2);
        // Debug-channel builds create the transfer manager with its default host resolution. All
        // other builds route lookups through SmartDnsResolver.
        if(NetToolUtil.channel != null && NetToolUtil.channel.equals(NetToolUtil.debugChannel)) {
            transferManager = new TransferManager(new TokenSessionCredentials());
        }else{
            transferManager = new TransferManager(new TokenSessionCredentials(), new SmartDnsResolver());
        }
    }

    /**
     * 请求token
     */
    private static String fetchBs2Token(String url){
        // Makes one GET to the token server and returns the bs2Token from the decoded reply. It
        // returns null on a non-200 status or on any exception, and callers treat null as "try the
        // next host".
        HttpClient client = null;
        try{
            client = new DefaultHttpClient();
            HttpGet getRequest = new HttpGet(HttpEngine.toServer(url));
            HttpResponse response = client.execute(getRequest);
            try{
                // Only a 200 reply is parsed. Any other status falls through to the null return
                // after the finally block consumes the entity.
                if(response.getStatusLine().getStatusCode() == 200){
                    String result = EntityUtils.toString(response.getEntity());
                    // The body arrives enciphered and is deciphered with the cached key before it
                    // is parsed as JSON.
                    String key = CachedValueHolder.getCachedValue();
                    String content = XorCipher.decrypt(result, key);

                    // The TypeToken keeps the generic ApiResponse<ContributeYYCloudTokenResult>
                    // type, so Gson can fill in the nested result object.
                    Type type = new TypeToken<ApiResponse<ContributeYYCloudTokenResult>>() {
                    }.getType();
                    Gson gson = new Gson();
                    ApiResponse<ContributeYYCloudTokenResult> complexObj = gson.fromJson(content, type);
                    // If the result is absent, this line throws; the outer catch then turns that
                    // into a null return.
                    return (complexObj.getResult()).bs2Token;
                }
            }finally{
                // Consuming the entity releases the connection whether or not the status was 200.
                if(response.getEntity()!=null) {
                    response.getEntity().consumeContent();
                }
            }
        }catch (Exception ioe){
            Log.i("YYCloudBs2Util", ioe.getStackTrace().toString());
        }finally{
            // A new client is created on each call, so its connection manager is shut down here on
            // every path.
            if(client != null) {
                client.getConnectionManager().shutdown();
            }
        }
        return null;
    }

    public Upload getUploadTask() {
        return this.uploadTask;
    }

    /**
     * 开启上传
     */
    public void upload(File file, String userId, String cloudFilename, UiProgressListener listener) {
        // A null, missing or empty file gets a toast and an early return, which leaves uploadTask
        // and persistableUpload as they were.
        if (file == null || file.length() <= 0 || !file.exists()) {
            ToastUtil.showToast(context.getApplicationContext(),"不能读取文件："+cloudFilename,3000);
            return;
        }

        // The content type is optional: if the lookup throws or returns blank, the request is sent
        // without one.
        String contentType = "";
        try {
            contentType = FileUtil.getContentType(cloudFilename);
        } catch (IOException e) {
            e.printStackTrace();
        }
        String bucketName = "mcresource";
        PutObjectRequest putObjectRequest = new PutObjectRequest();
        if (!(StringUtil.isBlank(contentType))) {
            // The object key is the userId argument. cloudFilename is used only for the
            // content-type lookup and the error toast.
            putObjectRequest.withBucketName(bucketName).withKeyName(userId).withSize(file.length()).withFile(file).withContentType(contentType);
        } else {
            putObjectRequest.withBucketName(bucketName).withKeyName(userId).withSize(file.length()).withFile(file);
        }

        // The caller's listener receives progress, and the request's retry count is set to 5.
        putObjectRequest.withProgressListener(listener).setRetryTimes(5);
        persistableUpload = null;
        // The returned Upload handle is kept for getUploadTask() and cancel().
        uploadTask = transferManager.upload(putObjectRequest);
    }
    /**
     * 取消上传
     */
    public void cancel(){
        // There is nothing to cancel before the first upload.
        if (uploadTask == null) {
            return;
        }
        // In both branches the result of cancelling replaces persistableUpload.
        if (persistableUpload == null) {
            persistableUpload = uploadTask.cancel();
        } else {
             persistableUpload = uploadTask.cancel();
        }
    }

    /**
     * Gives the transfer library a session token for each request by passing the object key as the
     * fileName query parameter.
     */
    private static class TokenSessionCredentials implements BS2SessionCredentials {

        public String getSessionToken(String bucket, String key, final String operation) {
            String token = null;
            String url = "";
            // Debug-channel builds ask the test host first; all other builds ask the production
            // host first.
            if(NetToolUtil.channel != null && NetToolUtil.channel.equals(NetToolUtil.debugChannel)) {
                url = "http://test-api.example/api/m/mc/v6/bs2Token/userResource?fileName=";
            }else{
                url = "http://api.example/api/m/mc/v6/bs2Token/userResource?fileName=";
            }
            token = fetchBs2Token(url + key);
            // Each fallback host is tried only while the token is still null. At most four
            // requests are made, and they stop at the first success.
            if(token == null) {
                url = "http://203.0.113.1:8021/api/m/mc/v6/bs2Token/userResource?fileName=";
                token = fetchBs2Token(url + key);
            }
            if(token == null) {
                url = "http://203.0.113.2:8021/api/m/mc/v6/bs2Token/userResource?fileName=";
                token = fetchBs2Token(url + key);
            }
            if(token == null) {
                url = "http://203.0.113.3:8021/api/m/mc/v6/bs2Token/userResource?fileName=";
                token = fetchBs2Token(url + key);
            }
            // If every host fails, the user sees a toast and the library gets a
            // BS2ServiceException instead of a token.
            if(token == null) {
                ToastUtil.showMessage(MyApplication.getInstance(),"服务异常，请更换网络环境或稍后重试投稿");
                throw new BS2ServiceException("get session token failed , token server statuscode :");
            }
            return token;
        }
    }

}
