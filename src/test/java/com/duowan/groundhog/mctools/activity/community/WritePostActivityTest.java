/*
 * Drives the writing screen with Steve signed in before each test, filling title and content
 * through write() and sending with the publish button. Results are read from the server's store by
 * index: the seed holds three posts and one reply, so a new post lands at index 3 and a new reply
 * at index 1. Besides plain posts and replies, the tests cover a chosen post type, a red packet
 * the balance can't cover, and a post carrying an album picture and an emoticon.
 */
package com.duowan.groundhog.mctools.activity.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.mycontribute.imagechoose.ImgFileListActivity;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Writing: a new post sent to its forum, a reply sent to its post, a post with a picture and an emoticon, a red packet that can't be paid. */
@RunWith(RobolectricTestRunner.class)
public class WritePostActivityTest extends SignedInScreenTest {

    @Before
    public void steve() {
        signInSteve();
    }

    /**
     * A null title leaves the title field untouched, as for a reply; the content is always set.
     */
    private WritePostActivity write(Intent intent, String title, String content) {
        WritePostActivity page = open(WritePostActivity.class, intent);
        if (title != null) ((EditText) page.findViewById(R.id.edt_title)).setText(title);
        ((EditText) page.findViewById(R.id.edt_content)).setText(content);
        return page;
    }

    @Test
    public void aNewPostGoesToItsForumAndAReplyToItsPost() throws Exception {
        // Only a forumId, no postId, makes this a new post in forum 301.
        WritePostActivity page = write(new Intent().putExtra("forumId", 301L), "My first map", "A castle on a hill, come and see");
        tap(page.findViewById(R.id.btn_publish));
        main.await(page::isFinishing);
        JsonObject post = server.store.list("posts").get(3);
        assertEquals("My first map", post.get("title").getAsString());
        assertEquals(301, post.get("tiebaId").getAsLong());

        // With a postId the same screen writes a reply to post 1; the first page has finished, so
        // a second one is opened.
        page = write(new Intent().putExtra("postId", 1L).putExtra("forumId", 301L), null, "Nice to meet you");
        tap(page.findViewById(R.id.btn_publish));
        main.await(page::isFinishing);
        JsonObject reply = server.store.list("postReplies").get(1);
        assertEquals("Nice to meet you", reply.get("content").getAsString());
        assertEquals(1, reply.get("tieId").getAsLong());
    }

    @Test
    public void theTypeTheUserPicksIsSentWithThePost() throws Exception {
        // json() returns an object, so the types array is wrapped under 't' and pulled out; forum
        // 301 then offers one type, 'Maps' with id 5.
        server.store.byId("forums", 301).add("tieTypes", json("{\"t\":[{\"id\":5,\"name\":\"Maps\"}]}").getAsJsonArray("t"));
        WritePostActivity page = write(new Intent().putExtra("forumId", 301L), "My first map", "A castle on a hill, come and see");
        // The type's label is clicked as shown; the post must then carry id 5 as tieTypeId.
        shown(page, "Maps").performClick();
        tap(page.findViewById(R.id.btn_publish));
        main.await(page::isFinishing);
        assertEquals(5, server.store.list("posts").get(3).get("tieTypeId").getAsLong());
    }

    @Test
    public void aRedPacketThatCantBePaidKeepsThePostUnsent() throws Exception {
        WritePostActivity page = write(new Intent().putExtra("forumId", 301L), "Coins for all", "Grab a share of my box coins");
        // Opens the red packet dialog through its label.
        tap(shown(page, "红包"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        List<EditText> fields = new ArrayList<EditText>();
        // The dialog's inputs are gathered in view order; the first two receive 10 and 2.
        edits(dialog.getWindow().getDecorView(), fields);
        fields.get(0).setText("10");
        fields.get(1).setText("2");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the main looper run what the confirm button posted before publishing.
        ShadowLooper.idleMainLooper();

        tap(page.findViewById(R.id.btn_publish));
        // The toast is the sign the send was refused; the store must still hold only the three
        // seeded posts and the page stay open.
        main.await(() -> "盒币余额不足".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(3, server.store.list("posts").size());
        assertFalse(page.isFinishing());
    }

    @Test
    public void aPostWithAnAlbumPictureAndAnEmoticonIsSentWithBoth() throws Exception {
        // A real 40 by 30 PNG is written to the temporary folder so the upload has bytes to
        // compare.
        File pic = new File(tmp.getRoot(), "castle.png");
        FileOutputStream out = new FileOutputStream(pic);
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        // Storage permission is granted so choosing from the album isn't held up by a permission
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        WritePostActivity page = write(new Intent().putExtra("forumId", 301L), "My first map", "A castle on a hill ");

        tap(page.findViewById(R.id.btn_pic_layout));
        // Picks the album entry in the picture dialog by its text.
        tap(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "从相册选择"));
        Intent album = opened(page);
        assertEquals(ImgFileListActivity.class.getName(), album.getComponent().getClassName());
        Bundle chosen = new Bundle();
        chosen.putStringArrayList("filelist", new ArrayList<String>(Collections.singletonList(pic.getPath())));
        // The chosen paths travel as a string list under 'filelist' inside a Bundle, itself put
        // under 'filelist' in the result intent.
        shadowOf(page).receiveResult(album, 0, new Intent().putExtra("filelist", chosen));

        EditText content = page.findViewById(R.id.edt_content);
        // The cursor goes to the end so the emoticon lands after the typed text and its trailing
        // space.
        content.setSelection(content.length());
        tap(page.findViewById(R.id.btn_emoticon_layout));
        // Runs main-looper work due within 200 ms so the emoticon panel is set up before its grid
        // is read.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        GridView grid = (GridView) page.findViewById(R.id.emoticon_layout).findViewById(R.id.grid);
        // Calls the grid's item listener directly for position 0, the first emoticon, with no row
        // view.
        grid.getOnItemClickListener().onItemClick(grid, null, 0, 0);

        tap(page.findViewById(R.id.btn_publish));
        main.await(page::isFinishing);
        JsonObject post = server.store.list("posts").get(3);
        // The first emoticon is stored as its code right after 'A castle on a hill '.
        assertEquals("A castle on a hill [MC表情_01]", post.get("content").getAsString());
        String url = post.getAsJsonArray("imageList").get(0).getAsJsonObject().get("bigImageUrl").getAsString();
        // The image URL's last segment names the uploaded file in the server's file folder; equal
        // lengths show the whole picture arrived.
        assertEquals(pic.length(), new File(server.files, url.substring(url.lastIndexOf('/') + 1)).length());
    }

    /**
     * Collects every EditText under v, depth first, a parent before its children.
     */
    private static void edits(View v, List<EditText> out) {
        if (v instanceof EditText) out.add((EditText) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) edits(((ViewGroup) v).getChildAt(i), out);
        }
    }
}
