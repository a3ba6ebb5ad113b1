package com.selbezo.core.callback;

import com.selbezo.model.entity.ArticalSubTypeItems;
import com.selbezo.model.entity.IpInfo;
import com.selbezo.model.entity.VersionItems;
import com.selbezo.netapi.response.ApiResponse;

/**
 * Requests to the server, run off the main thread and answered on it through the callback;
 * com.selbezo.core.remote.VersionService makes them.
 */
public interface VersionRepository {

    void loadVersionList(ApiCallback2<ApiResponse<String>> callback);

    void loadArticleTypes(String appType,ApiCallback2<String> callback);

    void loadVersionByKey(String appType,String versionCode, ApiCallback2<VersionItems> callback);

    void loadArticleSubTypes(ApiCallback2<ApiResponse<String>> callback);

    void loadArticleSubTypesByKey(String appType,ApiCallback2<ArticalSubTypeItems> callback);

    void loadVersionByIdKey(String versionCode,String appTypeId, ApiCallback2<VersionItems> callback);

    void loadIpInfo(String ipKey, ApiCallback2<ApiResponse<IpInfo>> callback);

}
