/*
 * Declares the headline project and item fetches, each returning a typed ApiResponse directly.
 */
package com.selbezo.netapi;

import com.selbezo.model.entity.HeadlineItemsListEntity;
import com.selbezo.model.entity.HeadlineProjectDetailResult;
import com.selbezo.model.entity.HeadlineProjectResult;
import com.selbezo.model.entity.McResourceRecommendResult;
import com.selbezo.netapi.response.ApiResponse;

public interface HeadlineApi {

    ApiResponse<HeadlineProjectDetailResult> getHeadlineProjectDetail(int projectId, int id);

    ApiResponse<HeadlineItemsListEntity> searchHeadlineItems(int projectId, int num, int id, String keyword);

    /**
     * The ByUrl and ByCategory calls and getMcResourceRecommend take a urlTemplate from the caller
     * instead of a fixed path, so the address is chosen outside this interface.
     */
    ApiResponse<HeadlineItemsListEntity> getHeadlineItemsByUrl(int pageNum, int id, String urlTemplate, int pageSize);

    ApiResponse<HeadlineProjectResult> getHeadlineProjectsByUrl(int pageNum, String urlTemplate);

    ApiResponse<HeadlineItemsListEntity> getHeadlineItemsByCategory(int pageNum, String urlTemplate, String categoryId);

    ApiResponse<McResourceRecommendResult> getMcResourceRecommend(String urlTemplate);

}
