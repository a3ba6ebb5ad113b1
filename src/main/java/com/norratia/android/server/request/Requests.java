package com.norratia.android.server.request;

import android.net.Uri;
import android.os.Build;

import app.media.util.MediaUtils;

import com.google.gson.Gson;
import com.norratia.android.Norratia;
import com.norratia.android.NorratiaRuntime;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What every request to the SDK's server shares: the host setting, the account and device tokens
 * and the signature over them and the JSON body.
 */
public final class Requests {
    private Requests() {
    }

    /** The server host setting plus the path, with the query parameters given in pairs. */
    public static URI uri(String path, String... query) {
        Uri.Builder builder = Uri.parse(NorratiaRuntime.getServerHost().replaceAll("/+$", "") + path).buildUpon();
        for (int i = 0; i + 1 < query.length; i += 2) {
            if (query[i + 1] != null) {
                builder.appendQueryParameter(query[i], query[i + 1]);
            }
        }
        return URI.create(builder.build().toString());
    }

    public static Map<String, Object> body(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    /** Sets the JSON body (when there is one), the tokens and the signature. */
    public static void prepare(HttpRequestBase request, Map<String, Object> body) {
        if (body != null && request instanceof HttpEntityEnclosingRequestBase) {
            try {
                StringEntity entity = new StringEntity(new Gson().toJson(body), "UTF-8");
                entity.setContentType("application/json");
                ((HttpEntityEnclosingRequestBase) request).setEntity(entity);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        String userToken = NorratiaRuntime.getContext() != null
                ? Norratia.getSharedPreferences().getString("NorratiaAuthToken", null) : null;
        if (userToken != null) {
            request.addHeader("user-token", userToken);
        }
        request.addHeader("device-token", Build.SERIAL + "-" + Build.MODEL);
        request.addHeader("api-key", NorratiaRuntime.getApiKey());
        MediaUtils.signRequest(request);
    }
}
