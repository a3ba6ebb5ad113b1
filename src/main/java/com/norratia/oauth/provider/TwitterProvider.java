package com.norratia.oauth.provider;

import com.norratia.oauth.flow.AbstractAuthFlow;
import com.norratia.oauth.flow.AuthFlow;
import com.norratia.android.Norratia;
import com.norratia.android.server.api.OAuthConfig;
import com.norratia.oauth.http.AccessToken;
import com.norratia.oauth.http.HttpResponse2;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class TwitterProvider extends OAuthProvider {
	final class TwitterAuthenticator extends AbstractAuthFlow {
		public TwitterAuthenticator(OAuthProvider oAuthProvider,
				OAuthConfig oAuthConfig) {
			super(oAuthProvider, oAuthConfig);
		}

		/**
		 * Twitter Parsing needs to parse for screen_name
		 */
		@Override
		public final String parseUserName(final HttpResponse2 resp) {
			String screenName = null;
			try {
				JSONObject jObject = new JSONObject(resp.getBody());

				if (jObject.has("screen_name")) {
					// The handle gets an "@" prefix. A missing key or a body that is not JSON
					// yields null.
					screenName = "@" + jObject.getString("screen_name");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return screenName;
		}

		/**
		 * Twitter Needs a secret
		 */
		@Override
		public final HashMap<String, String> buildTokenMap(final AccessToken token) {
			HashMap<String, String> tokens = new HashMap<String, String>();
			tokens.put("twitter_token", token.getToken());
			// The secret is stored alongside the token under its own key.
			tokens.put("twitter_secret", token.getSecret());
			return tokens;
		}

		@Override
		public final String getProviderName() {
			return "Twitter";
	}

		@Override
		public final String getUserInfoUrl() {
			return "https://api.twitter.com/1.1/account/verify_credentials.json";
		}

		@Override
		public final void disconnectAccount() {
			// Only clears the connected flag, keyed by the same name that getProviderName returns.
			Norratia.getAuthCenter().setConnected("Twitter", false);
		}
	}

	@Override
	public final AuthFlow createAuthFlow(OAuthConfig config) {
		return new TwitterAuthenticator(this, config);
	}

	@Override
	public final String getRequestTokenUrl() {
		return "https://api.twitter.com/oauth/request_token";
	}

	@Override
	public final String getAuthorizeUrl(AccessToken accessToken) {
		String temp = null;
		// Make sure that we don't break if we don't get anything
		try {
			// A null accessToken throws inside the try, so this method returns null instead of
			// failing.
			temp =  String.format(
					"https://api.twitter.com/oauth/authorize?oauth_token=%s",
					accessToken.getToken());
		} catch (Exception ex) {
			
			System.out.println(ex.toString());
		}
		return temp;
	}

	@Override
	public final String getAccessTokenUrl() {
		return "https://api.twitter.com/oauth/access_token";
	}
}
