/*
 * Covers PluginImportActivity in both directions through files on Robolectric's external storage
 * and the JsItemDao table. For import, the test lists the files the activity offers, picks one
 * through onItemClick, and presses add; it then checks the local JsItem saved and that the
 * activity finishes. For export, it saves a local JsItem and selects it in PluginSelectActivity.
 * The intent that activity starts is then used to build PluginImportActivity, and the test polls
 * the main looper until the exported copy appears.
 */
package com.duowan.groundhog.mctools.activity.plug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.duowan.groundhog.mctools.R;
import com.selbezo.model.persistence.JsItem;
import com.selbezo.persistence.JsItemDao;
import com.selbezo.util.FileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

/** Importing a script from the device (the .js files offered, the chosen one kept as a local plug-in), and exporting chosen plug-ins. */
@RunWith(RobolectricTestRunner.class)
public class PluginImportActivityTest {
    @Test
    public void theChosenScriptIsKeptAsALocalPlugin() throws Exception {
        File sd = Environment.getExternalStorageDirectory();
        File js = new File(sd, "tnt.js");
        FileUtil.writeFile(js, "function useItem() {}", false);
        // A non-script file and an empty folder sit next to the script. The loop below only
        // rejects notes.txt, so the folder may or may not be listed.
        FileUtil.writeFile(new File(sd, "notes.txt"), "not a script", false);
        new File(sd, "mods").mkdirs();

        PluginImportActivity screen = Robolectric.buildActivity(PluginImportActivity.class).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.files_list);
        ListAdapter files = list.getAdapter();
        // Stays -1 if tnt.js is not offered, in which case that invalid position is passed to
        // onItemClick.
        int chosen = -1;
        for (int i = 0; i < files.getCount(); i++) {
            // The adapter items are File objects, so getName gives just the file name to compare.
            String name = ((File) files.getItem(i)).getName();
            assertTrue(name, !name.equals("notes.txt"));
            if (name.equals("tnt.js")) chosen = i;
        }
        // The activity's own item-click handler is called directly, with no row view and id 0,
        // rather than through the list.
        screen.onItemClick(list, null, chosen, 0);
        screen.findViewById(R.id.add_button).performClick();

        List<JsItem> local = new JsItemDao(screen).getLocalJsItems();
        assertEquals(1, local.size());
        // The title is the file name without ".js", and the full name is the absolute path of the
        // source file, which stays in place.
        assertEquals("tnt", local.get(0).getTitle());
        assertEquals(js.getAbsolutePath(), local.get(0).getFullName());
        // Pressing add after a choice ends the activity.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theOnlyScriptInTheFolderIsImported() throws Exception {
        File js = new File(Environment.getExternalStorageDirectory(), "tnt.js");
        FileUtil.writeFile(js, "function useItem() {}", false);

        PluginImportActivity screen = Robolectric.buildActivity(PluginImportActivity.class).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.files_list);
        // A count of exactly 1 holds only if nothing else in storage is listed when this test
        // starts, so files from the other tests must not be present.
        assertEquals(1, list.getAdapter().getCount());
        screen.onItemClick(list, null, 0, 0);
        screen.findViewById(R.id.add_button).performClick();

        List<JsItem> local = new JsItemDao(screen).getLocalJsItems();
        assertEquals(1, local.size());
        assertEquals(js.getAbsolutePath(), local.get(0).getFullName());
    }

    @Test
    public void theChosenPluginIsExportedUnderItsTitle() throws Exception {
        // The script sits in a subfolder so that the exported tnt.js at the storage root is a
        // distinct file.
        File js = new File(Environment.getExternalStorageDirectory(), "in/tnt.js");
        js.getParentFile().mkdirs();
        FileUtil.writeFile(js, "function useItem() {}", false);
        JsItem item = new JsItem();
        item.setFullName(js.getAbsolutePath());
        item.setName("tnt.js");
        item.setTitle("tnt");
        item.setOriId(-1L);
        item.setLocal(true);
        // The item is saved before PluginSelectActivity is built, which expects it as its only
        // row.
        new JsItemDao(RuntimeEnvironment.getApplication()).save(item);

        PluginSelectActivity select = Robolectric.buildActivity(PluginSelectActivity.class).setup().get();
        ListView plugins = (ListView) select.findViewById(R.id.worlds_list);
        assertEquals(1, plugins.getAdapter().getCount());
        shadowOf(plugins).performItemClick(0);
        // With a row selected, this button starts PluginImportActivity; its intent is captured
        // instead of being run.
        select.findViewById(R.id.oper_map_button).performClick();
        Intent next = shadowOf(select).getNextStartedActivity();
        assertEquals(PluginImportActivity.class.getName(), next.getComponent().getClassName());

        // Built from the captured intent, so it receives whatever extras the select screen passed.
        PluginImportActivity exporter = Robolectric.buildActivity(PluginImportActivity.class, next).setup().get();
        exporter.findViewById(R.id.add_button).performClick();
        // The expected name matches both the item's title "tnt" with ".js" added and its stored
        // name "tnt.js".
        File exported = new File(Environment.getExternalStorageDirectory(), "tnt.js");
        // Polls up to 200 times at 25 ms, about 5 s, idling the main looper on each pass so posted
        // work can run.
        for (int i = 0; i < 200 && !exported.exists(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("function useItem() {}", FileUtil.readFile(exported));
    }
}
