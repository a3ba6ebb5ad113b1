/*
 * Declares the resource calls: recommended, paid and searched listings, classify and attribute
 * trees, project groups, detail and download data, reviews and reports. Some listing calls return
 * their response entity unwrapped, while the rest wrap the result in ApiResponse. Calls that need
 * user headers take a map, though its position varies between first and last argument.
 */
package com.selbezo.netapi;

import com.selbezo.model.entity.ExpResourceDetailResult;
import com.selbezo.model.entity.MapReflashResource;
import com.selbezo.model.entity.MapReflashResourceRespones;
import com.selbezo.model.entity.MapResourceListItemRespone;
import com.selbezo.model.entity.McResourceClassifyList;
import com.selbezo.model.entity.McResourceProjectDetailEntity;
import com.selbezo.model.entity.McResourceProjectListGroup;
import com.selbezo.model.entity.ResourceDetailRespone;
import com.selbezo.model.entity.ResourceSearchRespone;
import com.selbezo.model.entity.resource.ResourceGroupResult;
import com.selbezo.model.entity.resource.ResourceReviewListEntity;
import com.selbezo.netapi.response.ApiResponse;
import java.util.Map;
import org.json.JSONObject;

public interface ResourcesApi {

    /**
     * This and the next five return their entity types unwrapped, with no ApiResponse around them;
     * getExpPackageList does the same.
     */
    MapReflashResource getEditorRecommendResources(int mcType, int page, Map<String, String> headerParams);

    MapReflashResourceRespones getPayResources(int type, int page,int pageSize, Map<String, String> headerParams);

    /**
     * beginTime and length are passed as Strings, not numbers.
     */
    MapReflashResourceRespones getRecommendResourcesByTime(int page, int mcType, String beginTime, String length);

    MapResourceListItemRespone searchResources(int mcType, String searchKey, int page);

    MapResourceListItemRespone getResourcesSortedByCondition(int mcType, String sort, String timeRange, String attr1, String attr2, int page);

    /**
     * The resource id is a String here and in the report calls, but a long in getExpResourceDetail
     * and getResourceDownload and an int in the review calls.
     */
    ResourceDetailRespone getResourceDetail(String resourceId);

    ApiResponse<McResourceClassifyList> getResourceClassify(int parentId);

    ApiResponse<McResourceProjectListGroup> getResourceGroupList(int type, int page);

    ApiResponse<ResourceSearchRespone> searchResourceList(int type, int page, String searchKey,int pageSize);

    ApiResponse<McResourceClassifyList> getResourceAttrs(int typeId, String classifyId);

    ApiResponse<ResourceGroupResult> getResourceGroupInfos(int packageId, Map<String, String> headers);

    ApiResponse<ExpResourceDetailResult> getExpResourceDetail(long resourcesId);

    /**
     * Answers with a plain String map rather than an entity; paySource is a flag sent with the id.
     */
    ApiResponse<Map<String, String>> getResourceDownload(long resourceId, boolean paySource, Map<String, String> headers);

    ApiResponse<ResourceReviewListEntity> getAssistHotReviews(Map<String, String> headers, int resourcesId, int pageIndex, int pageSize);

    ApiResponse<ResourceReviewListEntity> getAssistLatestReviews(Map<String, String> headers, int resourcesId, int page, int pageSize);

    ApiResponse<ResourceReviewListEntity> searchAssistReviews(Map<String, String> headers, String key, int resourcesId, int pageIndex, int pageSize);

    /**
     * canReportResource and reportResource return a bare JSONObject, so callers read fields by
     * key.
     */
    ApiResponse<JSONObject> canReportResource(Map<String, String> headers, String resourcesId);

    ApiResponse<JSONObject> reportResource(Map<String, String> headers, String resourcesId, String imagePath, String reason, int type);

    MapReflashResourceRespones getExpPackageList(int page, int type, int pageSize, Map<String, String> headerParams);

    /**
     * Takes the same parentId as getResourceClassify and returns the same McResourceClassifyList
     * type, as a separate call.
     */
    ApiResponse<McResourceClassifyList> getResourceClassifyOnly(int parentId);

    ApiResponse<McResourceProjectDetailEntity> getResourceGroupDetail(int page, String projectId,int pageSize);

    /**
     * The keywords come back as one String for the caller to parse.
     */
    ApiResponse<String> getHotSearchKeywords(int type);

}
