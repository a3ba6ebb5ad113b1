/*
 * Talks to the SDK's server through static calls and, as an instance, splits an mp4parser Movie
 * into time chunks. Each static call builds its own request object and hands it to execute. On
 * status 200 it reads the buffered body as UTF-8 and has Gson turn it into the type of a token
 * class. The static calls share no state. The instance keeps a source Movie and a chunk length in
 * seconds, and only computeChunkOffsets reads them.
 */
package com.norratia.android.server.api.client;

import com.norratia.android.server.request.sdk.SessionParams;
import com.norratia.android.server.request.FeedType;
import com.norratia.android.server.request.ApiPutRequest;
import com.norratia.android.server.request.ApiPostRequest;
import com.norratia.android.server.request.ApiGetRequest;
import com.norratia.android.server.request.sdk.ConfigRequest;
import com.google.gson.GsonBuilder;
import com.norratia.android.NorratiaMetadata;
import com.norratia.android.NorratiaSortModel;
import com.norratia.android.server.model.sdk.AddedCommentModel;
import com.norratia.android.server.model.sdk.CreateProfileModel;
import com.norratia.android.server.model.sdk.DeviceInfoBuilderModel;
import com.norratia.android.server.model.sdk.GenericResponseModel;
import com.norratia.android.server.model.sdk.ReservedVideoModel;
import com.norratia.android.server.model.sdk.SearchVideosResultModel;
import com.norratia.android.server.model.sdk.ShareModel;
import com.norratia.android.server.model.sdk.VideoFeedModel;
import com.norratia.android.server.model.sdk.metadata.MetadataFacet;
import com.norratia.android.server.model.sdk.metadata.MetadataFilter;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * Every request method below runs on a fresh DefaultHttpClient. It decodes a 200 body as UTF-8 and
 * parses it. Any other status, or any exception (which is printed), yields null, so callers must
 * check for null. The cast to raw GenericResponseModel is unchecked, so a wrong type parameter is
 * not caught here.
 */
public final class ApiClient {
	/**
	 * Every track of this movie counts toward the longest duration in computeChunkOffsets, which
	 * uses it without a null check.
	 */
	private com.googlecode.mp4parser.authoring.Movie source;
	/**
	 * Seconds per chunk. The constructor sets it to 2 and nothing else changes it; it divides both
	 * the longest duration and each sample's start time.
	 */
	private int chunkDivisor;

	public ApiClient(com.googlecode.mp4parser.authoring.Movie source) {
		// chunkDivisor is the chunk length used by computeChunkOffsets.
		this.chunkDivisor = 2;
		this.source = source;
		this.chunkDivisor = 2;
	}

	/**
	 * When the response has no entity, execute leaves it unbuffered and EntityUtils.toString
	 * throws on it; the catch turns that into null, the same as a network failure.
	 */
	public static GenericResponseModel<?> fetchConfig() {
		ConfigRequest request = new ConfigRequest();
		try {
			HttpResponse response = execute(request);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String stringResponse = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
				Type type = new ConfigTypeToken().getType();
				return (GenericResponseModel) new com.google.gson.Gson().fromJson(stringResponse, type);
			}
} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * The anonymous TypeToken subclass keeps VideoFeedModel as Gson's type argument; the raw cast
	 * only satisfies the compiler.
	 */
	public static GenericResponseModel<VideoFeedModel> fetchVideoFeed(FeedType source, String id) {
		ApiGetRequest request = new ApiGetRequest(source, id);
		try {
				HttpResponse response = execute(request);
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					String stringResponse = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
					Type type = new com.google.gson.reflect.TypeToken<GenericResponseModel<VideoFeedModel>>() {
					}.getType();
					return (GenericResponseModel) new com.google.gson.Gson().fromJson(stringResponse, type);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		return null;
	}

	/**
	 * The request is a POST built from the session parameters and the id, and the payload type
	 * comes from UserDataTypeToken.
	 */
	public static GenericResponseModel<?> fetchUserData(SessionParams source, String id) {
			ApiPostRequest request = new ApiPostRequest(source, id);
			try {
				HttpResponse response = execute(request);
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						String stringResponse = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
						Type type = new UserDataTypeToken().getType();
						return (GenericResponseModel) new com.google.gson.Gson().fromJson(stringResponse, type);
					}
				}catch (Exception e) {
			e.printStackTrace();
			}
			return null;
	}

