/*
 * Fetches comment data from the SDK's server through three static calls and hashes byte arrays
 * with SHA-256. Each fetch builds its own request object and runs it on a fresh DefaultHttpClient.
 * It reads a 200 body as UTF-8 text, has Gson parse it into the type of a token, and shuts the
 * client's connection manager down in finally. The calls share no state.
 */
package com.norratia.android.server.api;

import com.norratia.android.server.api.client.NotificationTypeToken;
import com.norratia.android.server.api.client.CommentsTypeToken;
import com.norratia.android.server.model.sdk.CommentFeedModel;
import com.norratia.android.server.model.sdk.GenericResponseModel;
import com.norratia.android.server.request.ApiGetRequest;
import com.norratia.android.server.request.sdk.CommentRequest;

import java.lang.reflect.Type;

import org.apache.http.HttpStatus;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Static comment calls. Each returns null for any status other than 200 and for any exception,
 * which is only printed.
 */
public final class CommentApi
{
  /**
   * The request takes no arguments, and the body is parsed with the type from CommentsTypeToken
   * into a raw GenericResponseModel.
   */
  public static GenericResponseModel<?> fetchNotifications()
  {
    CommentRequest notificationsRequest = new CommentRequest();
    // This local is a raw type, so the assignment from fromJson is unchecked, and the wildcard
    // return does not say what the payload is.
    GenericResponseModel result;
    DefaultHttpClient httpClient = new DefaultHttpClient();
    try
    {
      org.apache.http.HttpResponse httpResponse = httpClient.execute(notificationsRequest);
      if (HttpStatus.SC_OK == httpResponse.getStatusLine().getStatusCode())
      {
        String body = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
        Type responseType = new CommentsTypeToken().getType();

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
      // Runs on success, on a non-200 status and after an exception alike. By then the body is
      // already a String, so shutting down loses nothing.
      httpClient.getConnectionManager().shutdown();
    }
    return result;
  }

  /**
   * Follows the same path as fetchNotifications, but the request is built from id and the body is
   * parsed with the type from NotificationTypeToken.
   */
  public static GenericResponseModel<?> fetchCommentsById(String id)
  {
    CommentRequest commentsRequest = new CommentRequest(id);
    GenericResponseModel result;
    DefaultHttpClient httpClient = new DefaultHttpClient();
    try
    {
      org.apache.http.HttpResponse httpResponse = httpClient.execute(commentsRequest);
      if (HttpStatus.SC_OK == httpResponse.getStatusLine().getStatusCode())
      {
        String body = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
        Type responseType = new NotificationTypeToken().getType();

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
   * Unlike the other two calls, this one returns a typed model. page is passed through as a
   * string.
   */
  public static GenericResponseModel<CommentFeedModel> fetchCommentsPage(String hash, String page)
  {
    // Both hash and page go into the GET request as given; page is not checked as a number here.
    ApiGetRequest commentFeedRequest = new ApiGetRequest(hash, page);
    GenericResponseModel<CommentFeedModel> res;
    DefaultHttpClient httpClient = new DefaultHttpClient();
    try {
      org.apache.http.HttpResponse httpResponse = httpClient.execute(commentFeedRequest);
      if (HttpStatus.SC_OK == httpResponse.getStatusLine().getStatusCode())
      {
        String body = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
        // The trailing {} makes an anonymous subclass, which keeps the CommentFeedModel argument
        // that erasure would otherwise drop.
        Type responseType = new com.google.gson.reflect.TypeToken<GenericResponseModel<CommentFeedModel>>(){}.getType();
        com.google.gson.Gson objectMapper = new com.google.gson.Gson();
        // A body Gson cannot parse throws a JsonSyntaxException, which the catch below turns into
        // null, the same result as a non-200 status.
        res = objectMapper.fromJson(body, responseType);
      }
      else
      {
        res = null;
      }
    } catch (Exception e) {
      e.printStackTrace();
      res = null;
    } finally {
      httpClient.getConnectionManager().shutdown();
    }
    return res;
  }

  /**
   * The whole array is digested in one call. The result is the full SHA-256 digest, 32 bytes.
   */
  public static byte[] sha256(byte[] data)
  {
    return app.media.util.MediaUtils.getDigest("SHA-256").digest(data);
  }
}
