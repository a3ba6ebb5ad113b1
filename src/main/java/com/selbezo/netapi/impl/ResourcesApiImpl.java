/*
 * Builds relative request paths for a resource catalogue service and fetches them through the
 * shared HttpEngine, turning each JSON reply into a typed model described by a Gson TypeToken.
 * Most methods follow one pattern: capture the target type, assemble the path by String.format or
 * concatenation (URL-encoding search keys), call getJson or postJson (some with caller-supplied
 * headers), and cast the returned object. Errors never propagate. Depending on the method, the
 * caller gets null or an ApiResponse with code 502 and a fixed failure message, so callers must
 * handle both. No state is kept beyond the engine reference, so calls need no particular order.
 */
package com.selbezo.netapi.impl;

import android.util.Log;

import com.google.gson.reflect.TypeToken;
import com.selbezo.model.entity.ExpResourceDetailResult;
import com.selbezo.model.entity.MapReflashResource;
import com.selbezo.model.entity.MapReflashResourceRespones;
import com.selbezo.model.entity.MapResourceListItemRespone;
import com.selbezo.model.entity.McResourceClassifyList;
import com.selbezo.model.entity.McResourceProjectDetailEntity;
import com.selbezo.model.entity.McResourceProjectListGroup;
import com.selbezo.model.entity.ResourceDetailRespone;
import com.selbezo.model.entity.ResourceDetailResult;
import com.selbezo.model.entity.ResourceSearchRespone;
import com.selbezo.model.entity.resource.ResourceGroupResult;
import com.selbezo.model.entity.resource.ResourceReviewListEntity;
import com.selbezo.model.enums.McResourceDeviceTypeEnums;
import com.selbezo.netapi.ResourcesApi;
import com.selbezo.netapi.http.HttpEngine;
import com.selbezo.netapi.response.ApiResponse;
import com.selbezo.util.StringUtil;

import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONObject;

public class ResourcesApiImpl implements ResourcesApi {

    /**
     * Singleton engine taken once per instance; every request in this class goes through it.
     */
    private HttpEngine apiClient = HttpEngine.getInstance();

    @Override
    public MapReflashResource getEditorRecommendResources(int mcType, int page, Map<String, String> headerParams) {
        // The anonymous TypeToken subclass keeps the full target type at runtime so getJson can
        // deserialize into it.
        Type type = new TypeToken<MapReflashResource>() {
        }.getType();
        String method = "/%d/getMcResRecommendByEditorV2-%d-20.html";
        MapReflashResource result = null;
        // Page size is fixed at 20; for example, mcType 3 and page 2 give
        // "/3/getMcResRecommendByEditorV2-2-20.html".
        String url = String.format(method, mcType, page);
        try {
            // Any exception, including a failed cast, is logged and turned into a null result.
            result = (MapReflashResource) apiClient.getJson(url, null, type, headerParams);
        } catch (Exception e) {
            Log.e("ResourcesApiImpl", "getResourceRecommendV2 error: " + e);
            result = null;
        }

        return result;
    }

    @Override
    public MapReflashResourceRespones getPayResources(int type, int page,int pageSize, Map<String, String> headerParams) {
        Type responeType = new TypeToken<MapReflashResourceRespones>() {
        }.getType();
        String method = "/getMcRes4Pay-%d-%d-%d.html";
        MapReflashResourceRespones result = null;
        // Placeholders are filled in the order pageSize, page, type, so pageSize 20, page 1 and
        // type 5 give "/getMcRes4Pay-20-1-5.html".
        String url = String.format(method,pageSize, page, type);
        try {
            result = (MapReflashResourceRespones) apiClient.getJson(url, null, responeType, headerParams);
        } catch (Exception e) {
            Log.e("ResourcesApiImpl", "getMcRes4Pay error: " + e);
            result = null;
        }

        return result;
    }

