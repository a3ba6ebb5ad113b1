/*
 * Builds a zip holding a blank 64x64 skin image and, in the first test, a geometry file, loads it
 * into a SkinCtrlView and inspects the scene after init. The first test checks that the bones
 * become child nodes, with the sleeve's size and pivot taken from its cube and bone. It then
 * checks that one update swings the arm, that the child sleeve gets the same rotation and that the
 * body stays still. The second test rebuilds the zip with only the image and expects the
 * seven-part humanoid shape instead.
 */
package com.duowan.groundhog.mctools.activity.skin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Bitmap;

import com.duowan.groundhog.mctools.activity.skin.pre3d.core.SceneNode;
import com.duowan.groundhog.mctools.activity.skin.pre3d.objectPrimitives.Box;
import com.duowan.groundhog.mctools.activity.skin.pre3d.objectPrimitives.ModelPart;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** A skin zipped with its geometry: its bones' cubes become boxes and the limbs swing. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SkinAnimationTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Four bones are defined. The sleeve names leftArm as its parent and inflates its 4-wide cube
     * by 0.25 on each side, so it is expected to be 4.5 wide. The cape is flagged neverRender.
     */
    private static final String GEOMETRY = "{\"geometry.humanoid.custom\":{\"bones\":["
            + "{\"name\":\"body\",\"pivot\":[0,24,0],\"cubes\":[{\"origin\":[-4,12,-2],\"size\":[8,12,4],\"uv\":[16,16]}]},"
            + "{\"name\":\"leftArm\",\"pivot\":[5,22,0],\"cubes\":[{\"origin\":[4,12,-2],\"size\":[4,12,4],\"uv\":[32,48]}]},"
            + "{\"name\":\"leftSleeve\",\"parent\":\"leftArm\",\"pivot\":[5,22,0],"
            + "\"cubes\":[{\"origin\":[4,12,-2],\"size\":[4,12,4],\"uv\":[48,48],\"inflate\":0.25}]},"
            + "{\"name\":\"cape\",\"neverRender\":true,\"pivot\":[0,24,3],\"cubes\":[{\"origin\":[-5,8,3],\"size\":[10,16,1],\"uv\":[0,0]}]}"
            + "]}}";

    /**
     * The image entry goes in first, then the geometry entry. Closing the stream writes the zip's
     * central directory, which loadSkin needs to find the entries.
     */
    private File zippedSkin() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        File zip = tmp.newFile("custom.zip");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        out.putNextEntry(new ZipEntry("skin.png"));
        out.write(png.toByteArray());
        out.closeEntry();
        out.putNextEntry(new ZipEntry("geometry.json"));
        out.write(GEOMETRY.getBytes(StandardCharsets.UTF_8));
        out.closeEntry();
        out.close();
        return zip;
    }

    @Test
    public void bonesBecomeBoxesAndAChildBoneSwingsWithItsParentLimb() throws Exception {
        SkinCtrlView view = new SkinCtrlView(RuntimeEnvironment.getApplication());
        view.loadSkin(zippedSkin().getAbsolutePath(), 0);
        // what the renderer does when its surface is ready, then before a frame
        view.scene.init();
        // The model's parts hang under the root's first child, not under the root itself.
        SceneNode root = view.scene.getRoot().getChildAt(0);
        // body, arm and sleeve; the cape is never drawn
        assertEquals(3, root.getChildCount());
        // Index 2 assumes the parts are added in bone order with the cape skipped: body 0, arm 1,
        // sleeve 2.
        ModelPart sleeve = (ModelPart) root.getChildAt(2);
        assertEquals("leftSleeve", sleeve.getName());
        assertEquals(4.5f, sleeve.getWidth(), 1e-6);
        assertEquals(5f, sleeve.getPivot().x, 1e-6);
        assertEquals(22f, sleeve.getPivot().y, 1e-6);

        view.scene.update();
        Box arm = (Box) root.getChildAt(1);
        // One update must move the arm off zero rotation, and the sleeve's equal rotation shows
        // that it follows its parent.
        assertNotEquals(0f, arm.rotation().x, 1e-6);
        assertEquals(arm.rotation().x, sleeve.rotation().x, 1e-6);
        assertEquals(0f, root.getChildAt(0).rotation().x, 1e-6);
    }

    @Test
    public void aZippedSkinWithoutGeometryTakesTheHumanoidShapeOfTheAssets() throws Exception {
        File zip = zippedSkin();
        File bare = tmp.newFile("bare.zip");
        // Only skin.png is copied from the first zip, so the second archive has no geometry entry.
        try (ZipFile in = new ZipFile(zip); ZipOutputStream out = new ZipOutputStream(new FileOutputStream(bare))) {
            out.putNextEntry(new ZipEntry("skin.png"));
            out.write(in.getInputStream(in.getEntry("skin.png")).readAllBytes());
            out.closeEntry();
        }
        SkinCtrlView view = new SkinCtrlView(RuntimeEnvironment.getApplication());
        view.loadSkin(bare.getAbsolutePath(), 0);
        view.scene.init();
        SceneNode root = view.scene.getRoot().getChildAt(0);
        // body, head, hat, two arms, two legs
        assertEquals(7, root.getChildCount());
        // Index 4 is the second of the two arms in the order listed above, the left one.
        assertEquals("leftArm", ((ModelPart) root.getChildAt(4)).getName());
    }
}
