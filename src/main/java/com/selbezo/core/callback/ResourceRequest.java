/*
 * Declares the asynchronous resource calls. Each takes its inputs plus an ApiCallback2 that later
 * receives either the parsed payload or a failure code and message. Callbacks typed with
 * ApiResponse get the whole envelope, with code and message beside the result. The others get only
 * the payload, a raw JSONObject or a String. Paging is passed as pageIndex with pageSize, or as
 * page, depending on the method.
 */
package com.selbezo.core.callback;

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

/**
 * Requests to the server, run off the main thread and answered on it through the callback;
 * com.selbezo.core.remote.ResourceApiClient makes them.
 */
public interface ResourceRequest {

    /**
     * pageIndex and pageSize page the list and targetType is passed through as given. The callback
     * gets the unwrapped ResourceReviewListEntity, unlike searchAssistReviews, whose callback gets
     * the ApiResponse around the same type.
     */
    void loadAssistLatestReviews(int pageIndex, int pageSize, int targetType, ApiCallback2<ResourceReviewListEntity> callback);

    void loadResourceGroupList(int pageIndex, int pageSize, ApiCallback2<McResourceProjectListGroup> callback);

    void searchResourceList(int type, int pageIndex, String key, int pageSize, ApiCallback2<ResourceSearchRespone> callback);

    void loadRecommendResourcesByTime(int pageIndex, int pageSize, String createDateStart, String createDateEnd, ApiCallback2<MapReflashResourceRespones> callback);

    void loadResourceClassify(int type, ApiCallback2<McResourceClassifyList> callback);

    void searchResources(int type, String key, int pageIndex, ApiCallback2<MapResourceListItemRespone> callback);

    void loadResourceAttrs(int type, String rids, ApiCallback2<McResourceClassifyList> callback);

    void loadResourcesSortedByCondition(int type, String sortKey, String sortValues, String mapField, String mapIds, int pageIndex, ApiCallback2<MapResourceListItemRespone> callback);

    /**
     * The callbacks of this call and of the download, review search, group detail and group info
     * calls receive the ApiResponse envelope, so the caller takes the result out of it and can
     * read the code and message too.
     */
    void loadExpResourceDetail(long id, ApiCallback2<ApiResponse<ExpResourceDetailResult>> callback);

    void loadResourceDownload(long id, boolean isPay, ApiCallback2<ApiResponse<Map<String, String>>> callback);

    void searchAssistReviews(String name, int pageIndex, int pageSize, int targetType, ApiCallback2<ApiResponse<ResourceReviewListEntity>> callback);

    void loadResourceDetail(String ridStr, ApiCallback2<ResourceDetailRespone> callback);

    /**
     * The answer arrives as a plain JSONObject, as it does for canReportResource, so the caller
     * reads the fields itself.
     */
    void reportResource(String resourceId, String msg, String otherMsg, int reason, ApiCallback2<JSONObject> callback);

    void loadAssistHotReviews(int pageIndex, int pageSize, int targetType, ApiCallback2<ResourceReviewListEntity> callback);

    void loadEditorRecommendResources(int pageIndex, int pageSize, ApiCallback2<MapReflashResource> callback);

    void loadResourceClassifyOnly(int type, ApiCallback2<McResourceClassifyList> callback);

    void loadResourceGroupDetail(int projectId, String keyword, int page, ApiCallback2<ApiResponse<McResourceProjectDetailEntity>> callback);

    void canReportResource(String resourceId, ApiCallback2<JSONObject> callback);

    void loadPayResources(int projId, int pageIndex, ApiCallback2<MapReflashResourceRespones> callback);

    /**
     * The keywords come back as one String, and reading it is left to the caller.
     */
    void loadHotSearchKeywords(int type, ApiCallback2<String> callback);

    void loadExpPackageList(int type, int pageIndex, ApiCallback2<MapReflashResourceRespones> callback);

    void loadResourceGroupInfos(int projectId,ApiCallback2<ApiResponse<ResourceGroupResult>> callback);

}
