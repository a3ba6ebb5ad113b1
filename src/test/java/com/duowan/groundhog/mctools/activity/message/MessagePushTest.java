/*
 * Hands MyPushIntentService a push body directly, as the "body" extra of its start Intent. The
 * test then checks the notification posted to Robolectric's shadow NotificationManager, and what
 * sending that notification's content intent starts. A type 4 private message is posted under the
 * sender's id and opens the home screen with the private-chat action. A type 9 push is posted
 * under id 0 and starts nothing.
 */
package com.duowan.groundhog.mctools.activity.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.duowan.groundhog.mctools.activity.MainActivity;
import com.duowan.groundhog.mctools.activity.community.SignedInScreenTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Push: a pushed private message becomes a notification; its tap opens the chat with the sender. */
@RunWith(RobolectricTestRunner.class)
public class MessagePushTest extends SignedInScreenTest {

    @Test
    public void aPushedPrivateMessageNotifiesAndItsTapOpensTheChat() throws Exception {
        signInSteve();
        Application app = RuntimeEnvironment.getApplication();
        // Type 4 is a private message from user 8 to Steve, user 7, with message id 5.
        String custom = "{\"type\":4,\"sendUserId\":8,\"receiveUserId\":7,\"sendUserNickName\":\"Alex\",\"mcMsgId\":5}";
        // The custom payload is a JSON string held as a string value inside the push body, which
        // is why it goes through JSONObject.quote.
        String push = "{\"display_type\":\"custom\",\"body\":{\"text\":\"Hey Steve\",\"custom\":" + org.json.JSONObject.quote(custom) + "}}";
        MyPushIntentService service = Robolectric.setupService(MyPushIntentService.class);
        // onStartCommand is called directly with start id 1, so the service handles the push
        // inside the test.
        service.onStartCommand(new Intent().putExtra("body", push), 0, 1);

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up under the sender's id, 8, and the test waits until it has
        // been posted.
        main.await(() -> shadowOf(nm).getNotification(8) != null);
        Notification n = shadowOf(nm).getNotification(8);
        assertEquals("Alex", shadowOf(n).getContentTitle().toString());
        // The text is the pushed text with a bracketed count of 1 in front, for the one message
        // from this sender.
        assertEquals("[1条]Hey Steve", shadowOf(n).getContentText().toString());

        // Sending the content intent is what a tap on the notification does.
        n.contentIntent.send();
        main.await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // The home screen is started, not the chat; the action and the sendUserId extra of 8 name
        // the chat.
        assertEquals("action_status_bar_click_private", open.getAction());
        assertEquals(8, open.getLongExtra("sendUserId", -1));
    }

    @Test
    public void tappingAPushOfATypeTheAppDoesNotKnowOpensNothing() throws Exception {
        signInSteve();
        Application app = RuntimeEnvironment.getApplication();
        // Type 9 is a kind the app does not know, and the payload has no sender.
        String custom = "{\"type\":9,\"receiveUserId\":7,\"mcMsgId\":6}";
        String push = "{\"display_type\":\"custom\",\"body\":{\"text\":\"News\",\"custom\":" + org.json.JSONObject.quote(custom) + "}}";
        MyPushIntentService service = Robolectric.setupService(MyPushIntentService.class);
        service.onStartCommand(new Intent().putExtra("body", push), 0, 1);

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // With no sender id, the notification is posted under id 0.
        main.await(() -> shadowOf(nm).getNotification(0) != null);
        shadowOf(nm).getNotification(0).contentIntent.send();
        // Idling the main looper runs whatever the sent intent queued, so the null below means
        // nothing started, not that nothing had started yet.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
