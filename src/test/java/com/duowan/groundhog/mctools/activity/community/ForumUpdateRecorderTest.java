/*
 * Checks the singleton badge counter. getNewCount(forum, time, the day's total) returns the whole
 * total before any visit, and the total minus the recorded count after a same-day recordVisit.
 */
package com.duowan.groundhog.mctools.activity.community;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The new-posts badge of a joined forum: the day's posts since the last visit. */
@RunWith(RobolectricTestRunner.class)
public class ForumUpdateRecorderTest {

    /**
     * One day in milliseconds, used to move the check to the next day.
     */
    private static final long DAY = 24L * 3600 * 1000;

    @Test
    public void theBadgeCountsTheDaysPostsSinceTheLastVisitOnTheSameDay() {
        ForumUpdateRecorder recorder = ForumUpdateRecorder.getInstance();
        long now = System.currentTimeMillis();
        assertEquals("never opened: all of the day's posts", 7, recorder.getNewCount(41, now, 7));

        recorder.recordVisit(41, now, 7);
        assertEquals(0, recorder.getNewCount(41, now, 7));
        // Visited at 7 posts, now 10: 10 - 7 = 3 new.
        assertEquals(3, recorder.getNewCount(41, now, 10));
        assertEquals("the other forums keep theirs", 5, recorder.getNewCount(42, now, 5));
        // On the next day the earlier visit no longer counts, so all 4 are new.
        assertEquals("a fresh day counts afresh", 4, recorder.getNewCount(41, now + DAY, 4));
    }
}
