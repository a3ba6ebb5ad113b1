/*
 * Sends the app's contribution requests (editing, validating, submitting, reviewing, listing and
 * uploading) without blocking the caller. Most public methods start a one-shot task whose worker
 * step calls the service and whose main-thread step chooses between onSuccess and onFailure from
 * the response. Cookies come from one of three places: seventeen methods read the private
 * preferences file through getCookies at request time; four methods and the three uploads take a
 * map from the caller; loadUserContributes sends none. Instances share the class-wide executor but
 * each holds its own service object and Context, and cancelling through the callback skips or
 * drops the work.
 */
package com.selbezo.core.remote;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;

import com.selbezo.base.Engine;
import com.selbezo.core.callback.ApiCallback2;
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
import com.selbezo.netapi.ApiService;
import com.selbezo.netapi.impl.ContributeApiImpl;
import com.selbezo.netapi.response.ApiResponse;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;

/**
 * Asynchronous wrapper over ContributeApiImpl. Each method runs one ApiService call in an
 * AsyncTask on the shared Engine executor and reports through ApiCallback2 on the main thread.
 * Every method checks a cancelled callback before the request and again before delivery. A null
 * response produces no callback at all, whether the task was cancelled early or the service
 * returned null.
 */
public class ContributeApi implements com.selbezo.core.callback.ContributeApi {
    /**
     * Static, so all instances and all tasks here share the one executor taken from Engine when
     * the class is loaded.
     */
    private static ExecutorService executor = Engine.getInstance().getExecutor();
    /**
     * Created per instance. Every call here except the three upload methods goes through it.
     */
    private ApiService apiService;
    /**
     * Read only by getCookies to open the preferences file; whatever Context the constructor
     * receives stays in this field for the life of the instance.
     */
    private Context context;
    /**
     * Name of the SharedPreferences file whose entries are sent as cookies.
     */
    private final String cookieKey = "user_cookie";

    /**
     * Each instance gets a fresh ContributeApiImpl but shares the class-wide executor, so two
     * instances run their tasks on the same threads through different service objects.
     */
    public ContributeApi(Context context) {
        this.context = context;
        this.apiService = new ContributeApiImpl();
    }

    /**
     * Returns every entry of the cookie preferences file, opened in private mode. It is called on
     * the worker thread at request time, so a cookie saved just before a call is still sent. The
     * cast is unchecked, so stored values are assumed to be strings.
     */
    public Map<String, String> getCookies() {
        // The file is opened on each call rather than held in a field, so the cookies read are the
        // ones stored at the moment the worker thread reaches this line.
        SharedPreferences spCookie = this.context.getSharedPreferences(this.cookieKey, Context.MODE_PRIVATE);
        // Because generics are erased, this cast never fails here; a non-String value in the file
        // would only raise ClassCastException where something reads it as a String.
        // SharedPreferences forbids changing the map getAll returns, so any edit to these cookies
        // has to be made on a copy.
        return spCookie == null ? null : (Map<String, String>) spCookie.getAll();
    }

    /**
     * Loads edit data for randomKey. It does not check isSuccess: onSuccess receives
     * result.getResult() whatever the status, possibly null, and onFailure is never called.
     */
    @Override
    public void loadEdit(final int randomKey, final ApiCallback2<ContributeEditResult> callback) {
        // A new anonymous task is built on every call because an AsyncTask instance can be
        // executed only once; with Void input and Void progress, everything it needs is captured
        // from the method's final parameters.
        new AsyncTask<Void, Void, ApiResponse<ContributeEditResult>>() {
            // Runs on an executor thread, so the preferences read inside getCookies and the
            // blocking service call both stay off the main thread.
            @Override
            protected ApiResponse<ContributeEditResult> doInBackground(Void... devs) {

                // Skips the network call if the caller has already cancelled. Returning null here
                // also means onPostExecute delivers nothing.
                if (callback != null && callback.isCancelled()) {
                    return null;
                }

                // If the callback is cancelled only after this call has started, the request still
                // completes and its response is thrown away by the check in onPostExecute.
                return apiService.loadNewContributeEdit(getCookies(), randomKey);
            }

            // Receives exactly what doInBackground returned, null included, so the cancellation
            // and null checks are repeated here rather than carried over from the worker.
            @Override
            protected void onPostExecute(ApiResponse<ContributeEditResult> result) {

                // Checked again on the main thread because the caller may cancel while the request
                // is in flight. A cancelled callback gets neither success nor failure.
                if (callback != null && callback.isCancelled()) {
                    return;
                }

                // A null response ends with no callback, so a caller cannot count on always
                // hearing back.
                if (callback != null && result != null) {
                    // Whatever getResult holds, null included, is what onSuccess receives, so the
                    // callback has to cope with a null argument.
                    ContributeEditResult contributeEditResult = result.getResult();
                    // An exception thrown by onSuccess is not caught here and surfaces on the main
                    // thread.
                    callback.onSuccess(contributeEditResult);
                }

            }
        }.executeOnExecutor(executor);
    }

