/*
 * Implements RemoteApi for configuration lookups: the domain list, an arbitrary config URL,
 * version attributes, help text, article subtypes and IP information. Text endpoints are fetched
 * with getText or getString and wrapped, unparsed, in a success-coded ApiResponse. Structured
 * endpoints are fetched as text and parsed with Gson, or, for IP data, read with getObject.
 * getDomainConfig and getIpInfo try a fixed list of hosts in order and stop at the first non-null
 * answer. Most IOExceptions become a 502 response with a fixed message, but getDomainConfig
 * returns null instead.
 */
package com.selbezo.netapi.impl;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.selbezo.model.entity.ArticalSubTypeItems;
import com.selbezo.model.entity.IpInfo;
import com.selbezo.model.entity.VersionItems;
import com.selbezo.netapi.RemoteApi;
import com.selbezo.netapi.http.HttpEngine;
import com.selbezo.netapi.response.ApiResponse;

import java.io.IOException;
import java.lang.reflect.Type;

public class SystemApiImpl implements RemoteApi{

    /**
     * Single engine from HttpEngine.getInstance(), shared by every lookup here.
     */
    private HttpEngine client = HttpEngine.getInstance();

    @Override
    public ApiResponse<String> getDomainConfig(){
        // Each server is tried in turn until one returns a body
        String url = String.format("%s/%s/domain/ips_cache.html", "http://203.0.113.10:8021/api/m/mc", "v6", System.currentTimeMillis());
        ApiResponse<String> result;
        try {
            String json = client.getString(url, null, null);
            if(json == null){
                url = String.format("%s/%s/domain/ips_cache.html", "http://203.0.113.20:8021/api/m/mc", "v6", System.currentTimeMillis());
                json = client.getString(url, null, null);
            }
            if (json == null) {
                url = String.format("%s/%s/domain/ips_cache.html", "http://203.0.113.30:8021/api/m/mc", "v6", System.currentTimeMillis());
                json = client.getString(url, null, null);
            }
            // Success is reported even when every host returned null, so callers must check the
            // result string and not only the code.
            result = new ApiResponse(ApiResponse.sucessCode, null);
            result.setResult(json);
        } catch (IOException e) {
            Log.e("ApiImpl", "getDomainconfig error: " + e);
            // An IOException from any host ends the whole walk and returns null rather than a 502
            // response, unlike the other methods in this class.
            result = null;
        }
        return result;
    }

    @Override
    public ApiResponse<String> getConfig(String url) {
        ApiResponse<String> result;
        try {
            Type type = new TypeToken<String>() {
            }.getType();
            // The caller's url is passed straight to getText, and the body becomes the result
            // without parsing.
            String json = client.getText(url, null);
            result = new ApiResponse(ApiResponse.sucessCode, null);
            result.setResult(json);
        } catch (IOException e) {
            Log.e("ApiImpl", "getConfig error: " + e);
            result = new ApiResponse<>(502, "\u8fde\u63a5\u670d\u52a1\u5668\u5931\u8d25");
        }
        return result;
    }

    @Override
    public ApiResponse<VersionItems> getVersionConfig(String version, String versionCode) {

        ApiResponse<VersionItems> result;
        try {
            Type type = new TypeToken<ApiResponse<VersionItems>>() {
            }.getType();

            // Version "2.1" with code "30" requests "/mcattrs/getAttrs-2.1-30.html".
            String json = client.getText(String.format("/mcattrs/getAttrs-%s-%s.html", version, versionCode),null);
            // Gson returns null for a null string, so this method can return null. Only
            // IOException is caught, so a parse error from a malformed body reaches the caller.
            result = new Gson().fromJson(json, type);
        } catch (IOException e) {
            Log.e("ApiImpl", "getVersionConfig error: " + e);
            result = new ApiResponse<>(502, "\u8fde\u63a5\u670d\u52a1\u5668\u5931\u8d25");
        }
        return result;
    }

