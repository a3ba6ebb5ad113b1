package com.duowan.groundhog.mctools.activity.mycontribute;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.google.gson.JsonObject;
import com.selbezo.server.ServerTestBase;
import com.yy.yycloud.bs2.BS2Client;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;

import javax.imageio.ImageIO;

/** A plug-in (mod) written in its publish form: screenshots and script uploaded to the cloud storage, then submitted for review. */
@RunWith(RobolectricTestRunner.class)
public class PublishModTest extends ServerTestBase {

    @Override
    protected String seed() {
        return "{\"users\":[{\"userId\":7,\"nickName\":\"Steve\"}],"
                + "\"versions\":[{\"attributeId\":51,\"attributeName\":\"1.1\"},{\"attributeId\":52,\"attributeName\":\"1.2\"}]}";
    }

    @After
    public void defaultStorageAddress() {
        BS2Client.servicePort = 80;
    }

    @Test
    public void aModWrittenInTheFormIsUploadedAndWaitsForReview() throws Exception {
        signIn(7);
        BS2Client.serviceHost = "127.0.0.1";
        BS2Client.servicePort = Integer.parseInt(server.base().replaceAll(".*:", ""));
        File zip = tmp.newFile("Guns.js");
        Files.write(zip.toPath(), "a plug-in".getBytes("UTF-8"));
        ArrayList<String> shots = new ArrayList<String>();
        for (int i = 0; i < 5; i++) {
            File png = tmp.newFile("shot" + i + ".png");
            ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", png);
            shots.add(png.getAbsolutePath());
        }

        final EditContributeActivity form = Robolectric.buildActivity(EditContributeActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), EditContributeActivity.class).putExtra("baseTypeId", 6)).setup().get();
        new Answer<Object>().await(() -> ((TextView) form.findViewById(R.id.map_type_tv)).getText().length() > 0);

        form.findViewById(R.id.c_file_add).performClick();
        Intent folders = shadowOf(form).getNextStartedActivity();
        assertEquals(FolderSelectActivity.class.getName(), folders.getComponent().getClassName());
        shadowOf(form).receiveResult(folders, Activity.RESULT_OK, new Intent().putExtra("path", zip.getAbsolutePath()));
        assertEquals("Guns", ((TextView) form.findViewById(R.id.edit_mode_name)).getText().toString());

        form.findViewById(R.id.map_type_click_iv).performClick();
        shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listview)).performItemClick(1);
        ((EditText) form.findViewById(R.id.edit_sub_desc)).setText("Guns for the game");
        ((EditText) form.findViewById(R.id.edit_map_desc)).setText("Adds a rifle, a pistol and their bullets to the game.");
        RecyclerView pics = (RecyclerView) form.findViewById(R.id.selected_pic);
        pics.measure(0, 0);
        pics.layout(0, 0, 2000, 300);
        pics.getChildAt(0).findViewById(R.id.image).performClick();
        Intent chooser = shadowOf(form).getNextStartedActivity();
        Bundle b = new Bundle();
        b.putStringArrayList("filelist", shots);
        shadowOf(form).receiveResult(chooser, 0, new Intent().putExtra("filelist", b));
        form.findViewById(R.id.publish_bt).performClick();

        new Answer<Object>().await(() -> server.store.first("resources", o -> true) != null);
        JsonObject mod = server.store.first("resources", o -> true);
        assertEquals("Guns", mod.get("title").getAsString());
        assertEquals(7, mod.get("userId").getAsLong());
        assertEquals(6, mod.get("baseTypeId").getAsLong());
        assertEquals(1, mod.get("pending").getAsLong());
        assertEquals("Adds a rifle, a pistol and their bullets to the game.", mod.get("description").getAsString());
        assertEquals(4, mod.getAsJsonArray("resourcesImages").size());
        try (InputStream in = new URL(server.base() + "/mcresource" + mod.get("address").getAsString()).openStream()) {
            assertEquals("a plug-in", new String(in.readAllBytes(), "UTF-8"));
        }
    }
}
