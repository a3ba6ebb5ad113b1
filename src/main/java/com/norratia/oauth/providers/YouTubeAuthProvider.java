/*
 * Runs an OAuth 2.0 authorization-code flow for a video provider on top of OAuthProvider2. The
 * outer class fixes the endpoints, POST as the token verb and a YouTubeTokenExtractor.
 * createAuthFlow binds a YouTubeAuthSession to the provider and an OAuthConfig, and the session
 * uses them to build code-exchange and refresh requests. It parses each response with
 * createParser, reads the user's name and flattens tokens into youtube_-prefixed string entries
 * with an absolute expiry.
 */
package com.norratia.oauth.providers;

import com.norratia.oauth.provider.OAuthProvider2;
import com.norratia.android.Norratia;
import com.norratia.android.server.api.OAuthConfig;
import com.norratia.android.server.api.OAuthVerifier;
import com.norratia.android.server.api.OAuth20Service;
import com.norratia.oauth.extractors.TokenExtractor;
import com.norratia.oauth.http.AccessToken;
import com.norratia.oauth.http.HttpRequest2;
import com.norratia.oauth.http.HttpResponse2;
import com.norratia.oauth.http.HttpMethod;
import com.norratia.oauth.flow.AuthFlow;
import com.norratia.oauth.utils.UrlCodec;

import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class YouTubeAuthProvider extends OAuthProvider2
{
	@Override
	public final TokenExtractor createParser()
	{
		return new YouTubeTokenExtractor();
	}

	@Override
	public final AuthFlow createAuthFlow(OAuthConfig apiConfig)
	{
		return new YouTubeAuthSession(this, apiConfig);
	}

	/**
	 * Session tied to one provider and one OAuthConfig. The provider's verb decides whether
	 * credentials go in the query or in the body.
	 */
	final class YouTubeAuthSession extends OAuth20Service
	{
		private OAuthProvider2 _defaultProvider;
		private OAuthConfig _apiConfig;

		public YouTubeAuthSession(OAuthProvider2 defaultProvider, OAuthConfig apiConfig)
		{
			super(defaultProvider, apiConfig);
			this._defaultProvider = defaultProvider;
			this._apiConfig = apiConfig;
		}

		/**
		 * The code comes from request.getVerifier(), and ret is ignored. With getHttpMethod fixed
		 * to POST, the credentials, code, callback and grant_type=authorization_code go in the
		 * body. The query branch adds scope and no grant type.
		 */
		@Override
		public AccessToken getAccessToken(AccessToken ret, OAuthVerifier request)
		{
			HttpRequest2 bob = new HttpRequest2(_defaultProvider.getHttpMethod(), _defaultProvider.getAccessTokenUrl());
			if (_defaultProvider.getHttpMethod() != HttpMethod.POST)
			{
				bob.addQueryParameter("client_id", _apiConfig.getApiKey());
				bob.addQueryParameter("client_secret", _apiConfig.getApiSecret());
				bob.addQueryParameter("code", request.getVerifier());
				bob.addQueryParameter("redirect_uri", _apiConfig.getCallback());
				if (_apiConfig.hasScope())
				{
					bob.addQueryParameter("scope", _apiConfig.getScope());
				}
			} else
			{
				bob.addBodyParameter("client_id", _apiConfig.getApiKey());
				bob.addBodyParameter("client_secret", _apiConfig.getApiSecret());
				bob.addBodyParameter("code", request.getVerifier());
				bob.addBodyParameter("redirect_uri",_apiConfig.getCallback());
				bob.addBodyParameter("grant_type", "authorization_code");
			}
			HttpResponse2 response = bob.send();
			// extract throws AuthException when the body has no access_token, so an error response
			// ends in an exception rather than a null token.
			return _defaultProvider.createParser().extract(response.getBody());
		}

		/**
		 * The refresh token travels in the verifier slot. Parameters are added only for POST, the
		 * verb this provider returns.
		 */
		@Override
		public AccessToken refreshAccessToken(OAuthVerifier request)
		{
			HttpRequest2 bob = new HttpRequest2(_defaultProvider.getHttpMethod(), _defaultProvider.getAccessTokenUrl());
			if (_defaultProvider.getHttpMethod() == HttpMethod.POST)
			{
				bob.addBodyParameter("client_id", _apiConfig.getApiKey());
				bob.addBodyParameter("client_secret", _apiConfig.getApiSecret());
				bob.addBodyParameter("refresh_token", request.getVerifier());
				bob.addBodyParameter("grant_type", "refresh_token");
			}
			
			// a failed refresh is reported to the auth center
			HttpResponse2 response = bob.send();
			// The failure is reported before parsing, so the auth center is notified even if
			// extract then throws on the error body.
			if(!response.isSuccessful()) 
				Norratia.getAuthCenter().handleRefreshFailure(this);
			return _defaultProvider.createParser().extract(response.getBody());
			
		}

		/**
		 * Reads the top-level name field; returns null when the body is not JSON or has no name,
		 * printing parse errors.
		 */
		@Override
		public String parseUserName(HttpResponse2 response)
		{
			try
			{
				JSONObject json = new JSONObject(response.getBody());
				if (json.has("name")){
					return json.getString("name");
				}
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
			return null;
		}

		/**
		 * Expiration is stored as absolute UTC epoch seconds: now 1000 plus expires_in "3600"
		 * gives "4600". A missing value, or one that does not parse as a long, is logged and
		 * stored as null, as may the refresh token.
		 */
		@Override
		public HashMap<String, String> buildTokenMap(AccessToken response)
		{
			HashMap<String, String> ret = new HashMap<String, String>();
			ret.put("youtube_token", response.getToken());
			ret.put("youtube_refresh_token", response.getRefreshToken());
			String expiration = null;
			if (response.getExpiresIn() != null)
			{
				try
				{
					long future = (Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis() / 1000) + Long.parseLong(response.getExpiresIn());
					expiration = Long.valueOf(future).toString();
				} catch (Exception ex)
				{
					System.out.println("Invalid expiration: " + response.getExpiresIn());
				}
			}
			ret.put("youtube_expiration", expiration);
			return ret;
		}

		@Override
		public String getProviderName()
		{
			return "YouTube";
		}

		@Override
		public String getUserInfoUrl()
		{
			return "https://www.googleapis.com/oauth2/v3/userinfo";
		}
		
		@Override
		public void disconnectAccount()
		{
			Norratia.getAuthCenter().setConnected("YouTube", false);
		}
	}

	@Override
	public final HttpMethod getHttpMethod()
	{
		return HttpMethod.POST;
	}

	/**
	 * access_type=offline is always sent. Only the callback and scope are URL-encoded, and scope
	 * is added only when the config has one.
	 */
	@Override
	public final String getAuthorizationUrl(OAuthConfig apiConfig)
	{
		if (apiConfig.hasScope()) {
			return String.format("https://accounts.google.com/o/oauth2/auth?response_type=code&client_id=%s&redirect_uri=%s&access_type=offline&scope=%s", new Object[] { apiConfig.getApiKey(), UrlCodec.encode(apiConfig.getCallback()), UrlCodec.encode(apiConfig.getScope()) });
		}
		
		return String.format("https://accounts.google.com/o/oauth2/auth?response_type=code&client_id=%s&redirect_uri=%s&access_type=offline", new Object[] { apiConfig.getApiKey(), UrlCodec.encode(apiConfig.getCallback()) });
	}

	@Override
	public final String getAccessTokenUrl()
	{
		return "https://accounts.google.com/o/oauth2/token";
	}
}