    @Override
    public MapReflashResourceRespones getRecommendResourcesByTime(int page, int mcType, String beginTime, String length) {
        Type listType = new TypeToken<MapReflashResourceRespones>() {
        }.getType();

        String urlPart;
        // A blank or "0" length leaves an empty segment, which produces a double dash. With mcType
        // 3, beginTime "100" and page 1, this gives "/3/getMcResRecommendByTimeV2-100--1-20.html",
        // while length "7" gives "...-100-7-1-20.html". beginTime is inserted as is.
        if (StringUtil.isBlank(length) || length.equals("0"))
            urlPart = "/" + mcType + "/getMcResRecommendByTimeV2-" + beginTime + "--" + page + "-20.html";
        else
            urlPart = "/" + mcType + "/getMcResRecommendByTimeV2-" + beginTime + "-" + length + "-" + page + "-20.html";
        MapReflashResourceRespones result = null;
        try {
            // No headers are sent here, unlike the editor and pay lists.
            result = (MapReflashResourceRespones) apiClient.getJson(urlPart, null, listType);
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        }
        return result;
    }

    @Override
    public MapResourceListItemRespone searchResources(int mcType, String searchKey, int page) {
        Type listType = new TypeToken<MapResourceListItemRespone>() {
        }.getType();
        String urlPart;
        MapResourceListItemRespone result = null;
        try {
            // Encoding happens inside the try, so a null searchKey or encoding error ends in a
            // null result. URLEncoder turns spaces into '+': mcType 2, page 1 and "a b" give
            // "/search-2---1.html?searchKey=a+b".
            urlPart = "/search-" + mcType + "---" + page + ".html" + "?" + "searchKey=" + URLEncoder.encode(searchKey, "UTF-8");
            result = (MapResourceListItemRespone) apiClient.getJson(urlPart, null, listType);
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        }
        return result;
    }

    @Override
    public MapResourceListItemRespone getResourcesSortedByCondition(int mcType, String sort, String timeRange, String attr1, String attr2, int page) {
        Type listType = new TypeToken<MapResourceListItemRespone>() {
        }.getType();
        String urlPart;

        // Null sort or time range becomes an empty segment, so the dash positions stay fixed and
        // the path never contains "null".
        String sortSegment = sort != null ? sort : "";
        String timeRangeSegment = timeRange != null ? timeRange : "";

        urlPart = "/" + mcType + "/getMcResSortedByConditionV2-" + sortSegment + "-" + timeRangeSegment + "-20-" + page;
        // The attribute suffix is added only when attr1 is non-blank, and attr2 is ignored without
        // attr1. For example, mcType 1, sort "hot", empty time range, page 2, attr1 "a" and attr2
        // "b" give "/1/getMcResSortedByConditionV2-hot--20-2-a_b.html".
        if (!StringUtil.isBlank(attr1))
            if (StringUtil.isBlank(attr2)) {
                urlPart += "-" + attr1;
            } else {
                urlPart += "-" + attr1 + "_" + attr2;
            }

        urlPart += ".html";
        MapResourceListItemRespone result = null;
        try {
            result = (MapResourceListItemRespone) apiClient.getJson(urlPart, null, listType);
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        }
        return result;
    }

    @Override
    public ResourceDetailRespone getResourceDetail(String resourceId) {
        // The reply is deserialized as the ResourceDetailResult wrapper and unwrapped below, so
        // the declared return type differs from the parsed type.
        Type listType = new TypeToken<ResourceDetailResult>() {
        }.getType();

        // The millisecond timestamp gives each call a different URL, so no cache keyed by URL can
        // serve an earlier reply.
        String url = "/resourcesV3/" + resourceId + ".html?t=" + System.currentTimeMillis();
        ResourceDetailRespone result = null;
        try {
            ResourceDetailResult resultContainer = (ResourceDetailResult) apiClient.getJson(url, null, listType);

            // If getJson yields null, this call throws, and the catch turns that into a null
            // result.
            result = resultContainer.getResult();
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        }
        return result;
    }

    @Override
    public ApiResponse<McResourceClassifyList> getResourceClassify(int parentId) {
        ApiResponse<McResourceClassifyList> resultContainer = null;
        Type listType = new TypeToken<ApiResponse<McResourceClassifyList>>() {
        }.getType();
        // The device code always comes from the android enum constant, and only parentId varies.
        String url = "/mctypes/getTypes-" + McResourceDeviceTypeEnums.android.getCode() + "-" + parentId + ".html";
        try {
            resultContainer = (ApiResponse<McResourceClassifyList>) apiClient.getJson(url, null, listType);
        } catch (Exception e) {
            e.printStackTrace();
            // Unlike the list methods above, a failure here returns a non-null ApiResponse with
            // code 502 and a fixed message.
            resultContainer = new ApiResponse<McResourceClassifyList>(502, "连接服务器失败");
        }
        return resultContainer;
    }

