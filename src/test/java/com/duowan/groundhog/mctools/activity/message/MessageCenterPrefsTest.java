/*
 * Exercises MessageCenterPrefs directly, with no screen. Update times and unread counts are
 * written and read through a MessageUpdateTimeCountsDao, keyed by user id and message key. Push
 * numbers and the cleared-history flag go through the application instead. setUp builds the DAO on
 * the application that Robolectric provides for each test.
 */
package com.duowan.groundhog.mctools.activity.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.duowan.groundhog.mctools.MyApplication;
import com.selbezo.model.entity.loginentity.UserInfo;
import com.selbezo.persistence.MessageUpdateTimeCountsDao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The message centre's bookkeeping in the local message tables: per user and key the server's
 * last update time and the unread count; the pushed notifications' running numbers.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageCenterPrefsTest {

    // MessageBroadCastReceiver's notification ids (the keys of the pushed counts)
    private static final int SYSTEM = -1002, REPLY = -1003, CHAT = -1004;

    private MyApplication app;
    private MessageUpdateTimeCountsDao dao;

    @Before
    public void setUp() {
        app = MyApplication.getInstance();
        dao = new MessageUpdateTimeCountsDao(app);
    }

    @Test
    public void keepsOneTimeAndCountPerUserAndKey() {
        // An unknown user and key read as 0 before anything is stored.
        assertEquals(0, MessageCenterPrefs.getUpdateTime(dao, 7, 3));
        MessageCenterPrefs.setUpdateTime(dao, 7, 3, 1000L);
        MessageCenterPrefs.setUnreadCount(dao, 7, 3, 4);
        // The second time for user 7 and key 3 replaces the first and leaves the count of 4 in
        // place; the size check below shows both live in one row.
        MessageCenterPrefs.setUpdateTime(dao, 7, 3, 2000L);

        assertEquals(2000L, MessageCenterPrefs.getUpdateTime(dao, 7, 3));
        assertEquals(4, MessageCenterPrefs.getUnreadCount(dao, 7, 3));
        assertEquals(1, dao.findByUserId(7).size());
        // another user and another key stand apart
        assertEquals(0, MessageCenterPrefs.getUnreadCount(dao, 8, 3));
        assertEquals(0, MessageCenterPrefs.getUnreadCount(dao, 7, 2));
    }

    @Test
    public void clearsOneKeyOrEveryKeyOfTheMessageCentre() {
        MessageCenterPrefs.setUnreadCount(dao, 7, REPLY, 2);
        // -42 is a key outside the three notification ids, so it tells clearing one key apart from
        // clearing every key.
        MessageCenterPrefs.setUnreadCount(dao, 7, -42, 5);
        MessageCenterPrefs.setUnreadCount(dao, 8, -42, 1);

        MessageCenterPrefs.clearUnreadCounts(dao, 7, REPLY);
        assertEquals(0, MessageCenterPrefs.getUnreadCount(dao, 7, REPLY));
        assertEquals(5, MessageCenterPrefs.getUnreadCount(dao, 7, -42));

        // Key 0 clears every key of user 7 but leaves user 8's count of 1 untouched.
        MessageCenterPrefs.clearUnreadCounts(dao, 7, 0);
        assertEquals(0, MessageCenterPrefs.getUnreadCount(dao, 7, -42));
        assertEquals(1, MessageCenterPrefs.getUnreadCount(dao, 8, -42));
    }

    @Test
    public void hasUnreadOnlyForTheSignedInUser() {
        MessageCenterPrefs.setUnreadCount(dao, 7, CHAT, 1);
        // No one is signed in yet, so user 7's stored chat count does not make hasUnread true.
        assertFalse(MessageCenterPrefs.hasUnread(app));

        UserInfo user = new UserInfo();
        user.userId = 7;
        // Once user 7 is the signed-in user, the same stored count of 1 reports unread.
        app.setUserInfo(user);
        app.setLoggedIn(true);
        assertTrue(MessageCenterPrefs.hasUnread(app));

        MessageCenterPrefs.clearUnreadCounts(dao, 7, 0);
        assertFalse(MessageCenterPrefs.hasUnread(app));
    }

    @Test
    public void pushNumbersStartAgainWhenTheNotificationsAreCleared() {
        MessageCenterPrefs.setPushPrivateNum(app, SYSTEM, 3);
        // 99 is just another id; clearPrefs must reset it as well as the SYSTEM one.
        MessageCenterPrefs.setPushPrivateNum(app, 99L, 2);
        MessageCenterPrefs.setFlagSet(app, 7);
        assertEquals(3, MessageCenterPrefs.getPushPrivateNum(app, SYSTEM));

        // After clearPrefs, both push numbers read 0.
        MessageCenterPrefs.clearPrefs(app);
        assertEquals(0, MessageCenterPrefs.getPushPrivateNum(app, SYSTEM));
        assertEquals(0, MessageCenterPrefs.getPushPrivateNum(app, 99L));
        // the cleared-history flag is no notification: it stays, for that user only
        assertTrue(MessageCenterPrefs.isFlagSet(app, 7));
        assertFalse(MessageCenterPrefs.isFlagSet(app, 8));
    }
}
