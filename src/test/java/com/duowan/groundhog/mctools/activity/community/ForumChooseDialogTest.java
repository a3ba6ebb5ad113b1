/*
 * Builds ForumChooseDialog on a plain activity with three forums and inspects its list rows. The
 * preselected row shows its check image, and a tap hands that forum to the listener and closes the
 * dialog. The next showing then checks the tapped row. When the PostCanComment has canChangeTieba
 * 0, a tap instead hands its message to onNotAllowed, closes the dialog and leaves the check where
 * it was.
 */
package com.duowan.groundhog.mctools.activity.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.selbezo.model.entity.community.Forum;
import com.selbezo.model.entity.community.PostCanComment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.List;

/** Choosing the forum of a post: the side panel lists the forums, checks the chosen one, hands a tap on. */
@RunWith(RobolectricTestRunner.class)
public class ForumChooseDialogTest {

    private static Forum forum(long id, String name) {
        Forum f = new Forum();
        f.id = id;
        f.name = name;
        return f;
    }

    private final List<Forum> forums = Arrays.asList(forum(1, "矿工灌水"), forum(2, "地图"), forum(3, "皮肤"));
    /**
     * The listener writes each call into these slots, which stay null if it is never called.
     */
    private final Forum[] chosen = new Forum[1];
    private final String[] refused = new String[1];
    private final ForumChooseDialog.ForumChooseListener listener = new ForumChooseDialog.ForumChooseListener() {
        @Override
        public void onForumChosen(int position, Forum forum) {
            chosen[0] = forum;
        }

        @Override
        public void onNotAllowed(String msg) {
            refused[0] = msg;
        }
    };

    /**
     * Idles the main looper after showing so the list lays out its rows; getChildAt gives null for
     * rows not yet laid out.
     */
    private static ListView showList(ForumChooseDialog dialog) {
        dialog.show();
        ShadowLooper.idleMainLooper();
        return (ListView) dialog.findViewById(R.id.listview);
    }

    private static boolean checked(ListView list, int position) {
        // Checked means the row's check_iv is visible. Child index equals position only while all
        // three rows show unscrolled.
        return list.getChildAt(position).findViewById(R.id.check_iv).getVisibility() == View.VISIBLE;
    }

    @Test
    public void aTappedForumIsHandedOnAndChecked() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The argument 2 checks row 1, the forum whose id is 2, so it is not a 0-based position.
        // With no PostCanComment, the tap below is allowed.
        ForumChooseDialog dialog = new ForumChooseDialog(activity, R.style.version_dialog, forums, 2, null);
        dialog.setOnForumChooseListener(listener);
        ListView list = showList(dialog);
        assertEquals("皮肤", ((TextView) list.getChildAt(2).findViewById(R.id.version_name)).getText().toString());
        assertFalse(checked(list, 0));
        assertEquals(true, checked(list, 1));

        // Taps row 2 (position 2, id 2), the forum 皮肤.
        list.performItemClick(list.getChildAt(2), 2, 2);
        ShadowLooper.idleMainLooper();
        assertSame(forums.get(2), chosen[0]);
        assertFalse(dialog.isShowing());

        // The same dialog is shown again; it must now check the tapped row and clear the old one.
        list = showList(dialog);
        assertEquals(true, checked(list, 2));
        assertFalse(checked(list, 1));
    }

    @Test
    public void aPostThatMayNotMoveGetsTheServerMessageAndKeepsItsForum() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PostCanComment canComment = new PostCanComment();
        canComment.canChangeTieba = 0;
        canComment.canChangeTiebaMsg = "精华帖不能换社区";
        // Here 1 checks row 0, the forum with id 1.
        ForumChooseDialog dialog = new ForumChooseDialog(activity, R.style.version_dialog, forums, 1, canComment);
        dialog.setOnForumChooseListener(listener);
        ListView list = showList(dialog);

        // The move is refused, so the listener gets the server message and onForumChosen is never
        // called.
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertEquals("精华帖不能换社区", refused[0]);
        assertNull(chosen[0]);
        assertFalse(dialog.isShowing());
        // The check stays on the original row 0.
        assertEquals(true, checked(showList(dialog), 0));
    }
}
