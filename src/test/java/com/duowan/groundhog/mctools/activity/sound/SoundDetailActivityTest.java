/*
 * Checks SoundDetailActivity against the seeded sound 9001, whose address is /files/rain.zip. The
 * first test builds that zip from a temporary Rain folder holding rain.ogg. It then follows the
 * action button's tag from download to delete and back, and reads the unpacked file under
 * mctools/sound on external storage. The second test opens the screen while signed in and checks
 * that the server's favorites store stays empty.
 */
package com.duowan.groundhog.mctools.activity.sound;

import static com.selbezo.netapi.http.ServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.selbezo.server.ServerTestBase;
import com.selbezo.util.FileUtil;
import com.selbezo.util.ZipUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/** A sound from the server: its details shown, downloaded and unpacked into the sound folder, and deleted again. */
@RunWith(RobolectricTestRunner.class)
public class SoundDetailActivityTest extends ServerTestBase {
    @Override
    protected String seed() {
        return "{\"users\":[{\"userId\":7,\"nickName\":\"Steve\"}],\"resources\":[{\"id\":9001,\"baseTypeId\":9,\"typeId\":91,\"title\":\"Rain\",\"resourcesImages\":[{\"imageUrl\":\"/files/shot.png\"}],\"status\":1,"
                + "\"objectSize\":300,\"address\":\"/files/rain.zip\"}]}";
    }

    @Test
    public void theSoundIsDownloadedUnpackedAndDeleted() throws Exception {
        // Marks external storage as mounted, so the download and unpacking have somewhere to
        // write.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File sound = tmp.newFolder("Rain");
        FileUtil.writeFile(new File(sound, "rain.ogg"), "ogg", false);
        // The zip is written at files/rain.zip under the temporary root, the path the seed's
        // address names.
        ZipUtil.zip(sound, new File(tmp.getRoot(), "files/rain.zip"), "");

        Intent intent = new Intent().putExtra("detailId", "9001");
        SoundDetailActivity screen = Robolectric.buildActivity(SoundDetailActivity.class, intent).setup().get();
        final TextView action = (TextView) screen.findViewById(R.id.action);
        // The button's tag holds its current action. Waiting for the download label means the
        // details have loaded.
        waitFor(() -> screen.getString(R.string.btn_download).equals(action.getTag()));

        action.performClick();
        // The tag changes to the delete label only after the download and unpacking have finished.
        waitFor(() -> screen.getString(R.string.sound_delt).equals(action.getTag()));
        File folder = new File(Environment.getExternalStorageDirectory(), "mctools/sound");
        assertEquals("ogg", FileUtil.readFile(new File(folder, "Rain/rain.ogg")));

        // The delete runs without a wait, and the folder's removal and the tag's return to
        // download are asserted straight away.
        action.performClick();
        assertFalse(new File(folder, "Rain").exists());
        assertEquals(screen.getString(R.string.btn_download), action.getTag());
    }

    /** Opening the screen signed in only checks the favourite: nothing is stored at the server. */
    @Test
    public void openingTheSoundSignedInFavouritesNothing() throws Exception {
        signInAs(7, "Steve");
        Intent intent = new Intent().putExtra("detailId", "9001");
        Robolectric.buildActivity(SoundDetailActivity.class, intent).setup().get();
        // The screen is let to settle before the check, so that any favourite request it sent
        // would already be in the store.
        settle();
        assertTrue(server.store.where("favorites", f -> true).isEmpty());
    }
}
