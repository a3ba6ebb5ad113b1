/*
 * Checks that VideoPlayRecordCache keeps its records in the local database. restarted() resets the
 * cache's private static instance by reflection, so getInstance builds a new cache. The test adds
 * records, restarts, reads the DAO directly, clears, and restarts again.
 */
package com.duowan.groundhog.mctools.activity.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.duowan.groundhog.mctools.MyApplication;
import com.selbezo.model.entity.video.VideoPvInfo;
import com.selbezo.model.entity.video.VideoSimpleInfo;
import com.selbezo.persistence.VideoPlayRecordDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/** The videos played are kept in the local database and marked as played in the lists. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayRecordCacheTest {

    /**
     * Only id, title and an empty statPv are set on the record.
     */
    private static VideoSimpleInfo video(long id, String title) {
        VideoSimpleInfo v = new VideoSimpleInfo();
        v.id = id;
        v.title = title;
        v.statPv = new VideoPvInfo();
        return v;
    }

    /** A new cache, as after the app starts again: it reads the database. */
    private static VideoPlayRecordCache restarted() throws Exception {
        // The reflective lookup depends on the static field being named instance.
        Field instance = VideoPlayRecordCache.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return VideoPlayRecordCache.getInstance();
    }

    @Test
    public void aPlayedVideoIsKeptAcrossStartsUntilTheRecordsAreCleared() throws Exception {
        VideoPlayRecordCache cache = restarted();
        cache.addRecord(video(41, "Castle"));
        // A null record must be ignored without throwing.
        cache.addRecord(null);
        assertTrue(cache.isPlayed(41));
        assertFalse(cache.isPlayed(42));

        cache = restarted();
        assertTrue(cache.isPlayed(41));
        // The DAO's first record by view time is Castle, the only one stored.
        assertEquals("Castle", new VideoPlayRecordDao(MyApplication.getInstance()).listByViewTime().get(0).title);

        cache.clear();
        assertFalse(cache.isPlayed(41));
        // Clearing also removes the database row, so a freshly built cache does not reload it.
        assertFalse(restarted().isPlayed(41));
    }
}
