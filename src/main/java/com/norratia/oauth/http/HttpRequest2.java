/*
 * Collects the method, URL, query and body parameters and headers of a sign-in request, then sends
 * it with HttpURLConnection. The URL as given and both parameter builders are exposed so the
 * signer can read them before send. send passes the URL through NorratiaRuntime.resolveOAuthUrl,
 * appends the query, sets the headers and, for POST and PUT, writes the body as a form; any
 * IOException comes back as an AuthException.
 */
package com.norratia.oauth.http;

import com.norratia.android.NorratiaRuntime;
import com.norratia.android.ui.helpers.UrlBuilder;
import com.norratia.oauth.exceptions.AuthException;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A request to a sign-in endpoint of a share platform. Its host goes through the OAuth host
 * setting (NorratiaRuntime.resolveOAuthUrl).
 */
public final class HttpRequest2 {
    private final HttpMethod method;
    private final String url;
    private final UrlBuilder queryParams = new UrlBuilder();
    private final UrlBuilder bodyParams = new UrlBuilder();
    /**
     * Keeps insertion order; a second header with the same name replaces the first.
     */
    private final Map<String, String> headers = new LinkedHashMap<String, String>();

    public HttpRequest2(HttpMethod method, String url) {
        this.method = method;
        this.url = url;
    }

    public HttpMethod getMethod() {
        return method;
    }

    /** The URL without the query parameters added to this request. */
    public String getUrl() {
        return url;
    }

    public UrlBuilder getQueryParams() {
        return queryParams;
    }

    public UrlBuilder getBodyParams() {
        return bodyParams;
    }

    public void addQueryParameter(String key, String value) {
        queryParams.addParam(key, value);
    }

    public void addBodyParameter(String key, String value) {
        bodyParams.addParam(key, value);
    }

    /** Into the body of a POST or PUT, into the query otherwise. */
    public void addParameter(String key, String value) {
        if (method == HttpMethod.POST || method == HttpMethod.PUT) {
            addBodyParameter(key, value);
        } else {
            addQueryParameter(key, value);
        }
    }

    public void addHeader(String key, String value) {
        headers.put(key, value);
    }

    public HttpResponse2 send() {
        try {
            // Only the sent URL is resolved; getUrl, which the signature uses, keeps the URL as
            // given.
            String target = queryParams.appendToUrl(NorratiaRuntime.resolveOAuthUrl(url));
            HttpURLConnection connection = (HttpURLConnection) new URL(target).openConnection();
            connection.setRequestMethod(method.name());
            // Connecting and reading are each limited to 15 seconds.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            // Only POST and PUT send a body.
            if (method == HttpMethod.POST || method == HttpMethod.PUT) {
                byte[] body = bodyParams.toQueryString().getBytes("UTF-8");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try {
                    OutputStream out = connection.getOutputStream();
                    try {
                        out.write(body);
                    } finally {
                        out.close();
                    }
                } catch (IOException e) {
                    // The connection is closed when the body can't be written, and the error is
                    // rethrown for the outer handler to wrap.
                    connection.disconnect();
                    throw e;
                }
            }
            return new HttpResponse2(connection);
        } catch (IOException e) {
            // The message names the URL as given, not the resolved one.
            throw new AuthException("Problems while sending the request to " + url, e);
        }
    }
}
