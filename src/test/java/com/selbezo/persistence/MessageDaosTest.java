/*
 * Tests the message DAOs, whose rows are filtered by the signed-in user and, for conversations, by
 * the other party. MessageCenterListDao counts and pages a user's conversations newest first and
 * updates a saved row in place. MessageReplyListDao counts and pages replies filtered by two sub
 * types. The system, private and update-time DAOs are checked through their finders.
 */
package com.selbezo.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.selbezo.model.persistence.MessageCenterList;
import com.selbezo.model.persistence.MessagePrivateList;
import com.selbezo.model.persistence.MessageReplyList;
import com.selbezo.model.persistence.MessageSystemList;
import com.selbezo.model.persistence.MessageUpdateTimeCounts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The message lists kept on the device, per signed-in user. */
@RunWith(RobolectricTestRunner.class)
public class MessageDaosTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * countByUserId and findByUserId filter on nativeUserId first and then userId, so
     * findByUserId(7, 103) finds a row while (103, 7) does not.
     */
    private static MessageCenterList conversation(long nativeUserId, long userId, int type, long sendDate) {
        MessageCenterList m = new MessageCenterList();
        m.nativeUserId = nativeUserId;
        m.userId = userId;
        m.type = type;
        m.sendDate = sendDate;
        return m;
    }

    @Test
    public void conversationsArePagedNewestFirstAndSavedInPlace() {
        MessageCenterListDao dao = new MessageCenterListDao(context);
        for (int i = 1; i <= 5; i++) {
            // Creates five conversations for user 7 with send dates 10 to 50, and one for user 8
            // that must not be counted.
            dao.save(conversation(7, 100 + i, 1, i * 10));
        }
        dao.save(conversation(8, 101, 1, 99));
        assertEquals(5, dao.countByUserId(7));

        // The result 40, 30 matches skipping one row of the newest-first list 50, 40, 30, 20, 10
        // and then taking two.
        List<MessageCenterList> page = dao.findPage(7, 1, 2);
        assertEquals(2, page.size());
        assertEquals(40, page.get(0).sendDate);
        assertEquals(30, page.get(1).sendDate);

        MessageCenterList m = dao.findByUserId(7, 103);
        assertNull(dao.findByUserId(103, 7));
        m.counts = 4;
        // Saving the found row, which carries its id, updates it instead of adding a sixth row.
        dao.save(m);
        assertEquals(5, dao.countByUserId(7));
        assertEquals(4, dao.findByUserId(7, 103).counts);

        dao.deleteById(m.id);
        assertNull(dao.findByUserId(7, 103));
    }

    private static MessageReplyList reply(long userId, int subType, long sendDate) {
        MessageReplyList r = new MessageReplyList();
        r.userId = userId;
        r.subType = subType;
        r.sendDate = sendDate;
        return r;
    }

    @Test
    public void repliesOfTwoKindsAreCountedAndPagedForOneUser() {
        MessageReplyListDao dao = new MessageReplyListDao(context);
        dao.save(reply(7, 0, 1));
        dao.save(reply(7, 1, 2));
        dao.save(reply(7, 2, 3));
        dao.save(reply(8, 1, 4));
        // countByUserAndSubTypes(7, 1, 0) counts user 7's rows of sub type 1 or 0, which is two.
        // The sub type 2 row and user 8's row are left out.
        assertEquals(2, dao.countByUserAndSubTypes(7, 1, 0));
        assertEquals(1, dao.countByUserAndSubType(7, 2));

        // The list is newest first, so the reply at date 2 precedes the one at date 1. Passing 1
        // as the fourth argument leaves one of the two rows, as skipping one row would.
        List<MessageReplyList> page = dao.findPageByUserAndSubTypes(7, 0, 1, 0, 10);
        assertEquals(2, page.size());
        assertEquals(2, page.get(0).sendDate);
        assertEquals(1, dao.findPageByUserAndSubTypes(7, 0, 1, 1, 10).size());
    }

    @Test
    public void systemAndPrivateMessagesAndUpdateTimes() {
        MessageSystemListDao system = new MessageSystemListDao(context);
        MessageSystemList s = new MessageSystemList();
        s.userId = 7;
        s.messageId = 55;
        system.save(s);
        // findByMessageId looks up by the messageId field, which is set by hand here.
        assertNotNull(system.findByMessageId(55));
        assertEquals(1, system.findByUserId(7).size());

        MessagePrivateListDao chats = new MessagePrivateListDao(context);
        // The messages are saved out of order, and findByUsers returns them by send date
        // ascending: 10 first, 30 last.
        for (long date : new long[]{30, 10, 20}) {
            MessagePrivateList p = new MessagePrivateList();
            p.userId = 7;
            p.nativeUserId = 9;
            p.sendDate = date;
            chats.save(p);
        }
        List<MessagePrivateList> chat = chats.findByUsers(7, 9);
        assertEquals(10, chat.get(0).sendDate);
        assertEquals(30, chat.get(2).sendDate);

        MessageUpdateTimeCountsDao times = new MessageUpdateTimeCountsDao(context);
        MessageUpdateTimeCounts t = new MessageUpdateTimeCounts();
        t.userId = 7;
        t.type = 3;
        t.updateTime = 1234;
        times.save(t);
        assertEquals(1234, times.findByUserAndType(7, 3).updateTime);
        // A type with no saved row yields null.
        assertNull(times.findByUserAndType(7, 6));
    }
}
