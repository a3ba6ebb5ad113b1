/*
 * Wraps a set of HTTP video endpoints, so callers get typed ApiResponse objects instead of raw
 * JSON. Most methods follow one pattern: build a Gson Type for the expected response, fill
 * placeholders in a path template with the arguments, and hand both to the shared HttpEngine
 * (getJson, or postJson for sending a danma). Any exception is printed and turned into a 502
 * response with a fixed message, so these methods return a response object rather than throw. The
 * two record methods instead fire a request through HttpClientHolder and report success locally.
 */
package com.selbezo.netapi.impl;

import com.google.gson.reflect.TypeToken;
import com.selbezo.model.entity.video.DanmaCollectionResult;
import com.selbezo.model.entity.video.DanmaSendResult;
import com.selbezo.model.entity.video.VideoDetail;
import com.selbezo.model.entity.video.VideoGroupInfo;
import com.selbezo.model.entity.video.VideoGroupItemInfo;
import com.selbezo.model.entity.video.VideoSimpleInfo;
import com.selbezo.model.entity.video.VideoStatInfo;
import com.selbezo.model.entity.video.VideoUserInfo;
import com.selbezo.model.result.VideoApiResultWrapper;
import com.selbezo.model.result.VideoHeadlineListResult;
import com.selbezo.netapi.ApiService3;
import com.selbezo.netapi.http.HttpEngine;
import com.selbezo.netapi.response.ApiResponse;
import com.selbezo.util.network.HttpClientHolder;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Each instance keeps its own apiClient, but globalIndex is static, so the getRecomGlobal sequence
 * is shared by all instances.
 */
public class VideoApiImpl implements ApiService3 {
    /**
     * Next page number for getRecomGlobal; starts at 0 and only ever goes up by one per call,
     * until int overflow wraps it to a negative value.
     */
    private static int globalIndex;
    /**
     * Set once in the constructor from HttpEngine.getInstance() and used by every typed request
     * method below.
     */
    private HttpEngine apiClient;

    public VideoApiImpl() {
        this.apiClient = HttpEngine.getInstance();
    }

    @Override
    public ApiResponse<VideoHeadlineListResult> getHeadlineList() {
        try {
            // The anonymous TypeToken subclass keeps the full generic type, which a plain class
            // literal would lose, so Gson can build the nested ApiResponse type; the later cast to
            // the generic type is unchecked.
            Type dataType = new TypeToken<ApiResponse<VideoHeadlineListResult>>() {}.getType();
            String uri = "/video/recom/index_cache.html";
            Map<String, String> parameters = null;
            return (ApiResponse<VideoHeadlineListResult>) this.apiClient.getJson(uri, parameters, dataType);
        }
        catch (Exception e) {
            e.printStackTrace();
            // Any failure, whether network, parsing or template filling, ends here: the caller
            // gets code 502 and this fixed message in place of data, and the stack trace is only
            // printed.
            return new ApiResponse(502, "\u8fde\u63a5\u670d\u52a1\u5668\u5931\u8d25");
        }
    }

    @Override
    public ApiResponse<VideoApiResultWrapper<ArrayList<VideoGroupInfo>>> getGroupList(int pageIndex, int pageSize, long lastId) {
        try {
            Type dataType = new TypeToken<ApiResponse<VideoApiResultWrapper<ArrayList<VideoGroupInfo>>>>() {}.getType();
            // Each placeholder is replaced by its decimal text, e.g. pageIndex 1, pageSize 20,
            // lastId 0 gives /video/group/list-1-20-0_cache.html.
            String uri = "/video/group/list-{pageIndex}-{pageSize}-{lastId}_cache.html".replace("{pageIndex}", String.valueOf(pageIndex))
                    .replace("{pageSize}", String.valueOf(pageSize)).replace("{lastId}", String.valueOf(lastId));
            Map<String, String> parameters = null;
            return (ApiResponse<VideoApiResultWrapper<ArrayList<VideoGroupInfo>>>) this.apiClient.getJson(uri, parameters, dataType);
        }
        catch (Exception e) {
            e.printStackTrace();
            return new ApiResponse<VideoApiResultWrapper<ArrayList<VideoGroupInfo>>>(502, "\u8fde\u63a5\u670d\u52a1\u5668\u5931\u8d25");
        }
    }


    @Override
    public ApiResponse<VideoApiResultWrapper<VideoStatInfo>> getVideoStat(long videoId) {
        try {
            Type dataType = new TypeToken<ApiResponse<VideoApiResultWrapper<VideoStatInfo>>>() {}.getType();
            String uri = "/video/detail/stat-{videoId}.html".replace("{videoId}", String.valueOf(videoId));
            Map<String, String> parameters = null;
            return (ApiResponse<VideoApiResultWrapper<VideoStatInfo>>) this.apiClient.getJson(uri, parameters, dataType);
        }
        catch (Exception e) {
            e.printStackTrace();
            return new ApiResponse<VideoApiResultWrapper<VideoStatInfo>>(502, "\u8fde\u63a5\u670d\u52a1\u5668\u5931\u8d25");
        }
    }


