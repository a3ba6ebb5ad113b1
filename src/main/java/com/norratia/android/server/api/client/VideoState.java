/*
 * Holds one video's fields, counts, paging values and flags as public state, and offers three
 * static fetchers that never touch that state. Each fetcher builds its own request and runs it on
 * a new DefaultHttpClient. Only on status 200 does it read the body as UTF-8 text and parse it
 * with a new Gson against a type token. It then shuts the client's connection manager down in
 * finally. The fetchers share nothing, so calls are independent and may come in any order.
 */
package com.norratia.android.server.api.client;

import com.norratia.android.server.request.sdk.VideoLinkRequest;
import com.norratia.android.server.request.sdk.BadgeCountRequest;
import com.norratia.android.server.model.sdk.DimensionsModel;
import com.norratia.android.server.model.sdk.GenericResponseModel;
import com.norratia.android.server.model.sdk.GetBadgeCountResponseModel;

import java.lang.reflect.Type;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * Plain holder with public fields. Fields not set in the constructor keep Java defaults: null, 0
 * or false.
 */
public final class VideoState {
	public DimensionsModel dimensions;
	public String userName;
	public String videoHash;
	public String thumbnailUrl;
	public int viewCount;
	public int likeCount;
	public int commentCount;
	public int shareCount;
	public int bitrate;
	public int width;
	public int height;
	public int frameRate;
	public int durationMs;
	public boolean hasAudio;
	public boolean isPublic;
	public int total;
	public int page;
	public boolean hasNext;
	public boolean isLoaded;
	public boolean isTampered;
	public boolean isReshare;
	public int rank;
	public com.norratia.android.server.model.sdk.metadata.MetadataFilter[] filters;
	public int badgeCount;

	/**
	 * Sets hasNext and isLoaded to false, the same values Java would give, so a new instance reads
	 * as not loaded and without a next page.
	 */
	public VideoState()  {
		 hasNext = false;
		  isLoaded = false;
	}

	/**
	 * Returns null unless the status is 200 and parsing succeeds. Exceptions are printed, not
	 * thrown.
	 */
	public static GenericResponseModel<GetBadgeCountResponseModel> fetchBadgeCount() {

		BadgeCountRequest request = new BadgeCountRequest();
		// Each call makes its own client, and the finally block below closes it, so no connection
		// is reused across calls.
		DefaultHttpClient client = new DefaultHttpClient();
		try {
				HttpResponse response = client.execute(request);
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					String stringResponse = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
					Type type = new BadgeCountTypeToken().getType();
					// The cast to the raw type is unchecked, so the payload's actual class depends
					// only on the Type the token returns.
					return (GenericResponseModel) new com.google.gson.Gson().fromJson(stringResponse, type);
				}
			} catch (Exception e) {
				// Network errors, a body that cannot be read and malformed JSON all end here,
				// after which the method falls through to return null.
				e.printStackTrace();
			} finally {
				// This runs on every path, including the return inside try, so connections are
				// released before the caller gets the model.
				client.getConnectionManager().shutdown();
			}
		return null;
	}

	/**
	 * Same null rules as fetchBadgeCount. The result's type parameter is a wildcard, so callers
	 * must cast the payload themselves.
	 */
	public static GenericResponseModel<?> fetchVideoStatus(String url) {
		VideoLinkRequest request = new VideoLinkRequest(url);
		DefaultHttpClient client = new DefaultHttpClient();
			try {
				HttpResponse response = client.execute(request);
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						String stringResponse = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
						Type type = new MiscTypeToken().getType();
						return (GenericResponseModel) new com.google.gson.Gson().fromJson(stringResponse, type);
				}
			} catch (Exception e) {
				e.printStackTrace();
		} finally {
			client.getConnectionManager().shutdown();
		}
		return null;
	}

    /**
     * Works like fetchVideoStatus, but the request also carries logStatus and the type token is
     * built inline.
     */
    public static GenericResponseModel<?> fetchVideoDetails(String url, String logStatus) {
		VideoLinkRequest request = new VideoLinkRequest(url, logStatus);
		DefaultHttpClient client = new DefaultHttpClient();
			try {
				HttpResponse response = client.execute(request);
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						String stringResponse = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
						// The wildcard type leaves the payload untyped, unlike fetchBadgeCount's
						// GetBadgeCountResponseModel.
						Type type = new com.google.gson.reflect.TypeToken<GenericResponseModel<?>>() {
						}.getType();
						return (GenericResponseModel) new com.google.gson.Gson().fromJson(stringResponse, type);
				}
			}catch (Exception e) {
				e.printStackTrace();
			} finally {
				client.getConnectionManager().shutdown();
			}
		return null;
	}
}
