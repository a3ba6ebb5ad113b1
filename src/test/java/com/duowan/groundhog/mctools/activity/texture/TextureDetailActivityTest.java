package com.duowan.groundhog.mctools.activity.texture;

import static com.selbezo.netapi.http.ServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.myresource.MyResourceActivity;
import com.duowan.groundhog.mctools.activity.resource.InstalledGame;
import com.selbezo.server.ServerTestBase;
import com.selbezo.util.FileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** A texture pack from the server: its details shown, downloaded into the game's packs and offered to be chosen. */
@RunWith(RobolectricTestRunner.class)
public class TextureDetailActivityTest extends ServerTestBase {
    @Override
    protected String seed() {
        return "{\"resources\":[{\"id\":4001,\"baseTypeId\":4,\"typeId\":41,\"title\":\"Faithful\",\"status\":1,"
                + "\"objectSize\":2048,\"address\":\"/files/faithful.zip\"}]}";
    }

    @Test
    public void thePackIsShownDownloadedAndSetAsTheCurrentOne() throws Exception {
        InstalledGame.install("1.2.10.2");
        File pack = tmp.newFolder("pack");
        FileUtil.writeFile(new File(pack, "manifest.json"),
                "{\"format_version\":1,\"header\":{\"name\":\"Faithful\",\"uuid\":\"u-4001\",\"version\":[1,0,0]},\"modules\":[]}", false);
        FileUtil.writeFile(new File(pack, "textures/blocks/stone.png"), "png", false);
        File zip = new File(tmp.getRoot(), "files/faithful.zip");
        // The files folder under the temporary root may not exist yet, and FileOutputStream does
        // not create parent folders.
        zip.getParentFile().mkdirs();
        // the pack's files at the top of the zip, as the packs on the server are
        java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(zip));
        // Entry names are relative to the pack folder, so the manifest sits at the zip's top
        // level.
        for (String name : new String[]{"manifest.json", "textures/blocks/stone.png"}) {
            out.putNextEntry(new java.util.zip.ZipEntry(name));
            out.write(java.nio.file.Files.readAllBytes(new File(pack, name).toPath()));
            out.closeEntry();
        }
        out.close();

        // resourceId is passed as a long extra.
        Intent intent = new Intent().putExtra("resourceId", 4001L);
        TextureDetailActivity screen = Robolectric.buildActivity(TextureDetailActivity.class, intent).setup().get();
        final TextView action = (TextView) screen.findViewById(R.id.action);
        waitFor(() -> screen.getString(R.string.btn_download).equals(action.getTag()));
        assertEquals("Faithful", ((TextView) screen.findViewById(R.id.title_map)).getText().toString());

        action.performClick();
        // The installed folder is named by the resource id, 4001.
        final File installed = new File(Environment.getExternalStorageDirectory(), "games/com.mojang/resource_packs/4001");
        // The tag reaches set-current only after the download and unpacking have finished, so the
        // texture file can be read right after.
        waitFor(() -> screen.getString(R.string.texture_set_current).equals(action.getTag()));
        assertEquals("png", FileUtil.readFile(new File(installed, "textures/blocks/stone.png")));

        // choosing it: the installed packs page (my resources, textures) opens, where the packs the game uses are chosen
        action.performClick();
        // The click starts the activity synchronously, so getNextStartedActivity can be read
        // without a wait.
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(MyResourceActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("type", -1));
    }
}