    @Override
    public ApiResponse<String> getHelpConfig() {

        ApiResponse<String> result;
        try {
            // Fixed path; the body is wrapped as-is, so a null body still yields the success code
            // with a null result.
            String json = client.getText("/common/customerService/faq_cache.html",null);
            result = new ApiResponse(ApiResponse.sucessCode, null);
            result.setResult(json);
        } catch (IOException e) {
            Log.e("ApiImpl", "getHelpConfig error: " + e);
            result = new ApiResponse<>(502, "\u8fde\u63a5\u670d\u52a1\u5668\u5931\u8d25");
        }
        return result;
    }

    @Override
    public ApiResponse<ArticalSubTypeItems> getArticleSubTypes(String articleTypeKey) {

        ApiResponse<ArticalSubTypeItems> result;
        try {
            Type type = new TypeToken<ApiResponse<ArticalSubTypeItems>>() {
            }.getType();

            // articleTypeKey is concatenated unescaped, so it must already be valid in a URL path;
            // for example "news" gives "/article/news/subTypes".
            String json = client.getText("/article/" + articleTypeKey + "/subTypes", null);
            result = new Gson().fromJson(json, type);
        } catch (IOException e) {
            Log.e("ApiImpl", "getVersionConfig error: " + e);
            result = new ApiResponse<>(502, "\u8fde\u63a5\u670d\u52a1\u5668\u5931\u8d25");
        }
        return result;
    }

    @Override
    public ApiResponse<VersionItems> getVersionAttrs(String version, String versionCode) {

        ApiResponse<VersionItems> result;
        try {
            Type type = new TypeToken<ApiResponse<VersionItems>>() {
            }.getType();
            // Same path and parsing as getVersionConfig, so the same null and exception behaviour
            // applies.
            String json = client.getText(String.format("/mcattrs/getAttrs-%s-%s.html", version, versionCode),null);
            result = new Gson().fromJson(json, type);
        } catch (IOException e) {
            Log.e("ApiImpl", "getVersionConfig error: " + e);
            result = new ApiResponse<>(502, "\u8fde\u63a5\u670d\u52a1\u5668\u5931\u8d25");
        }
        return result;
    }

    @Override
    public ApiResponse<IpInfo> getIpInfo(String ip) {
        ApiResponse<IpInfo> result = null;
        try {
            Type ipType = new TypeToken<ApiResponse<IpInfo>>() {
            }.getType();
            // Each server is tried in turn until one returns a response
            String url = String.format("%s/%s/ip/%s/query_cache.html?t=%d", "http://api.example/api/m/mc", "v6", ip, System.currentTimeMillis());
            // The millisecond timestamp makes each request URL distinct. Only a null result moves
            // on to the next host, and so does an exception; an exception from the last host yields 502.
            result = getIpInfoOrNull(url, ipType);
            if (result == null) {
                url = String.format("%s/%s/ip/%s/query_cache.html?t=%d", "http://203.0.113.10:8021/api/m/mc", "v6", ip, System.currentTimeMillis());
                result = getIpInfoOrNull(url, ipType);
            }
            if (result == null) {
                url = String.format("%s/%s/ip/%s/query_cache.html?t=%d", "http://203.0.113.20:8021/api/m/mc", "v6", ip, System.currentTimeMillis());
                result = getIpInfoOrNull(url, ipType);
            }
            if (result == null) {
                url = String.format("%s/%s/ip/%s/query_cache.html?t=%d", "http://203.0.113.30:8021/api/m/mc", "v6", ip, System.currentTimeMillis());
                result = client.getObject(url, null, ipType);
            }
        } catch (Exception e) {
            Log.e("ApiImpl", "getIpMsg error: " + e);
            result = new ApiResponse<>(502, "\u8fde\u63a5\u670d\u52a1\u5668\u5931\u8d25");
        }
        return result;
    }

    /**
     * Logs and swallows any exception as null so getIpInfo can try the next host. A null returned
     * by getObject itself looks the same to the caller.
     */
    private ApiResponse<IpInfo> getIpInfoOrNull(String url, Type ipType) {
        try {
            return client.getObject(url, null, ipType);
        } catch (Exception e) {
            Log.e("ApiImpl", "getIpMsg error: " + e);
            return null;
        }
    }

}
