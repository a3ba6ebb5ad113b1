/*
 * Holds a movie for splitting its tracks into fixed time chunks, and offers a set of static calls
 * to a JSON web API. sampleToChunkMap uses the movie's longest track to size a table that maps
 * each chunk window to a sample number of the given track. Each static call builds its request
 * object and sends it through executeAndRelease. On HTTP 200 it reads the body as UTF-8 and has
 * Gson parse it into a GenericResponseModel of the type its TypeToken names. Any other status, and
 * any exception on the way, prints the stack trace and gives null, so callers must check for null.
 */
package com.norratia.android.server.api;

import com.norratia.android.server.api.client.VideoFeedTypeToken;
import com.norratia.android.server.api.client.UserDataTypeToken;
import com.norratia.android.server.api.client.ShareResponseTypeToken;
import com.norratia.android.server.api.client.SearchVideosTypeToken;
import com.norratia.android.server.api.client.ReservedVideoTypeToken;
import com.norratia.android.server.api.client.PageTypeToken;
import com.norratia.android.server.api.client.DeviceInfoTypeToken;
import com.norratia.android.server.api.client.CreateProfileTypeToken;
import com.norratia.android.server.api.client.ConfigTypeToken;
import com.norratia.android.server.api.client.AddedCommentTypeToken;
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
import com.norratia.android.server.request.ApiGetRequest;
import com.norratia.android.server.request.ApiPostRequest;
import com.norratia.android.server.request.ApiPutRequest;
import com.norratia.android.server.request.sdk.ConfigRequest;
import com.norratia.android.server.request.FeedType;
import com.norratia.android.server.request.sdk.SessionParams;

import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpStatus;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Instance state serves only sampleToChunkMap; the static calls never read it, so they can run
 * without a movie.
 */
public final class ServerApi
{
  private com.googlecode.mp4parser.authoring.Movie movie;
  /**
   * Width of one chunk window in seconds, because it divides track times that are already divided
   * by the timescale (units per second).
   */
  private int chunkInterval = 2;

  public ServerApi(com.googlecode.mp4parser.authoring.Movie movie)
  {
    this.movie = movie;
    chunkInterval = 2;
  }

  /**
   * Runs one request on a new client and shuts that client's connection manager down before
   * returning. Wrapping the entity in BufferedHttpEntity first reads the body into memory, so
   * callers can still read it with EntityUtils after the shutdown. Without this the entity's
   * stream would belong to a closed connection. Exceptions from execute or from buffering pass to
   * the caller, and the finally still shuts the client down.
   */
  private static org.apache.http.HttpResponse executeAndRelease(org.apache.http.client.methods.HttpUriRequest request) throws java.io.IOException
  {
    DefaultHttpClient client = new DefaultHttpClient();
    try
    {
      org.apache.http.HttpResponse response = client.execute(request);
      if (response.getEntity() != null)
        response.setEntity(new org.apache.http.entity.BufferedHttpEntity(response.getEntity()));
      return response;
    }
    finally
    {
      client.getConnectionManager().shutdown();
    }
  }

