/*
 * Uploads a single file as a multipart POST to the fixed path /pub/app/uploadCommonFilesTemporary
 * on an AsyncTask, sending saveDir and an optional access token as text fields, and delivers the
 * parsed reply to an ApiCallback2. doInBackground assembles the form, fixes contentLength from the
 * full entity, adds cookies as separate Cookie headers, and decrypts and parses the body only on
 * status 200. Progress reaches the Handler through publishProgress and onProgressUpdate, where
 * saveDir decides the label text. onPostExecute maps the result to onSuccess or onFailure and
 * stays silent once the callback is cancelled.
 */
package com.selbezo.core.remote;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.core.callback.ProgressMultipartEntity;
import com.selbezo.model.result.ContributeUploadFileResult;
import com.selbezo.netapi.http.HttpEngine;
import com.selbezo.netapi.response.ApiResponse;
import com.selbezo.util.CachedValueHolder;
import com.selbezo.util.XorCipher;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

class UploadFileTask extends AsyncTask<Void, Integer, ApiResponse<ContributeUploadFileResult>> {
    final String baseUrl;
    final String saveDir;
    final String accessToken;
    final String filePath;
    final ApiCallback2<ContributeUploadFileResult> callback;
    final Map<String, ?> cookies;
    final Handler handler;
    /**
     * Set in doInBackground once the file part is added and divided into by the progress listener,
     * so it holds the full body size before any bytes are written.
     */
    private long contentLength;

    /**
     * saveDir is used twice: it is sent to the server as a form field, and it chooses the progress
     * label in onProgressUpdate.
     */
    UploadFileTask(String url, String saveDir, String accessToken, String filePath, Map<String, ?> cookies, Handler handler, ApiCallback2<ContributeUploadFileResult> callback) {
        this.baseUrl = url;
        this.saveDir = saveDir;
        this.accessToken = accessToken;
        this.filePath = filePath;
        this.callback = callback;
        this.cookies = cookies;
        this.handler = handler;
    }

    protected ApiResponse<ContributeUploadFileResult> doInBackground(Void... devs) {

        // A cancelled callback stops the task before any network work, and the null returned here
        // is then ignored by onPostExecute's own cancel check.
        if (callback != null && callback.isCancelled()) {
            return null;
        }

        DefaultHttpClient client = null;
        HttpResponse response = null;
        HttpPost post = null;
        String s = null;
        // Unlike the address passed to the cover task, the path here is fixed, and only baseUrl
        // varies.
        post = new HttpPost(HttpEngine.toServer(baseUrl + "/pub/app/uploadCommonFilesTemporary"));

        ProgressMultipartEntity multiPart = new ProgressMultipartEntity(
                HttpMultipartMode.BROWSER_COMPATIBLE, null, Charset.forName("UTF-8"), new ProgressMultipartEntity.ProgressListener2() {
            @Override
            public void onProgress(long loaded) {
                // Reports at most 99 while bytes stream, leaving 100 for after a 200 reply; for a
                // 4000-byte body with 3000 bytes sent, 3000*0.99/4000*100 = 74.25, cast to 74.
                publishProgress((int) ((loaded * 0.99d / (float) contentLength) * 100d));
            }
        });
        try {
            multiPart.addPart("saveDir", new StringBody(saveDir));
            if (accessToken != null)
                multiPart.addPart("accessToken", new StringBody(accessToken));
        } catch (UnsupportedEncodingException e1) {
            // An encoding failure on a text field is only printed; the file part below is still
            // added and sent.
            e1.printStackTrace();
        }

        // filePath is wrapped directly with no compression step, so the file is sent exactly as it
        // is stored on disk.
        File filea = new File(filePath);
        multiPart.addPart("uploadCommonFiles", new FileBody(filea));
        // Read after the only file part is added, so the listener's denominator covers the whole
        // multipart body.
        contentLength = multiPart.getContentLength();

        post.setEntity(multiPart);
        if (cookies != null) {
            Set<String> set = this.cookies.keySet();
            for (String key : set) {
                // One Cookie header per entry rather than a single joined header; the value is
                // whatever cookies.get returns, turned into a string by concatenation.
                post.addHeader("Cookie", key + "=" + cookies.get(key));
            }
        }
        client = new DefaultHttpClient();
        try {
            // If execute throws, the error is printed and response stays null, so the task returns
            // null and the caller gets onFailure with code 0.
            response = client.execute(post);
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        ApiResponse<ContributeUploadFileResult> returnVal = null;
        if (response != null) {
            // Non-200 replies are not read and produce a null result.
            if (response.getStatusLine().getStatusCode() == 200) {
                HttpEntity entity = response.getEntity();
                try {
                    // 100 is published before the body is read, so the Handler sees completion
                    // even if reading or decryption then fails.
                    publishProgress(100);
                    s = EntityUtils.toString(entity);

                    if (s != null && !s.isEmpty()) {
                        // Decryption uses CachedValueHolder.getCachedValue() as the XorCipher key
                        // and runs only on a non-empty body.
                        s = XorCipher.decrypt(s, CachedValueHolder.getCachedValue());
                    }
                } catch (ParseException eb) {
                    eb.printStackTrace();
                } catch (IOException eb) {
                    eb.printStackTrace();
                }
                Gson gson = new Gson();
                // A null s makes Gson return null, which onPostExecute treats the same as a
                // network failure.
                returnVal = gson.fromJson(s, new TypeToken<ApiResponse<ContributeUploadFileResult>>() {
                }.getType());
            }
        }
        // Releases the client's connections before the result is passed to the main thread.
        client.getConnectionManager().shutdown();
        return returnVal;
    }

    @Override
    protected void onPostExecute(ApiResponse<ContributeUploadFileResult> result) {

        if (callback != null && callback.isCancelled()) {
            return;
        }

        // isSuccess picks between onSuccess with getResult() and onFailure with the server's code
        // and message; a missing result is reported as code 0 with a fixed message.
        if (callback != null && result != null) {
            if (result.isSuccess()) {
                callback.onSuccess(result.getResult());
            } else callback.onFailure(result.getCode(), result.getMsg());
        } else if (result == null && callback != null) {
            callback.onFailure(0, "抱歉！服务器异常，发布失败，请重新发布。");
        }
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        if (handler != null) {
            Message msg = new Message();
            msg.what = 4;
            // Each contribute and collect directory of the same kind shares a label; for saveDir
            // "mc/collect/map" with progress 40, obj is the map label followed by ",40".
            if ("mc/contribute/skin".equals(saveDir) || "mc/collect/skin".equals(saveDir))
                msg.obj = "皮肤文件," + progress[0];
            else if ("mc/contribute/map".equals(saveDir) || "mc/collect/map".equals(saveDir))
                msg.obj = "地图文件," + progress[0];
            else if ("mc/contribute/plugin".equals(saveDir) || "mc/collect/plugin".equals(saveDir))
                msg.obj = "Mod文件," + progress[0];
            else if ("mc/contribute/texture".equals(saveDir) || "mc/collect/texture".equals(saveDir))
                msg.obj = "材质文件," + progress[0];
            else if ("mc/contribute/addOns".equals(saveDir) || "mc/collect/addOns".equals(saveDir))
                msg.obj = "Add-Ons文件," + progress[0];
            // When saveDir matches none of the five pairs, obj stays null and the message with
            // what = 4 is still sent.
            handler.sendMessage(msg);
        }
    }
}
