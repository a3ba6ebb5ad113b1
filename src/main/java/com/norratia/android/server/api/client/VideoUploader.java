/*
 * Fetches feed data from the server and assembles upload settings for UploadService. Four static
 * fetchers repeat one pattern: build a request, execute it on a fresh DefaultHttpClient, parse a
 * 200 body as UTF-8 JSON with Gson into a GenericResponseModel, and shut the client down in
 * finally. The instance side is a builder whose setters write into one UploadIntentModel and
 * return this. toIntent serializes that model to JSON as an Intent extra. Setters may be called in
 * any order, each overwriting its own field, but only calls made before toIntent reach the Intent
 * it returns.
 */
package com.norratia.android.server.api.client;

import com.norratia.android.NorratiaRuntime;
import com.norratia.android.server.request.sdk.TagRequest;
import com.norratia.android.server.request.ApiPostRequest;
import com.norratia.android.server.request.FeedType;
import com.norratia.android.server.request.UserRequest;
import android.content.Intent;

import com.norratia.android.NorratiaMetadata;
import com.norratia.android.UploadService;
import com.norratia.android.server.model.sdk.FeedInfoListModel;
import com.norratia.android.server.model.sdk.GenericResponseModel;
import com.norratia.android.server.model.sdk.ShareModel;
import com.norratia.android.server.model.sdk.UploadIntentModel;
import com.norratia.android.server.model.sdk.VideoFeedModel;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * Collects upload settings into one UploadIntentModel. Each setter returns this for chaining, and
 * toIntent hands the settings to UploadService.
 */
public final class VideoUploader
{
    /**
     * This is the only state of an instance. It is created once and never replaced, so every
     * setter and every toIntent call work on the same accumulated model.
     */
    private UploadIntentModel uploadIntent = new UploadIntentModel();

    public VideoUploader()
    {
    }

    /**
     * Returns null on a status other than 200 or on any exception. The same holds for the other
     * fetch methods here.
     */
    public static GenericResponseModel<VideoFeedModel> fetchFeedWith(FeedType source, String id)
    {
        // The UserRequest is built from a feed type and an id, while fetchFeedInfoList uses its
        // no-argument form instead.
        UserRequest request = new UserRequest(source, id);
        DefaultHttpClient client = new DefaultHttpClient();
        try
        {
            HttpResponse response = client.execute(request);
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
            {
                String stringResponse = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
                Type type = new UploadFeedTypeToken().getType();
                // The unchecked cast means the payload's class comes only from the Type that
                // UploadFeedTypeToken returns.
                return (GenericResponseModel) new com.google.gson.Gson().fromJson(stringResponse, type);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            client.getConnectionManager().shutdown();
        }
        return null;
    }

    /**
     * Same flow as fetchFeedWith, but with a TagRequest for the given URL and an inline wildcard
     * token, so the payload comes back untyped and callers must cast it.
     */
    public static GenericResponseModel<?> fetchFeedPage(String url) {
		TagRequest request = new TagRequest(url);
		DefaultHttpClient client = new DefaultHttpClient();
			try {
				HttpResponse response = client.execute(request);
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						String stringResponse = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
						Type type = new com.google.gson.reflect.TypeToken<GenericResponseModel<?>>() {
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

	/**
	 * Posts username and lastHash through ApiPostRequest. The result is declared with a wildcard
	 * even though a named token is used for parsing.
	 */
	public static GenericResponseModel<?> fetchUserVideos(String username, String lastHash) {
		ApiPostRequest request = new ApiPostRequest(username, lastHash);
		DefaultHttpClient client = new DefaultHttpClient();

		try {
			HttpResponse response = client.execute(request);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					String stringResponse = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
					Type type = new TaggedFeedTypeToken().getType();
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
	 * Uses the no-argument UserRequest and parses the body as a FeedInfoListModel payload.
	 */
	public static GenericResponseModel<FeedInfoListModel> fetchFeedInfoList() {
			UserRequest request = new UserRequest();
			DefaultHttpClient client = new DefaultHttpClient();
			try {
				HttpResponse response = client.execute(request);
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					String stringResponse = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
					Type type = new FeedInfoListTypeToken().getType();
					return (GenericResponseModel) new com.google.gson.Gson().fromJson(stringResponse, type);
					
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Runs on every path, including the return above, so the client's connections are
				// released before the model is handed back.
				client.getConnectionManager().shutdown();
			}
		return null;
	}

	/**
	 * There is no way to clear this flag once it is set.
	 */
	public final VideoUploader markReshare() {
		uploadIntent.is_reshare = true;
		return this;
	}

	public final VideoUploader addShare(ShareModel share) {
		// The list is created on the first share, so shares stays null if none are added.
		// Duplicate shares are kept.
		if (uploadIntent.shares == null) {
			uploadIntent.shares = new ArrayList<ShareModel>();

		}
		// A null share is stored like any other, since ArrayList accepts null elements.
		uploadIntent.shares.add(share);
		return this;
	}

	public final VideoUploader setMetadata(List<NorratiaMetadata> metadata) {
		// This stores the caller's list itself, so changes the caller makes before toIntent appear
		// in the serialized data.
		uploadIntent.metadata = metadata;
		return this;
	}

	/**
	 * Like the other setters, a later call overwrites the earlier value.
	 */
	public final VideoUploader setVoiceEnabled(boolean voiceEnabled) {
		uploadIntent.voice_enabled = voiceEnabled;
		return this;
	}

	public final Intent toIntent() {
		// The context is read from NorratiaRuntime at call time, and the Intent names
		// UploadService explicitly as its target.
		Intent intent = new Intent(NorratiaRuntime.getContext(), UploadService.class);
		// The intent holds a snapshot serialized now. Later setter calls do not change it, but a
		// later toIntent includes every earlier setting because the same model is reused.
		intent.putExtra("serialized", new com.google.gson.Gson().toJson(uploadIntent));
		return intent;
	}

	/**
	 * Passing null clears the title, and with Gson's default settings a null field is left out of
	 * the serialized JSON.
	 */
	public final VideoUploader setUserTitle(String userTitle) {
		uploadIntent.user_title = userTitle;
		return this;
	}

	/**
	 * Unlike markReshare, this flag can be set back to false.
	 */
	public final VideoUploader setTampered(boolean tampered) {
		uploadIntent.tampered = tampered;
		return this;
	}

	public final VideoUploader setDescription(String description) {
		uploadIntent.description = description;
		return this;
	}

	public final VideoUploader setVideoDirectory(String videoDirectory) {
		uploadIntent.video_directory = videoDirectory;
		return this;
	}

	public final VideoUploader setLocalId(String localId) {
		uploadIntent.local_id = localId;
		return this;
	}

	public final VideoUploader setServerId(String serverId) {
		uploadIntent.server_id = serverId;
		return this;
	}

	public final VideoUploader setVideoHash(String videoHash) {
		uploadIntent.video_hash = videoHash;
		return this;
	}
}
