/*
 * Uploads a list of local images to the server as one multipart POST on a background thread and
 * hands the parsed result to a callback. The request is built in doInBackground: two integer form
 * fields, then each image after compression, then the stored cookies. Upload progress goes through
 * publishProgress to onProgressUpdate, which forwards it to an optional Handler. The response body
 * is decrypted, parsed with Gson, and delivered in onPostExecute as success, server error or a
 * generic failure.
 */
package com.selbezo.core.callback.remote;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.selbezo.core.R;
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
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Map;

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

class ImageUploadTask extends AsyncTask<Void, Integer, ApiResponse<ContributeUploadImagesResult>> {
    final int mode;
    final int type;
    final int waterType;
    final ArrayList<String> imagePaths;
    /**
     * Written once the entity is complete and read by the progress listener while the request body
     * is streamed, so it must be set before execute is called.
     */
    private long contentLength;
    final ApiCallback2<ContributeUploadImagesResult> callback;
    final Handler handler;
    final CommunityApi outer;

    ImageUploadTask(CommunityApi outer,ApiCallback2<ContributeUploadImagesResult> callback, int mode, int type, int waterType, ArrayList<String> imagePaths, Handler handler) {
        this.outer = outer;
        this.callback = callback;
        this.mode = mode;
        this.type = type;
        this.waterType = waterType;
        this.imagePaths = imagePaths;
        this.handler = handler;
    }

    @Override
    protected ApiResponse<ContributeUploadImagesResult> doInBackground(Void... v) {
        // A detached callback skips all compression and network work; returning null here reaches
        // onPostExecute, which returns early for the same reason.
        if (callback != null && callback.isDetached())
            return null;
        String url = null;
        // Mode 1 selects the temporary upload endpoint; any other value selects the regular one.
        if (mode == 1) {
            url = "http://api.example/pub/app/uploadImagesTemporary";
        } else {
            url = "http://api.example/pub/app/uploadImages";
        }
        HttpPost httppost = new HttpPost(HttpEngine.toServer(url));
        String result = null;
        ProgressMultipartEntity reqEntity = new ProgressMultipartEntity(
                HttpMultipartMode.BROWSER_COMPATIBLE,
                null,
                Charset.forName("UTF-8"),
                new ProgressMultipartEntity.ProgressListener2() {

                    @Override
                    public void onProgress(long transferredBytes) {
                        // stays below 100 until the server has answered
                        double progress = (double) transferredBytes * 0.99
                                / (float) contentLength;
                        // Scaled by 0.99 so streaming alone tops out at 99: with contentLength
                        // 1000 and 500 bytes sent, progress is 0.495 and 49 is published. The
                        // value 100 is published only after a 200 response arrives.
                        publishProgress((int) (progress * 100.0));
                    }
                });
        try {
            reqEntity.addPart("type", new StringBody(String.valueOf(type)));
            reqEntity.addPart("waterType", new StringBody(String.valueOf(waterType)));
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        // Each image is compressed into a new file named from the current time, and all files
        // share the part name uploadImages. Paths that yield no file are skipped silently, so the
        // request can go out with only the two form fields.
        for (String path: imagePaths) {
            File file = ImageUtil.compressImageToDir(
                    outer.context, path, "mctools/user", "post_" + System
                            .currentTimeMillis());
            if (file == null || !file.exists())
                continue;
            FileBody fileBody = new FileBody(file);
            reqEntity.addPart("uploadImages", fileBody);
        }
        // Measured after every part is added so the listener divides by the full body size.
        contentLength = reqEntity.getContentLength();
        httppost.setEntity(reqEntity);
        Map<String, String> cookies = outer.getCookies();
        if(cookies != null) {
            for (String name : cookies.keySet()) {
                String value = cookies.get(name);
                // Each cookie becomes its own Cookie header rather than being joined into one.
                httppost.addHeader("Cookie", name + "=" + value);
            }
        }
        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpResponse response = null;
        try {
            response = httpClient.execute(httppost);
        } catch (ClientProtocolException e1) {
            e1.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        HttpEntity entity;
        // A failed execute leaves response null and any non-200 status skips parsing; both cases
        // return null and end in the generic failure message.
        if ((response != null) && (response.getStatusLine().getStatusCode() == 200)) {
            entity = response.getEntity();
            try {
                publishProgress(100);
                result = EntityUtils.toString(entity);
                if(result != null && !result.isEmpty()) {
                    // The body is decrypted with the cached value before it is parsed as JSON; an
                    // empty body is passed to Gson unchanged.
                    result = XorCipher.decrypt(result, CachedValueHolder.getCachedValue());
                }
            } catch (ParseException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            httpClient.getConnectionManager().shutdown();

            Type responseType = new TypeToken<ApiResponse<ContributeUploadImagesResult>>() {
            }.getType();
            return new Gson().fromJson(result, responseType);
        }
        httpClient.getConnectionManager().shutdown();
        return null;
    }

    @Override
    protected void onPostExecute(ApiResponse<ContributeUploadImagesResult> results) {
        // Checked again because the callback may detach while the upload runs.
        if (callback != null && callback.isDetached())
            return;
        if (callback != null && results != null) {
            // A parsed response that reports failure passes the server's own code and message to
            // the callback.
            if (results.isSuccess()) {
                callback.onSuccess(results.getResult());
            } else {
                callback.onError(results.getCode(), results.getMsg());
            }
        } else if (results == null && callback != null) {
            // With no parsed response, the callback gets code 0 and the localized publish-failed
            // text.
            callback.onError(0, outer.context.getResources().getString(R.string.contribute_publish_failed));
        }
    }

    @Override
    protected void onProgressUpdate(Integer... progresses) {
        if (handler != null) {
            Message msg = new Message();
            // The message carries what 100 and a string made of a fixed prefix, a comma and the
            // percentage, for example the prefix followed by ",49".
            msg.what = 100;
            msg.obj = "图片," + progresses[0];
            handler.sendMessage(msg);
        }
    }
}