  // For each chunk of chunkInterval time units, gives the 1-based number of the first sample in it;
  // chunks without a sample of their own take the start of the next chunk.
  public final long[] sampleToChunkMap(com.googlecode.mp4parser.authoring.Track track)
  {
    // Ends as the largest duration / timescale over all tracks of the movie. It stays 0 when the movie
    // has no tracks.
    double longestDuration = 0.0D;
    // The window count comes from every track of the movie, not just the one passed in. Tracks
    // mapped from the same movie therefore get tables of the same length unless their own sample
    // counts cap them.
    Iterator trackIterator = this.movie.getTracks().iterator();
    double trackDuration;
    while (trackIterator.hasNext())
    {
      com.googlecode.mp4parser.authoring.Track movieTrack = (com.googlecode.mp4parser.authoring.Track)trackIterator.next();
      trackDuration = movieTrack.getDuration() / movieTrack.getTrackMetaData().getTimescale();
      if (longestDuration < trackDuration)
        longestDuration = trackDuration;
    }
    // For example, longestDuration = 9 and chunkInterval = 2 give ceil(4.5) - 1 = 4 entries, capped by
    // track.getSamples().size(). The floor of 1 keeps index 0 writable when longestDuration is 0 and the expression
    // gives -1.
    long[] chunkStarts = new long[Math.max(1, Math.min((int)Math.ceil(longestDuration / this.chunkInterval) - 1, track.getSamples().size()))];
    // -1 marks a chunk that no sample has reached yet; the backward pass below fills those marks.
    Arrays.fill(chunkStarts, -1L);
    // The loop only writes index 1 and up, because chunkIndex is at least 1 for any non-negative
    // time, so the first chunk is set here to start at sample 1.
    chunkStarts[0] = 1L;
    long time = 0L;
    // sampleNumber is the 1-based number of the sample being placed.
    long sampleNumber = 1L;
    long[] sampleDurations = track.getSampleDurations();
    // For example, take three samples of 1000 units each at timescale 1000, chunkInterval 2 and a
    // table of 3 entries. Start times 0, 1000 and 2000 give chunkIndex 1, 1 and 2. The table goes
    // [1,1,-1], then [1,2,-1], then [1,2,3], and sampleNumber ends at 4.
    for (long sampleDuration : sampleDurations)
    {
      // For example, with a timescale of 1000 and chunkInterval = 2, a sample starting at time 4500
      // gives 4500 / 1000 / 2 = 2, so chunkIndex = 3.
      int chunkIndex = (int)(time / track.getTrackMetaData().getTimescale() / this.chunkInterval) + 1;
      // Samples past the last chunk are never placed. sampleNumber is left as the number of the first sample
      // skipped.
      if (chunkIndex >= chunkStarts.length)
        break;
      long nextSampleNumber = sampleNumber + 1L;
      // Later samples in the same window overwrite earlier ones. Entry chunkIndex therefore ends as the
      // last sample whose start falls in window chunkIndex - 1.
      chunkStarts[chunkIndex] = sampleNumber;
      // time accumulates in track units, so rounding happens only in the chunk division above and
      // never adds up across samples.
      time += sampleDuration;
      sampleNumber = nextSampleNumber;
    }
    // A chunk with no sample takes the value of the chunk after it. The last chunk, if empty,
    // takes sampleNumber, which is one past the last sample placed.
    for (int m = -1 + chunkStarts.length; m >= 0; m--)
    {
      if (chunkStarts[m] == -1L)
        chunkStarts[m] = sampleNumber;
      // Carrying the value down gives a whole run of empty chunks the first filled value after
      // them; with [1,-1,-1,5] the pass yields [1,5,5,5].
      sampleNumber = chunkStarts[m];
    }
    return chunkStarts;
  }

