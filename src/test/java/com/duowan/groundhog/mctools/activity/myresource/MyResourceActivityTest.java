/*
 * Drives MyResourceActivity under Robolectric on top of the server test base and checks what
 * happens to files on the device after actions taken from list rows and their dialogs. Each test
 * first puts the game setup and its data in place (world folders, or a skin file plus its
 * McResources record), then builds the activity with a "type" extra that picks the page. It idles
 * the main looper and polls with waitFor until the page's list holds the expected rows. It then
 * clicks through the latest dialogs in order and waits for the files to change. The two helpers
 * look up the tab fragments anew on each call, because the fragments appear only after start-up
 * work.
 */
package com.duowan.groundhog.mctools.activity.myresource;

import static com.selbezo.netapi.http.ServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ListView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.resource.InstalledGame;
import com.selbezo.core.channel.GameWorldManager;
import com.duowan.groundhog.mctools.start.StartApp;
import com.selbezo.app.widget.ListRows;
import com.selbezo.model.persistence.McResources;
import com.selbezo.persistence.McResourcesDao;
import com.selbezo.server.ServerTestBase;
import com.selbezo.util.FileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;

/** My resources, maps: the game's worlds on the device listed on screen, one renamed and one deleted from its menu; a skin deleted from its menu. */
@RunWith(RobolectricTestRunner.class)
public class MyResourceActivityTest extends ServerTestBase {

    /**
     * Folder the world checks read. World folders such as w1 and w2 sit under it, and the rename
     * is checked through BigFarm/level.dat here.
     */
    private final File worlds = new File(Environment.getExternalStorageDirectory(), "games/com.mojang/minecraftWorlds");

    /**
     * Scans the activity's fragments for the first SkinTabFragment that already has a view and
     * returns its list. The result can be null early on, so callers re-run it inside waitFor
     * rather than keeping a first answer.
     */
    private static ListView skinList(MyResourceActivity screen) {
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (f instanceof SkinTabFragment && f.getView() != null) {
                return (ListView) f.getView().findViewById(R.id.list);
            }
        }
        // No skin fragment with a view yet; the waitFor condition treats this as not ready.
        return null;
    }

    /**
     * Same lookup as the skin helper, for MyResourceMapFragment, the page the "type" 0 extra
     * shows.
     */
    private static ListView worldList(MyResourceActivity screen) {
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (f instanceof MyResourceMapFragment && f.getView() != null) {
                return (ListView) f.getView().findViewById(R.id.list);
            }
        }
        return null;
    }

    @Test
    public void theWorldsAreListedAndOneIsRenamedAndOneDeleted() throws Exception {
        // The game setup and both worlds are put in place before the activity is built, so its
        // first listing can see them.
        InstalledGame.install("1.2.10.2");
        // The first argument is the folder under worlds and the second the name a row shows: the
        // row is found as "Farm", and after the rename the w1 folder is checked to be gone.
        StartApp.world("w1", "Farm");
        StartApp.world("w2", "Lake");

        // The "type" extra is 0 here, 1 in the texture test and 2 in the skin test, each paired
        // with a helper that looks for a different fragment.
        final MyResourceActivity screen = Robolectric.buildActivity(MyResourceActivity.class, new Intent().putExtra("type", 0)).setup().get();
        // the pages come once the app's first start task is done (at most 4.5 s after the start)
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        // Waits for exactly 2 rows, one per world made above; a third or missing world keeps the
        // condition false until waitFor gives up.
        waitFor(() -> worldList(screen) != null && worldList(screen).getAdapter() != null
                && worldList(screen).getAdapter().getCount() == 2);
        // The list is read once and reused for both the rename and the delete, so it must stay the
        // same view across both actions.
        ListView list = worldList(screen);
        // both rows laid out on the screen
        waitFor(() -> ListRows.shown(list, "Farm") != null && ListRows.shown(list, "Lake") != null);

        // The row's menu button opens a dialog, which then becomes the latest one.
        ListRows.shown(list, "Farm").findViewById(R.id.my_res_map_menue_btn).performClick();
        // Rename opens a second dialog, so the naming dialog is read only after this click, when
        // it has become the latest.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_rename).performClick();
        Dialog naming = ShadowDialog.getLatestDialog();
        ((EditText) naming.findViewById(R.id.rename_ed)).setText("BigFarm");
        naming.findViewById(R.id.save_btn).performClick();
        // The rename finishes asynchronously; waiting on the new level.dat avoids reading it
        // before it exists.
        waitFor(() -> new File(worlds, "BigFarm/level.dat").exists());
        // Checks that the level name inside level.dat was rewritten, not only the folder name.
        assertEquals("BigFarm", GameWorldManager.loadLevel(new File(worlds, "BigFarm/level.dat")).getLevelName());

        // The Lake row is found again by its title in the same list, after the rename.
        ListRows.shown(list, "Lake").findViewById(R.id.my_res_map_menue_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_delt).performClick();
        // The delete asks for confirmation in a further dialog; without this click no folder is
        // removed.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        // Waits on the w2 folder, because the row showed "Lake" but the deletion acts on its
        // folder.
        waitFor(() -> !new File(worlds, "w2").exists());
        assertTrue(new File(worlds, "BigFarm").isDirectory());
        // The rename moved w1 rather than copying it, and deleting Lake left the renamed world
        // alone.
        assertFalse(new File(worlds, "w1").exists());
    }

    @Test
    public void aSkinDeletedFromItsMenuLeavesTheDevice() throws Exception {
        InstalledGame.install("1.2.10.2");
        // The skin file is named after the record id 2101 set below; only whether it exists is
        // checked, never its contents.
        File skin = new File(Environment.getExternalStorageDirectory(), "mctools/skin/2101.png");
        FileUtil.writeFile(skin, "png", false);
        McResources knight = new McResources();
        knight.setId(2101L);
        knight.setBaseTypeId(2);
        knight.setTitle("Knight");
        // The database time is set to the current time; the record is saved before the activity
        // starts so the skin page can list it.
        knight.setDatabaseTime(System.currentTimeMillis());
        new McResourcesDao(RuntimeEnvironment.getApplication()).save(knight);

        final MyResourceActivity screen = Robolectric.buildActivity(MyResourceActivity.class, new Intent().putExtra("type", 2)).setup().get();
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        // Waits both for the skin fragment and for a laid-out "Knight" row, since the row is
        // clicked next.
        waitFor(() -> skinList(screen) != null && ListRows.shown(skinList(screen), "Knight") != null);

        // Here a click on the row itself opens the menu, unlike the world rows, which use their
        // menu button.
        ListRows.shown(skinList(screen), "Knight").performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_delt).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        // Deleting the record's skin removes the 2101.png file made above.
        waitFor(() -> !skin.exists());
    }
}
