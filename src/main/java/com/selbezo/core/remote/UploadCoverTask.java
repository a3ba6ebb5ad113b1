/*
 * Uploads one optional cover image as a multipart POST on an AsyncTask, along with the type,
 * waterType and an optional access token, and passes the parsed reply to an ApiCallback2.
 * doInBackground builds the form, takes contentLength from the finished entity, sends the request
 * with one Cookie header per map entry, and decrypts and parses a 200 reply; any other outcome
 * gives null. Upload progress goes from the entity listener through publishProgress to
 * onProgressUpdate, which forwards it to the Handler. onPostExecute turns the result into
 * onSuccess or onFailure unless the callback reports it was cancelled.
 */
package com.selbezo.core.remote;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.core.callback.ProgressMultipartEntity;
import com.selbezo.model.result.ContributeUploadImagesResult;
import com.selbezo.netapi.http.HttpEngine;
import com.selbezo.netapi.response.ApiResponse;
import com.selbezo.util.CachedValueHolder;
import com.selbezo.util.ImageUtil;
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

class UploadCoverTask extends AsyncTask<Void, Integer, ApiResponse<ContributeUploadImagesResult>> {
    final String baseUrl;
    final String endpoint;
    final String type;
    final String waterType;
    final String accessToken;
    final String coverPath;
    final ApiCallback2<ContributeUploadImagesResult> callback;
    final Map<String, ?> cookies;
    final Handler handler;
    /**
     * Written once in doInBackground after every part is added, and read by the progress listener
     * while the body streams, so it has to be set before client.execute starts writing.
     */
    private long contentLength;

    /**
     * url and uploadUrl are joined in that order to form the request address; the other arguments
     * are stored as given, and cookies, handler, callback and accessToken may each be null.
     */
    UploadCoverTask(String url, String uploadUrl, String type, String waterType, String accessToken, String coverPath, Map<String, ?> cookies, Handler handler, ApiCallback2<ContributeUploadImagesResult> callback) {
        this.baseUrl = url;
        this.endpoint = uploadUrl;
        this.type = type;
        this.waterType = waterType;
        this.accessToken = accessToken;
        this.coverPath = coverPath;
        this.callback = callback;
        this.cookies = cookies;
        this.handler = handler;
    }

    protected ApiResponse<ContributeUploadImagesResult> doInBackground(Void... devs) {

        // If the callback is already cancelled, no request is built; onPostExecute then checks
        // again and calls neither onSuccess nor onFailure.
        if (callback != null && callback.isCancelled()) {
            return null;
        }

        DefaultHttpClient client = null;
        HttpResponse response = null;
        HttpPost post = null;
        String s = null;
        post = new HttpPost(HttpEngine.toServer(baseUrl + endpoint));

        ProgressMultipartEntity multiPart = new ProgressMultipartEntity(
                HttpMultipartMode.BROWSER_COMPATIBLE, null, Charset.forName("UTF-8"), new ProgressMultipartEntity.ProgressListener2() {
            @Override
            public void onProgress(long loaded) {
                // Scales bytes sent so this stays at or below 99, and 100 is published only after
                // a 200 reply; with contentLength 2000 and 1000 bytes sent, 1000*0.99/2000*100 =
                // 49.5, which is cast to 49.
                publishProgress((int) ((loaded * 0.99d / (float) contentLength) * 100d));
            }
        });
        try {
            multiPart.addPart("type", new StringBody(type));
            multiPart.addPart("waterType", new StringBody(waterType));
            if (accessToken != null)
                multiPart.addPart("accessToken", new StringBody(accessToken));
        } catch (UnsupportedEncodingException e1) {
            // If a text field cannot be encoded, the exception is printed and the request still
            // goes out with whatever parts were added before it.
            e1.printStackTrace();
        }

        // A null or empty coverPath sends only the text fields, with no file part.
        if (coverPath != null && !(coverPath.equals(""))) {
            // The file that is uploaded is whatever ImageUtil.compressFileToSize returns for the
            // cover path, with size argument 1024 and output name cover_image.jpg.
            File coverfile = ImageUtil.compressFileToSize(coverPath, "cover_image.jpg", 1024);
            multiPart.addPart("uploadImages", new FileBody(coverfile));
        }
        // Taken after the last addPart, so the total includes the image part when there is one.
        contentLength = multiPart.getContentLength();

        post.setEntity(multiPart);
        if (cookies != null) {
            Set<String> set = this.cookies.keySet();
            for (String key : set) {
                // Each map entry becomes its own Cookie header of the form key=value; a map {a=1,
                // b=2} gives two headers, a=1 and b=2.
                post.addHeader("Cookie", key + "=" + cookies.get(key));
            }
        }
        client = new DefaultHttpClient();
        try {
            // A protocol or I/O failure is printed and leaves response null, which ends as a null
            // result and the generic failure callback.
            response = client.execute(post);
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        ApiResponse<ContributeUploadImagesResult> returnVal = null;
        if (response != null) {
            // Only status 200 is read; any other status returns null without touching the body.
            if (response.getStatusLine().getStatusCode() == 200) {
                HttpEntity entity = response.getEntity();
                try {
                    publishProgress(100);
                    s = EntityUtils.toString(entity);

                    if (s != null && !s.isEmpty()) {
                        // A non-empty body is decrypted with XorCipher, keyed by
                        // CachedValueHolder.getCachedValue(), before JSON parsing; an empty body
                        // skips decryption.
                        s = XorCipher.decrypt(s, CachedValueHolder.getCachedValue());
                    }
                } catch (ParseException eb) {
                    eb.printStackTrace();
                } catch (IOException eb) {
                    eb.printStackTrace();
                }
                Gson gson = new Gson();
                // Gson returns null for a null or empty string, so a body that could not be read
                // also reaches onPostExecute as null.
                returnVal = gson.fromJson(s, new TypeToken<ApiResponse<ContributeUploadImagesResult>>() {
                }.getType());
            }
        }
        // Shuts down the client's connections on both the 200 and the non-200 path before the
        // result is handed back.
        client.getConnectionManager().shutdown();
        return returnVal;
    }

    @Override
    protected void onPostExecute(ApiResponse<ContributeUploadImagesResult> result) {

        if (callback != null && callback.isCancelled()) {
            return;
        }

        // A non-null result goes to onSuccess with its inner result when isSuccess is true,
        // otherwise to onFailure with the server's code and message; a null result gets onFailure
        // with code 0 and a fixed message.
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
            // Each update goes out as what = 4, with obj set to a fixed label, a comma and the
            // percentage, for example the label followed by ",49".
            msg.what = 4;
            msg.obj = "封面图片," + progress[0];
            handler.sendMessage(msg);
        }
    }
}
