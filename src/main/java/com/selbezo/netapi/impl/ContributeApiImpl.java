/*
 * Implements the contribution-related calls of ApiService as wrappers over one HttpEngine. Each
 * method builds a request path, sometimes passing it through HttpEngine.buildUrl first. It then
 * packs its arguments into a parameter map, a query string, or alternating key/value varargs, and
 * sends them with getJson, postJson, postTyped or postTypedDefault. The reply is deserialized into
 * ApiResponse of the method's own result type, whose full generic type is captured with a Gson
 * TypeToken. The class keeps no state of its own beyond the engine reference. Any exception thrown
 * inside a method's try block is logged under the tag ContributeApiImpl and returned as an
 * ApiResponse with code 502 and a connection-failure message instead of being rethrown.
 */
package com.selbezo.netapi.impl;

import com.google.gson.reflect.TypeToken;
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
import com.selbezo.netapi.ApiService;
import com.selbezo.netapi.http.HttpEngine;
import com.selbezo.netapi.response.ApiResponse;

import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/** 投稿 API 实现 */
public class ContributeApiImpl implements ApiService {
    /**
     * Engine obtained from HttpEngine.getInstance() once, when this object is constructed, and
     * used by every request method below; the static HttpEngine.buildUrl is called separately
     * where a method needs it.
     */
    private final HttpEngine apiClient = HttpEngine.getInstance();

    /**
     * Fetches one page of a user's contributed resources; both the page number and the user id
     * travel in the URL rather than in a parameter map.
     */
    @Override
    public ApiResponse<UserContributeResult> getUserContributeResourceList(long userId, int currentPage) {
        // The anonymous TypeToken subclass keeps the generic argument of ApiResponse, which
        // erasure would otherwise drop, so the reply can be deserialized into the concrete result
        // type; every method repeats this pattern with its own type.
        Type type = new TypeToken<ApiResponse<UserContributeResult>>() {
        }.getType();
        try {
            // No parameter map is needed because everything is already in the URL; null is passed
            // through as-is.
            Map<String, String> params = null;
            // For example currentPage 3 and userId 42 give
            // "/contribute/user/getMcResourceList-20-3.html?userId=42"; the literal 20 sits before
            // the page number here.
            String url = "/contribute/user/getMcResourceList-20-" + currentPage + ".html?userId=" + userId;
            return apiClient.getJson(url, params, type);
        } catch (Exception e) {
            // The logged text includes the exception's toString, so the exception type and message
            // appear in the log.
            android.util.Log.e("ContributeApiImpl", "getUserContributeResourceList error: " + e);
            // Callers get a failed ApiResponse instead of an exception, so they must check the
            // response code rather than catch errors.
            return new ApiResponse<>(502, "连接服务器失败");
        }
    }

