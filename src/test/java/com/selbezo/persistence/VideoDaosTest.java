/*
 * Tests the video download and play-record DAOs and the player location DAO against Robolectric's
 * database. Downloads are found by vid or URL and updated in place. Play records keep one row per
 * video id, ordered by view time. Locations are listed per world name.
 */
package com.selbezo.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.selbezo.model.persistence.PlayerLocation;
import com.selbezo.model.persistence.VideoDownLoadItem;
import com.selbezo.model.persistence.VideoPlayRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;

/** The video downloads and play records, and the player's saved locations. */
@RunWith(RobolectricTestRunner.class)
public class VideoDaosTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void downloadsAreFoundByVidOrUrlAndUpdatedInPlace() {
        VideoDownloadDao dao = new VideoDownloadDao(context);
        VideoDownLoadItem item = new VideoDownLoadItem();
        item.setVid("v1");
        item.setUrl("http://127.0.0.1/v1.mp4");
        item.setProgress(10);
        // The first save adds a row. Saving the found object again with progress 100 updates that
        // same row, so the list holds one entry.
        dao.save(item);
        VideoDownLoadItem found = dao.findByVid("v1");
        found.setProgress(100);
        dao.save(found);

        List<VideoDownLoadItem> all = dao.listByCreateTime();
        assertEquals(1, all.size());
        // findByUrl sees the update made through the object found by vid.
        assertEquals(Integer.valueOf(100), dao.findByUrl("http://127.0.0.1/v1.mp4").getProgress());
        // An empty vid gives null.
        assertNull(dao.findByVid(""));
        dao.deleteById(found.getId());
        assertNull(dao.findByVid("v1"));
    }

    @Test
    public void playRecordsAreKeptOncePerVideoMostRecentFirst() {
        VideoPlayRecordDao dao = new VideoPlayRecordDao(context);
        // Pairs of video id and view time, in which video 1 is played twice.
        long[][] plays = {{1, 100}, {2, 200}, {1, 300}};
        for (long[] play : plays) {
            VideoPlayRecord r = new VideoPlayRecord();
            r.id = play[0];
            r.viewTime = play[1];
            // The id is set by hand, so the second save of id 1 replaces the first and leaves two
            // records.
            dao.save(r);
        }
        List<VideoPlayRecord> records = dao.listByViewTime();
        assertEquals(2, records.size());
        // Video 1's latest view time of 300 puts it ahead of video 2 at 200, so the most recent
        // comes first.
        assertEquals(Long.valueOf(1), records.get(0).id);
        dao.deleteAll();
        assertEquals(0, dao.listByViewTime().size());
    }

    @Test
    public void locationsAreListedPerWorld() {
        PlayerLocationDao dao = new PlayerLocationDao(context);
        for (String world : new String[]{"a", "a", "b"}) {
            PlayerLocation l = new PlayerLocation();
            l.setWorldName(world);
            l.setLocation("1,64,1");
            // insert gives each location its own row, even for the same world.
            dao.insert(l);
        }
        List<PlayerLocation> inA = dao.findByWorldName("a");
        assertEquals(2, inA.size());
        // Removing one id leaves the other row of world a and does not touch world b.
        dao.deleteByIds(Collections.singleton(inA.get(0).getId()));
        assertEquals(1, dao.findByWorldName("a").size());
        assertEquals(1, dao.findByWorldName("b").size());
    }
}
