/*
 * Opens WebBigImageActivity on a list of image items with a 1-based position and saves the shown
 * picture through its download button. The pictures are fetched from a LocalServer started over a
 * temporary folder for each test and stopped afterwards. The results are read from toasts and from
 * files under the external storage's Pictures/mctools folder.
 */
package com.duowan.groundhog.mctools.activity.web;

import static com.duowan.groundhog.mctools.activity.pay.AccountServer.waitMain;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.selbezo.model.entity.JsToJavaResponse;
import com.selbezo.server.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.Serializable;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** A page's pictures shown large: opened at the tapped one (1-based), the shown one saved to the pictures folder. */
@RunWith(RobolectricTestRunner.class)
public class WebBigImageActivityTest {

    /**
     * The TemporaryFolder rule gives each test a new root, removed after the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The server is started before each test and stopped after it.
     */
    private LocalServer server;

    @Before
    public void startServer() throws Exception {
        // The server is started over the temporary folder's files directory, and its base()
        // address is used to build the picture URLs.
        server = LocalServer.start(0, null, tmp.newFolder("files"));
    }

    @After
    public void stopServer() {
        // Stops the server so each test starts a new one.
        server.stop();
    }

    @Test
    public void aPictureThatCanNotBeFetchedIsNotSaidSaved() throws Exception {
        JsToJavaResponse page = new JsToJavaResponse();
        JsToJavaResponse.ImageItem item = page.new ImageItem();
        // the server has no such file
        item.setSrc(server.base() + "/files/lost.png");
        // The alt text is what the indicator shows beside the position.
        item.setAlt("A lost picture");
        List<JsToJavaResponse.ImageItem> images = new ArrayList<JsToJavaResponse.ImageItem>();
        images.add(item);
        Bundle extras = new Bundle();
        // The cast is needed because putSerializable takes a Serializable and List does not
        // declare it; the object passed is an ArrayList, which does.
        extras.putSerializable("images", (Serializable) images);
        // Position 1 is the only picture here, and position 2 below is the second picture.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebBigImageActivity.class)
                .putExtra("position", 1).putExtras(extras);
        WebBigImageActivity activity = Robolectric.buildActivity(WebBigImageActivity.class, intent).setup().get();

        activity.findViewById(R.id.download_iv).performClick();
        waitMain(() -> ShadowToast.getTextOfLatestToast() != null);
        assertNull(ShadowToast.getTextOfLatestToast());
        // Nothing may be written under the pictures folder for a picture the server cannot
        // provide.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "Pictures/mctools/lost.png").exists());
    }

    @Test
    public void theTappedPictureShowsAndIsSaved() throws Exception {
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        // Only the second picture's file is written. Only the shown picture is saved, so the
        // missing first file does not matter.
        Files.write(new File(tmp.getRoot(), "files/castle.png").toPath(), png);
        JsToJavaResponse page = new JsToJavaResponse();
        List<JsToJavaResponse.ImageItem> images = new ArrayList<JsToJavaResponse.ImageItem>();
        String[][] pictures = {{"/files/house.png", "A house"}, {"/files/castle.png", "A castle"}};
        for (String[] p : pictures) {
            JsToJavaResponse.ImageItem item = page.new ImageItem();
            item.setSrc(server.base() + p[0]);
            item.setAlt(p[1]);
            images.add(item);
        }
        Bundle extras = new Bundle();
        extras.putSerializable("images", (Serializable) images);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebBigImageActivity.class)
                .putExtra("position", 2).putExtras(extras);
        WebBigImageActivity activity = Robolectric.buildActivity(WebBigImageActivity.class, intent).setup().get();
        // The indicator text carries the position and the alt text together.
        String shown = ((TextView) activity.findViewById(R.id.indicator_tv)).getText().toString();
        assertTrue(shown, shown.contains("2") && shown.contains("A castle"));

        activity.findViewById(R.id.download_iv).performClick();
        // The saved file keeps the last segment of the picture's URL as its name.
        File saved = new File(Environment.getExternalStorageDirectory(), "Pictures/mctools/castle.png");
        String done = activity.getString(R.string.toast_save_image_success);
        // The success toast marks the end of the save, which completes asynchronously.
        waitMain(() -> done.equals(ShadowToast.getTextOfLatestToast()));
        // The saved file must hold exactly the bytes the server served.
        assertArrayEquals(png, Files.readAllBytes(saved.toPath()));
    }
}