    /**
     * Submits a new contribution to "/perw/submit" as a posted parameter map with the given
     * cookies; the response carries a ContributeSubmitResult.
     */
    @Override
    public ApiResponse<ContributeSubmitResult> submitNewContribute(long minecraftWapMoudleId, int pictureType, String picturePath,
            String shortDescription, int isContribute, String mdNetMcVersion, Map<String, String> cookies,
            String selbezoToken, String curSelVersion, String curSelVersionName, String relAttrMd5,
            String relAttrBaseTypeId, String relAttrTypeId, String relAttr0Id, String relAttr1Id,
            String name, String newContent, String pictures,
            String fileName, String filePath, List<ContributeImageItem> fumbleUrlList) {
        Type type = new TypeToken<ApiResponse<ContributeSubmitResult>>() {
        }.getType();
        // The map is filled before the try block, so only exceptions raised by postJson itself are
        // turned into the 502 response. Any exception thrown while reading the image list escapes
        // to the caller.
        Map<String, String> params = new HashMap<String, String>();
        String url = "/perw/submit";
        // The "sign" key takes its value from picturePath, and the other keys below map from
        // arguments whose names differ; keep this mapping when editing the argument list.
        params.put("sign", picturePath);
        params.put("isContribute", String.valueOf(isContribute));
        params.put("levelNetworkVersion", mdNetMcVersion);
        params.put("selbezoToken", selbezoToken);
        params.put("typeId", relAttrBaseTypeId);
        params.put("baseTypeId", relAttrTypeId);
        params.put("title", name);
        params.put("description", newContent);
        params.put("briefDesc", shortDescription);
        params.put("coverImage", pictures);
        params.put("objectSize", fileName);
        params.put("address", filePath);
        // imageType is always sent as the string "2" by this method, and the same constant is sent
        // by saveContributeTheme and submitContribute.
        params.put("imageType", "2");
        params.put("md5", relAttrMd5);
        params.put("versionInfo", curSelVersionName);
        params.put("gameVersionInfo", curSelVersion);
        params.put("relAttributeIds[0]", relAttr0Id);
        params.put("relAttributeIds[1]", relAttr1Id);
        // Optional relationship ids fill the next free slots after [0] and [1], so the indices
        // stay contiguous. pictureType 3 with module id 17 gives [2]="3" and [3]="17". pictureType
        // 0 with module id 17 gives [2]="17". When both are 0 or negative, only [0] and [1] are
        // sent.
        if (pictureType > 0) {
            params.put("relAttributeIds[2]", String.valueOf(pictureType));
        }
        if (minecraftWapMoudleId > 0) {
            if (pictureType > 0) {
                params.put("relAttributeIds[3]", String.valueOf(minecraftWapMoudleId));
            } else {
                params.put("relAttributeIds[2]", String.valueOf(minecraftWapMoudleId));
            }
        }
        // Each image adds three keys per index. Two images produce images[0].bigImageUrl,
        // images[0].width, images[0].height and the same three keys for images[1]. A null or empty
        // list adds nothing, and title and createTime are not sent here.
        if (fumbleUrlList != null && fumbleUrlList.size() > 0) {
            for (int i = 0; i < fumbleUrlList.size(); i++) {
                params.put(String.format("images[%d].bigImageUrl", i), fumbleUrlList.get(i).getBigImageUrl());
                params.put(String.format("images[%d].width", i), String.valueOf(fumbleUrlList.get(i).getImageWidth()));
                params.put(String.format("images[%d].height", i), String.valueOf(fumbleUrlList.get(i).getImageHeight()));
            }
        }
        // The cookies map is handed to postJson alongside the form parameters.
        try {
            return apiClient.postJson(url, params, type, cookies);
        } catch (Exception e) {
            android.util.Log.e("ContributeApiImpl", "newContributeSubmit error: " + e);
            return new ApiResponse<>(502, "连接服务器失败");
        }
    }

    /**
     * Saves a contribution into a theme by posting to "/collect/save"; the form fields largely
     * mirror submitNewContribute but add themeId and richer per-image data.
     */
    @Override
    public ApiResponse<ContributeSubmitResult> saveContributeTheme(long minecraftWapMoudleId, int pictureType,
            String mdNetMcVersion, Map<String, String> cookies, String selbezoToken, String curSelVersion,
            String curSelVersionName, String relAttrMd5, long relAttrId, String relAttrBaseTypeId, String relAttrTypeId,
            String relAttr0Id, String relAttr1Id, String fileName, String shortDescription, String pictures,
            String objectSize, String address, List<ContributeImageItem> fumbleUrlList) {
        Type type = new TypeToken<ApiResponse<ContributeSubmitResult>>() {
        }.getType();
        Map<String, String> params = new HashMap<String, String>();
        String url = "/collect/save";
        params.put("levelNetworkVersion", mdNetMcVersion);
        params.put("selbezoToken", selbezoToken);
        // relAttrId is the numeric theme id, converted to its decimal string form.
        params.put("themeId", String.valueOf(relAttrId));
        params.put("typeId", relAttrBaseTypeId);
        params.put("baseTypeId", relAttrTypeId);
        params.put("title", fileName);
        params.put("description", shortDescription);
        params.put("coverImage", pictures);
        params.put("objectSize", objectSize);
        params.put("address", address);
        params.put("imageType", "2");
        params.put("md5", relAttrMd5);
        params.put("versionInfo", curSelVersionName);
        params.put("gameVersionInfo", curSelVersion);
        params.put("relAttributeIds[0]", relAttr0Id);
        params.put("relAttributeIds[1]", relAttr1Id);
        // Unlike submitNewContribute, each image here also sends title and createTime, so one
        // image contributes five keys. Because a HashMap has no insertion order, filling images
        // before the relationship ids changes nothing.
        if (fumbleUrlList != null && fumbleUrlList.size() > 0) {
            for (int i = 0; i < fumbleUrlList.size(); i++) {
                params.put(String.format("images[%d].title", i), fumbleUrlList.get(i).getImageTitle());
                params.put(String.format("images[%d].bigImageUrl", i), fumbleUrlList.get(i).getBigImageUrl());
                params.put(String.format("images[%d].width", i), String.valueOf(fumbleUrlList.get(i).getImageWidth()));
                params.put(String.format("images[%d].height", i), String.valueOf(fumbleUrlList.get(i).getImageHeight()));
                params.put(String.format("images[%d].createTime", i), fumbleUrlList.get(i).getImageCreateTime());
            }
        }
        // Same slot rule as submitNewContribute: pictureType takes relAttributeIds[2] when
        // positive, and the module id takes [3] in that case or [2] otherwise.
        if (pictureType > 0) {
            params.put("relAttributeIds[2]", String.valueOf(pictureType));
        }
        if (minecraftWapMoudleId > 0) {
            if (pictureType > 0) {
                params.put("relAttributeIds[3]", String.valueOf(minecraftWapMoudleId));
            } else {
                params.put("relAttributeIds[2]", String.valueOf(minecraftWapMoudleId));
            }
        }
        try {
            return apiClient.postJson(url, params, type, cookies);
        } catch (Exception e) {
            android.util.Log.e("ContributeApiImpl", "contributeThemeSave error: " + e);
            return new ApiResponse<>(502, "连接服务器失败");
        }
    }

