/*
 * Configures a NicoNico OAuth 2.0 login that sends its token requests by POST and puts
 * offline=true in the authorization URL. The inner authenticator builds the code exchange and the
 * refresh request itself, using the provider's method and token URL and the config's key, secret
 * and callback. It then hands each response body to a new extractor from createParser. signRequest
 * attaches the access token to later API calls. buildTokenMap turns a token into three stored
 * values, and a refresh with a failed status is reported to the auth center before its body is
 * parsed.
 */
package com.norratia.oauth.provider;

import com.norratia.oauth.providers.NicoNicoTokenExtractor;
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

public class NicoNicoProvider extends OAuthProvider2
{
  public static String apiKey = null;
  public static String apiSecret = null;

  @Override
  public final TokenExtractor createParser()
  {
    return new NicoNicoTokenExtractor();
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
    // offline=true is sent in both URL forms, and only the scope parameter depends on the config.
    // The api key is inserted unencoded, while the callback and scope are URL-encoded.
    if (config.hasScope())
      return String.format("https://oauth.nicovideo.jp/oauth2/authorize?response_type=code&client_id=%s&redirect_uri=%s&offline=true&scope=%s", new Object[] { config.getApiKey(), UrlCodec.encode(config.getCallback()), UrlCodec.encode(config.getScope()) });
    return String.format("https://oauth.nicovideo.jp/oauth2/authorize?response_type=code&client_id=%s&redirect_uri=%s&offline=true", new Object[] { config.getApiKey(), UrlCodec.encode(config.getCallback()) });
  }

  @Override
  public final String getAccessTokenUrl()
  {
    return "https://oauth.nicovideo.jp/oauth2/token";
  }

  @Override
  public final AuthFlow createAuthFlow(OAuthConfig config)
  {
    // Each call makes a new authenticator; the inner class is non-static, so every instance also
    // holds this provider.
    return new NicoNicoProvider.NicoNicoAuthenticator(this, config);
  }

  final class NicoNicoAuthenticator extends OAuth20Service
  {
    /**
     * Kept copies of the constructor arguments, which the overridden request methods below use to
     * read the key, secret, callback and token URL.
     */
    private OAuthConfig config;
    private OAuthProvider2 provider;

    public NicoNicoAuthenticator(OAuthProvider2 provider, OAuthConfig config)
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
        String body = response.getBody();
        JSONObject json = new JSONObject(body);
        // Reads user.nickname. A missing user object or a missing nickname yields null, as does a
        // body that is not JSON, after its stack trace is printed.
        if ((json.has("user")) && (json.getJSONObject("user").has("nickname")))
          name = json.getJSONObject("user").getString("nickname");
      }
      catch (JSONException e)
      {
        e.printStackTrace();
      }
      return name;
    }

    @Override
    public final void signRequest(AccessToken accessToken, HttpRequest2 request)
    {
      // Each signed request gets the token as a bearer header, plus format=json as a query
      // parameter.
      request.addHeader("Authorization", "Bearer " + accessToken.getToken());
      request.addQueryParameter("format", "json");
    }

    @Override
    public final HashMap<String, String> buildTokenMap(AccessToken accessToken)
    {
      // Three keys are put on every call, and niconico_expiration is null when the lifetime is
      // absent or not numeric.
      HashMap<String, String> map = new HashMap<String, String>();
      map.put("niconico_token", accessToken.getToken());
      map.put("niconico_refresh_token", accessToken.getRefreshToken());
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
      map.put("niconico_expiration", expiration);
      return map;
    }

    @Override
    public final String getProviderName()
    {
      return "NicoNico";
    }

    @Override
    public final String getUserInfoUrl()
    {
      // This host differs from the oauth.nicovideo.jp host used for authorization and tokens.
      return "https://tool-upload.smilevideo.jp/auth";
    }

    @Override
    public final void disconnectAccount()
    {
      // Only the connected flag for "NicoNico" changes; the stored token map is not touched here.
      Norratia.getAuthCenter().setConnected("NicoNico", false);
    }
  }
}
