/*
 * Calls upload-related endpoints and builds the Intent that hands an upload to UploadService. The
 * four static fetch methods share one path: build a request object, run it on a new
 * DefaultHttpClient, parse a 200 body with Gson through a type token into a GenericResponseModel,
 * and shut the client down in finally. Any other status or any exception gives null. The instance
 * side collects fields in one UploadIntentModel through chained setters, in any order. It turns
 * them into JSON once, when toIntent is called.
 */
package com.norratia.android.server.api;

import com.norratia.android.server.api.client.UploadFeedTypeToken;
import com.norratia.android.server.api.client.TaggedFeedTypeToken;
import com.norratia.android.server.api.client.FeedInfoListTypeToken;
import android.content.Intent;

import com.norratia.android.NorratiaMetadata;
import com.norratia.android.NorratiaRuntime;
import com.norratia.android.UploadService;
import com.norratia.android.server.model.sdk.FeedInfoListModel;
import com.norratia.android.server.model.sdk.GenericResponseModel;
import com.norratia.android.server.model.sdk.ShareModel;
import com.norratia.android.server.model.sdk.UploadIntentModel;
import com.norratia.android.server.model.sdk.VideoFeedModel;
import com.norratia.android.server.request.ApiPostRequest;
import com.norratia.android.server.request.FeedType;
import com.norratia.android.server.request.sdk.TagRequest;
import com.norratia.android.server.request.UserRequest;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpStatus;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Builder for an upload Intent. Setters fill one UploadIntentModel and return this for chaining.
 */
public final class VideoUploadRequest
{
  /**
   * There is one model per builder, so reusing a builder carries over every field set so far.
   */
  private UploadIntentModel intentModel = new UploadIntentModel();