    /**
     * Posts a contribution to "/contribute/map/submitV2" through postTyped, which receives
     * cookies, token and module id followed by alternating key and value strings. Four branches
     * choose whether to include an "id" key and whether to include image fields.
     */
    @Override
    public ApiResponse<ContributeSubmitResult> submitContribute(String mdNetMcVersion,
            Map<String, ?> cookies, String selbezoToken, long minecraftWapMoudleId,
            String curSelVersion, String curSelVersionName, String relAttrMd5, String relAttrId,
            String relAttrBaseTypeId, String relAttrTypeId, String relAttr0Id, String relAttr1Id,
            String newContent, String name, String pictures, String shortDescription,
            String fileName, List<ContributeImageItem> fumbleUrlList) {
        // buildUrl runs before the try block, so an exception it throws is not converted into a
        // 502 response.
        String url = HttpEngine.buildUrl("/contribute/map/submitV2");
        Type type = new TypeToken<ApiResponse<ContributeSubmitResult>>() {
        }.getType();
        try {
            // A null image list means no image keys at all, while any non-null list takes the
            // branch that reads exactly four images.
            if (fumbleUrlList == null) {
                // A relAttrId that is null, empty or only whitespace omits the "id" pair. For
                // example "  " trims to "" and sends no id, while "15" sends id=15.
                if (relAttrId == null || relAttrId.trim().equals("")) {
                    return apiClient.postTyped(cookies, selbezoToken, minecraftWapMoudleId, url, type, "levelNetworkVersion", mdNetMcVersion,
                            "typeId", relAttrBaseTypeId, "baseTypeId", relAttrTypeId,
                            "title", newContent, "description", name, "coverImage", pictures,
                            "objectSize", shortDescription, "address", fileName,
                            "imageType", "2", "md5", relAttrMd5,
                            "versionInfo", curSelVersionName, "gameVersionInfo", curSelVersion,
                            "relAttributeIds[0]", relAttr0Id, "relAttributeIds[1]", relAttr1Id);
                } else {
                    return apiClient.postTyped(cookies, selbezoToken, minecraftWapMoudleId, url, type, "levelNetworkVersion", mdNetMcVersion,
                            "id", relAttrId, "typeId", relAttrBaseTypeId, "baseTypeId", relAttrTypeId,
                            "title", newContent, "description", name, "coverImage", pictures,
                            "objectSize", shortDescription, "address", fileName,
                            "imageType", "2", "md5", relAttrMd5,
                            "versionInfo", curSelVersionName, "gameVersionInfo", curSelVersion,
                            "relAttributeIds[0]", relAttr0Id, "relAttributeIds[1]", relAttr1Id);
                }
            } else {
                // This branch reads items 0 through 3 unconditionally, so the list must hold at
                // least four entries. With fewer, including an empty list, get throws
                // IndexOutOfBoundsException, which the catch below turns into a 502 response.
                // Entries past index 3 are never sent.
                if (relAttrId == null || relAttrId.trim().equals("")) {
                    String imageTitle0 = fumbleUrlList.get(0).getImageTitle();
                    String bigImageUrl0 = fumbleUrlList.get(0).getBigImageUrl();
                    // Width and height are concatenated with "" because every varargs value must
                    // be a String; a width of 640 becomes "640".
                    String imageWidth0 = "" + fumbleUrlList.get(0).getImageWidth();
                    String imageHeight0 = "" + fumbleUrlList.get(0).getImageHeight();
                    String imageCreateTime0 = fumbleUrlList.get(0).getImageCreateTime();
                    String imageTitle1 = fumbleUrlList.get(1).getImageTitle();
                    String bigImageUrl1 = fumbleUrlList.get(1).getBigImageUrl();
                    String imageWidth1 = "" + fumbleUrlList.get(1).getImageWidth();
                    String imageHeight1 = "" + fumbleUrlList.get(1).getImageHeight();
                    String imageCreateTime1 = fumbleUrlList.get(1).getImageCreateTime();
                    String imageTitle2 = fumbleUrlList.get(2).getImageTitle();
                    String bigImageUrl2 = fumbleUrlList.get(2).getBigImageUrl();
                    String imageWidth2 = "" + fumbleUrlList.get(2).getImageWidth();
                    String imageHeight2 = "" + fumbleUrlList.get(2).getImageHeight();
                    String imageCreateTime2 = fumbleUrlList.get(2).getImageCreateTime();
                    String imageTitle3 = fumbleUrlList.get(3).getImageTitle();
                    String bigImageUrl3 = fumbleUrlList.get(3).getBigImageUrl();
                    String imageWidth3 = "" + fumbleUrlList.get(3).getImageWidth();
                    String imageHeight3 = "" + fumbleUrlList.get(3).getImageHeight();
                    String imageCreateTime3 = fumbleUrlList.get(3).getImageCreateTime();
                    // Each value must follow its key in the varargs; dropping or reordering one
                    // argument shifts every later pair.
                    return apiClient.postTyped(cookies, selbezoToken, minecraftWapMoudleId, url, type, "levelNetworkVersion", mdNetMcVersion,
                            "typeId", relAttrBaseTypeId, "baseTypeId", relAttrTypeId,
                            "title", newContent, "description", name, "coverImage", pictures,
                            "objectSize", shortDescription, "address", fileName,
                            "imageType", "2",
                            "images[0].title", imageTitle0, "images[0].bigImageUrl", bigImageUrl0,
                            "images[0].width", imageWidth0, "images[0].height", imageHeight0,
                            "images[0].createTime", imageCreateTime0,
                            "images[1].title", imageTitle1, "images[1].bigImageUrl", bigImageUrl1,
                            "images[1].width", imageWidth1, "images[1].height", imageHeight1,
                            "images[1].createTime", imageCreateTime1,
                            "images[2].title", imageTitle2, "images[2].bigImageUrl", bigImageUrl2,
                            "images[2].width", imageWidth2, "images[2].height", imageHeight2,
                            "images[2].createTime", imageCreateTime2,
                            "images[3].title", imageTitle3, "images[3].bigImageUrl", bigImageUrl3,
                            "images[3].width", imageWidth3, "images[3].height", imageHeight3,
                            "images[3].createTime", imageCreateTime3,
                            "md5", relAttrMd5, "versionInfo", curSelVersionName,
                            "gameVersionInfo", curSelVersion,
                            "relAttributeIds[0]", relAttr0Id, "relAttributeIds[1]", relAttr1Id);
                } else {
                    // Same extraction as the blank-id branch. The resulting request differs only
                    // by the leading "id" pair, which asks the server to act on an existing
                    // record.
                    String imageTitle0 = fumbleUrlList.get(0).getImageTitle();
                    String bigImageUrl0 = fumbleUrlList.get(0).getBigImageUrl();
                    String imageWidth0 = "" + fumbleUrlList.get(0).getImageWidth();
                    String imageHeight0 = "" + fumbleUrlList.get(0).getImageHeight();
                    String imageCreateTime0 = fumbleUrlList.get(0).getImageCreateTime();
                    String imageTitle1 = fumbleUrlList.get(1).getImageTitle();
                    String bigImageUrl1 = fumbleUrlList.get(1).getBigImageUrl();
                    String imageWidth1 = "" + fumbleUrlList.get(1).getImageWidth();
                    String imageHeight1 = "" + fumbleUrlList.get(1).getImageHeight();
                    String imageCreateTime1 = fumbleUrlList.get(1).getImageCreateTime();
                    String imageTitle2 = fumbleUrlList.get(2).getImageTitle();
                    String bigImageUrl2 = fumbleUrlList.get(2).getBigImageUrl();
                    String imageWidth2 = "" + fumbleUrlList.get(2).getImageWidth();
                    String imageHeight2 = "" + fumbleUrlList.get(2).getImageHeight();
                    String imageCreateTime2 = fumbleUrlList.get(2).getImageCreateTime();
                    String imageTitle3 = fumbleUrlList.get(3).getImageTitle();
                    String bigImageUrl3 = fumbleUrlList.get(3).getBigImageUrl();
                    String imageWidth3 = "" + fumbleUrlList.get(3).getImageWidth();
                    String imageHeight3 = "" + fumbleUrlList.get(3).getImageHeight();
                    String imageCreateTime3 = fumbleUrlList.get(3).getImageCreateTime();
                    // The "id" pair is inserted right after levelNetworkVersion; the remaining
                    // pairs match the blank-id branch one for one.
                    return apiClient.postTyped(cookies, selbezoToken, minecraftWapMoudleId, url, type, "levelNetworkVersion", mdNetMcVersion,
                            "id", relAttrId, "typeId", relAttrBaseTypeId, "baseTypeId", relAttrTypeId,
                            "title", newContent, "description", name, "coverImage", pictures,
                            "objectSize", shortDescription, "address", fileName,
                            "imageType", "2",
                            "images[0].title", imageTitle0, "images[0].bigImageUrl", bigImageUrl0,
                            "images[0].width", imageWidth0, "images[0].height", imageHeight0,
                            "images[0].createTime", imageCreateTime0,
                            "images[1].title", imageTitle1, "images[1].bigImageUrl", bigImageUrl1,
                            "images[1].width", imageWidth1, "images[1].height", imageHeight1,
                            "images[1].createTime", imageCreateTime1,
                            "images[2].title", imageTitle2, "images[2].bigImageUrl", bigImageUrl2,
                            "images[2].width", imageWidth2, "images[2].height", imageHeight2,
                            "images[2].createTime", imageCreateTime2,
                            "images[3].title", imageTitle3, "images[3].bigImageUrl", bigImageUrl3,
                            "images[3].width", imageWidth3, "images[3].height", imageHeight3,
                            "images[3].createTime", imageCreateTime3,
                            "md5", relAttrMd5, "versionInfo", curSelVersionName,
                            "gameVersionInfo", curSelVersion,
                            "relAttributeIds[0]", relAttr0Id, "relAttributeIds[1]", relAttr1Id);
                }
            }
        } catch (Exception e) {
            // The log label differs from the method name, so search the log for
            // "contributeSubmit".
            android.util.Log.e("ContributeApiImpl", "contributeSubmit error: " + e);
            return new ApiResponse<>(502, "连接服务器失败");
        }
    }