    /**
     * Validates a theme for randomKey. A non-success response goes to onFailure with the server's
     * code and message.
     */
    @Override
    public void validateTheme(final int randomKey, final String themeKey, final String saveKey, final String operateKey, final ApiCallback2<ContributeThemeValidateResult> callback) {
        new AsyncTask<Void, Void, ApiResponse<ContributeThemeValidateResult>>() {
            @Override
            protected ApiResponse<ContributeThemeValidateResult> doInBackground(Void... devs) {

                if (callback != null && callback.isCancelled()) {
                    return null;
                }

                // Cookies go first, then randomKey and the three String keys in this method's own
                // order. operateKey is a String in this call but an int in submitContribute, so
                // the two cannot share a value without conversion.
                return apiService.validateNewContribute(getCookies(), randomKey, themeKey, saveKey, operateKey);
            }

            @Override
            protected void onPostExecute(ApiResponse<ContributeThemeValidateResult> result) {
                // With a null callback neither check stops the task, so the request is still sent;
                // its response is then discarded because every branch below needs a callback.
                if (callback != null && callback.isCancelled()) {
                    return;
                }

                if (callback != null && result != null) {
                    // Example: a response with isSuccess false, code 2 and message "bad key" ends
                    // in onFailure(2, "bad key"), and onSuccess is not called for that request.
                    if (result.isSuccess()) {
                        ContributeThemeValidateResult contributeThemeValidateResult = result.getResult();
                        callback.onSuccess(contributeThemeValidateResult);
                    } else callback.onFailure(result.getCode(), result.getMsg());
                }
            }
        }.executeOnExecutor(executor);
    }

    /**
     * The only call here that sends no cookies; randomKey and i are forwarded as given.
     */
    @Override
    public void loadUserContributes(final long randomKey, final int i, final ApiCallback2<UserContributeResult> callback) {
        new AsyncTask<Void, Void, ApiResponse<UserContributeResult>>() {
            @Override
            protected ApiResponse<UserContributeResult> doInBackground(Void... devs) {

                if (callback != null && callback.isCancelled()) {
                    return null;
                }

                // randomKey (a long) and i (an int) reach getUserContributeResourceList unchanged;
                // no cookies from the preferences file or from the caller go with this request.
                return apiService.getUserContributeResourceList(randomKey, i);
            }

            @Override
            protected void onPostExecute(ApiResponse<UserContributeResult> result) {
                if (callback != null && callback.isCancelled()) {
                    return;
                }

                if (callback != null && result != null) {
                    // Same dispatch as validateTheme: for a non-null response to a live callback,
                    // exactly one of onSuccess or onFailure is called.
                    if (result.isSuccess()) {
                        UserContributeResult contributeThemeValidateResult = result.getResult();
                        callback.onSuccess(contributeThemeValidateResult);
                    } else callback.onFailure(result.getCode(), result.getMsg());
                }
            }
        }.executeOnExecutor(executor);
    }

    /**
     * Submits a contribution. The stored cookie map is passed seventh, after note, to follow
     * submitNewContribute's parameter order. Most parameters are Strings, so a swapped pair would
     * still compile.
     */
    @Override
    public void submitContribute(final long randomKey, final int i, final String themeKey, final String saveKey, final int operateKey, final String note,
                                 final String imageList, final String userId, final String uniqueKey, final String date, final String name, final String description
            , final String shortDesc, final String fileList, final String style_mode, final String catogory, final String extraInfo, final String extraNote,
                                 final String extraData, final List<ContributeImageItem> simpleTextureIdList, final ApiCallback2<ContributeSubmitResult> callback) {
        new AsyncTask<Void, Void, ApiResponse<ContributeSubmitResult>>() {
            @Override
            protected ApiResponse<ContributeSubmitResult> doInBackground(Void... devs) {

                if (callback != null && callback.isCancelled()) {
                    return null;
                }

                // date is forwarded between uniqueKey and name, and simpleTextureIdList here is
                // the List of ContributeImageItem, unlike the String of the same name in
                // submitContributeTimed.
                return apiService.submitNewContribute(randomKey, i, themeKey, saveKey, operateKey, note, getCookies(), imageList, userId, uniqueKey, date, name, description, shortDesc, fileList, style_mode, catogory, extraInfo, extraNote, extraData, simpleTextureIdList);
            }

            @Override
            protected void onPostExecute(ApiResponse<ContributeSubmitResult> result) {
                // For a submission this means the server may already have received the data while
                // a cancelled callback hears nothing, since the request went out before this check
                // ran.
                if (callback != null && callback.isCancelled()) {
                    return;
                }

                if (callback != null && result != null) {
                    if (result.isSuccess()) {
                        ContributeSubmitResult contributeThemeValidateResult = result.getResult();
                        callback.onSuccess(contributeThemeValidateResult);
                    } else callback.onFailure(result.getCode(), result.getMsg());
                }
            }
        }.executeOnExecutor(executor);
    }

