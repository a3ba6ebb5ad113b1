package com.norratia.oauth.http;

import app.media.util.MediaUtils;
import com.norratia.oauth.exceptions.AuthException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

/**
 * Response read from an HttpURLConnection.
 */
public final class HttpResponse2 {
	private int statusCode;
	private String body;
	private InputStream inputStream;

	HttpResponse2(HttpURLConnection request) throws IOException {
		try {
			// Get a given response from a HttpURLConnection
			request.connect();
			statusCode = request.getResponseCode();
			request.getResponseMessage();
			collectHeaders(request);
			// Error statuses are read from getErrorStream, because HttpURLConnection's
			// getInputStream throws for them.
			inputStream = isSuccessful() ? request.getInputStream()
					: request.getErrorStream();

		} catch (UnknownHostException e) {
			// Report an unresolvable host as an OAuthException
			throw new AuthException(
					"The IP address of a host could not be determined.", e);
		}
	}

	private static Map<String, String> collectHeaders(HttpURLConnection httpRequest) {
		Map<String, String> headers = new HashMap<String, String>();

		for (String key : httpRequest.getHeaderFields().keySet()) {
			// Only the first value of each header is kept.
			headers.put(key, httpRequest.getHeaderFields().get(key).get(0));
		}
		return headers;
	}

	/**
	 * A 2*** and 3*** is a valid response.
	 * @return true if response is a valid code
	 */

	public final boolean isSuccessful() {
		// Accepts 200 through 399, so a 302 still reads the normal input stream.
		return statusCode >= 200 && statusCode < 400;
	}

	/**
	 * 
	 * @return string from a HttpURLConnection stream
	 */
	public final String getBody() {
		// The stream can be consumed only once, so the first read is cached and later calls return
		// the same string.
		if (body != null)
			return body;
		body = MediaUtils.readStreamAsString(inputStream);
		return body;
	}

	
	
	/**
	 * 
	 * @return the HTTP status code of the response
	 */
	public final int getStatusCode() {
		return statusCode;
	}
}