    @Override
    public ApiResponse<McResourceProjectListGroup> getResourceGroupList(int type, int page) {
        ApiResponse<McResourceProjectListGroup> resultContainer = null;
        Type listType = new TypeToken<ApiResponse<McResourceProjectListGroup>>() {
        }.getType();
        // For example, type 4 and page 1 give "/resGroup/list-<android code>-4-1.html".
        String url = "/resGroup/list-" + McResourceDeviceTypeEnums.android.getCode() + "-" + type + "-" + page + ".html";
        try {
            resultContainer = (ApiResponse<McResourceProjectListGroup>) apiClient.getJson(url, null, listType);
        } catch (Exception e) {
            e.printStackTrace();
            resultContainer = new ApiResponse<McResourceProjectListGroup>(502, "连接服务器失败");
        }
        return resultContainer;
    }

    @Override
    public ApiResponse<ResourceSearchRespone> searchResourceList(int type, int page, String searchKey,int pageSize) {
        // Arguments go in as type, pageSize, page, key, so type 1, pageSize 20, page 3 and key "x"
        // give "/searches-1---20-3.html?searchKey=x".
        String urlPart = "/searches-%d---%d-%d.html?searchKey=%s";
        Type listType = new TypeToken<ApiResponse<ResourceSearchRespone>>() {
        }.getType();
        ApiResponse<ResourceSearchRespone> result = null;
        try {
            // Encoding inside the try means a null key yields null rather than an exception.
            String url = String.format(urlPart, type,pageSize, page, URLEncoder.encode(searchKey, "UTF-8"));
            result = (ApiResponse<ResourceSearchRespone>) apiClient.getJson(url, null, listType);
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        }
        return result;
    }

    @Override
    public ApiResponse<McResourceClassifyList> getResourceAttrs(int typeId, String classifyId) {
        Type listType = new TypeToken<ApiResponse<McResourceClassifyList>>() {
        }.getType();
        // classifyId is concatenated unencoded between the type id and the suffix.
        String urlPart = "/mcattrs/getAttrsInfo-" + typeId + "-" + classifyId + ".html";

        ApiResponse<McResourceClassifyList> resultContainer = null;
        try {
            resultContainer = (ApiResponse<McResourceClassifyList>) apiClient.getJson(urlPart, null, listType);
        } catch (Exception e) {
            e.printStackTrace();
            resultContainer = new ApiResponse<McResourceClassifyList>(502, "连接服务器失败");
        }

        return resultContainer;
    }

    @Override
    public ApiResponse<ResourceGroupResult> getResourceGroupInfos(int packageId, Map<String, String> headers) {
        String mathodName = "/perw/info/list-%d-20.html";
        Type pageType = new TypeToken<ApiResponse<ResourceGroupResult>>() {
        }.getType();
        ApiResponse<ResourceGroupResult> response = null;
        // Only the package id varies, and the page size stays 20: packageId 7 gives
        // "/perw/info/list-7-20.html".
        String methodPath = String.format(mathodName, packageId);
        try {
            response = (ApiResponse<ResourceGroupResult>) apiClient.getJson(methodPath, null, pageType, headers);
        } catch (Exception e) {
            Log.e("ResourcesApiImpl", "getResourceGroup error: " + e);
            // Failure yields the 502 response rather than null.
            response = new ApiResponse<ResourceGroupResult>(502, "连接服务器失败");
        }

        return response;
    }

    @Override
    public ApiResponse<ExpResourceDetailResult> getExpResourceDetail(long resourcesId) {
        ApiResponse<ExpResourceDetailResult> resultContainer;
        Type type = new TypeToken<ApiResponse<ExpResourceDetailResult>>() {
        }.getType();

        String url = "/getMcExtPkgDetail/%d.html";
        // %d accepts the long id: 42 gives "/getMcExtPkgDetail/42.html". On failure this method
        // returns null, not a 502 response.
        url = String.format(url, resourcesId);
        try {
            resultContainer = (ApiResponse<ExpResourceDetailResult>) apiClient.getJson(url, null, type);
        } catch (Exception e) {
            e.printStackTrace();
            resultContainer = null;

        }
        return resultContainer;
    }

