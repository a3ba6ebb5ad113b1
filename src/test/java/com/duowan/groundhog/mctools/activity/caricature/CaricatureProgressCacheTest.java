/*
 * Checks that reading progress saved per comic is still there after a new cache instance is
 * installed. Comic 7 is saved twice and comic 17 once, and then a fresh singleton is read back as
 * JSON whose objectId, curSerialNum and curImageIndex fields are strings. Because a new object
 * answers the reads, the values cannot come from the first instance's fields.
 */
package com.duowan.groundhog.mctools.activity.caricature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The comic reading progress: the chapter and page last read of each comic, kept in the database. */
@RunWith(RobolectricTestRunner.class)
public class CaricatureProgressCacheTest {

    @Test
    public void eachComicKeepsItsOwnLastPageAcrossStarts() throws Exception {
        // Installs a fresh singleton so that getInstance returns it and not one left behind by an
        // earlier test.
        CaricatureProgressCache.instance = new CaricatureProgressCache();
        CaricatureProgressCache cache = CaricatureProgressCache.getInstance();
        cache.saveProgress(7, 1, 4);
        cache.saveProgress(17, 2, 9);
        // This second save for comic 7 must replace the first one: the checks below expect chapter
        // 3, page 12, not chapter 1, page 4.
        cache.saveProgress(7, 3, 12);

        CaricatureProgressCache.instance = new CaricatureProgressCache(); // the app started again
        JSONObject seven = new JSONObject(CaricatureProgressCache.getInstance().getProgressJson(7));
        assertEquals("7", seven.getString("objectId"));
        assertEquals("3", seven.getString("curSerialNum"));
        assertEquals("12", seven.getString("curImageIndex"));
        assertEquals("9", new JSONObject(CaricatureProgressCache.getInstance().getProgressJson(17)).getString("curImageIndex"));
        // Comic 1 was never saved under its own id (1 appears above only as a chapter number), so
        // the cache gives null, as it does for -7.
        assertNull(CaricatureProgressCache.getInstance().getProgressJson(1));
        assertNull(CaricatureProgressCache.getInstance().getProgressJson(-7));
    }
}
