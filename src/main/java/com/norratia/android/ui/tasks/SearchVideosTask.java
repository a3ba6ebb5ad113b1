/*
 * Runs one video search on a background thread and merges the outcome into a list the caller owns.
 * doInBackground hands the query, sort model, metadata filters and page token to
 * ApiClient.searchVideos. onPostExecute, which AsyncTask runs on the main thread, appends the
 * returned videos to the shared list and then calls the listener. The list is changed only there,
 * so the caller sees the new items before the success callback fires.
 */
package com.norratia.android.ui.tasks;

import android.os.AsyncTask;

import com.norratia.android.NorratiaMetadata;
import com.norratia.android.NorratiaSortModel;
import com.norratia.android.server.api.client.ApiClient;
import com.norratia.android.server.model.sdk.GenericResponseModel;
import com.norratia.android.server.model.sdk.SearchVideosResultModel;
import com.norratia.android.server.model.sdk.StatusModel;
import com.norratia.android.server.model.sdk.VideoModel;
import com.norratia.android.server.model.sdk.metadata.MetadataFacet;

import java.util.List;

public final class SearchVideosTask extends AsyncTask<Void, Void, GenericResponseModel<SearchVideosResultModel>> {

    /**
     * Caller-owned list that received videos are appended to, so earlier pages stay in place. It
     * must be non-null whenever videos arrive, since add is called without a check.
     */
    private List<VideoModel> results = null;
    private SearchListener listener = null;
    private String query = "";
    private NorratiaSortModel sortModel;
    private List<NorratiaMetadata> metadataFilters;
    private String pageToken = null;

    public SearchVideosTask(List<VideoModel> results, SearchListener listener,
                            String query, NorratiaSortModel sortModel,
                            List<NorratiaMetadata> metadataFilters, String pageToken) {
        this.results = results;
        this.listener = listener;
        this.query = query;
        this.sortModel = sortModel;
        this.metadataFilters = metadataFilters;
        this.pageToken = pageToken;
    }

    @Override
    protected final GenericResponseModel<SearchVideosResultModel> doInBackground(Void... unused) {
        return ApiClient.searchVideos(query, sortModel, metadataFilters, pageToken);
    }

    @Override
    protected final void onPostExecute(GenericResponseModel<SearchVideosResultModel> responseModel) {
        // Success needs a non-null response, status and body, and a status equal to
        // StatusModel.ERROR_CODE_OK. Anything else falls through to the failure branches below.
        if (responseModel != null && responseModel.status != null && responseModel.response != null &&
                responseModel.status.equals(StatusModel.ERROR_CODE_OK)) {

            String nextPage = null;
            // A null or empty video list leaves nextPage null. For example, a page with zero
            // videos reports no further page even if next_page is set.
            if (responseModel.response.videos != null &&
                    responseModel.response.videos.size() > 0) {
                nextPage = responseModel.response.next_page;
            }

            if (responseModel.response.videos != null) {
                for (VideoModel model : responseModel.response.videos) {
                    results.add(model);
                }
            }
            // The listener gets the facets from the response as they are, with no copy or null
            // check.
            if (listener != null) {
                listener.onSearchSuccess(nextPage, responseModel.response.metadata_facets);
            }
        } else if (responseModel != null && responseModel.status != null) {
            if (listener != null) {
                listener.onSearchFailure(responseModel.status);
            }
        } else {
            if (listener != null) {
                listener.onSearchFailure(null);
            }
        }

    }

    public interface SearchListener {
        public void onSearchSuccess(String nextPage, List<MetadataFacet> metadataFacets);
        public void onSearchFailure(StatusModel status);
    }
}
