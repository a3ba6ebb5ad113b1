/*
 * Seeds one add-on resource, 7701, whose address is /files/cows.zip, writes that zip with a
 * behavior pack into the test's file folder, installs the game at a set version and creates a
 * world folder Farm holding a level.dat. The action button's tag is read as its state: 0 once the
 * details are loaded, 1 after the first tap has downloaded and installed the add-on. A second tap
 * opens AddonApplyDialog listing the worlds, and switching the world on must copy the pack's files
 * into that world's behavior_packs folder.
 */
package com.duowan.groundhog.mctools.activity.addon;

import static com.selbezo.netapi.http.ServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.resource.InstalledGame;
import com.selbezo.app.widget.WiperSwitch;
import com.selbezo.server.ServerTestBase;
import com.selbezo.util.FileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipOutputStream;

/** An add-on from the server: its details shown, downloaded and installed, then applied to a world of the game. */
@RunWith(RobolectricTestRunner.class)
public class AddonDetailActivityTest extends ServerTestBase {
    @Override
    protected String seed() {
        return "{\"resources\":[{\"id\":7701,\"baseTypeId\":77,\"typeId\":771,\"title\":\"Cows\",\"status\":1,"
                + "\"objectSize\":500,\"address\":\"/files/cows.zip\"}]}";
    }

    @Test
    public void theAddonIsDownloadedInstalledAndAppliedToAWorld() throws Exception {
        InstalledGame.install("1.2.10.2");
        // The zip goes where the seeded address /files/cows.zip is served from; it holds a
        // manifest with pack_id bp-id and one entity file.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(tmp.getRoot(), "files/cows.zip")))) {
            AddonManagerTest.put(out, "bp/pack_manifest.json", "{\"header\":{\"pack_id\":\"bp-id\",\"packs_version\":\"1.0\",\"name\":\"n\"}}");
            AddonManagerTest.put(out, "bp/entities/cow.json", "{}");
        }
        File world = new File(Environment.getExternalStorageDirectory(), "games/com.mojang/minecraftWorlds/Farm");
        // level.dat gives Farm the shape of a world; as the only one, it must make the dialog list
        // exactly one row.
        FileUtil.writeFile(new File(world, "level.dat"), "level", false);

        Intent intent = new Intent().putExtra("resourceId", 7701L);
        AddonDetailActivity screen = Robolectric.buildActivity(AddonDetailActivity.class, intent).setup().get();
        final TextView action = (TextView) screen.findViewById(R.id.action);
        // Wait for tag 0 before the first tap, and for tag 1 after it, before tapping again.
        waitFor(() -> Integer.valueOf(0).equals(action.getTag()));

        action.performClick();
        waitFor(() -> Integer.valueOf(1).equals(action.getTag()));

        action.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AddonApplyDialog && dialog.isShowing());
        RecyclerView worlds = (RecyclerView) dialog.findViewById(R.id.recyclerview);
        // RecyclerView creates no children until it is measured and laid out, so getChildAt(0)
        // would be null without these two calls.
        worlds.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        worlds.layout(0, 0, 600, 800);
        assertEquals(1, worlds.getAdapter().getItemCount());
        WiperSwitch on = (WiperSwitch) worlds.getChildAt(0).findViewById(R.id.switch_btn);
        // A bare ACTION_UP at 0,0 is passed to onTouch directly to switch the world on; the file
        // is checked immediately after, so the copy must be complete when onTouch returns.
        on.onTouch(on, MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
        assertTrue(new File(world, "behavior_packs/bp/entities/cow.json").isFile());
    }
}