    /**
     * Saves a contribution through saveContributeTheme. Here cookies go fourth, after themeKey,
     * and fileList is a long rather than the String used by submitContribute. Argument order must
     * follow saveContributeTheme exactly.
     */
    @Override
    public void submitContributeTimed(final long randomKey, final int operateKey, final String themeKey, final String saveKey, final String imageList, final String note, final String fornum,
                                      final long fileList, final String userId, final String uniqueKey, final String name, final String description, final String shortDesc,
                                      final String style_mode, final String catogory, final String simpleTextureIdList, final String extraInfo, List<ContributeImageItem> contributeImageItemList,
                                      final ApiCallback2<ContributeSubmitResult> callback) {
        // contributeImageItemList is not declared final, but the task captures it, so reassigning
        // it anywhere in this method would stop the code compiling.
        new AsyncTask<Void, Void, ApiResponse<ContributeSubmitResult>>() {
            @Override
            protected ApiResponse<ContributeSubmitResult> doInBackground(Void... devs) {

                if (callback != null && callback.isCancelled()) {
                    return null;
                }

                // Compared with submitContribute there is no date, extraNote or extraData; fornum
                // follows note, simpleTextureIdList is a String placed before extraInfo, and the
                // List comes last as contributeImageItemList.
                return apiService.saveContributeTheme(randomKey, operateKey, themeKey
                        , getCookies(), saveKey, imageList, note, fornum, fileList, userId, uniqueKey, name, description, shortDesc, style_mode, catogory,
                        simpleTextureIdList, extraInfo, contributeImageItemList);
            }

            @Override
            protected void onPostExecute(ApiResponse<ContributeSubmitResult> result) {
                if (callback != null && callback.isCancelled()) {
                    return;
                }

                if (callback != null && result != null) {
                    if (result.isSuccess()) {
                        ContributeSubmitResult contributeThemeValidateResult = result.getResult();
                        callback.onSuccess(contributeThemeValidateResult);
                    } else callback.onFailure(result.getCode(), result.getMsg());
                }
            }
        }.executeOnExecutor(executor);
    }

    /**
     * Delivers like loadEdit: onSuccess gets result.getResult() even for a non-success response,
     * and onFailure is never called.
     */
    @Override
    public void loadRightInfo(final long randomKey, final ApiCallback2<ContributeRightInfoResult> callback) {
        new AsyncTask<Void, Void, ApiResponse<ContributeRightInfoResult>>() {
            @Override
            protected ApiResponse<ContributeRightInfoResult> doInBackground(Void... devs) {

                if (callback != null && callback.isCancelled()) {
                    return null;
                }

                // Cookies lead and randomKey follows; randomKey is a long here, while loadEdit
                // passes an int key.
                return apiService.getNewContributeRightInfo(getCookies(), randomKey);
            }

            @Override
            protected void onPostExecute(ApiResponse<ContributeRightInfoResult> result) {
                if (callback != null && callback.isCancelled()) {
                    return;
                }

                if (callback != null && result != null) {
                    ContributeRightInfoResult contributeRightInfoResult = result.getResult();
                    callback.onSuccess(contributeRightInfoResult);
                }
            }
        }.executeOnExecutor(executor);
    }

