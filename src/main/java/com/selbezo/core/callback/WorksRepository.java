package com.selbezo.core.callback;

import com.selbezo.model.entity.personalworkspace.PersonalWorksListResult;
import com.selbezo.model.entity.personalworkspace.PersonalWorksResult;
import com.selbezo.netapi.response.ApiResponse;

/**
 * Requests to the server, run off the main thread and answered on it through the callback;
 * com.selbezo.core.remote.WorksApiRepository makes them.
 */
public interface WorksRepository {

    void fetchWorksList(int uid, int currentPage, int valueToShow, ApiCallback2<PersonalWorksListResult> callback);

    void fetchWorksListPaged(long uid, int offset, int pageSize, int size, ApiCallback2<PersonalWorksListResult> callback);

    void fetchWorksDetail(long uid, long workId, ApiCallback2<PersonalWorksResult> callback);

    void fetchWorksSummary(long uid, ApiCallback2<ApiResponse> callback);

    void fetchWorksByKeyword(long uid, String worksId, String addr, int archiveId, ApiCallback2<ApiResponse> callback);

    void fetchWorksCount(long uid, ApiCallback2<ApiResponse> callback);

}
