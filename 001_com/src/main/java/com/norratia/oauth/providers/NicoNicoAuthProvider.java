package com.norratia.oauth.providers;

import com.norratia.android.Norratia;
import com.norratia.android.server.api.client.FollowApi;
import com.norratia.android.server.api.client.RefreshTokenRequest;
import com.norratia.android.server.api.client.UnlikeApi;
import com.norratia.oauth.extractors.TokenExtractor;
import com.norratia.oauth.model.AccessToken;
import com.norratia.oauth.model.AuthRequest;
import com.norratia.oauth.model.AuthResponse;
import com.norratia.oauth.model.HttpVerb;
import com.norratia.oauth.services.AuthService;
import com.norratia.oauth.utils.UrlCodec;

import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Same OAuth 2 flow as YouTubeAuthProvider, against the nicovideo endpoints. The token exchange is
 * always done by POST.
 */
public class NicoNicoAuthProvider extends OAuthProvider
{
	public static String clientId;
	public static String clientSecret;

	@Override
	public final TokenExtractor getTokenExtractor()
	{
		return new NicoNicoTokenExtractor();
	}

	@Override
	public final AuthService createService(FollowApi apiConfig)
	{
		return new NicoNicoAuthSession(this, apiConfig);
	}

	final class NicoNicoAuthSession extends UnlikeApi
	{
		private OAuthProvider _defaultProvider;
		private FollowApi _apiConfig;

		public NicoNicoAuthSession(OAuthProvider defaultProvider, FollowApi apiConfig)
		{
			super(defaultProvider, apiConfig);
			this._defaultProvider = defaultProvider;
			this._apiConfig = apiConfig;
		}

		@Override
		public AccessToken getAccessToken(AccessToken ret, RefreshTokenRequest request)
		{
			AuthRequest bob = new AuthRequest(_defaultProvider.getTokenVerb(), _defaultProvider.getTokenEndpoint());
			// getTokenVerb is final and returns POST, so the body branch runs. Scope is sent only
			// in the query branch, and grant_type only in the body branch.
			if (_defaultProvider.getTokenVerb() != HttpVerb.POST)
			{
				bob.addQueryParameter("client_id", _apiConfig.getApiKey());
				bob.addQueryParameter("client_secret", _apiConfig.getApiSecret());
				bob.addQueryParameter("code", request.getValue());
				bob.addQueryParameter("redirect_uri", _apiConfig.getCallback());
				if (_apiConfig.hasScope())
				{
					bob.addQueryParameter("scope", _apiConfig.getScope());
				}
			} else
			{
				bob.addBodyParameter("client_id", _apiConfig.getApiKey());
				bob.addBodyParameter("client_secret", _apiConfig.getApiSecret());
				bob.addBodyParameter("code", request.getValue());
				bob.addBodyParameter("redirect_uri",_apiConfig.getCallback());
				bob.addBodyParameter("grant_type", "authorization_code");
			}
			// Extraction happens whatever the status. A body without access_token makes the
			// extractor throw AuthException.
			AuthResponse response = bob.send();
			return _defaultProvider.getTokenExtractor().extract(response.getBody());
		}

		@Override
		public AccessToken refreshAccessToken(RefreshTokenRequest request)
		{
			AuthRequest bob = new AuthRequest(_defaultProvider.getTokenVerb(), _defaultProvider.getTokenEndpoint());
			if (_defaultProvider.getTokenVerb() == HttpVerb.POST)
			{
				bob.addBodyParameter("client_id", _apiConfig.getApiKey());
				bob.addBodyParameter("client_secret", _apiConfig.getApiSecret());
				bob.addBodyParameter("refresh_token", request.getValue());
				bob.addBodyParameter("grant_type", "refresh_token");
			}
			
			// a failed refresh is reported to the auth center
			AuthResponse response = bob.send();
			// After the auth center is told of the failure, the body is still extracted. An error
			// body without a token therefore ends in the extractor's AuthException.
			if(!response.isSuccessful()) 
				Norratia.getAuthCenter().onRefreshFailed(this);
			return _defaultProvider.getTokenExtractor().extract(response.getBody());
			
		}
		
		/**
		 * Every signed request carries the token as a Bearer header and asks for JSON through
		 * format=json.
		 */
		@Override
		public void signRequest(AccessToken accessToken, AuthRequest oAuthRequest)
		{
			oAuthRequest.addHeader("Authorization", "Bearer " + accessToken.getToken());
			oAuthRequest.addQueryParameter("format", "json");
		}

		@Override
		public String parseUserName(AuthResponse response)
		{
			try
			{
				String youtubeResp = response.getBody();
				JSONObject json = new JSONObject(youtubeResp);
				// The nickname sits inside a "user" object. Null comes back when either level is
				// missing or when the body is not JSON.
				if (json.has("user") && json.getJSONObject("user").has("nickname")) {
					return (String)json.getJSONObject("user").getString("nickname");
				}
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
			return null;
		}

		@Override
		public HashMap<String, String> getTokenParameters(AccessToken response)
		{
			HashMap<String, String> ret = new HashMap<String, String>();
			ret.put("niconico_token", response.getToken());
			ret.put("niconico_refresh_token", response.getRefreshToken());
			String expiration = null;
			if (response.getExpiresIn() != null)
			{
				try
				{
					// Absolute expiry in epoch seconds. With now at 1000 s and expires_in "3600",
					// the stored value is "4600". The UTC zone does not affect the epoch
					// milliseconds.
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
		public String getServiceName()
		{
			return "NicoNico";
		}

		@Override
		public String getUserInfoUrl()
		{
			return "https://tool-upload.smilevideo.jp/auth";
		}
		
		@Override
		public void logout()
		{
			// The key is the same string that getServiceName returns.
			Norratia.getAuthCenter().setAuthorized("NicoNico", false);
		}
	}

	@Override
	public final HttpVerb getTokenVerb()
	{
		return HttpVerb.POST;
	}

	@Override
	public final String getAuthorizationUrl(FollowApi apiConfig)
	{
		// Callback and scope are URL-encoded, while the API key goes in unencoded.
		if (apiConfig.hasScope()) {
			return String.format("https://oauth.nicovideo.jp/oauth2/authorize?response_type=code&client_id=%s&redirect_uri=%s&offline=true&scope=%s", new Object[] { apiConfig.getApiKey(), UrlCodec.encode(apiConfig.getCallback()), UrlCodec.encode(apiConfig.getScope()) });
		}
		return String.format("https://oauth.nicovideo.jp/oauth2/authorize?response_type=code&client_id=%s&redirect_uri=%s&offline=true", new Object[] { apiConfig.getApiKey(), UrlCodec.encode(apiConfig.getCallback()) });
	}

	@Override
	public final String getTokenEndpoint()
	{
		return "https://oauth.nicovideo.jp/oauth2/token";
	}

}
