/*
 * Fetches an ad for a location name and hands it to a HuYaApiListener. loadAd runs requestUrl on
 * the shared executor to get the raw response text. It then parses that text with the static Gson
 * into a GetAdResult on the main thread in onPostExecute, and calls onSuccess only if isOK passes.
 * requestUrl builds the query, routes the URL through HttpEngine.toServer and returns either the
 * body text or null.
 */
package com.selbezo.netapi;

import com.selbezo.netapi.http.HttpEngine;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.selbezo.base.Engine;
import com.selbezo.util.network.HttpClientHolder;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.concurrent.ExecutorService;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HuYaApi {

    private static ExecutorService executor = Engine.getInstance().getExecutor();

    public static interface HuYaApiResult {
    }

    public static interface HuYaApiListener<T extends HuYaApiResult> {
        public void onSuccess(T result, Object... args);

        public void onError(int errorCode, String msg, Object... args);

        public boolean isCanceled();
    }

    public static class Ad {
        public String key;
        public AdContent content;
    }

    public static class AdContent {
        public String adid;
        public String fodder;
        public String url;
        public int width, height;
        public String code;
    }

    public static class GetAdResult implements HuYaApiResult {
        public int status;
        public Ad ad;
        public String sign;
        public long ati;

        /**
         * Only checks that ad, content and fodder are present; status, sign and ati are not
         * consulted.
         */
        public boolean isOK() {
            return ad != null && ad.content != null && ad.content.fodder != null;
        }
    }

    public static void loadAd(final String loc, final HuYaApiListener<GetAdResult> listener) {
        AsyncTask<Void,Void,String>
                task = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                if (listener != null && listener.isCanceled())
                    return null;
                try {
                    return requestUrl(
                            "ads.example", "/api/v",
                            "loc", loc);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String result) {
                if (listener != null && listener.isCanceled())
                    return;

                GetAdResult decodedResponseResult = null;
                try {
                    Type type = new TypeToken<GetAdResult>() {
                    }.getType();
                    // If the request failed, result is null and Gson returns null; malformed text
                    // throws and is caught, which also leaves the result null.
                    decodedResponseResult = gson.fromJson(result, type);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (decodedResponseResult == null || decodedResponseResult.isOK() == false) {
                    // Every failure, whether in the fetch, the parse or isOK, reports the same
                    // code 0 and message, without the loc argument.
                    if (listener != null)
                        listener.onError(0, "出现错误！");
                    return;
                }

                // loc goes to the listener as the first extra argument, and only on success.
                if (listener != null)
                    listener.onSuccess(decodedResponseResult, loc);

            }

        };

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(executor);
        } else {
            task.execute();
        }
    }

    // params holds query names and values in pairs
    static String requestUrl(String endpoint, String path, String... params) {
        // The client is derived from the shared HttpClientHolder client through newBuilder, so it
        // starts with that client's settings.
        OkHttpClient client = HttpClientHolder.client.newBuilder().build();
        HttpUrl.Builder urlBuilder = new HttpUrl.Builder().scheme("http").host(endpoint).encodedPath(path);

        // params must have an even length, since each step reads params[i + 1]. With loadAd's
        // ("loc", loc), the loop runs once with i = 0.
        for (int i = 0; i < params.length; i += 2) {
            urlBuilder.addQueryParameter(params[i], params[i + 1]);
        }

        HttpUrl url = urlBuilder.build();
        Log.i("HuYaApi", "request: " + url.toString());
        // The built URL is not requested as it stands; the request goes to the URL that
        // HttpEngine.toServer returns.
        Request request = new Request.Builder().url(HttpEngine.toServer(url.toString())).get().build();

        try {
            Response response = client.newCall(request).execute();
            int status = response.code();
            // Any non-200 status closes the response and yields null, and so does an IOException
            // below, so callers see null in both cases.
            if (status != 200) {
                Log.i("HuYaApi", "response status code " + status + ": " + url);
                response.close();
                return null;
            }

            return response.body().string();
        } catch (IOException ignored) {

        }

        return null;
    }

    /**
     * One Gson instance is shared by every parse in onPostExecute; it is initialized with the
     * class, so it exists before any task runs.
     */
    static Gson gson = new Gson();
}
