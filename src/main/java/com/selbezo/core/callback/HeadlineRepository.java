/*
 * Declares the asynchronous headline requests, each returning void and answering through an
 * ApiCallback2 typed by its result.
 */
package com.selbezo.core.callback;

import com.selbezo.model.entity.HeadlineItemsListEntity;
import com.selbezo.model.entity.HeadlineProjectDetailResult;
import com.selbezo.model.entity.HeadlineProjectResult;
import com.selbezo.model.entity.McResourceRecommendResult;

/**
 * Requests to the server, run off the main thread and answered on it through the callback;
 * com.selbezo.core.remote.HeadlineRepositoryImpl makes them.
 */
public interface HeadlineRepository {

    void loadHeadlineList(int type, String tag, String whichTag, ApiCallback2<HeadlineItemsListEntity> callback);

    void loadRecommendBanner(String url, ApiCallback2<McResourceRecommendResult> callback);

    void loadHeadlineFeed(int type, String tag, int headLike, ApiCallback2<HeadlineItemsListEntity> callback);

    /**
     * page is a String here but an int in searchHeadlines, so callers convert accordingly.
     */
    void loadHeadlineProjects(int type, String page, ApiCallback2<HeadlineProjectResult> callback);

    void loadHeadlineProjectDetail(int gameId, int needBanner, ApiCallback2<HeadlineProjectDetailResult> callback);

    /**
     * This shares its HeadlineItemsListEntity result with loadHeadlineList and loadHeadlineFeed.
     */
    void searchHeadlines(int page, int p, String cat, ApiCallback2<HeadlineItemsListEntity> callback);

}