    @Override
    public ApiResponse<Map<String, String>> getResourceDownload(long resourceId, boolean paySource, Map<String, String> headers) {
        String mathodName = "/userDl/download/%s-%d.html";
        Type pageType = new TypeToken<ApiResponse<Map<String, String>>>() {
        }.getType();
        ApiResponse<Map<String, String>> response = null;
        // The flag maps to 1 for a paid source and 0 otherwise. The id is formatted through %s
        // from its string form, so 42 with paySource true gives "/userDl/download/42-1.html".
        int source = 0;
        if (paySource) {
            source = 1;
        } else {
            source = 0;
        }
        String resourceIdStr = String.valueOf(resourceId);
        String methodPath = String.format(mathodName, resourceIdStr, source);
        try {
            response = (ApiResponse<Map<String, String>>) apiClient.getJson(methodPath, null, pageType, headers);
        } catch (Exception e) {
            Log.e("ResourcesApiImpl", "getResourceGroup error: " + e);
            // Failure yields the 502 response, so the caller always gets an object whose code must
            // be checked.
            response = new ApiResponse<Map<String, String>>(502, "连接服务器失败");
        }
        return response;
    }

    @Override
    public ApiResponse<ResourceReviewListEntity> getAssistHotReviews(Map<String, String> headers, int resourcesId, int pageIndex, int pageSize) {
        String methodName = "/contribute/assist/%d/hotList-%d-%d.html";
        Type pageType = new TypeToken<ApiResponse<ResourceReviewListEntity>>() {
        }.getType();

        ApiResponse<ResourceReviewListEntity> response = null;
        // resourcesId 9, pageIndex 1 and pageSize 10 give
        // "/contribute/assist/9/hotList-1-10.html". Failure gives null.
        String methodPath = String.format(methodName, resourcesId, pageIndex, pageSize);
        try {
            response = (ApiResponse<ResourceReviewListEntity>) apiClient.getJson(methodPath, null, pageType, headers);
        } catch (Exception e) {
            e.printStackTrace();
            response = null;
        }

        return response;
    }

    @Override
    public ApiResponse<ResourceReviewListEntity> getAssistLatestReviews(Map<String, String> headers, int resourcesId, int page, int pageSize) {
        String methodName = "/contribute/assist/%d/latestList-%d-%d.html";
        Type pageType = new TypeToken<ApiResponse<ResourceReviewListEntity>>() {
        }.getType();

        ApiResponse<ResourceReviewListEntity> response = null;
        // Same layout as the hot list but with latestList, for example
        // "/contribute/assist/9/latestList-1-10.html". Failure gives null.
        String methodPath = String.format(methodName, resourcesId, page, pageSize);
        try {
            response = (ApiResponse<ResourceReviewListEntity>) apiClient.getJson(methodPath, null, pageType, headers);
        } catch (Exception e) {
            e.printStackTrace();
            response = null;
        }

        return response;
    }

    @Override
    public ApiResponse<ResourceReviewListEntity> searchAssistReviews(Map<String, String> headers, String key, int resourcesId, int pageIndex, int pageSize) {
        String mathodName = "/contribute/assist/search-%d-%d-%d.html?searchKey=%s";
        Type pageType = new TypeToken<ApiResponse<ResourceReviewListEntity>>() {
        }.getType();

        ApiResponse<ResourceReviewListEntity> response = null;
        try {
            // The key is encoded by StringUtil.urlEncode before formatting, inside the try, so any
            // error there also ends in a null response.
            String methodPath = String.format(mathodName, resourcesId, pageIndex, pageSize, StringUtil.urlEncode(key));
            response = (ApiResponse<ResourceReviewListEntity>) apiClient.getJson(methodPath, null, pageType, headers);
        } catch (Exception e) {
            e.printStackTrace();
            response = null;
        }

        return response;
    }

    @Override
    public ApiResponse<JSONObject> canReportResource(Map<String, String> headers, String resourcesId) {
        // The id travels in the query string of a POST, and the body argument is null. resourcesId
        // is concatenated unencoded.
        String mathodName = "/resources/canInform?resourcesId=" + resourcesId;
        Type pageType = new TypeToken<ApiResponse<JSONObject>>() {
        }.getType();
        ApiResponse<JSONObject> response = null;
        try {
            // This uses postJson rather than getJson and deserializes the reply into a JSONObject
            // result.
            response = (ApiResponse<JSONObject>) apiClient.postJson(mathodName, null, pageType, headers);
        } catch (Exception e) {
            Log.e("ResourcesApiImpl", "canResourceReport error: " + e);
            response = new ApiResponse<JSONObject>(502, "连接服务器失败");
        }
        return response;
    }

