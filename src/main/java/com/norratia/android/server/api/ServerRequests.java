package com.norratia.android.server.api;

import com.google.gson.Gson;
import com.norratia.android.server.model.sdk.GenericResponseModel;
import com.norratia.android.server.request.ApiGetRequest;
import com.norratia.android.server.request.ApiPostRequest;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import java.lang.reflect.Type;

/**
 * Sends a request to the SDK's server and reads its answer the way every call of the API classes
 * does: null for any status other than 200 and for any failure, which is only printed.
 */
public final class ServerRequests {
    private ServerRequests() {
    }

    public static <T> GenericResponseModel<T> execute(HttpUriRequest request, Type type) {
        DefaultHttpClient client = new DefaultHttpClient();
        try {
            HttpResponse response = client.execute(request);
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                String body = EntityUtils.toString(response.getEntity(), "UTF-8");
                return new Gson().fromJson(body, type);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            client.getConnectionManager().shutdown();
        }
        return null;
    }

    public static <T> GenericResponseModel<T> get(Type type, String path, String... query) {
        return execute(ApiGetRequest.at(path, query), type);
    }

    public static <T> GenericResponseModel<T> post(Type type, String path, Object... body) {
        return execute(ApiPostRequest.at(path, body), type);
    }
}