    @Override
    public ApiResponse<VideoApiResultWrapper<ArrayList<VideoSimpleInfo>>> getNewestList(long typeId, int pageIndex, int pageSize, long lastId) {
        try {
            Type dataType = new TypeToken<ApiResponse<VideoApiResultWrapper<ArrayList<VideoSimpleInfo>>>>() {}.getType();
            String uri = "/video/newest/list-{typeId}-{pageIndex}-{pageSize}-{lastId}_cache.html".replace("{typeId}", String.valueOf(typeId))
                    .replace("{pageIndex}", String.valueOf(pageIndex)).replace("{pageSize}", String.valueOf(pageSize))
                    .replace("{lastId}", String.valueOf(lastId));
            Map<String, String> parameters = null;
            return (ApiResponse<VideoApiResultWrapper<ArrayList<VideoSimpleInfo>>>) this.apiClient.getJson(uri, parameters, dataType);
        }
        catch (Exception e) {
            e.printStackTrace();
            return new ApiResponse<VideoApiResultWrapper<ArrayList<VideoSimpleInfo>>>(502, "\u8fde\u63a5\u670d\u52a1\u5668\u5931\u8d25");
        }
    }

    @Override
    public ApiResponse<VideoApiResultWrapper<ArrayList<VideoGroupItemInfo>>> getGroupMore(long groupId, int pageIndex, int pageSize, long lastId) {
        try {
            Type dataType = new TypeToken<ApiResponse<VideoApiResultWrapper<ArrayList<VideoGroupItemInfo>>>>() {}.getType();
            // The template puts pageSize before pageIndex, and replacement is by name, so groupId
            // 7, pageIndex 2, pageSize 20, lastId 0 yields /video/group/more-7-20-2-0_cache.html.
            String uri = "/video/group/more-{groupId}-{pageSize}-{pageIndex}-{lastId}_cache.html".replace("{groupId}", String.valueOf(groupId))
                    .replace("{pageIndex}", String.valueOf(pageIndex)).replace("{pageSize}", String.valueOf(pageSize))
                    .replace("{lastId}", String.valueOf(lastId));
            Map<String, String> parameters = null;
            return (ApiResponse<VideoApiResultWrapper<ArrayList<VideoGroupItemInfo>>>) this.apiClient.getJson(uri, parameters, dataType);
        }
        catch (Exception e) {
            e.printStackTrace();
            return new ApiResponse<VideoApiResultWrapper<ArrayList<VideoGroupItemInfo>>>(502, "\u8fde\u63a5\u670d\u52a1\u5668\u5931\u8d25");
        }
    }

    @Override
    public ApiResponse<DanmaSendResult> sendDanma(long objectId, int objectType, int subjectType, String content, long showTime, Map<String, String> extParams) {
        try {
            Type dataType = new TypeToken<ApiResponse<DanmaSendResult>>() {}.getType();
            Map<String, String> parameters = new HashMap<String, String>();
            parameters.put("objectId", String.valueOf(objectId));
            parameters.put("objectType", String.valueOf(objectType));
            parameters.put("subjectType", String.valueOf(subjectType));
            // String.valueOf on a null content gives the four-letter text "null", so a null
            // message is still sent as a value.
            parameters.put("content", String.valueOf(content));
            parameters.put("showTime", String.valueOf(showTime));
            // Unlike the GET calls, the ids and text go in the parameters map rather than the
            // path, and extParams is passed to postJson as a separate argument.
            return (ApiResponse<DanmaSendResult>) this.apiClient.postJson("/common/danmu/addDanmu", parameters, dataType, extParams);
        }
        catch (Exception e) {
            e.printStackTrace();
            return new ApiResponse<DanmaSendResult>(502, "\u8fde\u63a5\u670d\u52a1\u5668\u5931\u8d25");
        }
    }

    @Override
    public ApiResponse<DanmaCollectionResult> getDanmaList(long videoId, int subjectType, long startTime, Map<String, String> extParams) {
        try {
            Type dataType = new TypeToken<ApiResponse<DanmaCollectionResult>>() {}.getType();
            // The {objectType} slot is filled from subjectType and {showTime} from startTime, e.g.
            // videoId 5, subjectType 1, startTime 0 gives /common/danmu/getDanmu-5-1-0.html.
            String uri = "/common/danmu/getDanmu-{videoId}-{objectType}-{showTime}.html".replace("{videoId}", String.valueOf(videoId))
                    .replace("{objectType}", String.valueOf(subjectType)).replace("{showTime}", String.valueOf(startTime));
            Map<String, String> parameters = null;
            return (ApiResponse<DanmaCollectionResult>) this.apiClient.getJson(uri, parameters, dataType, extParams);
        }
        catch (Exception e) {
            e.printStackTrace();
            return new ApiResponse<DanmaCollectionResult>(502, "\u8fde\u63a5\u670d\u52a1\u5668\u5931\u8d25");
        }
    }

