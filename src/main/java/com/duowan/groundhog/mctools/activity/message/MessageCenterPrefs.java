package com.duowan.groundhog.mctools.activity.message;

import android.content.Context;
import android.content.SharedPreferences;

import com.duowan.groundhog.mctools.MyApplication;
import com.selbezo.model.persistence.MessageUpdateTimeCounts;
import com.selbezo.persistence.MessageUpdateTimeCountsDao;

import java.util.List;

/**
 * The message centre's bookkeeping. Per user and key (a message type, a notification id or a chat
 * partner) the local message tables keep the server's last update time and the unread count; the
 * preferences keep the running numbers of the pushed notifications, the times of the last count
 * request, the refresh intervals and the "chat history cleared" flag.
 */
public class MessageCenterPrefs {

    private static final String PREFS = "message_center";
    private static final long DEFAULT_INTERVAL = 300000L;

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static MessageUpdateTimeCounts find(MessageUpdateTimeCountsDao dao, long userId, long key) {
        MessageUpdateTimeCounts row = dao.findByUserAndType(userId, key);
        if (row == null) {
            row = new MessageUpdateTimeCounts();
            row.userId = userId;
            row.type = key;
        }
        return row;
    }

    public static long getUpdateTime(MessageUpdateTimeCountsDao dao, long userId, long key) {
        MessageUpdateTimeCounts row = dao.findByUserAndType(userId, key);
        return row == null ? 0 : row.updateTime;
    }

    public static void setUpdateTime(MessageUpdateTimeCountsDao dao, long userId, long key, long time) {
        MessageUpdateTimeCounts row = find(dao, userId, key);
        row.updateTime = time;
        dao.save(row);
    }

    public static int getUnreadCount(MessageUpdateTimeCountsDao dao, long userId, long key) {
        MessageUpdateTimeCounts row = dao.findByUserAndType(userId, key);
        return row == null ? 0 : row.counts;
    }

    public static void setUnreadCount(MessageUpdateTimeCountsDao dao, long userId, long key, int count) {
        MessageUpdateTimeCounts row = find(dao, userId, key);
        row.counts = count;
        dao.save(row);
    }

    /** Zeroes the unread count of one key; key 0 (the message centre itself) zeroes them all. */
    public static void clearUnreadCounts(MessageUpdateTimeCountsDao dao, long userId, long key) {
        if (key != 0) {
            MessageUpdateTimeCounts row = dao.findByUserAndType(userId, key);
            if (row != null && row.counts != 0) {
                row.counts = 0;
                dao.save(row);
            }
            return;
        }
        List<MessageUpdateTimeCounts> rows = dao.findByUserId(userId);
        if (rows == null) {
            return;
        }
        for (MessageUpdateTimeCounts row : rows) {
            if (row.counts != 0) {
                row.counts = 0;
                dao.save(row);
            }
        }
    }

    /** Whether the signed-in user has an unread count anywhere. */
    public static boolean hasUnread(Context context) {
        MyApplication app = (MyApplication) context.getApplicationContext();
        if (!app.isLoggedIn()) {
            return false;
        }
        List<MessageUpdateTimeCounts> rows = new MessageUpdateTimeCountsDao(context).findByUserId(app.getLoginUserId());
        if (rows != null) {
            for (MessageUpdateTimeCounts row : rows) {
                if (row.counts > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The number of pushes shown in one notification (its id: a message type's or a sender's). */
    public static int getPushPrivateNum(Context context, long notifyId) {
        return prefs(context).getInt("push_num_" + notifyId, 0);
    }

    public static void setPushPrivateNum(Context context, long notifyId, int num) {
        prefs(context).edit().putInt("push_num_" + notifyId, num).apply();
    }

    /** The notifications are gone: their running numbers start again. */
    public static void clearPrefs(Context context) {
        SharedPreferences preferences = prefs(context);
        SharedPreferences.Editor editor = preferences.edit();
        for (String key : preferences.getAll().keySet()) {
            if (key.startsWith("push_num_")) {
                editor.remove(key);
            }
        }
        editor.apply();
    }

    public static long getLastRequestTime(Context context) {
        return prefs(context).getLong("last_request_time", 0);
    }

    public static void setLastRequestTime(Context context, long time) {
        prefs(context).edit().putLong("last_request_time", time).apply();
    }

    public static long getLastRequestTimestamp(Context context) {
        return prefs(context).getLong("last_request_timestamp", 0);
    }

    public static void setLastRequestTimestamp(Context context, long timestamp) {
        prefs(context).edit().putLong("last_request_timestamp", timestamp).apply();
    }

    /** The refresh interval of the "me" tab's counts (MessageIntervalEntity's tabForMe). */
    public static long getTabInterval(Context context) {
        return prefs(context).getLong("tabForMe", DEFAULT_INTERVAL);
    }

    /** The poll interval of a private chat (MessageIntervalEntity's privateMsgUI). */
    public static long getPrivateInterval(Context context) {
        return prefs(context).getLong("privateMsgUI", DEFAULT_INTERVAL);
    }

    /** Set when the user cleared a chat history: the chat then asks only for the latest messages. */
    public static boolean isFlagSet(Context context, long userId) {
        return prefs(context).getBoolean("history_cleared_" + userId, false);
    }

    public static void setFlagSet(Context context, long userId) {
        prefs(context).edit().putBoolean("history_cleared_" + userId, true).apply();
    }
}