    /**
     * Loads the list of contribution themes with a GET that sends cookies but no query parameters.
     */
    @Override
    public ApiResponse<ContributeThemeResult> listContributeThemes(Map<String, String> cookies) {
        Type type = new TypeToken<ApiResponse<ContributeThemeResult>>() {
        }.getType();
        try {
            Map<String, String> params = null;
            // A relative path handed straight to getJson, unlike the methods that call
            // HttpEngine.buildUrl first.
            String url = "/collect/list_cache.html";
            return apiClient.getJson(url, params, type, cookies);
        } catch (Exception e) {
            android.util.Log.e("ContributeApiImpl", "contributeThemeList error: " + e);
            return new ApiResponse<>(502, "连接服务器失败");
        }
    }

    /**
     * Loads the data for the edit form of a new contribution, keyed only by the base type id sent
     * as a query parameter.
     */
    @Override
    public ApiResponse<ContributeEditResult> loadNewContributeEdit(Map<String, String> cookies, int relAttrBaseTypeId) {
        Type type = new TypeToken<ApiResponse<ContributeEditResult>>() {
        }.getType();
        Map<String, String> params = new HashMap<String, String>();
        params.put("baseTypeId", String.valueOf(relAttrBaseTypeId));
        String url = "/perw/toEdit";
        try {
            return apiClient.getJson(url, params, type, cookies);
        } catch (Exception e) {
            android.util.Log.e("ContributeApiImpl", "newContributeEdit error: " + e);
            return new ApiResponse<>(502, "连接服务器失败");
        }
    }