    @Override
    public ApiResponse<VideoApiResultWrapper<VideoDetail>> getVideoDetail(long videoId, long groupId) {
        try {
            Type dataType = new TypeToken<ApiResponse<VideoApiResultWrapper<VideoDetail>>>() {}.getType();
            // A groupId of -1 leaves the group slot empty, so videoId 123 gives
            // /video/detailV2/static-123-.html, while groupId 8 gives static-123-8.html.
            String uri = "/video/detailV2/static-{videoId}-{videoGroupId}.html".replace("{videoId}", String.valueOf(videoId))
                    .replace("{videoGroupId}", (groupId == -1L) ? "" : String.valueOf(groupId));
            Map<String, String> parameters = null;
            return (ApiResponse<VideoApiResultWrapper<VideoDetail>>) this.apiClient.getJson(uri, parameters, dataType);
        }
        catch (Exception e) {
            e.printStackTrace();
            return new ApiResponse<VideoApiResultWrapper<VideoDetail>>(502, "\u8fde\u63a5\u670d\u52a1\u5668\u5931\u8d25");
        }
    }

    @Override
    public ApiResponse<VideoApiResultWrapper<VideoUserInfo>> getVideoUser(long videoId, long authorId, Map<String, String> extParams) {
        try {
            Type dataType = new TypeToken<ApiResponse<VideoApiResultWrapper<VideoUserInfo>>>() {}.getType();
            String uri = "/video/detail/user-{videoId}-{authorId}.html".replace("{videoId}", String.valueOf(videoId))
                    .replace("{authorId}", String.valueOf(authorId));
            Map<String, String> parameters = null;
            // Like getDanmaList, this uses the getJson overload that also receives the caller's
            // extParams.
            return (ApiResponse<VideoApiResultWrapper<VideoUserInfo>>) this.apiClient.getJson(uri, parameters, dataType, extParams);
        }
        catch (Exception e) {
            e.printStackTrace();
            return new ApiResponse<VideoApiResultWrapper<VideoUserInfo>>(502, "\u8fde\u63a5\u670d\u52a1\u5668\u5931\u8d25");
        }
    }


    @Override
    public ApiResponse<VideoApiResultWrapper<ArrayList<VideoSimpleInfo>>> getRecomGlobal() {
        try {
            Type dataType = new TypeToken<ApiResponse<VideoApiResultWrapper<ArrayList<VideoSimpleInfo>>>>() {}.getType();
            // The post-increment reads the current index and then advances it, so the first call
            // requests global_0_cache.html and the next global_1_cache.html, and the index is
            // never reset here.
            String uri = "/video/recom/global_{index}_cache.html".replace("{index}", String.valueOf(VideoApiImpl.globalIndex++));
            Map<String, String> parameters = null;
            return (ApiResponse<VideoApiResultWrapper<ArrayList<VideoSimpleInfo>>>) this.apiClient.getJson(uri, parameters, dataType);
        }
        catch (Exception e) {
            e.printStackTrace();
            return new ApiResponse<VideoApiResultWrapper<ArrayList<VideoSimpleInfo>>>(502, "\u8fde\u63a5\u670d\u52a1\u5668\u5931\u8d25");
        }
    }

    @Override
    public ApiResponse recordVideoView(long videoId) {
        // The query names the video with oid and appends the current time in milliseconds as t;
        // only st differs from recordVideoShare (1 here, 3 there).
        String statUrl = HttpEngine.statUrl("?st=1&ot=2&pt=100&oid=" + videoId + "&t=" + System.currentTimeMillis());
        HttpClientHolder.sendRequest(null, statUrl);
        // The 200 result is built locally and does not depend on any reply to sendRequest, and
        // there is no try/catch here, unlike the typed methods.
        return new ApiResponse(200, "Success");
    }

    @Override
    public ApiResponse recordVideoShare(long videoId) {
        // Same stat query as recordVideoView except st=3, also sent through HttpClientHolder with
        // a null first argument.
        String statUrl = HttpEngine.statUrl("?st=3&ot=2&pt=100&oid=" + videoId + "&t=" + System.currentTimeMillis());
        HttpClientHolder.sendRequest(null, statUrl);
        return new ApiResponse(200, "Success");
    }
}