    /**
     * The raw GenericResponseModel local accepts whatever Gson builds from the token's type, so
     * the compiler does not check the parsed type against the declared return.
     */
    public static GenericResponseModel<?> requestConfig()
    {
        ConfigRequest requestConfig = new ConfigRequest();
        GenericResponseModel result;
        try
        {
            org.apache.http.HttpResponse httpResponse = executeAndRelease(requestConfig);
            if (HttpStatus.SC_OK == httpResponse.getStatusLine().getStatusCode())
            {
                String body = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
                // The token subclass carries the full generic type, which Gson needs to build a
                // typed model for the nested parameter instead of generic JSON values.
                Type responseType = new ConfigTypeToken().getType();

                com.google.gson.Gson objectMapper = new com.google.gson.Gson();
                result = objectMapper.fromJson(body, responseType);
            }
            else
            {
                result = null;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            result = null;
        }
        return result;
    }


    /**
     * Unlike its siblings, this method builds its token inline as an anonymous TypeToken subclass;
     * Gson receives the same kind of full generic type.
     */
    public static GenericResponseModel<VideoFeedModel> fetchVideoFeed(FeedType feedType, String hash)
    {
        // The argument list alone chooses among ApiGetRequest's constructors; this class uses
        // several of them with different arguments.
        ApiGetRequest videosRequest = new ApiGetRequest(feedType, hash);
        GenericResponseModel result;
        try
        {
            org.apache.http.HttpResponse httpResponse = executeAndRelease(videosRequest);
            if (HttpStatus.SC_OK == httpResponse.getStatusLine().getStatusCode())
            {
                String body = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
                Type responseType = new com.google.gson.reflect.TypeToken<GenericResponseModel<VideoFeedModel>>(){}.getType();
                com.google.gson.Gson objectMapper = new com.google.gson.Gson();
                result = objectMapper.fromJson(body, responseType);
            }
            else
            {
                result = null;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            result = null;
        }
        return result;
    }


    public static GenericResponseModel<?> fetchSessionResponse(SessionParams sessionParams, String hash)
    {
        // Sends the session parameters with the hash and parses a 200 body by UserDataTypeToken.
        ApiPostRequest sessionRequest = new ApiPostRequest(sessionParams, hash);
        GenericResponseModel result;
        try
        {
            org.apache.http.HttpResponse httpResponse = executeAndRelease(sessionRequest);
            if (HttpStatus.SC_OK == httpResponse.getStatusLine().getStatusCode())
            {
                String body = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
                Type responseType = new UserDataTypeToken().getType();

                com.google.gson.Gson objectMapper = new com.google.gson.Gson();
                result = objectMapper.fromJson(body, responseType);
            }
            else
            {
                result = null;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            result = null;
        }
        return result;
    }

    public static GenericResponseModel<?> fetchByKey(String hash)
    {
        // Sends a PUT built from the hash alone and parses a 200 body by PageTypeToken.
        ApiPutRequest putRequest = new ApiPutRequest(hash);
        GenericResponseModel result;
        try
        {
            org.apache.http.HttpResponse httpResponse = executeAndRelease(putRequest);
            if (HttpStatus.SC_OK == httpResponse.getStatusLine().getStatusCode())
            {
                String body = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
                Type responseType = new PageTypeToken().getType();

                com.google.gson.Gson objectMapper = new com.google.gson.Gson();
                result = objectMapper.fromJson(body, responseType);
            }
            else
            {
                result = null;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            result = null;
        }
        return result;
    }

    /**
     * The parameter NorratiaSortModel shadows its class name inside this method, so the name
     * refers to the argument here.
     */
    public static GenericResponseModel<SearchVideosResultModel> searchVideos(String query, NorratiaSortModel NorratiaSortModel, List<NorratiaMetadata> metadata, String page)
    {
        // The constructor takes the arguments in a different order from the method's parameters:
        // page comes second, before the sort model and metadata.
        ApiPostRequest searchRequest = new ApiPostRequest(query, page, NorratiaSortModel, metadata);
        GenericResponseModel result;
        try
        {
            org.apache.http.HttpResponse httpResponse = executeAndRelease(searchRequest);
            if (HttpStatus.SC_OK == httpResponse.getStatusLine().getStatusCode())
            {
                String body = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
                // Parsing below uses a mapper built for this call, not a plain Gson. The
                // registrations therefore affect only this response.
                Type responseType = new SearchVideosTypeToken().getType();

                // The metadata filters and facets need their own type adapters to be parsed
                result = (GenericResponseModel)new GsonBuilder()
                        .registerTypeAdapter(MetadataFilter.class, MetadataFilter.newTypeAdapter().nullSafe())
                        .registerTypeAdapter(MetadataFacet.class, MetadataFacet.newTypeAdapter().nullSafe()).create().fromJson(body, responseType);
            }
            else
            {
                result = null;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            result = null;
        }
        return result;
    }

    public static GenericResponseModel<VideoFeedModel> fetchFilteredFeed(String metadataKey, FeedType feedType, String hash)
    {
        // Same GET flow as fetchVideoFeed, with metadataKey as an extra leading argument that
        // selects another constructor.
        ApiGetRequest filteredFeedRequest = new ApiGetRequest(metadataKey, feedType, hash);
        GenericResponseModel result;
        try
        {
            org.apache.http.HttpResponse httpResponse = executeAndRelease(filteredFeedRequest);
            if (HttpStatus.SC_OK == httpResponse.getStatusLine().getStatusCode())
            {
                String body = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
                Type responseType = new VideoFeedTypeToken().getType();

                com.google.gson.Gson objectMapper = new com.google.gson.Gson();
                result = objectMapper.fromJson(body, responseType);
            }
            else
            {
                result = null;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            result = null;
        }
        return result;
    }

    public static GenericResponseModel<AddedCommentModel> postComment(String videoHash, String message)
    {
        // A comment is sent as a PUT carrying the video hash and message; the 200 body is read as
        // an added-comment model.
        ApiPutRequest postCommentRequest = new ApiPutRequest(videoHash, message);
        GenericResponseModel result;
        try
        {
            org.apache.http.HttpResponse httpResponse = executeAndRelease(postCommentRequest);
            if (HttpStatus.SC_OK == httpResponse.getStatusLine().getStatusCode())
            {
                String body = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
                Type responseType = new AddedCommentTypeToken().getType();

                com.google.gson.Gson objectMapper = new com.google.gson.Gson();
                result = objectMapper.fromJson(body, responseType);
            }
            else
            {
                result = null;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            result = null;
        }
        return result;
    }

    public static GenericResponseModel<CreateProfileModel> createProfile(String firstName, String lastName, String username)
    {
        // The three name strings alone select this ApiPostRequest constructor.
        ApiPostRequest accountRequest = new ApiPostRequest(firstName, lastName, username);
        GenericResponseModel result;
        try
        {
            org.apache.http.HttpResponse httpResponse = executeAndRelease(accountRequest);
            if (HttpStatus.SC_OK == httpResponse.getStatusLine().getStatusCode())
            {
                String body = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
                Type responseType = new CreateProfileTypeToken().getType();

                com.google.gson.Gson objectMapper = new com.google.gson.Gson();
                result = objectMapper.fromJson(body, responseType);
            }
            else
            {
                result = null;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            result = null;
        }
        return result;
    }

    public static GenericResponseModel<ReservedVideoModel> reserveVideo(String deviceId, List<NorratiaMetadata> metadata, List<String> facebookId, String title, String description)
    {
        // The metadata list and facebookId list go into the request as given; an empty list is not
        // treated specially here.
        ApiPostRequest reserveRequest = new ApiPostRequest(deviceId, metadata, facebookId, title, description);
        GenericResponseModel result;
        try
        {
            org.apache.http.HttpResponse httpResponse = executeAndRelease(reserveRequest);
            if (HttpStatus.SC_OK == httpResponse.getStatusLine().getStatusCode())
            {
                String body = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
                Type responseType = new ReservedVideoTypeToken().getType();

                com.google.gson.Gson objectMapper = new com.google.gson.Gson();
                result = objectMapper.fromJson(body, responseType);
            }
            else
            {
                result = null;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            result = null;
        }
        return result;
    }

    public static GenericResponseModel<?> sendShares(String videoId, boolean reshare, List<ShareModel> activities)
    {
        // reshare goes into the request unchanged; the 200 body is parsed by
        // ShareResponseTypeToken whatever its value.
        ApiPostRequest sharesRequest = new ApiPostRequest(videoId, reshare, activities);
        GenericResponseModel result;
        try
        {
            org.apache.http.HttpResponse httpResponse = executeAndRelease(sharesRequest);
            if (HttpStatus.SC_OK == httpResponse.getStatusLine().getStatusCode())
            {
                String body = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
                Type responseType = new ShareResponseTypeToken().getType();

                com.google.gson.Gson objectMapper = new com.google.gson.Gson();
                result = objectMapper.fromJson(body, responseType);
            }
            else
            {
                result = null;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            result = null;
        }
        return result;
    }


  /**
   * Parses in two stages: first the envelope, then the envelope's response field, which must
   * itself be a JSON string holding the device info.
   */
  public static DeviceInfoBuilderModel fetchDeviceInfo()
  {
    ApiGetRequest deviceInfoRequest = new ApiGetRequest();
    Object deviceInfo;
    try
    {
      org.apache.http.HttpResponse httpResponse = executeAndRelease(deviceInfoRequest);
      if (HttpStatus.SC_OK == httpResponse.getStatusLine().getStatusCode())
      {
        String body = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
        Type responseType = new DeviceInfoTypeToken().getType();

        com.google.gson.Gson objectMapper = new com.google.gson.Gson();
        GenericResponseModel envelope = objectMapper.fromJson(body, responseType);
        // If response is not a String, the cast throws ClassCastException, which is caught and
        // gives null. If response is null, it passes the cast, and Gson returns null for a null
        // string.
        deviceInfo = ( new com.google.gson.Gson()).fromJson((String)envelope.response, DeviceInfoBuilderModel.class);
      }
      else
      {
        deviceInfo = null;
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
      deviceInfo = null;
    }
    // deviceInfo only ever holds null or a DeviceInfoBuilderModel, so this cast cannot fail.
    return (DeviceInfoBuilderModel)deviceInfo;
  }
}
