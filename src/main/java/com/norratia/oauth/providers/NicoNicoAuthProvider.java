/*
 * Runs an OAuth 2.0 authorization-code flow for one provider on top of OAuthProvider2. The outer
 * class fixes the endpoints, POST as the token verb and a NicoNicoTokenExtractor, and
 * createAuthFlow binds a NicoNicoAuthSession to it and an OAuthConfig. The session builds
 * code-exchange and refresh requests from that config and passes each response body through
 * createParser. It also reads the display name and flattens tokens into niconico_-prefixed string
 * entries.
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

public class NicoNicoAuthProvider extends OAuthProvider2
{
	public static String clientId;
	public static String clientSecret;

	@Override
	public final TokenExtractor createParser()
	{
		return new NicoNicoTokenExtractor();
	}

	@Override
	public final AuthFlow createAuthFlow(OAuthConfig apiConfig)
	{
		return new NicoNicoAuthSession(this, apiConfig);
	}

	final class NicoNicoAuthSession extends OAuth20Service
	{
		private OAuthProvider2 _defaultProvider;
		private OAuthConfig _apiConfig;

		public NicoNicoAuthSession(OAuthProvider2 defaultProvider, OAuthConfig apiConfig)
		{
			super(defaultProvider, apiConfig);
			this._defaultProvider = defaultProvider;
			this._apiConfig = apiConfig;
		}

		/**
		 * Exchanges the authorization code, taken from request.getVerifier(), for a token; the ret
		 * argument is not read. Because getHttpMethod here returns POST, the body branch runs and
		 * sends grant_type=authorization_code. The query branch would send scope instead and no
		 * grant type.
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
			// A new extractor is made per call, and its extract throws AuthException when the body
			// has no access_token, so a failed exchange ends in an exception rather than null.
			return _defaultProvider.createParser().extract(response.getBody());
		}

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
			// The auth center hears of a non-successful status before parsing, so it is notified
			// even though the extract call that follows may then throw.
			if(!response.isSuccessful()) 
				Norratia.getAuthCenter().handleRefreshFailure(this);
			return _defaultProvider.createParser().extract(response.getBody());
			
		}
		
		@Override
		public void signRequest(AccessToken accessToken, HttpRequest2 oAuthRequest)
		{
			oAuthRequest.addHeader("Authorization", "Bearer " + accessToken.getToken());
			oAuthRequest.addQueryParameter("format", "json");
		}

		/**
		 * Returns user.nickname, or null when the body is not JSON or either key is absent; parse
		 * errors are printed, not thrown.
		 */
		@Override
		public String parseUserName(HttpResponse2 response)
		{
			try
			{
				String youtubeResp = response.getBody();
				JSONObject json = new JSONObject(youtubeResp);
				if (json.has("user") && json.getJSONObject("user").has("nickname")) {
					return json.getJSONObject("user").getString("nickname");
				}
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
			return null;
		}

		/**
		 * The refresh token and expiration entries may be null. Expiration is absolute: UTC epoch
		 * seconds now plus expires_in, so now 1000 and "3600" give "4600". A value that does not
		 * parse as a long is logged and leaves expiration null.
		 */
		@Override
		public HashMap<String, String> buildTokenMap(AccessToken response)
		{
			HashMap<String, String> ret = new HashMap<String, String>();
			ret.put("niconico_token", response.getToken());
			ret.put("niconico_refresh_token", response.getRefreshToken());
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
			ret.put("niconico_expiration", expiration);
			return ret;
		}

		@Override
		public String getProviderName()
		{
			return "NicoNico";
		}

		@Override
		public String getUserInfoUrl()
		{
			return "https://tool-upload.smilevideo.jp/auth";
		}
		
		@Override
		public void disconnectAccount()
		{
			Norratia.getAuthCenter().setConnected("NicoNico", false);
		}
	}

	@Override
	public final HttpMethod getHttpMethod()
	{
		return HttpMethod.POST;
	}

	/**
	 * Only the callback and scope are URL-encoded; the API key goes in as is. offline=true is
	 * always sent, and scope only when the config has one.
	 */
	@Override
	public final String getAuthorizationUrl(OAuthConfig apiConfig)
	{
		if (apiConfig.hasScope()) {
			return String.format("https://oauth.nicovideo.jp/oauth2/authorize?response_type=code&client_id=%s&redirect_uri=%s&offline=true&scope=%s", new Object[] { apiConfig.getApiKey(), UrlCodec.encode(apiConfig.getCallback()), UrlCodec.encode(apiConfig.getScope()) });
		}
		return String.format("https://oauth.nicovideo.jp/oauth2/authorize?response_type=code&client_id=%s&redirect_uri=%s&offline=true", new Object[] { apiConfig.getApiKey(), UrlCodec.encode(apiConfig.getCallback()) });
	}

	@Override
	public final String getAccessTokenUrl()
	{
		return "https://oauth.nicovideo.jp/oauth2/token";
	}

}