	/**
	 * Sends a PUT built from url and parses the answer with the type from PageTypeToken.
	 */
	public static GenericResponseModel<?> fetchByUrl(String url) {
		ApiPutRequest request = new ApiPutRequest(url);
		try {
			HttpResponse response = execute(request);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String stringResponse = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
				 Type type = new PageTypeToken().getType();
						 return (GenericResponseModel) new com.google.gson.Gson().fromJson(stringResponse, type);
				}
			}catch (Exception e) {
				e.printStackTrace();
							}
						return null;
	}

    /**
     * The video id, url, sort model and metadata list all go into one POST.
     */
    public static GenericResponseModel<SearchVideosResultModel> searchVideos(final String video_id, final NorratiaSortModel sortModel, final List<NorratiaMetadata> filter, final String url) {
        final ApiPostRequest httpPostRequest =  new ApiPostRequest(video_id, url, sortModel, filter);
        try {
            final HttpResponse response = execute(httpPostRequest);
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                final String stringResponse = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
                final Type type = new SearchVideosTypeToken().getType();
                // Unlike the other calls, this parser has adapters from MetadataFilter and
                // MetadataFacet registered before it reads the body.
                return (GenericResponseModel) new GsonBuilder().registerTypeAdapter(MetadataFilter.class,  MetadataFilter.newTypeAdapter().nullSafe()).registerTypeAdapter(MetadataFacet.class,  MetadataFacet.newTypeAdapter().nullSafe()).create().fromJson(stringResponse, type);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Has the same result type as fetchVideoFeed, but the request also carries a cursor, and the
     * type comes from VideoFeedTypeToken rather than an inline token.
     */
    public static GenericResponseModel<VideoFeedModel> fetchVideoFeedFor(String feedId, FeedType source, String cursor)
    {
        ApiGetRequest request = new ApiGetRequest(feedId, source, cursor);
        try
        {
            HttpResponse response = execute(request);
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
            {
                String stringResponse = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
                Type type = new VideoFeedTypeToken().getType();
                return (GenericResponseModel) new com.google.gson.Gson().fromJson(stringResponse, type);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

	/**
	 * The comment text goes in a PUT to url; on 200 the created comment comes back as an
	 * AddedCommentModel.
	 */
	public static GenericResponseModel<AddedCommentModel> addComment(String url, String comment) {
		ApiPutRequest request = new ApiPutRequest(url, comment);
			try {
				HttpResponse response = execute(request);
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						String stringResponse = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
						Type type = new AddedCommentTypeToken().getType();
						return (GenericResponseModel) new com.google.gson.Gson().fromJson(stringResponse, type);
				}
			} catch (Exception e) {
			e.printStackTrace();
			}
		return null;
		}
	
	/**
	 * The username, the access token and the server access token all go into the same POST.
	 */
	public static GenericResponseModel<CreateProfileModel> createProfile(String username, String accessToken, String serverAccessToken) {
		ApiPostRequest request = new ApiPostRequest(username, accessToken, serverAccessToken);
					try {
						HttpResponse response = execute(request);
						if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
								String stringResponse = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
								Type type = new CreateProfileTypeToken().getType();
								return (GenericResponseModel) new com.google.gson.Gson().fromJson(stringResponse, type);
						}
				} catch (Exception e) {
					e.printStackTrace();}
				return null;
	}
    /**
     * Start time, metadata, tagged video ids, a unique identifier and the title go into one POST,
     * and the answer is read as a ReservedVideoModel.
     */
    public static GenericResponseModel<ReservedVideoModel> reserveVideo(String startTime, List<NorratiaMetadata> metadata, List<String> taggedVideos, String uniqueIdentifier, String title)
    {
        ApiPostRequest request =  new ApiPostRequest(startTime, metadata, taggedVideos, uniqueIdentifier, title);
        try {
            HttpResponse response = execute(request);
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    String stringResponse = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
                    Type type = new ReservedVideoTypeToken().getType();
                    return (GenericResponseModel) new com.google.gson.Gson().fromJson(stringResponse, type);
            }
            
        } catch (Exception e) {
        e.printStackTrace();
        }
        return null;
    }

    /**
     * isReshare and the list of share targets go into one POST keyed by the video hash.
     */
    public static GenericResponseModel<?> shareVideo(String videoHash, boolean isReshare, List<ShareModel> share)
    {
        ApiPostRequest request = new ApiPostRequest(videoHash, isReshare, share);
        try
        {
            HttpResponse response = execute(request);
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
            {
                String stringResponse = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
                Type type = new ShareResponseTypeToken().getType();
                return (GenericResponseModel) new com.google.gson.Gson().fromJson(stringResponse, type);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

	/**
	 * Returns the inner model rather than the wrapper, so a null result can come from a failed
	 * request or from an empty field. Gson's fromJson returns null for a null string, so a missing
	 * response field gives null without throwing.
	 */
	public static DeviceInfoBuilderModel fetchDeviceInfo() {
		ApiGetRequest request = new ApiGetRequest();
		try {
			HttpResponse response = execute(request);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String stringResponse = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
				Type type = new DeviceInfoTypeToken().getType();
				// The body is parsed twice. Its response field must hold a JSON string, which is
				// parsed again as DeviceInfoBuilderModel. If that field is not a String, the cast
				// throws, and the method returns null.
				GenericResponseModel<?> deviceInfoResponse = (GenericResponseModel) new com.google.gson.Gson().fromJson(stringResponse, type);
				return new com.google.gson.Gson().fromJson((String)deviceInfoResponse.response, DeviceInfoBuilderModel.class);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * The entity is copied into memory before finally shuts the connection manager down; without
	 * this, the callers' EntityUtils.toString would read from a closed stream. Each call makes a
	 * new client, so no connection is reused, and an IOException goes to the caller's catch.
	 */
	private static HttpResponse execute(HttpUriRequest request) throws IOException {
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			HttpResponse response = client.execute(request);
			if (response.getEntity() != null)
				response.setEntity(new BufferedHttpEntity(response.getEntity()));
			return response;
		} finally {
			client.getConnectionManager().shutdown();
		}
	}

	// For each chunk of chunkDivisor seconds, returns the 1-based number of the sample that starts it.
	public final long[] computeChunkOffsets(com.googlecode.mp4parser.authoring.Track track)
    {
        // Longest track length in seconds. Each track's duration is divided by its own timescale,
        // so tracks with different time units compare correctly.
        double maxDuration = 0.0D;
        // maxDuration becomes the largest quotient over every track of source, not just the one
        // passed in.
        Iterator<com.googlecode.mp4parser.authoring.Track> trackIterator = source.getTracks().iterator();
        while (trackIterator.hasNext())
        {
            com.googlecode.mp4parser.authoring.Track current = trackIterator.next();
            double duration = (double) current.getDuration() / current.getTrackMetaData().getTimescale();
            if (maxDuration < duration)
                maxDuration = duration;
        }

        double chunks = this.chunkDivisor;
        Double.isNaN(chunks);
        // One less than the rounded-up chunk count, capped by track.getSamples().size(), and never below 1.
        // For example, a maxDuration of 7 with divisor 2 gives ceil(3.5) - 1 = 3 slots.
        int chunkCount = Math.min((int)Math.ceil(maxDuration / chunks) - 1, track.getSamples().size());
        // When maxDuration is at most the divisor, or the track has no samples, the count comes
        // out 0 or less; raising it to 1 keeps slot 0 writable. For example, 1.5 seconds with
        // divisor 2 gives ceil(0.75) - 1 = 0, which becomes 1.
        if (chunkCount <= 0)
            chunkCount = 1;
        long[] chunkStarts = new long[chunkCount];
        // -1 marks a slot no sample reached. Slot 0 always starts at sample 1.
        Arrays.fill(chunkStarts, -1L);
        chunkStarts[0] = 1L;
        long elapsed = 0L;
        // One duration per sample, in order, in the track's timescale units.
        long[] sampleDurations = track.getSampleDurations();
        int sampleTotal = sampleDurations.length;
        int sampleNumber = 0;
        int sampleCount = 0;
        int sampleIndex = sampleNumber;
        while (sampleIndex < sampleTotal)
        {
            long sampleDuration = sampleDurations[sampleIndex];
            // A sample goes to slot 1 plus its start chunk, using elapsed from the samples before
            // it. Later samples with the same slot overwrite it, so a slot keeps the 1-based
            // number of the last sample mapped there. Samples past the last slot are skipped.
            int chunkIndex = 1 + (int)(elapsed / track.getTrackMetaData().getTimescale() / this.chunkDivisor);
            // Start times only grow, so once one sample lands past the last slot no later one can
            // fit, and the loop stops there.
            if (chunkIndex >= chunkCount)
                break;
            sampleIndex++;
            sampleCount++;
            // With timescale 1, divisor 2, seven one-unit samples and a 7-second movie there are 3
            // slots. Samples 1 and 2 leave slot 1 at 2, and samples 3 and 4 leave slot 2 at 4.
            // Sample 5 needs slot 3 and ends the loop, so the result is [1, 2, 4].
            chunkStarts[chunkIndex] = sampleCount;
            elapsed += sampleDuration;
        }
        // The first sample that was not placed; it fills any trailing slots that no sample
        // reached.
        sampleNumber = 1 + sampleCount;
        long nextStart = sampleNumber;
        // Walking down from the last slot, each unset slot copies the next slot's value, and the
        // last one copies sampleCount + 1. For example, [1, -1, 5] with 7 samples becomes [1, 5,
        // 5].
        for (chunkCount--; chunkCount >= 0; chunkCount--)
        {
            if (chunkStarts[chunkCount] == -1L)
                chunkStarts[chunkCount] = nextStart;
            nextStart = chunkStarts[chunkCount];
        }
        return chunkStarts;
    }
}
