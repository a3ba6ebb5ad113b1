/*
 * Pulls token fields out of a token-endpoint body with regular expressions rather than a JSON
 * parser. access_token is required: without it extract throws AuthException carrying the whole
 * body. refresh_token and expires_in are optional and are set only when found.
 */
package com.norratia.oauth.providers;

import com.norratia.oauth.exceptions.AuthException;
import com.norratia.oauth.extractors.TokenExtractor;
import com.norratia.oauth.http.AccessToken;
import com.norratia.oauth.utils.Checks;
import com.norratia.oauth.utils.UrlCodec;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class NicoNicoTokenExtractor implements TokenExtractor
{

	@Override
	public AccessToken extract(String response)
	{
		Checks.checkNotEmpty(response, "Response body is incorrect. Can't extract a token from an empty string");

		Matcher matcher = Pattern.compile("\"access_token\"\\s?:\\s?\"([^&\"]+)\"").matcher(response);
		AccessToken accessToken;
		if (matcher.find()) {
			accessToken = new AccessToken(UrlCodec.decode(matcher.group(1)), "", (byte) 0);
		}
		else {
			throw new AuthException("Response body is incorrect. Can't extract a token from this: '" + response + "'", null);
		}
		
		// move in the refresh_token
  		matcher = Pattern.compile("\"refresh_token\"\\s?:\\s?\"([^&\"]+)\"").matcher(response);
		if (matcher.find()) {
			accessToken.setRefreshToken(UrlCodec.decode(matcher.group(1)));
		}
		
		// move in the expires in
  		matcher = Pattern.compile("\"expires_in\"\\s?:\\s?([^&,\\s}]+)").matcher(response);
  		// expires_in is matched without quotes: in "expires_in": 3600, the capture stops at the
  		// comma and yields 3600. Each pattern allows at most one space on either side of the
  		// colon.
  		if (matcher.find()) {
  			accessToken.setExpiresIn(UrlCodec.decode(matcher.group(1)));
  		}
		
		return accessToken;
	}

}
