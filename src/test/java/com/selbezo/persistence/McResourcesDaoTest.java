/*
 * Tests the DAOs for downloaded resources, resources under review and read markers. McResourcesDao
 * lists rows per base type with the most recently saved first, and keeps a stored owner when a row
 * is saved again. ReviewDao converts between McResources and TBReview and keeps the time of the
 * first save. McReadResourcesDao joins names per read type into one semicolon-delimited string and
 * drops old entries.
 */
package com.selbezo.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.selbezo.model.persistence.McReadResources;
import com.selbezo.model.persistence.McResources;
import com.selbezo.model.persistence.TBReview;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/** The downloaded resources and the contributions under review. */
@RunWith(RobolectricTestRunner.class)
public class McResourcesDaoTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Makes a resource with id, base type and status set and a title of r plus the id, for example
     * r2 for id 2.
     */
    private static McResources resource(long id, int baseTypeId, int status) {
        McResources r = new McResources();
        r.setId(id);
        r.setBaseTypeId(baseTypeId);
        r.setStatus(status);
        r.setTitle("r" + id);
        return r;
    }

    @Test
    public void savedResourcesAreListedNewestFirstAndKeepTheirOwner() throws Exception {
        McResourcesDao dao = new McResourcesDao(context);
        McResources first = resource(1, 2, 1);
        first.setUserId(42);
        dao.save(first);
        // The sleep makes resource 2's save time later than resource 1's, so the newest-first
        // order below can be decided.
        Thread.sleep(2);
        dao.save(resource(2, 2, 3));
        dao.save(resource(3, 4, 1));

        List<McResources> skins = dao.listByBaseType(2);
        assertEquals(2, skins.size());
        // Of the two type-2 resources, 2 was saved after the sleep, so it comes first.
        assertEquals(Long.valueOf(2), skins.get(0).getId());

        // Saving resource 1 again with no user id set keeps the stored owner 42, but refreshes its
        // time so it moves ahead of 2.
        dao.save(resource(1, 2, 1));
        assertEquals(42, dao.getById(1).getUserId());
        assertEquals(Long.valueOf(1), dao.listByBaseType(2).get(0).getId());

        assertEquals(1, dao.updateSex(1, "girl"));
        assertEquals("girl", dao.getById(1).getSex());
        // findByIdWithStatus returns null for an id that was never saved.
        assertNull(dao.findByIdWithStatus(4));
        assertEquals("r2", dao.findByIdWithStatus(2).getTitle());

        // deleteByIds takes a list of ids and returns true here.
        assertTrue(dao.deleteByIds(Arrays.asList(1L, 2L)));
        assertEquals(0, dao.listByBaseType(2).size());
    }

    @Test
    public void aReviewKeepsItsFirstStoredTimeAndReadsBackAsReview() throws Exception {
        ReviewDao dao = new ReviewDao(context);
        // toReview copies a resource into a TBReview, and verify is set by hand before the first
        // save.
        TBReview review = dao.toReview(resource(9, 1, 1));
        review.verify = 1;
        dao.save(review);
        long stored = dao.listByBaseType(1).get(0).getDatabaseTime();
        Thread.sleep(2);
        // A fresh review with the same id is saved 2 ms later, yet the stored database time stays
        // the one from the first save.
        dao.save(dao.toReview(resource(9, 1, 1)));
        TBReview again = dao.listByBaseType(1).get(0);
        assertEquals(stored, (long) again.getDatabaseTime());

        McResources back = dao.toResources(again);
        // toResources marks the result isReview and carries the title back.
        assertTrue(back.isReview);
        assertEquals("r9", back.getTitle());
        assertTrue(dao.deleteById(9));
        assertEquals(0, dao.listAll().size());
    }

    @Test
    public void readNamesAreJoinedPerKindAndExpireAfterThirtyDays() {
        McReadResourcesDao dao = new McReadResourcesDao(context);
        long now = System.currentTimeMillis();
        String[] names = {"a", "b", "old"};
        // The times are 2 ms ago, 1 ms ago and 31 days ago. 31 × 24 × 3600 × 1000 = 2,678,400,000
        // ms, which is above the int range, hence the long literal 31L.
        long[] times = {now - 2, now - 1, now - 31L * 24 * 3600 * 1000};
        for (int i = 0; i < names.length; i++) {
            McReadResources r = new McReadResources();
            r.setName(names[i]);
            r.setType(McReadResources.ResourceReadType.map.getCode());
            r.setCreateTime(times[i]);
            dao.save(r);
        }
        int map = McReadResources.ResourceReadType.map.getCode();
        // Names come newest first, each followed by a semicolon after a leading one: b, a, then
        // the 31-day-old entry.
        assertEquals(";b;a;old;", dao.joinNamesByType(map));
        // A type with no rows still gives the lone semicolon.
        assertEquals(";", dao.joinNamesByType(McReadResources.ResourceReadType.skin.getCode()));
        // deleteExpired removes the 31-day-old entry and keeps the two recent ones.
        dao.deleteExpired();
        assertEquals(";b;a;", dao.joinNamesByType(map));

        int caricature = McReadResources.ResourceReadType.caricature.getCode();
        McReadResources progress = new McReadResources();
        progress.setName("7-1-1");
        progress.setType(caricature);
        // saveOrUpdate on the same object returns true both times. The second call replaces the
        // name rather than adding a row, so only 7-1-2 remains.
        assertTrue(dao.saveOrUpdate(progress));
        progress.setName("7-1-2");
        assertTrue(dao.saveOrUpdate(progress));
        assertEquals(";7-1-2;", dao.joinNamesByType(caricature));
    }
}
