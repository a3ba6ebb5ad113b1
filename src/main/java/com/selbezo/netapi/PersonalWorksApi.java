/*
 * Declares the calls for listing, viewing, deleting and reporting works and for downloadMedal,
 * each taking a header map first.
 */
package com.selbezo.netapi;

import com.selbezo.model.entity.personalworkspace.PersonalWorksListResult;
import com.selbezo.model.entity.personalworkspace.PersonalWorksResult;
import com.selbezo.netapi.response.ApiResponse;
import java.util.Map;

public interface PersonalWorksApi {

    /**
     * getMyWorksList and getUserWorksList share the x, pageIndex, pageSize order; the second puts
     * a userId in front.
     */
    ApiResponse<PersonalWorksListResult> getMyWorksList(Map<String, String> headers, int x, int pageIndex, int pageSize);

    /**
     * deleteWorks, reportWorks and downloadMedal return untyped ApiResponse.
     */
    ApiResponse deleteWorks(Map<String, String> headers, long resourcesId);

    ApiResponse<PersonalWorksListResult> getUserWorksList(Map<String, String> headers, long userId, int x, int pageIndex, int pageSize);

    ApiResponse<PersonalWorksResult> getWorksDetail(Map<String, String> headers, long resourcesId, long workId);

    ApiResponse reportWorks(Map<String, String> headers, long resourcesId, String imagePath, String informContent, int informType);

    ApiResponse downloadMedal(Map<String, String> headers, long resourcesId);

}
