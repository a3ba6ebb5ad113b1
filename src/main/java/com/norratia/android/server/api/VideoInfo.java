/*
 * Carries one video's public fields as filled from JSON, together with three static API calls that
 * use no instance. Each call opens its own DefaultHttpClient and executes its request. On a 200
 * response it reads the body inside the try and parses it with Gson. It always shuts the client
 * down in finally. Any other status or exception prints the stack trace and gives null.
 */
package com.norratia.android.server.api;

import com.norratia.android.server.api.client.MiscTypeToken;
import com.norratia.android.server.api.client.BadgeCountTypeToken;
import com.norratia.android.config.DeviceModelEntry;
import com.norratia.android.server.model.sdk.DimensionsModel;
import com.norratia.android.server.model.sdk.GenericResponseModel;
import com.norratia.android.server.model.sdk.GetBadgeCountResponseModel;
import com.norratia.android.server.request.sdk.BadgeCountRequest;
import com.norratia.android.server.request.sdk.VideoLinkRequest;

import java.lang.reflect.Type;

import org.apache.http.HttpStatus;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public final class VideoInfo
{
  public String hash;
  public String title;
  public String description;
  public int duration;
  public DimensionsModel dimensions;
  public DeviceModelEntry[] badges;
  public boolean liked;
  public int viewCount;
  public int likeCount;
  public int commentCount;
  public int shareCount;
  public int repostCount;
  public int favoriteCount;
  public int reportCount;
  public int playCount;
  public int rank;
  public int score;
  public int upvotes;
  public int downvotes;
  public boolean featured;
  public boolean deleted;
  public boolean flagged;
  /**
   * hasComments and isPublic start false explicitly; every other field takes Java's default of 0,
   * false or null until it is assigned.
   */
  public boolean hasComments = false;
  public boolean isPublic = false;
  /**
   * The device-configuration values ConfigBackedSettings reads besides the fields above: sizes,
   * rates and capture switches; 0 and false mean unset.
   */
  public int startOffset;
  public int endOffset;
  public int sizeBytes;
  public int frameRate;
  public int quality;
  public int bitrate;
  public int codecId;
  public boolean isLocked;
  public boolean isFeatured;
  public boolean isDeleted;
  public boolean isPrivate;

  /**
   * The body is read before finally shuts the connection manager down, so no buffering is needed
   * as in ServerApi's executeAndRelease.
   */
  public static GenericResponseModel<GetBadgeCountResponseModel> fetchBadgeCount()
  {
    BadgeCountRequest getBadgeCount = new BadgeCountRequest();
    GenericResponseModel result;
    DefaultHttpClient httpClient = new DefaultHttpClient();
    try
    {
      org.apache.http.HttpResponse httpResponse = httpClient.execute(getBadgeCount);
      if (HttpStatus.SC_OK == httpResponse.getStatusLine().getStatusCode())
      {
        String body = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
        Type responseType = new BadgeCountTypeToken().getType();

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
      // Runs after success, a non-200 status or an exception alike, so no client outlives the
      // call.
      httpClient.getConnectionManager().shutdown();
    }
    return result;
  }



  /**
   * Parses a 200 body by MiscTypeToken, for the single video hash given.
   */
  public static GenericResponseModel<?> fetchLinked(String videoHash)
  {
    VideoLinkRequest linkedRequest = new VideoLinkRequest(videoHash);
    GenericResponseModel result;
    DefaultHttpClient httpClient = new DefaultHttpClient();
    try
    {
        org.apache.http.HttpResponse httpResponse = httpClient.execute(linkedRequest);
        if (HttpStatus.SC_OK == httpResponse.getStatusLine().getStatusCode())
        {
            String body = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
            Type responseType = new MiscTypeToken().getType();
            com.google.gson.Gson objectMapper = new com.google.gson.Gson();
            result = objectMapper.fromJson(body, responseType);
        }
        else
        {
            result = null;
        }
        // Returning inside try still runs the finally shutdown first. The return after the catch
        // is reached only when an exception was caught.
        return result;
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




    public static GenericResponseModel<?> fetchTaggedPair(String tagServerId, String deviceId)
    {
        // The two-string VideoLinkRequest constructor is used here, unlike the single-hash one in
        // fetchLinked.
        VideoLinkRequest pairRequest = new VideoLinkRequest(tagServerId, deviceId);
        GenericResponseModel result;
        DefaultHttpClient httpClient = new DefaultHttpClient();
        try
        {
            org.apache.http.HttpResponse httpResponse = httpClient.execute(pairRequest);
            if (HttpStatus.SC_OK == httpResponse.getStatusLine().getStatusCode())
            {
                String body = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
                // The wildcard gives Gson no concrete type for the model's type parameter, so that
                // part is parsed into generic JSON values.
                Type responseType = new com.google.gson.reflect.TypeToken<GenericResponseModel<?>>(){}.getType();

                com.google.gson.Gson objectMapper = new com.google.gson.Gson();
                result = objectMapper.fromJson(body, responseType);
            }
            else
            {
                result = null;
            }
            return result;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            result = null;
        }
        finally
        {
            // Shuts the client down on every path, including the early return inside try above.
            httpClient.getConnectionManager().shutdown();
        }
        return result;
    }
}