    /**
     * Lists contribution themes using only the stored cookies.
     */
    @Override
    public void loadTheme(final ApiCallback2<ContributeThemeResult> callback) {
        new AsyncTask<Void, Void, ApiResponse<ContributeThemeResult>>() {
            @Override
            protected ApiResponse<ContributeThemeResult> doInBackground(Void... devs) {

                if (callback != null && callback.isCancelled()) {
                    return null;
                }

                return apiService.listContributeThemes(getCookies());
            }

            @Override
            protected void onPostExecute(ApiResponse<ContributeThemeResult> result) {
                if (callback != null && callback.isCancelled()) {
                    return;
                }

                // Example: a cancelled callback gets nothing even for a successful response; a
                // live one gets the ContributeThemeResult held by the response, or onFailure with
                // its code and message.
                if (callback != null && result != null) {
                    if (result.isSuccess()) {
                        ContributeThemeResult contributeThemeValidateResult = result.getResult();
                        callback.onSuccess(contributeThemeValidateResult);
                    } else callback.onFailure(result.getCode(), result.getMsg());
                }
            }
        }.executeOnExecutor(executor);
    }

    /**
     * The service call is submitContributeReview. The callback receives its raw JSONObject, and
     * parsing is left to the caller.
     */
    @Override
    public void loadContributeJson(final String dKey, final int tKey, final ApiCallback2<JSONObject> callback) {
        new AsyncTask<Void, Void, ApiResponse<JSONObject>>() {
            @Override
            protected ApiResponse<JSONObject> doInBackground(Void... devs) {

                if (callback != null && callback.isCancelled()) {
                    return null;
                }

                // tKey is an int here, whereas loadJsonWithParams and validateThemeByKey take tKey
                // as a String.
                return apiService.submitContributeReview(getCookies(), dKey, tKey);
            }

            @Override
            protected void onPostExecute(ApiResponse<JSONObject> result) {
                if (callback != null && callback.isCancelled()) {
                    return;
                }

                if (callback != null && result != null) {
                    if (result.isSuccess()) {
                        JSONObject jsonObject = result.getResult();
                        callback.onSuccess(jsonObject);
                    } else callback.onFailure(result.getCode(), result.getMsg());
                }
            }
        }.executeOnExecutor(executor);
    }

    /**
     * Fetches review details for dKey. Failures carry the server's code and message.
     */
    @Override
    public void loadReviewDetails(final String dKey, final ApiCallback2<ContributeReviewDetailsResult> callback) {
        new AsyncTask<Void, Void, ApiResponse<ContributeReviewDetailsResult>>() {
            @Override
            protected ApiResponse<ContributeReviewDetailsResult> doInBackground(Void... devs) {

                if (callback != null && callback.isCancelled()) {
                    return null;
                }

                // Only the stored cookies and dKey are sent; the response type is
                // ContributeReviewDetailsResult rather than the raw JSON returned by the other
                // review calls.
                return apiService.getContributeReviewDetails(getCookies(), dKey);
            }

            @Override
            protected void onPostExecute(ApiResponse<ContributeReviewDetailsResult> result) {
                if (callback != null && callback.isCancelled()) {
                    return;
                }

                // A failure carries the response's own code and message, so the callback sees
                // whatever the service put there.
                if (callback != null && result != null) {
                    if (result.isSuccess()) {
                        ContributeReviewDetailsResult contributeReviewDetailsResult = result.getResult();
                        callback.onSuccess(contributeReviewDetailsResult);
                    } else callback.onFailure(result.getCode(), result.getMsg());
                }
            }
        }.executeOnExecutor(executor);
    }

    /**
     * Uses validateContributeTheme, a different service call from validateTheme above, though both
     * deliver ContributeThemeValidateResult.
     */
    @Override
    public void validateThemeByKey(final String dKey, final String tKey, final int validateRandomKey, final ApiCallback2<ContributeThemeValidateResult> callback) {
        new AsyncTask<Void, Void, ApiResponse<ContributeThemeValidateResult>>() {
            @Override
            protected ApiResponse<ContributeThemeValidateResult> doInBackground(Void... devs) {

                if (callback != null && callback.isCancelled()) {
                    return null;
                }

                // Argument order is cookies, dKey, tKey, then the int validateRandomKey;
                // validateTheme instead sends randomKey first, followed by three String keys.
                return apiService.validateContributeTheme(getCookies(), dKey, tKey, validateRandomKey);
            }

            @Override
            protected void onPostExecute(ApiResponse<ContributeThemeValidateResult> result) {
                if (callback != null && callback.isCancelled()) {
                    return;
                }

                if (callback != null && result != null) {
                    if (result.isSuccess()) {
                        ContributeThemeValidateResult resultData = result.getResult();
                        callback.onSuccess(resultData);
                    } else callback.onFailure(result.getCode(), result.getMsg());
                }
            }
        }.executeOnExecutor(executor);
    }

