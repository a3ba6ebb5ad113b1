/*
 * Declares the contribution calls as an interface: listing, validating, submitting, reviewing and
 * reporting contributions and themes, with transport left to implementations. Most calls take a
 * cookies map, and some add a selbezoToken and a minecraftWapMoudleId; listNewContributeStates and
 * listContributeThemeStates take a params map and a page number instead. Bodies arrive wrapped in
 * ApiResponse, typed by a result class except for five calls that carry an untyped JSONObject.
 */
package com.selbezo.netapi;

import com.selbezo.model.entity.ContributeImageItem;
import com.selbezo.model.entity.ContributeReviewDetailsResult;
import com.selbezo.model.entity.ContributeThemeAuthResult;
import com.selbezo.model.entity.ContributeThemeResult;
import com.selbezo.model.entity.ContributeThemeValidateResult;
import com.selbezo.model.entity.personalworkspace.ContributeEditResult;
import com.selbezo.model.entity.personalworkspace.ContributeNewDetailsResult;
import com.selbezo.model.entity.personalworkspace.ContributeNewStateListResult;
import com.selbezo.model.entity.personalworkspace.ContributeRightInfoResult;
import com.selbezo.model.result.ContributeCheckAuthResult;
import com.selbezo.model.result.ContributeDetailsResult;
import com.selbezo.model.result.ContributeSubmitResult;
import com.selbezo.model.result.ContributeThemeDetailsResult;
import com.selbezo.model.result.ContributeThemeStateListResult;
import com.selbezo.model.result.UserContributeResult;
import com.selbezo.netapi.response.ApiResponse;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;

public interface ApiService {

    /**
     * The only call here with neither cookies nor params; it takes the user id and page directly.
     */
    ApiResponse<UserContributeResult> getUserContributeResourceList(long userId, int currentPage);

    /**
     * Takes twenty-one positional parameters, many of them Strings in a row, so a swapped argument
     * still compiles; keep the order in step with the implementation.
     */
    ApiResponse<ContributeSubmitResult> submitNewContribute(long minecraftWapMoudleId, int pictureType, String picturePath, String shortDescription, int isContribute, String mdNetMcVersion, Map<String, String> cookies, String selbezoToken, String curSelVersion, String curSelVersionName, String relAttrMd5, String relAttrBaseTypeId, String relAttrTypeId, String relAttr0Id, String relAttr1Id, String name, String newContent, String pictures, String fileName, String filePath, List<ContributeImageItem> fumbleUrlList);

    /**
     * Takes relAttrId as a long, unlike submitContribute, which takes it as a String, and adds
     * objectSize and address.
     */
    ApiResponse<ContributeSubmitResult> saveContributeTheme(long minecraftWapMoudleId, int pictureType, String mdNetMcVersion, Map<String, String> cookies, String selbezoToken, String curSelVersion, String curSelVersionName, String relAttrMd5, long relAttrId, String relAttrBaseTypeId, String relAttrTypeId, String relAttr0Id, String relAttr1Id, String fileName, String shortDescription, String pictures, String objectSize, String address, List<ContributeImageItem> fumbleUrlList);

    /**
     * Accepts cookies as Map<String, ?>, so values need not be Strings, as do checkContributeAuth,
     * getContributeDetails and checkContributeFileName.
     */
    ApiResponse<ContributeSubmitResult> submitContribute(String mdNetMcVersion, Map<String, ?> cookies, String selbezoToken, long minecraftWapMoudleId, String curSelVersion, String curSelVersionName, String relAttrMd5, String relAttrId, String relAttrBaseTypeId, String relAttrTypeId, String relAttr0Id, String relAttr1Id, String newContent, String name, String pictures, String shortDescription, String fileName, List<ContributeImageItem> fumbleUrlList);

    ApiResponse<ContributeThemeResult> listContributeThemes(Map<String, String> cookies);

    /**
     * relAttrBaseTypeId is an int here but a String in the submit calls.
     */
    ApiResponse<ContributeEditResult> loadNewContributeEdit(Map<String, String> cookies, int relAttrBaseTypeId);

    ApiResponse<ContributeThemeValidateResult> validateNewContribute(Map<String, String> cookies, int relAttrBaseTypeId, String csPwd, String name, String md5);

    ApiResponse<ContributeRightInfoResult> getNewContributeRightInfo(Map<String, String> cookies, long userId);

    ApiResponse<ContributeReviewDetailsResult> getContributeReviewDetails(Map<String, String> cookies, String id);

    /**
     * examineResult is an int code with no values defined in this interface.
     */
    ApiResponse<JSONObject> submitContributeReview(Map<String, String> cookies, String resourcesId, int examineResult);

    /**
     * Its ContributeCheckAuthResult body carries the ModVersionDataItem and MapTypeDataItem lists.
     */
    ApiResponse<ContributeCheckAuthResult> checkContributeAuth(Map<String, ?> cookies, String selbezoToken, long minecraftWapMoudleId, int relAttrBaseTypeId, String curSelVersionName);

    ApiResponse<ContributeDetailsResult> getContributeDetails(Map<String, ?> cookies, String selbezoToken, long minecraftWapMoudleId, String id);

    ApiResponse<JSONObject> checkContributeFileName(Map<String, ?> cookies, String selbezoToken, long minecraftWapMoudleId, String name, String md5, int relAttrBaseTypeId);

    /**
     * Takes two String ids, resourcesId and id, in that order.
     */
    ApiResponse<ContributeNewDetailsResult> getNewContributeDetails(Map<String, String> cookies, String resourcesId, String id);

    ApiResponse<ContributeThemeValidateResult> validateContributeTheme(Map<String, String> cookies, String csPwd, String md5, int relAttrBaseTypeId);

    ApiResponse<JSONObject> reportContributeReviewV2(Map<String, String> cookies, String resourcesId, String imagePath, String informContent, int informType);

    /**
     * Takes a params map in place of cookies and pages by currentPage, while
     * listContributeThemeStates names its page argument pageNo.
     */
    ApiResponse<ContributeNewStateListResult> listNewContributeStates(Map<String, String> params, int currentPage);

    /**
     * The only theme call keyed by a long id; getContributeThemeDetails takes its id as a String.
     */
    ApiResponse<ContributeThemeAuthResult> getContributeThemeAuth(Map<String, String> cookies, long id);

    ApiResponse<JSONObject> canReportContributeReview(Map<String, String> cookies, String resourcesId);

    ApiResponse<ContributeThemeStateListResult> listContributeThemeStates(Map<String, String> params, int pageNo);

    ApiResponse<JSONObject> repealContribute(Map<String, String> cookies, String resId);

    ApiResponse<ContributeThemeDetailsResult> getContributeThemeDetails(Map<String, String> cookies, String id);

}
