package com.duowan.groundhog.mctools.activity.skin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The small front view of a skin in the lists, drawn part by part from the skin image. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SkinImageLoaderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void frontViewShowsTheHeadAboveTheBodyAndTheLegs() throws Exception {
        Bitmap skin = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        for (int x = 8; x < 16; x++) for (int y = 8; y < 16; y++) skin.setPixel(x, y, Color.RED);    // head front
        for (int x = 20; x < 28; x++) for (int y = 20; y < 32; y++) skin.setPixel(x, y, Color.BLUE); // body front
        for (int x = 4; x < 8; x++) for (int y = 20; y < 32; y++) skin.setPixel(x, y, Color.GREEN);  // right leg front
        File file = tmp.newFile("s.png");
        FileOutputStream out = new FileOutputStream(file);
        skin.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();

        Bitmap front = SkinImageLoader.getInstance().loadLocalPreview(file.getAbsolutePath());
        // 34 by 68 units, 3 pixels each: the head spans units 9-25 across and 2-18 down, the body
        // 18-42 down, the legs 42-66
        assertEquals(102, front.getWidth());
        assertEquals(Color.RED, front.getPixel(17 * 3, 10 * 3));
        assertEquals(Color.BLUE, front.getPixel(17 * 3, 30 * 3));
        assertEquals(Color.GREEN, front.getPixel(13 * 3, 54 * 3));
        assertNull(SkinImageLoader.getInstance().loadLocalPreview(new File(tmp.getRoot(), "none.png").getAbsolutePath()));
    }
}
