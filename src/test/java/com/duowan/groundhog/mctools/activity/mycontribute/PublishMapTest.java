package com.duowan.groundhog.mctools.activity.mycontribute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.google.gson.JsonObject;
import com.selbezo.apiutil.MD5;
import com.selbezo.server.ServerTestBase;
import com.yy.yycloud.bs2.BS2Client;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;

import javax.imageio.ImageIO;

/** A map written in the publish form: its file and screenshots uploaded to the cloud storage, then submitted for review. */
@RunWith(RobolectricTestRunner.class)
public class PublishMapTest extends ServerTestBase {

    @Override
    protected String seed() {
        return "{\"users\":[{\"userId\":7,\"nickName\":\"Steve\"}],"
                + "\"types\":[{\"id\":31,\"parentTypeId\":1,\"typeName\":\"生存\"},{\"id\":32,\"parentTypeId\":1,\"typeName\":\"建筑\"}]}";
    }

    @After
    public void defaultStorageAddress() {
        BS2Client.servicePort = 80;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private ActivityController<EditContributeActivity> openForm() throws Exception {
        ActivityController<EditContributeActivity> c = Robolectric.buildActivity(EditContributeActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), EditContributeActivity.class).putExtra("baseTypeId", 1)).setup();
        final EditContributeActivity form = c.get();
        new Answer<Object>().await(() -> form.findViewById(R.id.map_type_tv) != null && text(form, R.id.map_type_tv).length() > 0);
        return c;
    }

    private ArrayList<String> screenshots(int n) throws Exception {
        ArrayList<String> paths = new ArrayList<String>();
        for (int i = 0; i < n; i++) {
            File png = tmp.newFile("shot" + i + ".png");
            ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", png);
            paths.add(png.getAbsolutePath());
        }
        return paths;
    }

    /** Fills the form as the user does: the world's file from the folder list, the type, the texts and five screenshots. */
    private void fill(EditContributeActivity form, File zip, ArrayList<String> shots) {
        form.findViewById(R.id.c_file_add).performClick();
        Intent folders = shadowOf(form).getNextStartedActivity();
        assertEquals(FolderSelectActivity.class.getName(), folders.getComponent().getClassName());
        shadowOf(form).receiveResult(folders, Activity.RESULT_OK, new Intent().putExtra("path", zip.getAbsolutePath()));

        form.findViewById(R.id.map_type_click_iv).performClick();
        ListView types = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listview);
        shadowOf(types).performItemClick(0);

        ((EditText) form.findViewById(R.id.edit_sub_desc)).setText("A base in the sky");
        ((EditText) form.findViewById(R.id.edit_map_desc)).setText("A castle built on the clouds, with a farm and a mine.");

        RecyclerView pics = (RecyclerView) form.findViewById(R.id.selected_pic);
        pics.measure(0, 0);
        pics.layout(0, 0, 2000, 300);
        pics.getChildAt(0).findViewById(R.id.image).performClick();
        Intent chooser = shadowOf(form).getNextStartedActivity();
        Bundle b = new Bundle();
        b.putStringArrayList("filelist", shots);
        shadowOf(form).receiveResult(chooser, 0, new Intent().putExtra("filelist", b));
    }

    @Test
    public void aMapWrittenInTheFormIsUploadedAndWaitsForReview() throws Exception {
        signIn(7);
        BS2Client.serviceHost = "127.0.0.1";
        BS2Client.servicePort = Integer.parseInt(server.base().replaceAll(".*:", ""));
        File zip = tmp.newFile("SkyBase.zip");
        Files.write(zip.toPath(), "a world".getBytes("UTF-8"));
        final EditContributeActivity form = openForm().get();
        fill(form, zip, screenshots(5));
        assertEquals("SkyBase", text(form, R.id.edit_map_name));
        assertEquals("生存", text(form, R.id.map_type_tv));

        // an official contribution: it waits for the reviewers
        form.findViewById(R.id.rule_iv).performClick();
        form.findViewById(R.id.publish_bt).performClick();
        new Answer<Object>().await(() -> server.store.first("resources", o -> true) != null);
        JsonObject map = server.store.first("resources", o -> true);
        assertEquals("SkyBase", map.get("title").getAsString());
        assertEquals(7, map.get("userId").getAsLong());
        assertEquals(31, map.get("typeId").getAsLong());
        assertEquals(1, map.get("pending").getAsLong());
        assertEquals("A castle built on the clouds, with a farm and a mine.", map.get("description").getAsString());
        assertEquals(4, map.getAsJsonArray("resourcesImages").size());
        // the world's file is in the cloud storage (bucket "mcresource") under the address submitted
        try (InputStream in = new URL(server.base() + "/mcresource" + map.get("address").getAsString()).openStream()) {
            assertEquals("a world", new String(in.readAllBytes(), "UTF-8"));
        }

        // and it is listed in the author's review progress, the second page of "my contributions"
        final MyContributeActivity mine = Robolectric.buildActivity(MyContributeActivity.class).setup().get();
        ((ViewPager) mine.findViewById(R.id.detail_viewpager)).setCurrentItem(1);
        final ListView states = (ListView) mine.findViewById(R.id.map_list);
        new Answer<Object>().await(() -> states.getAdapter() != null && states.getAdapter().getCount() > 0);
        View row = states.getAdapter().getView(0, null, states);
        assertEquals("SkyBase", ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.official_flag).getVisibility());
    }

    @Test
    public void theFormIsKeptAsADraftWhenLeftAndFilledInAgain() throws Exception {
        signIn(7);
        File zip = tmp.newFile("SkyBase.zip");
        Files.write(zip.toPath(), "a world".getBytes("UTF-8"));
        ActivityController<EditContributeActivity> first = openForm();
        fill(first.get(), zip, screenshots(2));
        first.pause().stop().destroy();

        EditContributeActivity again = openForm().get();
        new Answer<Object>().await(() -> text(again, R.id.edit_map_desc).length() > 0);
        assertEquals("A castle built on the clouds, with a farm and a mine.", text(again, R.id.edit_map_desc));
        assertEquals("A base in the sky", text(again, R.id.edit_sub_desc));
        assertEquals("生存", text(again, R.id.map_type_tv));
        assertEquals("SkyBase", text(again, R.id.edit_map_name));
        assertEquals("游戏截图(2/5)", text(again, R.id.cover_image_num));
    }

    @Test
    public void aFormThatBreaksTheRulesIsRefusedBeforeAnythingIsSent() throws Exception {
        signIn(7);
        File zip = tmp.newFile("SkyBase.zip");
        Files.write(zip.toPath(), "a world".getBytes("UTF-8"));
        EditContributeActivity form = openForm().get();
        fill(form, zip, screenshots(4));
        form.findViewById(R.id.publish_bt).performClick();
        assertEquals("请选择5张截图", ShadowToast.getTextOfLatestToast());

        ((EditText) form.findViewById(R.id.edit_map_desc)).setText("Too short");
        form.findViewById(R.id.publish_bt).performClick();
        assertEquals("地图介绍不能少于20个字", ShadowToast.getTextOfLatestToast());
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(server.store.first("resources", o -> true));
        assertTrue(server.store.list("bs2Tokens").isEmpty());
    }

    @Test
    public void aWorldTheServerAlreadyHasIsRefusedAndTheFormCanBeSentAgain() throws Exception {
        signIn(7);
        File zip = tmp.newFile("SkyBase.zip");
        Files.write(zip.toPath(), "a world".getBytes("UTF-8"));
        server.store.add("resources", json("{\"title\":\"Old\",\"userId\":8,\"md5\":\"" + new MD5().getMD5(zip) + "\"}"));
        EditContributeActivity form = openForm().get();
        fill(form, zip, screenshots(5));
        form.findViewById(R.id.publish_bt).performClick();
        new Answer<Object>().await(() -> "资源已存在".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, form.findViewById(R.id.upload_progress).getVisibility());
        assertEquals(1, server.store.list("resources").size());
        // not left waiting for the server: a second try asks again
        ShadowToast.reset();
        form.findViewById(R.id.publish_bt).performClick();
        new Answer<Object>().await(() -> "资源已存在".equals(ShadowToast.getTextOfLatestToast()));
    }
}