    /**
     * Fetches new-style contribution details for dKey and tKey using the stored cookies.
     */
    @Override
    public void loadNewDetails(final String dKey, final String tKey, final ApiCallback2<ContributeNewDetailsResult> callback) {
        new AsyncTask<Void, Void, ApiResponse<ContributeNewDetailsResult>>() {
            @Override
            protected ApiResponse<ContributeNewDetailsResult> doInBackground(Void... devs) {

                if (callback != null && callback.isCancelled()) {
                    return null;
                }

                // dKey and tKey are both Strings, so passing them in swapped order would compile
                // and send each value in the other's place.
                return apiService.getNewContributeDetails(getCookies(), dKey, tKey);
            }

            @Override
            protected void onPostExecute(ApiResponse<ContributeNewDetailsResult> result) {
                if (callback != null && callback.isCancelled()) {
                    return;
                }

                if (callback != null && result != null) {
                    if (result.isSuccess()) {
                        ContributeNewDetailsResult resultData = result.getResult();
                        callback.onSuccess(resultData);
                    } else callback.onFailure(result.getCode(), result.getMsg());
                }
            }
        }.executeOnExecutor(executor);
    }

    /**
     * The service call is reportContributeReviewV2. The callback receives its raw JSONObject.
     */
    @Override
    public void loadJsonWithParams(final String dKey, final String tKey, final String aKey, final int rttKey, final ApiCallback2<JSONObject> callback) {
        new AsyncTask<Void, Void, ApiResponse<JSONObject>>() {
            @Override
            protected ApiResponse<JSONObject> doInBackground(Void... devs) {

                if (callback != null && callback.isCancelled()) {
                    return null;
                }

                // Four keys follow the cookies: dKey, tKey and aKey as Strings, then rttKey as an
                // int. The three Strings share a type, so only their position tells them apart.
                return apiService.reportContributeReviewV2(getCookies(), dKey, tKey, aKey, rttKey);
            }

            @Override
            protected void onPostExecute(ApiResponse<JSONObject> result) {
                if (callback != null && callback.isCancelled()) {
                    return;
                }

                if (callback != null && result != null) {
                    if (result.isSuccess()) {
                        JSONObject jsonObject = result.getResult();
                        callback.onSuccess(jsonObject);
                    } else callback.onFailure(result.getCode(), result.getMsg());
                }
            }
        }.executeOnExecutor(executor);
    }

    /**
     * The upload methods bypass apiService and run their own multipart task, so a null response
     * here is reported through onFailure. Arguments map by position: saveSecretKey becomes the
     * base URL, savePath the saveDir field and uploadSecretKey the accessToken field.
     */
    @Override
    public void uploadFile(final String saveSecretKey, final Map<String, ?> cookies, final String uploadSecretKey, final long maxSize,
                           final String savePath, final String filePath, final Handler handler, final ApiCallback2<ContributeUploadFileResult> callback) {
        // The task is built on the calling thread and queued on the shared executor; this method
        // makes no cancellation check of its own before queuing it, and the handler and callback
        // are handed over unchanged.
        new UploadFileTask(saveSecretKey, savePath, uploadSecretKey, filePath, cookies, handler, callback).executeOnExecutor(executor);
    }

    /**
     * Arguments map by position into UploadCoverTask. saveSecretKey is the base URL and path is
     * the endpoint appended to it. uploadPath becomes the type field, savePath the waterType field
     * and uploadSecretKey the accessToken field.
     */
    @Override
    public void uploadCoverImage(final String saveSecretKey, final Map<String, ?> cookies, final String uploadSecretKey, final long maxSize,
                                 final String uploadPath, final String savePath, final String coverImagePath, final Handler handler,
                                 final String path, final ApiCallback2<ContributeUploadImagesResult> callback) {
        // The constructor's argument order differs from this method's parameter order, so a change
        // to either must keep the positions described above in step.
        new UploadCoverTask(saveSecretKey, path, uploadPath, savePath, uploadSecretKey, coverImagePath, cookies, handler, callback).executeOnExecutor(executor);
    }

