/*
 * Checks that a resource pack found on the device and recorded in the resource table appears on
 * the texture page of MyResourceActivity, and that switching it on writes it into the game's
 * used-packs file. The test writes a manifest under resource_packs/4101 and saves a McResources
 * record with the same id. It builds the activity with "type" 1, waits for the list, and builds
 * row 0 straight from the adapter. It then sends a touch down and a touch up to the row's switch.
 * The packs helper looks up the fragment anew on each call because it appears only after start-up
 * work.
 */
package com.duowan.groundhog.mctools.activity.myresource;

import static com.selbezo.netapi.http.ServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.resource.InstalledGame;
import com.selbezo.model.persistence.McResources;
import com.selbezo.persistence.McResourcesDao;
import com.selbezo.server.ServerTestBase;
import com.selbezo.util.FileUtil;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;

/** My resources, textures: a downloaded pack listed and switched on, written into the packs the game uses. */
@RunWith(RobolectricTestRunner.class)
public class MyResourceTextureFragmentTest extends ServerTestBase {

    /**
     * Returns the list of the first MyResourceTextureFragment that has a view, or null before one
     * exists; polled inside waitFor.
     */
    private static ListView packs(MyResourceActivity screen) {
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (f instanceof MyResourceTextureFragment && f.getView() != null) return (ListView) f.getView().findViewById(R.id.list);
        }
        return null;
    }

    @Test
    public void aDownloadedPackIsListedAndChosenForTheGame() throws Exception {
        InstalledGame.install("1.2.10.2");
        File games = new File(Environment.getExternalStorageDirectory(), "games/com.mojang");
        // The pack folder is named 4101, matching the record id saved below; the manifest gives
        // the name "Faithful" and the uuid "u-4101".
        FileUtil.writeFile(new File(games, "resource_packs/4101/manifest.json"),
                "{\"format_version\":1,\"header\":{\"name\":\"Faithful\",\"uuid\":\"u-4101\",\"version\":[1,0,0]},\"modules\":[]}", false);
        McResources pack = new McResources();
        pack.setId(4101L);
        pack.setBaseTypeId(4);
        pack.setTitle("Faithful");
        pack.setDatabaseTime(System.currentTimeMillis());
        // The record is saved before the activity is built so that the first listing includes it.
        new McResourcesDao(RuntimeEnvironment.getApplication()).save(pack);

        // as a texture's detail opens it to choose the pack
        final MyResourceActivity screen = Robolectric.buildActivity(MyResourceActivity.class, new Intent().putExtra("type", 1)).setup().get();
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        // Waits for more than one row rather than just a non-empty list, before row 0 is read.
        waitFor(() -> packs(screen) != null && packs(screen).getAdapter() != null && packs(screen).getAdapter().getCount() > 1);
        // Row 0 is built directly from the adapter, with no view to reuse, so its view is created
        // fresh for the test to read and touch.
        View row = packs(screen).getAdapter().getView(0, null, packs(screen));
        assertEquals("Faithful", ((TextView) row.findViewById(R.id.title)).getText().toString());

        View onOff = row.findViewById(R.id.texture_onoff_switch);
        // A down and an up event at (1,1) with time 0 and no meta state go to the switch as a
        // touch, rather than a performClick call.
        onOff.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        onOff.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        // The file is read straight after the touch with no waiting, so the write must be finished
        // by the time the touch events return.
        JSONArray used = new JSONArray(FileUtil.readFile(new File(games, "minecraftpe/global_resource_packs.json").getAbsolutePath()));
        // the pack named as the game version's pack reader names it (its uuid or its folder)
        assertTrue(used.getJSONObject(0).getString("pack_id").endsWith("4101"));
    }
}