    /**
     * Asks "/perw/validate" whether a new contribution passes validation, sending base type,
     * resource id, name and md5 as GET parameters.
     */
    @Override
    public ApiResponse<ContributeThemeValidateResult> validateNewContribute(Map<String, String> cookies,
            int relAttrBaseTypeId, String csPwd, String name, String md5) {
        Type type = new TypeToken<ApiResponse<ContributeThemeValidateResult>>() {
        }.getType();
        Map<String, String> params = new HashMap<String, String>();
        String url = "/perw/validate";
        params.put("baseTypeId", String.valueOf(relAttrBaseTypeId));
        // The resourcesId parameter is filled from the csPwd argument.
        params.put("resourcesId", csPwd);
        params.put("name", name);
        params.put("md5", md5);
        try {
            return apiClient.getJson(url, params, type, cookies);
        } catch (Exception e) {
            android.util.Log.e("ContributeApiImpl", "newContributeCheckValidate error: " + e);
            return new ApiResponse<>(502, "连接服务器失败");
        }
    }

    /**
     * Reads the rights information for the given user, passing the user id as a string parameter
     * with the session cookies.
     */
    @Override
    public ApiResponse<ContributeRightInfoResult> getNewContributeRightInfo(Map<String, String> cookies, long userId) {
        Type type = new TypeToken<ApiResponse<ContributeRightInfoResult>>() {
        }.getType();
        Map<String, String> params = new HashMap<String, String>();
        String url = "/perw/rightInfo";
        params.put("userId", String.valueOf(userId));
        try {
            return apiClient.getJson(url, params, type, cookies);
        } catch (Exception e) {
            android.util.Log.e("ContributeApiImpl", "newContributeRightInfo error: " + e);
            return new ApiResponse<>(502, "连接服务器失败");
        }
    }