    /**
     * Same positional mapping as uploadCoverImage, except the endpoint is fixed inside
     * UploadScreenshotsTask. All four image paths are sent.
     */
    @Override
    public void uploadScreenshots(final String saveSecretKey, final Map<String, ?> cookies, final String uploadSecretKey, final long maxSize,
                                  final String uploadPath, final String savePath, final String coverImagePath1, final String coverImagePath2,
                                  final String coverImagePath3, final String coverImagePath4, final Handler handler, final ApiCallback2<ContributeUploadImagesResult> callback) {
        // The four image paths are passed in order one to four, between the accessToken value and
        // the caller's cookies.
        new UploadScreenshotsTask(saveSecretKey, uploadPath, savePath, uploadSecretKey, coverImagePath1, coverImagePath2,
                coverImagePath3, coverImagePath4, cookies, handler, callback).executeOnExecutor(executor);
    }

    /**
     * Uses caller-supplied cookies instead of the stored ones, so the caller decides which session
     * the submission goes under.
     */
    @Override
    public void submitContributeWithCookies(final String key, final Map<String, ?> cookies, final String date,
                                            final long suitType, final String imageList, final String userId, final String uniqueKey,
                                            final String name, final String description, final String shortDesc,
                                            final String fileList, final String style_mode, final String catogory, final String simpleTextureIdList,
                                            final String extraInfo, final String extraNote, final String extraData,
                                            final List<ContributeImageItem> contributeImageItemList, final ApiCallback2<ContributeSubmitResult> callback) {
        new AsyncTask<Void, Void, ApiResponse<ContributeSubmitResult>>() {
            @Override
            protected ApiResponse<ContributeSubmitResult> doInBackground(Void... devs) {

                // The task holds the caller's map itself, not a copy, so the entries it contains
                // when the worker reaches the service call are the ones passed on.
                if (callback != null && callback.isCancelled()) {
                    return null;
                }

                // key leads and the caller's cookies come second, then date and the long suitType;
                // the remaining fields keep this method's parameter order, ending with the List of
                // ContributeImageItem.
                return apiService.submitContribute(key, cookies, date, suitType, imageList,
                        userId, uniqueKey, name, description, shortDesc, fileList, style_mode, catogory, simpleTextureIdList,
                        extraInfo, extraNote, extraData, contributeImageItemList);
            }

            @Override
            protected void onPostExecute(ApiResponse<ContributeSubmitResult> result) {
                if (callback != null && callback.isCancelled()) {
                    // As with submitContribute, a submission cancelled while in flight may already
                    // have reached the server even though no callback runs.
                    return;
                }

                if (callback != null && result != null) {
                    if (result.isSuccess()) {
                        ContributeSubmitResult contributeSubmitResult = result.getResult();
                        callback.onSuccess(contributeSubmitResult);
                    } else callback.onFailure(result.getCode(), result.getMsg());
                }
            }
        }.executeOnExecutor(executor);
    }

    /**
     * Uses caller-supplied cookies. Like loadEdit, onSuccess receives result.getResult() without
     * an isSuccess check, and onFailure is never called.
     */
    @Override
    public void checkAuth(final Map<String, ?> cookies, final String userId, final long randomId, final int suiteId, final String uniqueKey,
                          final ApiCallback2<ContributeCheckAuthResult> callback) {
        new AsyncTask<Void, Void, ApiResponse<ContributeCheckAuthResult>>() {
            @Override
            protected ApiResponse<ContributeCheckAuthResult> doInBackground(Void... devs) {

                if (callback != null && callback.isCancelled()) {
                    return null;
                }

                // cookies, userId, randomId (a long), suiteId (an int) and uniqueKey are passed in
                // this method's own order.
                return apiService.checkContributeAuth(cookies, userId, randomId, suiteId, uniqueKey);
            }

            @Override
            protected void onPostExecute(ApiResponse<ContributeCheckAuthResult> result) {
                if (callback != null && callback.isCancelled()) {
                    return;
                }

                if (callback != null && result != null) {
                    ContributeCheckAuthResult contributeCheckAuthResult = result.getResult();
                    callback.onSuccess(contributeCheckAuthResult);
                }
            }
        }.executeOnExecutor(executor);
    }

