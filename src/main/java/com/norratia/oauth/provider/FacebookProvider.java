/*
 * Configures a Facebook OAuth 2.0 login by supplying a token parser, the dialog URL built from the
 * config's api key, callback and optional scope, and the token endpoint. createAuthFlow passes
 * this provider and a config to an inner authenticator. The authenticator reads a display name
 * from the user-info JSON, turns an access token into a map of stored values, and clears the
 * Facebook connected flag in the auth center. Token exchange and request signing are left to the
 * inherited service.
 */
package com.norratia.oauth.provider;

import com.norratia.android.Norratia;
import com.norratia.android.server.api.OAuth20Service;
import com.norratia.android.server.api.OAuthConfig;
import com.norratia.oauth.flow.AuthFlow;
import com.norratia.oauth.http.AccessToken;
import com.norratia.oauth.http.HttpResponse2;
import com.norratia.oauth.extractors.TokenExtractor;
import com.norratia.oauth.utils.Checks;
import com.norratia.oauth.utils.UrlCodec;

import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookProvider extends OAuthProvider2
{
  /**
   * Both credentials are public mutable statics, so any code can replace them at run time.
   */
  public static String appId = "YOUR_FACEBOOK_APP_ID";
  public static String appSecret = "YOUR_FACEBOOK_APP_SECRET";

  @Override
  public final TokenExtractor createParser()
  {
    return new FacebookTokenParser();
  }

  @Override
  public final String getAuthorizationUrl(OAuthConfig config)
  {
    // The callback is checked before either URL is built, because both forms need it as
    // redirect_uri.
    Checks.checkNotNull(config.getCallback(), "Must provide a valid url as callback. Facebook does not support OOB");
    // With a scope, the encoded scope is appended as a third parameter; otherwise the scope
    // parameter is left out entirely. The api key is inserted unencoded.
    if (config.hasScope())
      return String.format("https://www.facebook.com/v2.0/dialog/oauth?client_id=%s&redirect_uri=%s&scope=%s", new Object[] { config.getApiKey(), UrlCodec.encode(config.getCallback()), UrlCodec.encode(config.getScope()) });
    return String.format("https://www.facebook.com/v2.0/dialog/oauth?client_id=%s&redirect_uri=%s", new Object[] { config.getApiKey(), UrlCodec.encode(config.getCallback()) });
  }

  @Override
  public final String getAccessTokenUrl()
  {
    return "https://graph.facebook.com/v2.0/oauth/access_token";
  }

  @Override
  public final AuthFlow createAuthFlow(OAuthConfig config)
  {
    // Each call makes a new authenticator; the inner class is non-static, so every instance also
    // holds this provider.
    return new FacebookProvider.FacebookAuthenticator(this, config);
  }

  final class FacebookAuthenticator extends OAuth20Service
  {
    public FacebookAuthenticator(OAuthProvider2 provider, OAuthConfig config)
    {
      super(provider, config);
    }

    @Override
    public final String parseUserName(HttpResponse2 response)
    {
      // Joins first_name and last_name with one space when both are present, so Ann and Lee give
      // "Ann Lee". With only one of them, that one is returned. With neither, or with a body that
      // is not valid JSON, null is returned, after the parse error is printed.
      String name = null;
      try
      {
        JSONObject json = new JSONObject(response.getBody());
        if (json.has("first_name"))
        {
          name = json.getString("first_name");
          if (json.has("last_name"))
            name = name + " " + json.getString("last_name");
        }
        else if (json.has("last_name"))
        {
          name = json.getString("last_name");
        }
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
      // Both keys are put on every call, so facebook_expiration is present with a null value when
      // the lifetime is absent or not numeric.
      HashMap<String, String> map = new HashMap<String, String>();
      map.put("facebook_token", accessToken.getToken());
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
      map.put("facebook_expiration", expiration);
      return map;
    }

    @Override
    public final String getProviderName()
    {
      return "Facebook";
    }

    @Override
    public final String getUserInfoUrl()
    {
      return "https://graph.facebook.com/v2.0/me";
    }

    @Override
    public final void disconnectAccount()
    {
      // Only the connected flag for "Facebook" changes here; the token map is not touched by this
      // method.
      Norratia.getAuthCenter().setConnected("Facebook", false);
    }
  }
}
