/*
 * Wraps an OAuth verifier string, passing it through Checks.checkNotNull before storing it. It
 * also carries two static HTTP helpers: fetchModel loads a model for a movie id, and
 * fetchVideoFilters loads a game's video filter list with custom Gson adapters. Both helpers
 * create their own client, return null on a non-200 status or any exception, and shut the client
 * down afterwards.
 */
package com.norratia.android.server.api;

import com.google.gson.GsonBuilder;
import com.norratia.android.server.model.sdk.GenericResponseModel;
import com.norratia.android.server.model.sdk.VideoMetadataFilterListModel;
import com.norratia.android.server.model.sdk.metadata.MetadataFacet;
import com.norratia.android.server.model.sdk.metadata.MetadataFilter;
import com.norratia.android.server.request.AuthorizedModelRequest;
import com.norratia.android.server.request.VideoFilterRequest;

import java.lang.reflect.Type;

import org.apache.http.HttpStatus;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public final class OAuthVerifier {
    private final String verifier;

    public OAuthVerifier(String verifier) {
        com.norratia.oauth.utils.Checks.checkNotNull(verifier,"Must provide a valid string as verifier");
        this.verifier = verifier;
    }

    /**
     * Uses an AuthorizedModelRequest keyed by movieId and parses into the wildcard
     * GenericResponseModel.
     */
    public static GenericResponseModel<?> fetchModel(String movieId) {
        AuthorizedModelRequest r = new AuthorizedModelRequest(movieId);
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

    public static GenericResponseModel<VideoMetadataFilterListModel> fetchVideoFilters(String gameId, String apiKey) {
        // Both gameId and apiKey go into the request; the response is parsed only on status 200.
        VideoFilterRequest r = new VideoFilterRequest(gameId, apiKey);
        GenericResponseModel<VideoMetadataFilterListModel> model = null;
        DefaultHttpClient client = new DefaultHttpClient();
        try {
            org.apache.http.HttpResponse resp = client.execute(r);
            if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                String inputStreamAsString = EntityUtils.toString(resp.getEntity(), "UTF-8");
                // The dedicated token class supplies the generic target type for the parse.
                Type modelType = new VideoFilterListTypeToken().getType();
                // Registers the custom adapters for MetadataFilter and MetadataFacet so Gson uses
                // them wherever those types appear in the response. nullSafe() wraps each adapter
                // so a JSON null becomes a Java null without reaching it.
                model = new GsonBuilder()
                        .registerTypeAdapter(MetadataFilter.class, MetadataFilter.newTypeAdapter().nullSafe())
                        .registerTypeAdapter(MetadataFacet.class, MetadataFacet.newTypeAdapter().nullSafe())
                        .create()
                        .fromJson(inputStreamAsString, modelType);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            client.getConnectionManager().shutdown();
        }
        return model;
    }

    /**
     * Returns the OAuth verifier
     *
     * @return oauth verifier
     */
    public final String getVerifier() {
        return verifier;
    }
}