    /**
     * Uses caller-supplied cookies, with the usual split between success and failure.
     */
    @Override
    public void loadDetails(final Map<String, ?> cookies, final String userId, final long randomId,
                            final String uniqueKey, final ApiCallback2<ContributeDetailsResult> callback) {
        new AsyncTask<Void, Void, ApiResponse<ContributeDetailsResult>>() {
            @Override
            protected ApiResponse<ContributeDetailsResult> doInBackground(Void... devs) {

                if (callback != null && callback.isCancelled()) {
                    return null;
                }

                // Same leading arguments as checkAuth without suiteId: cookies, userId, randomId
                // and uniqueKey.
                return apiService.getContributeDetails(cookies, userId, randomId, uniqueKey);
            }

            @Override
            protected void onPostExecute(ApiResponse<ContributeDetailsResult> result) {
                if (callback != null && callback.isCancelled()) {
                    return;
                }

                if (callback != null && result != null) {
                    if (result.isSuccess()) {
                        ContributeDetailsResult contributeDetailsResult = result.getResult();
                        callback.onSuccess(contributeDetailsResult);
                    } else callback.onFailure(result.getCode(), result.getMsg());
                }
            }
        }.executeOnExecutor(executor);
    }

    /**
     * Checks a file name through checkContributeFileName with caller-supplied cookies and delivers
     * the raw JSONObject.
     */
    @Override
    public void loadJsonWithCookies(final Map<String, ?> cookies, final String userId, final long randomId,
                                    final String uniqueKey, final String fileName, final int tType, final ApiCallback2<JSONObject> callback) {
        new AsyncTask<Void, Void, ApiResponse<JSONObject>>() {
            @Override
            protected ApiResponse<JSONObject> doInBackground(Void... devs) {

                if (callback != null && callback.isCancelled()) {
                    return null;
                }

                // Adds fileName and the int tType, in that order, after the same four arguments
                // used by loadDetails.
                return apiService.checkContributeFileName(cookies, userId, randomId, uniqueKey, fileName, tType);
            }

            @Override
            protected void onPostExecute(ApiResponse<JSONObject> result) {
                if (callback != null && callback.isCancelled()) {
                    return;
                }

                if (callback != null && result != null) {
                    if (result.isSuccess()) {
                        JSONObject resultJson = result.getResult();
                        callback.onSuccess(resultJson);
                    } else callback.onFailure(result.getCode(), result.getMsg());
                }
            }
        }.executeOnExecutor(executor);
    }

    /**
     * Lists new-style contribution states filtered by type, using the stored cookies.
     */
    @Override
    public void loadNewStateList(final int type, final ApiCallback2<ContributeNewStateListResult> callback) {
        new AsyncTask<Void, Void, ApiResponse<ContributeNewStateListResult>>() {
            @Override
            protected ApiResponse<ContributeNewStateListResult> doInBackground(Void... devs) {

                if (callback != null && callback.isCancelled()) {
                    return null;
                }

                // type is forwarded unchanged; no range check is made here, so any int reaches the
                // service.
                return apiService.listNewContributeStates(getCookies(), type);
            }

            @Override
            protected void onPostExecute(ApiResponse<ContributeNewStateListResult> result) {
                if (callback != null && callback.isCancelled()) {
                    return;
                }

                if (callback != null && result != null) {
                    if (result.isSuccess()) {
                        ContributeNewStateListResult contributeNewStateListResult = result.getResult();
                        callback.onSuccess(contributeNewStateListResult);
                    } else callback.onFailure(result.getCode(), result.getMsg());
                }
            }
        }.executeOnExecutor(executor);
    }

    /**
     * Fetches theme authorisation for randomKey using the stored cookies.
     */
    @Override
    public void loadThemeAuth(final long randomKey, final ApiCallback2<ContributeThemeAuthResult> callback) {
        new AsyncTask<Void, Void, ApiResponse<ContributeThemeAuthResult>>() {
            @Override
            protected ApiResponse<ContributeThemeAuthResult> doInBackground(Void... devs) {

                if (callback != null && callback.isCancelled()) {
                    return null;
                }

                // randomKey is a long here, as in loadRightInfo, and goes after the stored
                // cookies.
                return apiService.getContributeThemeAuth(getCookies(), randomKey);
            }

            @Override
            protected void onPostExecute(ApiResponse<ContributeThemeAuthResult> result) {
                if (callback != null && callback.isCancelled()) {
                    return;
                }

                if (callback != null && result != null) {
                    if (result.isSuccess()) {
                        ContributeThemeAuthResult contributeThemeAuthResult = result.getResult();
                        callback.onSuccess(contributeThemeAuthResult);
                    } else callback.onFailure(result.getCode(), result.getMsg());
                }
            }
        }.executeOnExecutor(executor);
    }

