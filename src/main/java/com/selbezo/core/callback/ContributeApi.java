/*
 * Declares the asynchronous contribute requests. Each method returns void and ends with an
 * ApiCallback2 typed by its result. Several calls take a cookies map and a user id in place of a
 * random key. Several deliver a bare org.json JSONObject, which leaves the parsing to the
 * callback. The upload calls also take an android Handler.
 */
package com.selbezo.core.callback;

import android.os.Handler;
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
import com.selbezo.model.result.ContributeUploadFileResult;
import com.selbezo.model.result.ContributeUploadImagesResult;
import com.selbezo.model.result.UserContributeResult;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;

/**
 * Requests to the server, run off the main thread and answered on it through the callback;
 * com.selbezo.core.remote.ContributeApi makes them.
 */
public interface ContributeApi {

    /**
     * randomKey is an int here and in validateTheme, a long in loadUserContributes, loadRightInfo
     * and loadThemeAuth, and a String in loadJsonState, loadJsonByName and loadThemeDetails.
     */
    void loadEdit(int randomKey, ApiCallback2<ContributeEditResult> callback);

    void validateTheme(int randomKey, String themeKey, String saveKey, String operateKey, ApiCallback2<ContributeThemeValidateResult> callback);

    void loadUserContributes(long randomKey, int i, ApiCallback2<UserContributeResult> callback);

    /**
     * Most parameters are Strings bound by position, so two adjacent Strings in swapped order
     * still compile. simpleTextureIdList is a List<ContributeImageItem> here, but a String in
     * submitContributeTimed and submitContributeWithCookies.
     */
    void submitContribute(long randomKey, int i, String themeKey, String saveKey, int operateKey, String note, String imageList, String userId, String uniqueKey, String date, String name, String description , String shortDesc, String fileList, String style_mode, String catogory, String extraInfo, String extraNote, String extraData, List<ContributeImageItem> simpleTextureIdList, ApiCallback2<ContributeSubmitResult> callback);

    /**
     * The order differs from submitContribute: operateKey comes before themeKey, note follows
     * imageList, and fileList is a long here but a String there.
     */
    void submitContributeTimed(long randomKey, int operateKey, String themeKey, String saveKey, String imageList, String note, String fornum, long fileList, String userId, String uniqueKey, String name, String description, String shortDesc, String style_mode, String catogory, String simpleTextureIdList, String extraInfo, List<ContributeImageItem> contributeImageItemList, ApiCallback2<ContributeSubmitResult> callback);

    void loadRightInfo(long randomKey, ApiCallback2<ContributeRightInfoResult> callback);

    void loadTheme(ApiCallback2<ContributeThemeResult> callback);

    /**
     * Delivers a JSONObject, so the callback reads fields by name with no compile-time check of
     * their presence or type.
     */
    void loadContributeJson(String dKey, int tKey, ApiCallback2<JSONObject> callback);

    void loadReviewDetails(String dKey, ApiCallback2<ContributeReviewDetailsResult> callback);

    void validateThemeByKey(String dKey, String tKey, int validateRandomKey, ApiCallback2<ContributeThemeValidateResult> callback);

    void loadNewDetails(String dKey, String tKey, ApiCallback2<ContributeNewDetailsResult> callback);

    void loadJsonWithParams(String dKey, String tKey, String aKey, int rttKey, ApiCallback2<JSONObject> callback);

    /**
     * With android.os.Handler, anything an implementation posts to this handler runs on that
     * handler's looper thread.
     */
    void uploadFile(String saveSecretKey, Map<String, ?> cookies, String uploadSecretKey, long maxSize, String savePath, String filePath, Handler handler, ApiCallback2<ContributeUploadFileResult> callback);

    void uploadCoverImage(String saveSecretKey, Map<String, ?> cookies, String uploadSecretKey, long maxSize, String uploadPath, String savePath, String coverImagePath, Handler handler, String path, ApiCallback2<ContributeUploadImagesResult> callback);

    /**
     * The four screenshot paths are separate String parameters, not a list, so this call takes
     * exactly four.
     */
    void uploadScreenshots(String saveSecretKey, Map<String, ?> cookies, String uploadSecretKey, long maxSize, String uploadPath, String savePath, String coverImagePath1, String coverImagePath2, String coverImagePath3, String coverImagePath4, Handler handler, ApiCallback2<ContributeUploadImagesResult> callback);

    void submitContributeWithCookies(String key, Map<String, ?> cookies, String date, long suitType, String imageList, String userId, String uniqueKey, String name, String description, String shortDesc, String fileList, String style_mode, String catogory, String simpleTextureIdList, String extraInfo, String extraNote, String extraData, List<ContributeImageItem> contributeImageItemList, ApiCallback2<ContributeSubmitResult> callback);

    /**
     * suiteId is an int here, while submitContributeWithCookies takes suitType as a long.
     */
    void checkAuth(Map<String, ?> cookies, String userId, long randomId, int suiteId, String uniqueKey, ApiCallback2<ContributeCheckAuthResult> callback);

    void loadDetails(Map<String, ?> cookies, String userId, long randomId, String uniqueKey, ApiCallback2<ContributeDetailsResult> callback);

    /**
     * This is the only cookie-based call that adds a fileName and an int tType before the
     * callback.
     */
    void loadJsonWithCookies(Map<String, ?> cookies, String userId, long randomId, String uniqueKey, String fileName, int tType, ApiCallback2<JSONObject> callback);

    void loadNewStateList(int type, ApiCallback2<ContributeNewStateListResult> callback);

    void loadThemeAuth(long randomKey, ApiCallback2<ContributeThemeAuthResult> callback);

    void loadJsonState(String randomKey, ApiCallback2<JSONObject> callback);

    void loadThemeStateList(int type, ApiCallback2<ContributeThemeStateListResult> callback);

    void loadJsonByName(String randomKey, ApiCallback2<JSONObject> callback);

    void loadThemeDetails(String randomKey, ApiCallback2<ContributeThemeDetailsResult> callback);

}