    /**
     * Fetches a resource's details for review; the id is placed inside the path rather than sent
     * as a parameter.
     */
    @Override
    public ApiResponse<ContributeReviewDetailsResult> getContributeReviewDetails(Map<String, String> cookies, String id) {
        Type type = new TypeToken<ApiResponse<ContributeReviewDetailsResult>>() {
        }.getType();
        try {
            Map<String, String> params = null;
            // For example id "88" gives "/contribute/assist/resourcesDetail-88.html"; the id is
            // inserted without encoding, so a null id becomes the text "null".
            String url = "/contribute/assist/resourcesDetail-" + id + ".html";
            return apiClient.getJson(url, params, type, cookies);
        } catch (Exception e) {
            android.util.Log.e("ContributeApiImpl", "getContributeReviewDetails error: " + e);
            return new ApiResponse<>(502, "连接服务器失败");
        }
    }

    /**
     * Posts a review verdict for a resource and returns the raw JSONObject payload.
     */
    @Override
    public ApiResponse<JSONObject> submitContributeReview(Map<String, String> cookies, String resourcesId, int examineResult) {
        Type type = new TypeToken<ApiResponse<JSONObject>>() {
        }.getType();
        try {
            Map<String, String> params = null;
            // Both values ride in the query string and the post has no form fields; resourcesId
            // "5" with examineResult 1 gives "?resourceId=5&verifyStatus=1".
            String url = "/contribute/assist/verify?resourceId=" + resourcesId + "&verifyStatus=" + examineResult;
            return apiClient.postJson(url, params, type, cookies);
        } catch (Exception e) {
            android.util.Log.e("ContributeApiImpl", "contributeReviewSubmit error: " + e);
            return new ApiResponse<>(502, "连接服务器失败");
        }
    }

    /**
     * Asks "/contribute/map/access" whether the caller may contribute for the given base type and
     * version, through the token-carrying postTyped path.
     */
    @Override
    public ApiResponse<ContributeCheckAuthResult> checkContributeAuth(Map<String, ?> cookies,
            String selbezoToken, long minecraftWapMoudleId, int relAttrBaseTypeId, String curSelVersionName) {
        Type type = new TypeToken<ApiResponse<ContributeCheckAuthResult>>() {
        }.getType();
        try {
            String url = HttpEngine.buildUrl("/contribute/map/access");
            // Two key/value pairs follow the fixed arguments; the int base type is converted to a
            // string because every varargs value is a String.
            return apiClient.postTyped(cookies, selbezoToken, minecraftWapMoudleId, url, type,
                    "baseTypeId", String.valueOf(relAttrBaseTypeId), "versionInfo", curSelVersionName);
        } catch (Exception e) {
            android.util.Log.e("ContributeApiImpl", "contributeCheckAuth error: " + e);
            return new ApiResponse<>(502, "连接服务器失败");
        }
    }

    /**
     * Loads a contribution's details from a path that embeds the id, using the variant of
     * postTyped that takes no extra pairs.
     */
    @Override
    public ApiResponse<ContributeDetailsResult> getContributeDetails(Map<String, ?> cookies,
            String selbezoToken, long minecraftWapMoudleId, String id) {
        Type type = new TypeToken<ApiResponse<ContributeDetailsResult>>() {
        }.getType();
        // The URL is built outside the try block, so only the request itself is covered by the 502
        // fallback.
        String url = HttpEngine.buildUrl("/contribute/getResourceV3/" + id + ".html");
        try {
            // postTypedDefault takes the same leading arguments as postTyped but no key/value
            // pairs.
            return apiClient.postTypedDefault(cookies, selbezoToken, minecraftWapMoudleId, url, type);
        } catch (Exception e) {
            android.util.Log.e("ContributeApiImpl", "contributeDetails error: " + e);
            return new ApiResponse<>(502, "连接服务器失败");
        }
    }

