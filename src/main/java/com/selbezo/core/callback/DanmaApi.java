/*
 * Declares the asynchronous video requests. Most deliver a VideoApiResultWrapper around the
 * payload through an ApiCallback2. deleteVideo and cancelCollect take no callback, so their
 * callers get no result or failure back through this interface.
 */
package com.selbezo.core.callback;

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
import java.util.ArrayList;

/**
 * Requests to the server, run off the main thread and answered on it through the callback;
 * com.selbezo.core.remote.VideoRemoteDataSource makes them.
 */
public interface DanmaApi {

    void getVideoGroups(int playGroupType, int groupType, long nType, ApiCallback2<VideoApiResultWrapper<ArrayList<VideoGroupInfo>>> callback);

    /**
     * With no callback, neither a result nor a failure of this call can reach the caller from
     * here.
     */
    void deleteVideo(long videoId);

    void getVideoList(long videoId, int page, int count, long order, ApiCallback2<VideoApiResultWrapper<ArrayList<VideoSimpleInfo>>> callback);

    /**
     * sendDanma and collectDanma deliver their result types bare, not inside
     * VideoApiResultWrapper.
     */
    void sendDanma(long videoId, int mode, int color, String message, long lngUId, ApiCallback2<DanmaSendResult> callback);

    void collectDanma(long videoId, int page, long time, ApiCallback2<DanmaCollectionResult> callback);

    void getVideoDetail(long videoId,long lngUId, ApiCallback2<VideoApiResultWrapper<VideoDetail>> callback);

    void getVideoStat(long videoId, ApiCallback2<VideoApiResultWrapper<VideoStatInfo>> callback);

    void getHeadlines(ApiCallback2<VideoHeadlineListResult> callback);

    void cancelCollect(long videoId);

    /**
     * pos is a long, while playDirection and playOrder are ints.
     */
    void getGroupItems(long groupId, int playDirection, int playOrder, long pos, ApiCallback2<VideoApiResultWrapper<ArrayList<VideoGroupItemInfo>>> callback);

    void getUserInfo(long lngAliasId, long lngUId, ApiCallback2<VideoApiResultWrapper<VideoUserInfo>> callback);

    void getRecommendVideos(ApiCallback2<VideoApiResultWrapper<ArrayList<VideoSimpleInfo>>> callback);

}
