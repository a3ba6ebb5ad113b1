package com.duowan.groundhog.mctools.activity.community;

import android.content.Context;
import android.content.SharedPreferences;

import com.duowan.groundhog.mctools.MyApplication;

import java.util.Calendar;

/**
 * Remembers, per forum, how many of the day's posts there were when the user last opened it. The
 * joined-forums list badges the posts that came since: the day's count less the one seen, or the
 * whole day's count when the forum was never opened or last opened on another day.
 */
public class ForumUpdateRecorder {

    private static ForumUpdateRecorder instance;

    private final SharedPreferences prefs;

    private ForumUpdateRecorder(Context context) {
        prefs = context.getSharedPreferences("community_forum_visits", Context.MODE_PRIVATE);
    }

    public static synchronized ForumUpdateRecorder getInstance() {
        if (instance == null) {
            instance = new ForumUpdateRecorder(MyApplication.getInstance());
        }
        return instance;
    }

    /** Kept as "day,count": the day of the forum's last update and the day's posts seen then. */
    public void recordVisit(long forumId, long updatedTime, int dailyCount) {
        prefs.edit().putString(String.valueOf(forumId), dayOf(updatedTime) + "," + dailyCount).apply();
    }

    public int getNewCount(long forumId, long now, int dailyCount) {
        String visit = prefs.getString(String.valueOf(forumId), null);
        if (visit == null) {
            return dailyCount;
        }
        String[] parts = visit.split(",");
        if (!parts[0].equals(String.valueOf(dayOf(now)))) {
            return dailyCount;
        }
        return Math.max(0, dailyCount - Integer.parseInt(parts[1]));
    }

    private static long dayOf(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        return calendar.get(Calendar.YEAR) * 1000L + calendar.get(Calendar.DAY_OF_YEAR);
    }
}
