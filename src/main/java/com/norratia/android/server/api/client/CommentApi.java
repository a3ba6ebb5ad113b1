/*
 * Fetches comment and notification data over HTTP and decodes each JSON reply with Gson into a
 * GenericResponseModel, and also offers a SHA-256 helper. Every fetch method takes the same path:
 * it builds a request, runs it on a new DefaultHttpClient, parses the UTF-8 body only on status
 * 200, and shuts the client's connection manager down in finally.
 */
package com.norratia.android.server.api.client;

import com.norratia.android.server.request.ApiGetRequest;
import com.norratia.android.server.request.sdk.CommentRequest;
import com.norratia.android.server.model.sdk.CommentFeedModel;
import com.norratia.android.server.model.sdk.GenericResponseModel;

import java.lang.reflect.Type;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public final class CommentApi {
	public static byte[] sha256(byte[] input) {
		// Hashes the whole array in one call, using the digest object returned by
		// MediaUtils.getDigest.
		return app.media.util.MediaUtils.getDigest("SHA-256").digest(input);

	}

	public static GenericResponseModel<?> fetchNotifications() {
		CommentRequest request = new CommentRequest();
		DefaultHttpClient client = new DefaultHttpClient();

		try {
			HttpResponse response = client.execute(request);
			// Any other status, and any exception from sending, reading or parsing, leads to a
			// null return, so callers must check for null.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					String stringResponse = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
					// Gson needs a TypeToken subclass to see the generic type argument at runtime;
					// here the type comes from CommentsTypeToken.
					Type type = new CommentsTypeToken().getType();
					return (GenericResponseModel) new com.google.gson.Gson().fromJson(stringResponse, type);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			client.getConnectionManager().shutdown();
		}
		return null;
	}

	public static GenericResponseModel<?> fetchCommentsPage(String url) {
		CommentRequest request = new CommentRequest(url);
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			HttpResponse response = client.execute(request);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					String stringResponse = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
					// The type here comes from NotificationTypeToken, while fetchNotifications
					// uses CommentsTypeToken.
					Type type = new NotificationTypeToken().getType();
					return (GenericResponseModel) new com.google.gson.Gson().fromJson(stringResponse, type);
					
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			client.getConnectionManager().shutdown();
		}
		return null;
	}

	public static GenericResponseModel<CommentFeedModel> fetchComments(String video_hash, String logStatus) {
		ApiGetRequest request = new ApiGetRequest(video_hash, logStatus);
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			HttpResponse response = client.execute(request);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String stringResponse = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
				// The anonymous subclass fixes CommentFeedModel as the type argument, so Gson
				// builds the data as that model instead of generic maps.
				Type type = new com.google.gson.reflect.TypeToken<GenericResponseModel<CommentFeedModel>>() {
				}.getType();
				return (GenericResponseModel) new com.google.gson.Gson().fromJson(stringResponse, type);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			client.getConnectionManager().shutdown();
		}
		return null;

	}
}
