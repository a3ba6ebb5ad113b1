package com.duowan.groundhog.mctools.activity.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.duowan.groundhog.mctools.R;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Writing: a new post sent to its forum, a reply sent to its post, a red packet that can't be paid. */
@RunWith(RobolectricTestRunner.class)
public class WritePostActivityTest extends SignedInScreenTest {

    @Before
    public void steve() {
        signInSteve();
    }

    private WritePostActivity write(Intent intent, String title, String content) {
        WritePostActivity page = open(WritePostActivity.class, intent);
        if (title != null) ((EditText) page.findViewById(R.id.edt_title)).setText(title);
        ((EditText) page.findViewById(R.id.edt_content)).setText(content);
        return page;
    }

    @Test
    public void aNewPostGoesToItsForumAndAReplyToItsPost() throws Exception {
        WritePostActivity page = write(new Intent().putExtra("forumId", 301L), "My first map", "A castle on a hill, come and see");
        tap(page.findViewById(R.id.btn_publish));
        main.await(page::isFinishing);
        JsonObject post = server.store.list("posts").get(3);
        assertEquals("My first map", post.get("title").getAsString());
        assertEquals(301, post.get("tiebaId").getAsLong());

        page = write(new Intent().putExtra("postId", 1L).putExtra("forumId", 301L), null, "Nice to meet you");
        tap(page.findViewById(R.id.btn_publish));
        main.await(page::isFinishing);
        JsonObject reply = server.store.list("postReplies").get(1);
        assertEquals("Nice to meet you", reply.get("content").getAsString());
        assertEquals(1, reply.get("tieId").getAsLong());
    }

    @Test
    public void aRedPacketThatCantBePaidKeepsThePostUnsent() throws Exception {
        WritePostActivity page = write(new Intent().putExtra("forumId", 301L), "Coins for all", "Grab a share of my box coins");
        tap(shown(page, "红包"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        List<EditText> fields = new ArrayList<EditText>();
        edits(dialog.getWindow().getDecorView(), fields);
        fields.get(0).setText("10");
        fields.get(1).setText("2");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        tap(page.findViewById(R.id.btn_publish));
        main.await(() -> "盒币余额不足".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(3, server.store.list("posts").size());
        assertFalse(page.isFinishing());
    }

    private static void edits(View v, List<EditText> out) {
        if (v instanceof EditText) out.add((EditText) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) edits(((ViewGroup) v).getChildAt(i), out);
        }
    }
}
