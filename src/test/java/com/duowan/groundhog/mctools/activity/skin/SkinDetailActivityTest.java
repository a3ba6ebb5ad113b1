/*
 * Seeds two skins of the same type, installs a game version and writes a 64x64 image where the
 * first skin's address points. It then walks the details screen's single action button through its
 * states. The button's tag names each state: download, then set-as-current once the file is in the
 * skin folder, then open-game after the second click. A fresh SkinManager, initialised after the
 * last click, must report the skin as current, so the choice was stored as well as shown.
 */
package com.duowan.groundhog.mctools.activity.skin;

import static com.selbezo.netapi.http.ServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.widget.AdapterView;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.resource.InstalledGame;
import com.duowan.groundhog.mctools.activity.skin.manager.SkinManager;
import com.selbezo.app.widget.ListRows;
import com.selbezo.server.ServerTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

/** A skin from the server: its details shown with the skins recommended under it, downloaded to the skin folder and made the one the game uses. */
@RunWith(RobolectricTestRunner.class)
public class SkinDetailActivityTest extends ServerTestBase {
    @Override
    protected String seed() {
        return "{\"resources\":[{\"id\":5001,\"baseTypeId\":2,\"typeId\":21,\"title\":\"Knight\",\"status\":1,"
                + "\"objectSize\":900,\"address\":\"/files/knight.png\"},{\"id\":5002,\"baseTypeId\":2,\"typeId\":21,\"title\":\"Archer\",\"status\":1}]}";
    }

    @Test
    public void theSkinIsShownDownloadedAndSetAsTheCurrentOne() throws Exception {
        // The game is installed before the screen is built, so the screen sees it when it opens.
        InstalledGame.install("1.2.10.2");
        File png = new File(tmp.getRoot(), "files/knight.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        Intent intent = new Intent().putExtra("resourceId", 5001L);
        SkinDetailActivity screen = Robolectric.buildActivity(SkinDetailActivity.class, intent).setup().get();
        final TextView action = (TextView) screen.findViewById(R.id.action);
        // The tag is compared instead of the text, so the check does not depend on how the label
        // reads.
        waitFor(() -> screen.getString(R.string.btn_download).equals(action.getTag()));
        // the skins of its kind recommended under it, their rows laid out
        waitFor(() -> ListRows.shown((AdapterView<?>) screen.findViewById(R.id.tag_list), "Archer") != null);

        action.performClick();
        waitFor(() -> screen.getString(R.string.skin_set_current).equals(action.getTag()));
        // The downloaded file is named after the resource id, 5001, not after its title.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "mctools/skin/5001.png").isFile());

        // The second click takes effect at once: the tag is checked with no wait.
        action.performClick();
        assertEquals(screen.getString(R.string.open_game), action.getTag());
        SkinManager skins = new SkinManager(screen);
        skins.init();
        assertTrue(skins.isCurrentSkin(5001));
    }
}