    /**
     * Checks a contribution file name and its md5 against the server for the given base type; the
     * answer comes back as a raw JSONObject.
     */
    @Override
    public ApiResponse<JSONObject> checkContributeFileName(Map<String, ?> cookies,
            String selbezoToken, long minecraftWapMoudleId, String name, String md5, int relAttrBaseTypeId) {
        Type type = new TypeToken<ApiResponse<JSONObject>>() {
        }.getType();
        try {
            String url = HttpEngine.buildUrl("/contribute/map/chkResFileName");
            // Three pairs are sent in order name, md5 and baseTypeId, the last converted from int.
            return apiClient.postTyped(cookies, selbezoToken, minecraftWapMoudleId, url, type,
                    "name", name, "md5", md5, "baseTypeId", String.valueOf(relAttrBaseTypeId));
        } catch (Exception e) {
            android.util.Log.e("ContributeApiImpl", "contributeCheckFileName error: " + e);
            return new ApiResponse<>(502, "连接服务器失败");
        }
    }

    /**
     * Loads the progress details of a new contribution identified by both a resource id and a
     * record id.
     */
    @Override
    public ApiResponse<ContributeNewDetailsResult> getNewContributeDetails(Map<String, String> cookies,
            String resourcesId, String id) {
        Type type = new TypeToken<ApiResponse<ContributeNewDetailsResult>>() {
        }.getType();
        // resourcesId "7" and id "9" give "/perw/progress/detail-7-9.html"; both values are
        // inserted into the path unencoded.
        String url = "/perw/progress/detail-" + resourcesId + "-" + id + ".html";
        try {
            return apiClient.getJson(url, null, type, cookies);
        } catch (Exception e) {
            android.util.Log.e("ContributeApiImpl", "newContributeDetails error: " + e);
            return new ApiResponse<>(502, "连接服务器失败");
        }
    }

    /**
     * Validates a theme contribution through "/collect/validate" using base type, name and md5 as
     * GET parameters.
     */
    @Override
    public ApiResponse<ContributeThemeValidateResult> validateContributeTheme(Map<String, String> cookies,
            String csPwd, String md5, int relAttrBaseTypeId) {
        Type type = new TypeToken<ApiResponse<ContributeThemeValidateResult>>() {
        }.getType();
        Map<String, String> params = new HashMap<String, String>();
        String url = "/collect/validate";
        params.put("baseTypeId", String.valueOf(relAttrBaseTypeId));
        // The "name" parameter is filled from the csPwd argument.
        params.put("name", csPwd);
        params.put("md5", md5);
        try {
            return apiClient.getJson(url, params, type, cookies);
        } catch (Exception e) {
            android.util.Log.e("ContributeApiImpl", "contributeThemeValidate error: " + e);
            return new ApiResponse<>(502, "连接服务器失败");
        }
    }

    /**
     * Files a report about a reviewed resource, carrying an image path, free text and a report
     * type.
     */
    @Override
    public ApiResponse<JSONObject> reportContributeReviewV2(Map<String, String> cookies, String resourcesId,
            String imagePath, String informContent, int informType) {
        Type type = new TypeToken<ApiResponse<JSONObject>>() {
        }.getType();
        try {
            Map<String, String> params = null;
            // All four values are joined into the query string, with informContent URL-encoded as
            // UTF-8. The post carries no form fields.
            String url = "/contribute/assist/informV2?resourcesId=" + resourcesId + "&imagePath=" + imagePath
                    + "&informContent=" + URLEncoder.encode(informContent, "UTF-8") + "&informType=" + informType;
            // For example informContent "a b&c" is sent as "a+b%26c", so a '&' in the text cannot
            // split the query. resourcesId and imagePath are appended exactly as given.
            return apiClient.postJson(url, params, type, cookies);
        } catch (Exception e) {
            android.util.Log.e("ContributeApiImpl", "contributeReviewReportV2 error: " + e);
            return new ApiResponse<>(502, "连接服务器失败");
        }
    }

