/*
 * Declares the video calls: headline and group listings, per-video stats, detail and author info,
 * danma sending and listing, and view and share records. Each method returns its ApiResponse
 * directly rather than through a callback. Most wrap their payload in VideoApiResultWrapper, the
 * danma calls return their own result types, and the two record calls return an untyped
 * ApiResponse.
 */
package com.selbezo.netapi;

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
import com.selbezo.netapi.response.ApiResponse;
import java.util.ArrayList;
import java.util.Map;

public interface ApiService3 {

    ApiResponse<VideoHeadlineListResult> getHeadlineList();

    /**
     * Paging takes pageIndex, pageSize and lastId together; getNewestList and getGroupMore take
     * the same three after their own id.
     */
    ApiResponse<VideoApiResultWrapper<ArrayList<VideoGroupInfo>>> getGroupList(int pageIndex, int pageSize, long lastId);

    ApiResponse<VideoApiResultWrapper<VideoStatInfo>> getVideoStat(long videoId);

    ApiResponse<VideoApiResultWrapper<ArrayList<VideoSimpleInfo>>> getNewestList(long typeId, int pageIndex, int pageSize, long lastId);

    ApiResponse<VideoApiResultWrapper<ArrayList<VideoGroupItemInfo>>> getGroupMore(long groupId, int pageIndex, int pageSize, long lastId);

    /**
     * Only the danma calls and getVideoUser take an extParams map of extra string pairs beside the
     * typed arguments.
     */
    ApiResponse<DanmaSendResult> sendDanma(long objectId, int objectType, int subjectType, String content, long showTime, Map<String, String> extParams);

    ApiResponse<DanmaCollectionResult> getDanmaList(long videoId, int subjectType, long startTime, Map<String, String> extParams);

    ApiResponse<VideoApiResultWrapper<VideoDetail>> getVideoDetail(long videoId, long groupId);

    ApiResponse<VideoApiResultWrapper<VideoUserInfo>> getVideoUser(long videoId, long authorId, Map<String, String> extParams);

    ApiResponse<VideoApiResultWrapper<ArrayList<VideoSimpleInfo>>> getRecomGlobal();

    /**
     * Raw ApiResponse with no type argument, so callers can read the status but get no typed
     * result.
     */
    ApiResponse recordVideoView(long videoId);

    ApiResponse recordVideoShare(long videoId);

}