    @Override
    public ApiResponse<JSONObject> reportResource(Map<String, String> headers, String resourcesId, String imagePath, String reason, int type) {
        // All four values are concatenated into the query string in this order, with the reason
        // URL-encoded.
        Type pageType = new TypeToken<ApiResponse<JSONObject>>() {
        }.getType();
        ApiResponse<JSONObject> response = null;
        try {
            String mathodName = "/resources/inform?resourcesId=" + resourcesId + "&imagePath=" + imagePath + "&informContent=" + StringUtil.urlEncode(reason) + "&informType=" + type;
            response = (ApiResponse<JSONObject>) apiClient.postJson(mathodName, null, pageType, headers);
        } catch (Exception e) {
            Log.e("ResourcesApiImpl", "resourceReport error: " + e);
            // Any failure, including one from encoding the reason, yields the 502 response.
            response = new ApiResponse<JSONObject>(502, "连接服务器失败");
        }
        return response;
    }

    @Override
    public MapReflashResourceRespones getExpPackageList(int page, int type, int pageSize, Map<String, String> headerParams) {
        Type responeType = new TypeToken<MapReflashResourceRespones>() {
        }.getType();
        String method = "/getMcExtPkgList-%d-%d-%d.html";
        MapReflashResourceRespones result = null;
        // The order here is pageSize, type, page, which differs from the parameter order: pageSize
        // 20, type 2 and page 1 give "/getMcExtPkgList-20-2-1.html".
        String url = String.format(method, pageSize, type, page);
        try {
            result = (MapReflashResourceRespones) apiClient.getJson(url, null, responeType, headerParams);
        } catch (Exception e) {
            Log.e("ResourcesApiImpl", "getMcExtPkgList error: " + e);
            result = null;
        }

        return result;
    }

    @Override
    public ApiResponse<McResourceClassifyList> getResourceClassifyOnly(int parentId) {
        ApiResponse<McResourceClassifyList> resultContainer = null;
        Type listType = new TypeToken<ApiResponse<McResourceClassifyList>>() {
        }.getType();
        // Identical to getResourceClassify apart from the getTypesOnly path, including the 502
        // response on failure.
        String url = "/mctypes/getTypesOnly-" + McResourceDeviceTypeEnums.android.getCode() + "-" + parentId + ".html";
        try {
            resultContainer = (ApiResponse<McResourceClassifyList>) apiClient.getJson(url, null, listType);
        } catch (Exception e) {
            e.printStackTrace();
            resultContainer = new ApiResponse<McResourceClassifyList>(502, "连接服务器失败");
        }
        return resultContainer;
    }

    @Override
    public ApiResponse<McResourceProjectDetailEntity> getResourceGroupDetail(int page, String projectId,int pageSize) {
        ApiResponse<McResourceProjectDetailEntity> resultContainer = null;
        Type listType = new TypeToken<ApiResponse<McResourceProjectDetailEntity>>() {
        }.getType();
        try {
            // A literal 20 follows pageSize: page 2, projectId "p" and pageSize 10 give
            // "/resGroup/p/list-2-10-20.html". projectId is not encoded.
            String urlPart = "/resGroup/" + projectId + "/list-" + page + "-"  + pageSize+"-20.html";
            resultContainer = (ApiResponse<McResourceProjectDetailEntity>) apiClient.getJson(urlPart, null, listType);
        } catch (Exception e) {
            e.printStackTrace();
            resultContainer = null;
        }

        return resultContainer;
    }

    @Override
    public ApiResponse<String> getHotSearchKeywords(int type) {
        ApiResponse<String> resultContainer = null;
        Type listType = new TypeToken<ApiResponse<String>>() {
        }.getType();
        try {
            String urlPart = "/hot_search_keyword/list/" + type + "/list_cache.html";
            // The body is read as raw text, not parsed as JSON. It is wrapped in a success-coded
            // ApiResponse whose result is the whole text.
            String result = apiClient.getText(urlPart, null);
            resultContainer = new ApiResponse<String>(ApiResponse.sucessCode, null);
            resultContainer.setResult(result);
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure from getText yields the 502 response instead of a success wrapper.
            resultContainer = new ApiResponse<String>(502, "连接服务器失败");
        }

        return resultContainer;
    }
}