    /**
     * Lists the progress states of new contributions one page at a time.
     */
    @Override
    public ApiResponse<ContributeNewStateListResult> listNewContributeStates(Map<String, String> params, int currentPage) {
        Type type = new TypeToken<ApiResponse<ContributeNewStateListResult>>() {
        }.getType();
        // Here the page number comes before the literal 20, unlike the "-20-page" order in the
        // user resource and theme progress lists; currentPage 2 gives "list-2-20.html".
        String url = "/perw/progress/list-" + currentPage + "-20.html";
        try {
            // The map named params is passed in the fourth argument position, the one the other
            // getJson calls use for cookies; the query parameters are null.
            return apiClient.getJson(url, null, type, params);
        } catch (Exception e) {
            android.util.Log.e("ContributeApiImpl", "newContributeStateList error: " + e);
            return new ApiResponse<>(502, "连接服务器失败");
        }
    }

    /**
     * Checks access to a contribution theme, identified by its numeric id.
     */
    @Override
    public ApiResponse<ContributeThemeAuthResult> getContributeThemeAuth(Map<String, String> cookies, long id) {
        Type type = new TypeToken<ApiResponse<ContributeThemeAuthResult>>() {
        }.getType();
        Map<String, String> params = new HashMap<String, String>();
        String url = "/collect/access";
        // The long id is sent as the themeId query parameter in its decimal string form.
        params.put("themeId", String.valueOf(id));
        try {
            return apiClient.getJson(url, params, type, cookies);
        } catch (Exception e) {
            android.util.Log.e("ContributeApiImpl", "contributeThemeAuth error: " + e);
            return new ApiResponse<>(502, "连接服务器失败");
        }
    }

    /**
     * Asks whether the given resource may be reported, as a post with the resource id in the query
     * string and no form fields.
     */
    @Override
    public ApiResponse<JSONObject> canReportContributeReview(Map<String, String> cookies, String resourcesId) {
        Type type = new TypeToken<ApiResponse<JSONObject>>() {
        }.getType();
        try {
            Map<String, String> params = null;
            // resourcesId is appended unencoded, so characters such as '&' in it would change the
            // query.
            String url = "/contribute/assist/canInform?resourcesId=" + resourcesId;
            return apiClient.postJson(url, params, type, cookies);
        } catch (Exception e) {
            android.util.Log.e("ContributeApiImpl", "canContributeReviewReport error: " + e);
            return new ApiResponse<>(502, "连接服务器失败");
        }
    }

    /**
     * Lists the progress of theme contributions one page at a time, sending the given map as
     * cookies and no query parameters.
     */
    @Override
    public ApiResponse<ContributeThemeStateListResult> listContributeThemeStates(Map<String, String> params, int pageNo) {
        Type type = new TypeToken<ApiResponse<ContributeThemeStateListResult>>() {
        }.getType();
        // pageNo 4 gives "/collect/user/getProgressList-20-4.html", with the literal 20 before the
        // page number.
        String url = "/collect/user/getProgressList-20-" + pageNo + ".html";
        try {
            return apiClient.getJson(url, null, type, params);
        } catch (Exception e) {
            android.util.Log.e("ContributeApiImpl", "contributeThemeStateList error: " + e);
            return new ApiResponse<>(502, "连接服务器失败");
        }
    }

    /**
     * Withdraws a contribution by posting its resource id in the query string, returning the raw
     * JSONObject reply.
     */
    @Override
    public ApiResponse<JSONObject> repealContribute(Map<String, String> cookies, String resId) {
        Type type = new TypeToken<ApiResponse<JSONObject>>() {
        }.getType();
        try {
            Map<String, String> params = null;
            // resId is concatenated as-is, so a null value is sent as the text "null" rather than
            // being rejected here.
            String url = "/contribute/resources/repeal?resId=" + resId;
            return apiClient.postJson(url, params, type, cookies);
        } catch (Exception e) {
            android.util.Log.e("ContributeApiImpl", "contributeRepeal error: " + e);
            return new ApiResponse<>(502, "连接服务器失败");
        }
    }

    /**
     * Loads a theme contribution's details by embedding the id in the path and sending the session
     * cookies with the GET.
     */
    @Override
    public ApiResponse<ContributeThemeDetailsResult> getContributeThemeDetails(Map<String, String> cookies, String id) {
        Type type = new TypeToken<ApiResponse<ContributeThemeDetailsResult>>() {
        }.getType();
        try {
            Map<String, String> params = null;
            // For example id "12" gives "/collect/getCollectResource/12.html"; the relative path
            // goes straight to getJson without buildUrl.
            String url = "/collect/getCollectResource/" + id + ".html";
            return apiClient.getJson(url, params, type, cookies);
        } catch (Exception e) {
            android.util.Log.e("ContributeApiImpl", "contributeThemeDetails error: " + e);
            return new ApiResponse<>(502, "连接服务器失败");
        }
    }
}
