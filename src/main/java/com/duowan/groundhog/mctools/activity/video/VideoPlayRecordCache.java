/*
 * Keeps an in-memory set of played video ids, mirrored from a VideoPlayRecordDao store, so that
 * list adapters can cheaply ask whether a video was played. The single instance is created lazily
 * on the first getInstance call, which loads the id of every stored record. addRecord then writes
 * a new record and adds its id to the set. clear empties both the store and the set.
 */
package com.duowan.groundhog.mctools.activity.video;

import com.duowan.groundhog.mctools.MyApplication;
import com.selbezo.model.entity.video.VideoSimpleInfo;
import com.selbezo.model.persistence.VideoPlayRecord;
import com.selbezo.persistence.VideoPlayRecordDao;

import java.util.Date;
import java.util.HashSet;
import java.util.List;

public class VideoPlayRecordCache {
    private static VideoPlayRecordCache instance;
    private VideoPlayRecordDao recordStore = new VideoPlayRecordDao(MyApplication.getInstance());
    private HashSet<Long> playedIds = new HashSet<>();

    /**
     * Ids are loaded only here. Later changes go through addRecord or clear, which update the
     * store and the set together, so the two stay in step.
     */
    private VideoPlayRecordCache() {
        List<VideoPlayRecord> records = recordStore.listByViewTime();
        if (records != null) {
            for (VideoPlayRecord record : records) {
                playedIds.add(record.id);
            }
        }
    }

    public static VideoPlayRecordCache getInstance() {
        if (instance == null)
            instance = new VideoPlayRecordCache();
        return instance;
    }

    public void addRecord(VideoSimpleInfo videoInfo) {
        if (videoInfo == null) return;
        VideoPlayRecord record = new VideoPlayRecord();
        record.coverImage = videoInfo.coverImage;
        record.id = videoInfo.id;
        record.publishTime = videoInfo.publishTime;
        record.title = videoInfo.title;
        record.introduction = videoInfo.introduction;
        record.totalCount = videoInfo.statPv.totalCount;
        record.createTime = videoInfo.createTime;
        record.updateTime = videoInfo.updateTime;
        // Stamps the record with the current time in epoch milliseconds.
        record.viewTime = new Date().getTime();
        if (recordStore != null) recordStore.save(record);
        if (playedIds != null) playedIds.add(record.id);
    }

    public boolean isPlayed(long videoId) {
        return playedIds == null ? false : playedIds.contains(videoId);
    }

    public void clear() {
        if (recordStore != null) recordStore.deleteAll();
        if (playedIds != null) playedIds.clear();
    }
}
