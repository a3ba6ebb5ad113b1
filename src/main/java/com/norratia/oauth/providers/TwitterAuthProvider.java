/*
 * Supplies the endpoints and account handling for a request-token flow: a request-token URL, an
 * authorize URL built from the request token, and an access-token URL. Signing and token exchange
 * come from OAuthProvider and AbstractAuthFlow. TwitterAuthSession turns the user-info body into a
 * display name and the access token into a map of token and secret.
 */
package com.norratia.oauth.providers;

import com.norratia.oauth.provider.OAuthProvider;
import com.norratia.android.Norratia;
import com.norratia.android.server.api.OAuthConfig;
import com.norratia.oauth.http.AccessToken;
import com.norratia.oauth.http.HttpResponse2;
import com.norratia.oauth.flow.AuthFlow;
import com.norratia.oauth.flow.AbstractAuthFlow;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class TwitterAuthProvider extends OAuthProvider
{
	@Override
	public final AuthFlow createAuthFlow(OAuthConfig apiConfig)
	{
		return new TwitterAuthSession(this, apiConfig);
	}

	final class TwitterAuthSession extends AbstractAuthFlow
	{
		public TwitterAuthSession(OAuthProvider defaultProvider, OAuthConfig apiConfig)
		{
			super(defaultProvider, apiConfig);
		}

		/**
		 * Prefixes screen_name with @; returns null when the body is not JSON or lacks that key.
		 */
		@Override
		public String parseUserName(HttpResponse2 response)
		{
			try
			{
				JSONObject json = new JSONObject(response.getBody());
				if (json.has("screen_name")) {
					return "@" + json.getString("screen_name"); 
				}
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
			return null;
		}

		@Override
		public HashMap<String, String> buildTokenMap(AccessToken response)
		{
			// Only the token and secret are stored; no expiry is kept for this provider.
			HashMap<String, String> ret = new HashMap<String, String>();
			ret.put("twitter_token", response.getToken());
			ret.put("twitter_secret", response.getSecret());
			return ret;
		}

		@Override
		public String getProviderName()
		{
			return "Twitter";
		}

		@Override
		public String getUserInfoUrl()
		{
			return "https://api.twitter.com/1.1/account/verify_credentials.json";
		}
		
		@Override
		public void disconnectAccount()
		{
			Norratia.getAuthCenter().setConnected("Twitter", false);
		}
	}

	/**
	 * Puts the request token in oauth_token without encoding. Any exception, such as from a null
	 * response, is printed and yields null.
	 */
	@Override
	public final String getAuthorizeUrl(AccessToken response)
	{
		try
		{
			return String.format("https://api.twitter.com/oauth/authorize?oauth_token=%s", response.getToken());
		} catch (Exception e)
		{
			System.out.println(e.toString());
			return null;
		}
	}

	@Override
	public final String getRequestTokenUrl()
	{
		return "https://api.twitter.com/oauth/request_token";
	}

	@Override
	public final String getAccessTokenUrl()
	{
		return "https://api.twitter.com/oauth/access_token";
	}

}
