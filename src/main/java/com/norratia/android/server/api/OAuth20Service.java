/*
 * Base for OAuth 2.0 flows. getAccessToken trades an authorization code for an access token by
 * sending the client credentials, code, redirect URI and optional scope to the provider's
 * access-token URL, and signRequest then attaches a token to later requests. Request tokens are
 * refused, since OAuth 2.0 has none. A static fetchModel loads a model over HTTP.
 */
package com.norratia.android.server.api;

import com.norratia.android.server.model.sdk.GenericResponseModel;
import com.norratia.android.server.request.OAuthModelRequest;
import com.norratia.oauth.http.AccessToken;
import com.norratia.oauth.http.HttpRequest2;
import com.norratia.oauth.http.HttpResponse2;
import com.norratia.oauth.provider.OAuthProvider2;
import com.norratia.oauth.flow.AuthFlow;

import java.lang.reflect.Type;
import java.util.HashMap;

import org.apache.http.HttpStatus;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public abstract class OAuth20Service implements AuthFlow
{
    /**
     * The provider supplies the HTTP method, access-token URL, response parser and authorization
     * header; the config supplies the API key and secret, callback and scope. Both are fixed at
     * construction.
     */
    private final OAuthProvider2      config;
    private final OAuthConfig api;

    /**
     * Default constructor
     *
     * @param config OAuth API information
     * @param api OAuth config
     */
    public OAuth20Service(OAuthProvider2 config, OAuthConfig api)
    {
        super();
        this.config = config;
        this.api = api;
    }

    /**
     * Uses an OAuthModelRequest and otherwise matches the other fetchModel methods: null on a
     * non-200 status or any printed exception, with the client shut down every time.
     */
    public static GenericResponseModel<?> fetchModel(String appId) {
        OAuthModelRequest r = new OAuthModelRequest(appId);
        GenericResponseModel<?> model = null;
        DefaultHttpClient client = new DefaultHttpClient();
        try {
            org.apache.http.HttpResponse resp = client.execute(r);
            if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                String inputStreamAsString = EntityUtils.toString(resp.getEntity(), "UTF-8");
                Type modelType = new com.google.gson.reflect.TypeToken<GenericResponseModel<?>>() {
                }.getType();
                com.google.gson.Gson jsonMapper = new com.google.gson.Gson();
                model = jsonMapper.fromJson(inputStreamAsString, modelType);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            client.getConnectionManager().shutdown();
        }
        return model;
    }

    /**
     * Retrieves the request token. DEPRECATED: oauth 2 does not have request tokens
     */
    @Override
    public final AccessToken getRequestToken()
    {
        throw new UnsupportedOperationException("Unsupported operation, please use 'getAuthorizationUrl' and redirect your users there");
    }

    /**
     * Retrieves the access token
     * param requestToken :  request token (obtained previously)
     * param verifier :     verifier code
     * return access token
     */
    @Override
    public AccessToken getAccessToken(AccessToken requestToken, OAuthVerifier verifier)
    {
        HttpRequest2 request = new HttpRequest2(config.getHttpMethod(), config.getAccessTokenUrl());
        request.addParameter("client_id", api.getApiKey());
        request.addParameter("client_secret", api.getApiSecret());
        // The verifier's string is sent as the authorization code; scope is added only when the
        // config reports one.
        request.addParameter("code", verifier.getVerifier());
        request.addParameter("redirect_uri", api.getCallback());
        if(api.hasScope()) request.addParameter("scope", api.getScope());
        HttpResponse2 response = request.send();
        // The provider's parser turns the raw response body into the returned AccessToken.
        return config.createParser().extract(response.getBody());
    }

    @Override
    public AccessToken getAuthorizationUrl(OAuthVerifier verifier)
    {

        return null;
    }

    @Override
    public HashMap<String, String> getHeaders(AccessToken accessToken)
    {

        return null;
    }

    @Override
    public String getTokenEndpoint()
    {

        return "";
    }

    @Override
    public String getScope()
    {

        return "";
    }

    @Override
    public String getErrorMessage(HttpResponse2 response)
    {
        return "";
    }

    @Override
    public void close() {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final String getAuthorizationHeader(AccessToken accessToken)
    {
        // Delegates to the provider, handing it the config.
        return config.getAuthorizationHeader(api);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void signRequest(AccessToken accessToken, HttpRequest2 request)
    {
        // The token is sent as a request parameter named access_token rather than as a header.
        request.addParameter("access_token", accessToken.getToken());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final String getVersion()
    {
        return "2.0";
    }
}