    /**
     * The service call is canReportContributeReview, and the raw JSONObject is delivered.
     * randomKey is a String here, unlike the numeric keys elsewhere.
     */
    @Override
    public void loadJsonState(final String randomKey, final ApiCallback2<JSONObject> callback) {
        new AsyncTask<Void, Void, ApiResponse<JSONObject>>() {
            @Override
            protected ApiResponse<JSONObject> doInBackground(Void... devs) {

                if (callback != null && callback.isCancelled()) {
                    return null;
                }

                // randomKey is passed as a String without being checked or converted.
                return apiService.canReportContributeReview(getCookies(), randomKey);
            }

            @Override
            protected void onPostExecute(ApiResponse<JSONObject> result) {
                if (callback != null && callback.isCancelled()) {
                    return;
                }

                // Example: with isSuccess true the callback gets whatever JSONObject getResult
                // returns; with isSuccess false it gets the code and message instead, and never
                // both.
                if (callback != null && result != null) {
                    if (result.isSuccess()) {
                        JSONObject jsonObject = result.getResult();
                        callback.onSuccess(jsonObject);
                    } else callback.onFailure(result.getCode(), result.getMsg());
                }
            }
        }.executeOnExecutor(executor);
    }

    /**
     * Theme-state counterpart of loadNewStateList, using listContributeThemeStates.
     */
    @Override
    public void loadThemeStateList(final int type, final ApiCallback2<ContributeThemeStateListResult> callback) {
        new AsyncTask<Void, Void, ApiResponse<ContributeThemeStateListResult>>() {
            @Override
            protected ApiResponse<ContributeThemeStateListResult> doInBackground(Void... devs) {

                if (callback != null && callback.isCancelled()) {
                    return null;
                }

                // type goes to the service unchecked, as in loadNewStateList; only the result type
                // and the service call differ between the two methods.
                return apiService.listContributeThemeStates(getCookies(), type);
            }

            @Override
            protected void onPostExecute(ApiResponse<ContributeThemeStateListResult> result) {
                if (callback != null && callback.isCancelled()) {
                    return;
                }

                if (callback != null && result != null) {
                    if (result.isSuccess()) {
                        ContributeThemeStateListResult contributeThemeStateListResult = result.getResult();
                        callback.onSuccess(contributeThemeStateListResult);
                    } else callback.onFailure(result.getCode(), result.getMsg());
                }
            }
        }.executeOnExecutor(executor);
    }

    /**
     * The service call is repealContribute, and its raw JSONObject is delivered.
     */
    @Override
    public void loadJsonByName(final String randomKey, final ApiCallback2<JSONObject> callback) {
        new AsyncTask<Void, Void, ApiResponse<JSONObject>>() {
            @Override
            protected ApiResponse<JSONObject> doInBackground(Void... devs) {

                if (callback != null && callback.isCancelled()) {
                    return null;
                }

                // randomKey, a String, is the only value sent besides the cookies, and nothing
                // here checks it before the request.
                return apiService.repealContribute(getCookies(), randomKey);
            }

            @Override
            protected void onPostExecute(ApiResponse<JSONObject> result) {
                if (callback != null && callback.isCancelled()) {
                    return;
                }

                if (callback != null && result != null) {
                    if (result.isSuccess()) {
                        JSONObject jsonObject = result.getResult();
                        callback.onSuccess(jsonObject);
                    } else callback.onFailure(result.getCode(), result.getMsg());
                }
            }
        }.executeOnExecutor(executor);
    }

    /**
     * Fetches theme details for a String key using the stored cookies.
     */
    @Override
    public void loadThemeDetails(final String randomKey, final ApiCallback2<ContributeThemeDetailsResult> callback) {
        new AsyncTask<Void, Void, ApiResponse<ContributeThemeDetailsResult>>() {
            @Override
            protected ApiResponse<ContributeThemeDetailsResult> doInBackground(Void... devs) {

                if (callback != null && callback.isCancelled()) {
                    return null;
                }

                // The String key goes after the stored cookies, as in loadJsonState and
                // loadJsonByName.
                return apiService.getContributeThemeDetails(getCookies(), randomKey);
            }

            @Override
            protected void onPostExecute(ApiResponse<ContributeThemeDetailsResult> result) {
                if (callback != null && callback.isCancelled()) {
                    return;
                }

                // As in every method that checks isSuccess, a live callback with a non-null
                // response gets exactly one of onSuccess or onFailure.
                if (callback != null && result != null) {
                    if (result.isSuccess()) {
                        ContributeThemeDetailsResult contributeThemeStateListResult = result.getResult();
                        callback.onSuccess(contributeThemeStateListResult);
                    } else callback.onFailure(result.getCode(), result.getMsg());
                }
            }
        }.executeOnExecutor(executor);
    }

}
