package com.duowan.groundhog.mctools.activity.community;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.selbezo.server.ServerTestBase;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The community's and the messages' screens run against the server replacement with user 7
 * ("Steve") signed in on both sides: the app's user and the server's cookies.
 */
public abstract class SignedInScreenTest extends ServerTestBase {

    protected Answer<Object> main = new Answer<Object>();

    /**
     * Steve (7) and Alex (8), registered (no avatar yet); forum 301 and fan group 302 (Steve the master of both, Alex a member
     * of the group); Steve's post 1 with Alex's reply, a post with a red packet, a group post;
     * a system message for everyone and Alex's private message to Steve.
     */
    @Override
    protected String seed() {
        return "{\"users\":[{\"userId\":7,\"nickName\":\"Steve\",\"avatarUrl\":\"\"},{\"userId\":8,\"nickName\":\"Alex\",\"avatarUrl\":\"\"}],"
                + "\"forums\":[{\"id\":301,\"name\":\"General\"},{\"id\":302,\"name\":\"Fans\",\"group\":1}],"
                + "\"forumMembers\":[{\"tiebaId\":301,\"userId\":7,\"role\":\"master\"},"
                + "{\"tiebaId\":302,\"userId\":7,\"role\":\"master\"},{\"tiebaId\":302,\"userId\":8,\"role\":\"member\"}],"
                + "\"posts\":[{\"id\":1,\"tiebaId\":301,\"userId\":7,\"title\":\"Welcome post\",\"content\":\"Say hello\"},"
                + "{\"id\":2,\"tiebaId\":301,\"userId\":8,\"title\":\"Lucky coins\",\"content\":\"Grab one\\n[hongbao]{\\\"id\\\":42}[/hongbao]\"},"
                + "{\"id\":3,\"tiebaId\":302,\"userId\":8,\"title\":\"Group post\",\"content\":\"Fans here\",\"group\":1}],"
                + "\"postReplies\":[{\"id\":11,\"tieId\":1,\"userId\":8,\"content\":\"Hello back\",\"floorCount\":2}],"
                + "\"messages\":[{\"kind\":\"system\",\"fromUserId\":0,\"toUserId\":0,\"title\":\"Hi\",\"content\":\"Welcome all\"},"
                + "{\"kind\":\"private\",\"fromUserId\":8,\"toUserId\":7,\"content\":\"Hey Steve\",\"read\":0,\"type\":1}]}";
    }

    protected void signInSteve() {
        signInAs(7, "Steve");
    }

    protected <T extends Activity> T open(Class<T> type, Intent extras) {
        extras.setClass(RuntimeEnvironment.getApplication(), type);
        return Robolectric.buildActivity(type, extras).setup().get();
    }

    /** The shown TextView whose text is this, waiting for the server's answer to show it. */
    protected TextView shown(Activity activity, String text) throws InterruptedException {
        TextView[] found = new TextView[1];
        try {
            main.await(() -> (found[0] = find(activity.getWindow().getDecorView(), text)) != null);
        } catch (AssertionError e) {
            StringBuilder texts = new StringBuilder();
            texts(activity.getWindow().getDecorView(), texts);
            throw new AssertionError("\"" + text + "\" not shown; shown: " + texts);
        }
        return found[0];
    }

    private static void texts(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.append(((TextView) v).getText()).append(" | ");
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        }
    }

    protected static TextView find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        // a name's badges follow it as image spans
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString().replaceAll("[\\s\\uFFFC]+$", ""))) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = find(((ViewGroup) v).getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** A tap as the user makes it: on the nearest view that listens, or on the list row. */
    protected static void tap(View v) {
        for (View at = v; at != null; at = at.getParent() instanceof View ? (View) at.getParent() : null) {
            if (at.hasOnClickListeners()) {
                at.performClick();
                return;
            }
            if (at.getParent() instanceof AbsListView) {
                AbsListView list = (AbsListView) at.getParent();
                int position = list.getPositionForView(at);
                list.performItemClick(at, position, list.getItemIdAtPosition(position));
                return;
            }
        }
        throw new AssertionError("nothing listens to " + v);
    }

    /** The next screen the activity opened. */
    protected static Intent opened(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull("no screen opened", next);
        return next;
    }
}
