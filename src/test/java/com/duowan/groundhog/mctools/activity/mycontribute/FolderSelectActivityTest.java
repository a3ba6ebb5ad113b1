/*
 * Builds fake worlds on external storage, each with an owner marker file named and filled with a
 * user id. It signs in user 7 through MyApplication and opens the folder picker with add-ons
 * turned off. Only the worlds marked for user 7 are listed. Choosing one and pressing ok finishes
 * with result code 3, the world's name and the path of a zip that holds the world folder without
 * its marker. A shown name the form refuses raises a toast and leaves the folder where it is,
 * unpacked and not renamed.
 */
package com.duowan.groundhog.mctools.activity.mycontribute;

import static com.selbezo.netapi.http.ServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
import com.selbezo.model.entity.loginentity.UserInfo;
import com.selbezo.util.FileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.zip.ZipFile;

/** The map form's file choice: the user's own worlds on the device are listed, and the chosen one goes back packed as a zip. */
@RunWith(RobolectricTestRunner.class)
public class FolderSelectActivityTest {

    /**
     * Writes a level.dat and a levelname.txt that hold the world's name, plus a marker file whose
     * name and content are the owner id.
     */
    private static File world(String name, long owner) {
        File folder = new File(Environment.getExternalStorageDirectory(), "games/com.mojang/minecraftWorlds/" + name);
        FileUtil.writeFile(new File(folder, "level.dat"), name, false);
        FileUtil.writeFile(new File(folder, "levelname.txt"), name, false);
        FileUtil.writeFile(new File(folder, owner + ".yydat"), String.valueOf(owner), false);
        return folder;
    }

    @Test
    public void onlyMyWorldIsListedAndItGoesBackPacked() throws Exception {
        // Storage is set as mounted before the screen is built, because the worlds live on it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        UserInfo me = new UserInfo();
        me.userId = 7;
        MyApplication.getInstance().setUserInfo(me);
        MyApplication.getInstance().setLoggedIn(true);
        world("Castle", 7);
        // A world owned by user 99, which must not be listed for user 7.
        world("Foreign", 99);

        final FolderSelectActivity select = Robolectric.buildActivity(FolderSelectActivity.class,
                new Intent().putExtra("canAddon", false)).setup().get();
        final ListView list = (ListView) select.findViewById(R.id.list);
        // The list fills after setup returns, so the test waits for a row before counting.
        waitFor(() -> list.getAdapter().getCount() > 0);
        assertEquals(1, list.getAdapter().getCount());
        shadowOf(list).performItemClick(0);
        select.findViewById(R.id.ok).performClick();
        waitFor(() -> select.isFinishing());

        // The picker reports success with result code 3 rather than RESULT_OK.
        assertEquals(3, shadowOf(select).getResultCode());
        Intent result = shadowOf(select).getResultIntent();
        assertEquals("Castle", result.getStringExtra("name"));
        // Entries sit under the world's name, and the owner marker is left out of the archive.
        try (ZipFile zip = new ZipFile(result.getStringExtra("path"))) {
            assertNotNull(zip.getEntry("Castle/level.dat"));
            assertNull(zip.getEntry("Castle/7.yydat"));
        }
    }

    /** A world whose shown name the form refuses is not packed, and stays in its folder under its name. */
    @Test
    public void aWorldWhoseNameIsRefusedStaysInItsFolder() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        UserInfo me = new UserInfo();
        me.userId = 7;
        MyApplication.getInstance().setUserInfo(me);
        MyApplication.getInstance().setLoggedIn(true);
        File folder = world("w1", 7);
        // The shown name, "My World", now differs from the folder name w1.
        FileUtil.writeFile(new File(folder, "levelname.txt"), "My World", false);

        final FolderSelectActivity select = Robolectric.buildActivity(FolderSelectActivity.class,
                new Intent().putExtra("canAddon", false)).setup().get();
        final ListView list = (ListView) select.findViewById(R.id.list);
        waitFor(() -> list.getAdapter().getCount() > 0);
        shadowOf(list).performItemClick(0);
        select.findViewById(R.id.ok).performClick();
        // The refusal shows up as the latest toast holding the filename message.
        waitFor(() -> select.getString(R.string.contribute_filename_contains_other).equals(ShadowToast.getTextOfLatestToast()));

        // The folder still holds level.dat and nothing exists under the shown name, so the world
        // was neither moved nor renamed.
        assertTrue(new File(folder, "level.dat").isFile());
        assertFalse(new File(folder.getParentFile(), "My World").exists());
    }
}
