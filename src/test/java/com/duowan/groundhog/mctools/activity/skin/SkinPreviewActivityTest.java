/*
 * Opens SkinPreviewActivity on a generated PNG whose head front is red and body front blue,
 * reaches its private scene through reflection, and drives a SceneRenderer by hand with a GL10
 * proxy that records every call. The first test checks the built parts, the head's texture
 * coordinates, the draw count and the pixels uploaded as a texture, and then that a second frame
 * moves the right arm. The model exists only after onSurfaceCreated runs, as the double-tap test
 * shows with bodyModel still null. Other tests cover a 32-row skin and a missing file.
 */
package com.duowan.groundhog.mctools.activity.skin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.duowan.groundhog.mctools.activity.skin.pre3d.core.RendererActivity;
import com.duowan.groundhog.mctools.activity.skin.pre3d.core.Scene;
import com.duowan.groundhog.mctools.activity.skin.pre3d.core.SceneNode;
import com.duowan.groundhog.mctools.activity.skin.pre3d.core.SceneRenderer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The 3D skin preview: the parts built from the image and drawn with it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SkinPreviewActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A skin whose head front is red and body front blue, the rest clear. */
    private File skin(int height) throws Exception {
        // Both coloured rectangles lie within the first 32 rows, so the same drawing fits a 64-row
        // or a 32-row image.
        Bitmap b = Bitmap.createBitmap(64, height, Bitmap.Config.ARGB_8888);
        for (int x = 8; x < 16; x++) for (int y = 8; y < 16; y++) b.setPixel(x, y, Color.RED);
        for (int x = 20; x < 28; x++) for (int y = 20; y < 32; y++) b.setPixel(x, y, Color.BLUE);
        // The height is part of the file name, so skins of both sizes can exist in one temp
        // folder.
        File f = tmp.newFile("skin" + height + ".png");
        FileOutputStream out = new FileOutputStream(f);
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return f;
    }

    private SkinPreviewActivity open(String path) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SkinPreviewActivity.class).putExtra("skin", path);
        return Robolectric.buildActivity(SkinPreviewActivity.class, intent).setup().get();
    }

    private static Scene sceneOf(SkinPreviewActivity activity) throws Exception {
        // The field is looked up on RendererActivity, the class that declares it, because
        // getDeclaredField does not search superclasses.
        Field f = RendererActivity.class.getDeclaredField("scene");
        f.setAccessible(true);
        return (Scene) f.get(activity);
    }

    /** A GL that keeps the calls it gets. */
    static class RecordingGl {
        final List<String> calls = new ArrayList<String>();
        ByteBuffer texture;
        int textureWidth;
        /**
         * glGenTextures is answered by writing 7 into its output array. For glTexImage2D the width
         * (args[3]) and the pixel buffer (args[8]) are kept, so the test can read the uploaded
         * image.
         */
        final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class[]{GL10.class},
                (proxy, method, args) -> {
                    calls.add(method.getName());
                    if (method.getName().equals("glGenTextures")) {
                        ((int[]) args[1])[0] = 7;
                    } else if (method.getName().equals("glTexImage2D")) {
                        textureWidth = (Integer) args[3];
                        texture = (ByteBuffer) args[8];
                    }
                    return null;
                });

        /**
         * Counts how many recorded calls have the given method name.
         */
        int count(String name) {
            int n = 0;
            for (String c : calls) if (c.equals(name)) n++;
            return n;
        }
    }

    @Test
    public void previewBuildsEveryPartFromTheSkinAndDrawsItWithTheImage() throws Exception {
        SkinPreviewActivity activity = open(skin(64).getAbsolutePath());
        SceneRenderer renderer = new SceneRenderer(sceneOf(activity));
        RecordingGl gl = new RecordingGl();
        renderer.onSurfaceCreated(gl.gl, null);
        renderer.onSurfaceChanged(gl.gl, 480, 800);
        // One full frame at 480x800, after the surface is created and sized.
        renderer.onDrawFrame(gl.gl);

        // head, hat, two arms, two legs and the five layers of a 64x64 skin hang from the body
        assertEquals(11, activity.bodyModel.getChildCount());
        SceneNode head = activity.bodyModel.getChildAt(0);
        float[] uv = new float[8];
        head.getTexCoords().position(0);
        head.getTexCoords().get(uv);
        // the head's front face: the 8x8 square at (8,8) of the 64x64 image
        assertEquals(8 / 64f, uv[0], 1e-6);
        assertEquals(8 / 64f, uv[1], 1e-6);
        assertEquals(16 / 64f, uv[4], 1e-6);
        assertEquals(16 / 64f, uv[5], 1e-6);

        // Twelve draws in one frame is the body plus its 11 children.
        assertEquals(12, gl.count("glDrawElements"));
        assertEquals(64, gl.textureWidth);
        // Pixel (10,10) lies inside the red square at 8 to 16, and each pixel takes 4 bytes, so
        // the offset is (10*64+10)*4 = 2600. Byte 0 is red and byte 2 is blue. The body pixel
        // (22,25) gives (25*64+22)*4 = 6488.
        int headFront = (10 * 64 + 10) * 4;
        assertEquals((byte) 0xff, gl.texture.get(headFront));      // red
        assertEquals((byte) 0, gl.texture.get(headFront + 2));     // no blue
        int bodyFront = (25 * 64 + 22) * 4;
        assertEquals((byte) 0xff, gl.texture.get(bodyFront + 2));  // blue

        // each frame moves the limbs
        float before = activity.rightArmModel.rotation().x;
        renderer.onDrawFrame(gl.gl);
        assertTrue(activity.rightArmModel.rotation().x != before);
    }

    @Test
    public void oldSkinOf32RowsHasNoLayersAndItsTextureRowsSpanTheHalfImage() throws Exception {
        SkinPreviewActivity activity = open(skin(32).getAbsolutePath());
        new SceneRenderer(sceneOf(activity)).onSurfaceCreated(new RecordingGl().gl, null);

        // With no layers there are six children: head, hat, two arms and two legs. The head's v
        // coordinate 8/32 shows the image height of 32 as the divisor.
        assertEquals(6, activity.bodyModel.getChildCount());
        assertNull(activity.bodyLayerModel);
        float[] uv = new float[8];
        activity.bodyModel.getChildAt(0).getTexCoords().get(uv);
        assertEquals(8 / 32f, uv[1], 1e-6);
    }

    @Test
    public void aDoubleTapBeforeTheModelIsBuiltLeavesThePreviewOpen() throws Exception {
        SkinPreviewActivity activity = open(skin(64).getAbsolutePath());
        // the GL thread has not built the model yet
        View surface = ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        long t = SystemClock.uptimeMillis();
        // Two down/up pairs, each 50 ms long and 100 ms apart, make a double tap. With no model
        // built yet it must not close the screen.
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(t + 100, t + 100, MotionEvent.ACTION_DOWN, 100, 100, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(t + 100, t + 150, MotionEvent.ACTION_UP, 100, 100, 0));
        assertNull(activity.bodyModel);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void previewOfAMissingSkinCloses() {
        // A path to a file that does not exist makes the screen finish during setup.
        SkinPreviewActivity activity = open(new File(tmp.getRoot(), "none.png").getAbsolutePath());
        assertTrue(activity.isFinishing());
    }
}