  /**
   * Returns null for any status other than 200 and for any exception, which is only printed.
   */
  public static GenericResponseModel<VideoFeedModel> fetchUploadFeed(FeedType feedType, String metadataKey)
  {
    UserRequest uploadFeedRequest = new UserRequest(feedType, metadataKey);
    Object result;
    // Each call gets its own client, so no connections are pooled across calls. The shutdown in
    // finally runs whether the request succeeded, failed or threw during parsing.
    DefaultHttpClient httpClient = new DefaultHttpClient();
    try
    {
      org.apache.http.HttpResponse httpResponse = httpClient.execute(uploadFeedRequest);
      if (HttpStatus.SC_OK == httpResponse.getStatusLine().getStatusCode())
      {
        // UTF-8 applies only when the response declares no charset. The entity is read here,
        // before the finally block shuts the connection manager down.
        String body = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
        Type responseType = new UploadFeedTypeToken().getType();

        com.google.gson.Gson objectMapper = new com.google.gson.Gson();
        // A malformed body makes Gson throw, and the catch turns that into null. An empty body
        // makes fromJson return null without throwing. Either way the caller sees the same null as
        // for a failed request.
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
    finally
    {
      httpClient.getConnectionManager().shutdown();
    }
    // The cast is unchecked, so a shape mismatch surfaces only where the caller reads the
    // response.
    return (GenericResponseModel<VideoFeedModel>)result;
  }

    public static GenericResponseModel<?> fetchTagged(String videoHash)
    {
        // Same null-on-failure rule and per-call client as fetchUploadFeed, but the result is
        // typed with a wildcard.
        TagRequest tagRequest = new TagRequest(videoHash);
        GenericResponseModel result;
        DefaultHttpClient httpClient = new DefaultHttpClient();
        try
        {
            org.apache.http.HttpResponse httpResponse = httpClient.execute(tagRequest);
            if (HttpStatus.SC_OK == httpResponse.getStatusLine().getStatusCode())
            {
                String body = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
                // The wildcard type means the response part is parsed without a concrete model.
                Type responseType = new com.google.gson.reflect.TypeToken<GenericResponseModel<?>>(){}.getType();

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
        finally
        {
            httpClient.getConnectionManager().shutdown();
        }
        return result;
    }

    public static GenericResponseModel<?> fetchUploadStatus(String videoHash, String status)
    {
        // The hash and status go out in a POST. The reply is parsed with TaggedFeedTypeToken, so
        // its shape must match what that token declares.
        ApiPostRequest uploadFeed = new ApiPostRequest(videoHash, status);
        GenericResponseModel result;
        DefaultHttpClient httpClient = new DefaultHttpClient();
        try
        {
            org.apache.http.HttpResponse httpResponse = httpClient.execute(uploadFeed);
            if (HttpStatus.SC_OK == httpResponse.getStatusLine().getStatusCode())
            {
                String body = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
                Type responseType = new TaggedFeedTypeToken().getType();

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
        finally
        {
            httpClient.getConnectionManager().shutdown();
        }
        return result;
    }

    public static GenericResponseModel<FeedInfoListModel> fetchFeedInfoList()
    {
        // The no-argument UserRequest carries no feed type or key. Only a 200 reply is parsed.
        UserRequest feedInfoRequest = new UserRequest();
        GenericResponseModel result;
        DefaultHttpClient httpClient = new DefaultHttpClient();
        try
        {
            org.apache.http.HttpResponse httpResponse = httpClient.execute(feedInfoRequest);
            if (HttpStatus.SC_OK == httpResponse.getStatusLine().getStatusCode())
            {
                String body = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
                Type responseType = new FeedInfoListTypeToken().getType();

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
        finally
        {
            httpClient.getConnectionManager().shutdown();
        }
        return result;
    }

  /**
   * Only turns the flag on; nothing in this builder turns it back off.
   */
  public final VideoUploadRequest setReshare()
  {
    this.intentModel.is_reshare = true;
    return this;
  }

  public final VideoUploadRequest addShare(ShareModel ShareModel)
  {
    // The list is created on the first share, so shares stays null if addShare is never called.
    if (this.intentModel.shares == null)
      this.intentModel.shares = new ArrayList<ShareModel>();
    // Shares are appended in call order. Duplicates and null entries are kept as given, and each
    // one goes into the serialized list.
    this.intentModel.shares.add(ShareModel);
    return this;
  }

  public final VideoUploadRequest setMetadata(List<NorratiaMetadata> metadataList)
  {
    // Keeps the caller's list itself. Changes made to that list before toIntent end up in the
    // serialized model.
    this.intentModel.metadata = metadataList;
    return this;
  }

  public final VideoUploadRequest setVoiceEnabled(boolean voiceEnabled)
  {
    // Each call overwrites the flag, so the last value set wins.
    this.intentModel.voice_enabled = voiceEnabled;
    return this;
  }

  public final Intent toIntent()
  {
    // The Intent names UploadService by class, so only that component receives it.
    // NorratiaRuntime.getContext() must already return a usable Context when this runs.
    Intent intent = new Intent(NorratiaRuntime.getContext(), UploadService.class);
    com.google.gson.Gson om = new com.google.gson.Gson();
    // The model is serialized at this point, so setters called after toIntent do not affect the
    // returned Intent.
    String json = om.toJson(this.intentModel);
    // The receiving side must read the extra under this same key.
    intent.putExtra("serialized", json);
    // Nothing here starts the service. The Intent is only built and returned.
    return intent;
  }

  public final VideoUploadRequest setUserTitle(String userTitle)
  {
    // Passing null clears the title. A default Gson leaves null fields out of the JSON, so the key
    // is then absent rather than null.
    this.intentModel.user_title = userTitle;
    return this;
  }

  public final VideoUploadRequest setTampered(boolean tampered)
  {
    // Stored as given. Like the other boolean setters, the last call before toIntent decides the
    // value.
    this.intentModel.tampered = tampered;
    return this;
  }

  public final VideoUploadRequest setDescription(String description)
  {
    // Same overwrite rule as setUserTitle. A later call replaces an earlier description, and null
    // removes it from the JSON.
    this.intentModel.description = description;
    return this;
  }

  public final VideoUploadRequest setVideoDirectory(String videoDirectory)
  {
    // The directory string is copied into the model as given. No check is made that it exists or
    // is readable.
    this.intentModel.video_directory = videoDirectory;
    return this;
  }

  public final VideoUploadRequest setLocalId(String localId)
  {
    // The local id is stored next to server_id and video_hash. The builder checks none of them, so
    // any combination, including none, is serialized.
    this.intentModel.local_id = localId;
    return this;
  }

  public final VideoUploadRequest setServerId(String serverId)
  {
    // Overwrites any earlier server id. Null leaves the key out of the serialized model.
    this.intentModel.server_id = serverId;
    return this;
  }

  public final VideoUploadRequest setVideoHash(String videoHash)
  {
    // Last setter in the chain. Like the others it returns this, so calls can end in toIntent.
    this.intentModel.video_hash = videoHash;
    return this;
  }
}
