/*
 * Configures a Google OAuth 2.0 login for YouTube that sends its token requests by POST. The inner
 * authenticator exchanges an authorization code for tokens, refreshes them with a stored refresh
 * token, and parses each response body with a new extractor from createParser. The same token
 * endpoint serves both calls. A refresh with a failed status is reported to the auth center. The
 * authenticator also reads the account name from the userinfo JSON and turns a token into three
 * stored values keyed with a youtube_ prefix.
 */
package com.norratia.oauth.provider;

import com.norratia.oauth.providers.YouTubeTokenExtractor;
import com.norratia.android.Norratia;
import com.norratia.android.server.api.OAuth20Service;
import com.norratia.android.server.api.OAuthConfig;
import com.norratia.android.server.api.OAuthVerifier;
import com.norratia.oauth.flow.AuthFlow;
import com.norratia.oauth.http.AccessToken;
import com.norratia.oauth.http.HttpMethod;
import com.norratia.oauth.http.HttpRequest2;
import com.norratia.oauth.http.HttpResponse2;
import com.norratia.oauth.extractors.TokenExtractor;
import com.norratia.oauth.utils.UrlCodec;

import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class YouTubeProvider extends OAuthProvider2
{
  @Override
  public final TokenExtractor createParser()
  {
    return new YouTubeTokenExtractor();
  }

  @Override
  public final HttpMethod getHttpMethod()
  {
    // Both switches in the authenticator read this on every call, so returning POST selects their
    // body-parameter branch.
    return HttpMethod.POST;
  }

  @Override
  public final String getAuthorizationUrl(OAuthConfig config)
  {
    // access_type=offline is sent in both URL forms, and only the scope parameter depends on the config.
    // Callback and scope are URL-encoded, but the client id is not.
    if (config.hasScope())
      return String.format("https://accounts.google.com/o/oauth2/auth?response_type=code&client_id=%s&redirect_uri=%s&access_type=offline&scope=%s", new Object[] { config.getApiKey(), UrlCodec.encode(config.getCallback()), UrlCodec.encode(config.getScope()) });
    return String.format("https://accounts.google.com/o/oauth2/auth?response_type=code&client_id=%s&redirect_uri=%s&access_type=offline", new Object[] { config.getApiKey(), UrlCodec.encode(config.getCallback()) });
  }

  @Override
  public final String getAccessTokenUrl()
  {
    // One endpoint serves both the code exchange and the refresh; grant_type in the body tells
    // them apart.
    return "https://accounts.google.com/o/oauth2/token";
  }

  @Override
  public final AuthFlow createAuthFlow(OAuthConfig config)
  {
    // Each call makes a new authenticator; the inner class is non-static, so every instance also
    // holds this provider.
    return new YouTubeProvider.YouTubeAuthenticator(this, config);
  }

  final class YouTubeAuthenticator extends OAuth20Service
  {
    /**
     * Kept copies of the constructor arguments, which the overridden request methods read for the
     * key, secret, callback, method and token URL.
     */
    private OAuthConfig config;
    private OAuthProvider2 provider;

    public YouTubeAuthenticator(OAuthProvider2 provider, OAuthConfig config)
    {
      super(provider, config);
      this.provider = provider;
      this.config = config;
    }

    @Override
    public final AccessToken getAccessToken(AccessToken accessToken, OAuthVerifier verifier)
    {
      // The accessToken argument is not used, and the verifier's value is sent as the
      // authorization code. With POST, the five parameters go into the form body and scope is not
      // sent. The query branch leaves out grant_type and adds scope only when one is configured.
      HttpRequest2 request = new HttpRequest2(this.provider.getHttpMethod(), this.provider.getAccessTokenUrl());
      switch (this.provider.getHttpMethod())
      {
      case POST:
        request.addBodyParameter("client_id", this.config.getApiKey());
        request.addBodyParameter("client_secret", this.config.getApiSecret());
        request.addBodyParameter("code", verifier.getVerifier());
        request.addBodyParameter("redirect_uri", this.config.getCallback());
        request.addBodyParameter("grant_type", "authorization_code");
        break;
      default:
        request.addQueryParameter("client_id", this.config.getApiKey());
        request.addQueryParameter("client_secret", this.config.getApiSecret());
        request.addQueryParameter("code", verifier.getVerifier());
        request.addQueryParameter("redirect_uri", this.config.getCallback());
        if (this.config.hasScope())
          request.addQueryParameter("scope", this.config.getScope());
        break;
      }
      // The body is parsed whatever the status code, and a fresh extractor is created for each
      // response.
      HttpResponse2 response = request.send();
      return this.provider.createParser().extract(response.getBody());
    }

    @Override
    public final AccessToken refreshAccessToken(OAuthVerifier verifier)
    {
      // Here the verifier carries the refresh token rather than an authorization code. Only the
      // POST branch adds parameters, so for any other method the request goes out with no client
      // or token parameters.
      HttpRequest2 request = new HttpRequest2(this.provider.getHttpMethod(), this.provider.getAccessTokenUrl());
      switch (this.provider.getHttpMethod())
      {
      case POST:
        request.addBodyParameter("client_id", this.config.getApiKey());
        request.addBodyParameter("client_secret", this.config.getApiSecret());
        request.addBodyParameter("refresh_token", verifier.getVerifier());
        request.addBodyParameter("grant_type", "refresh_token");
        break;
      default:
        break;
      }
      HttpResponse2 response = request.send();
      // A failed status is reported with this authenticator. The body is still passed to the
      // extractor afterwards, so the return value depends on what the extractor makes of an error
      // body.
      if (!response.isSuccessful())
        Norratia.getAuthCenter().handleRefreshFailure(this);
      return this.provider.createParser().extract(response.getBody());
    }

    @Override
    public final String parseUserName(HttpResponse2 response)
    {
      String name = null;
      try
      {
        JSONObject json = new JSONObject(response.getBody());
        // Only the top-level name field is read. If it is missing, or the body is not JSON, null
        // is returned, after any parse error is printed.
        if (json.has("name"))
          name = json.getString("name");
      }
      catch (JSONException e)
      {
        e.printStackTrace();
      }
      return name;
    }

    @Override
    public final HashMap<String, String> buildTokenMap(AccessToken accessToken)
    {
      HashMap<String, String> map = new HashMap<String, String>();
      // Three keys are put on every call, and youtube_expiration is null when the lifetime is
      // absent or not numeric.
      map.put("youtube_token", accessToken.getToken());
      map.put("youtube_refresh_token", accessToken.getRefreshToken());
      String expiration = null;
      if (accessToken.getExpiresIn() != null)
      {
        // For example, an expires_in of "3600" read at epoch second 1000000 stores "1003600".
        try
        {
          // the relative lifetime in seconds becomes an absolute UTC time in seconds
          expiration = Long.valueOf(Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis() / 1000L + Long.parseLong(accessToken.getExpiresIn())).toString();
        }
        catch (Exception e)
        {
          // A lifetime that is not a long makes parseLong throw; the value is printed and
          // expiration stays null.
          System.out.println("Invalid expiration: " + accessToken.getExpiresIn());
        }
      }
      map.put("youtube_expiration", expiration);
      return map;
    }

    @Override
    public final String getProviderName()
    {
      return "YouTube";
    }

    @Override
    public final String getUserInfoUrl()
    {
      // The name that parseUserName reads comes from the JSON this endpoint returns.
      return "https://www.googleapis.com/oauth2/v3/userinfo";
    }

    @Override
    public final void disconnectAccount()
    {
      // Only the connected flag for "YouTube" changes; the stored token map is not touched here.
      Norratia.getAuthCenter().setConnected("YouTube", false);
    }
  }
}
