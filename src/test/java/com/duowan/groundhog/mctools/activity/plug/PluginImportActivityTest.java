package com.duowan.groundhog.mctools.activity.plug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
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

import java.io.File;
import java.util.List;

/** Importing a script from the device: the .js files are offered, and the chosen one is kept as a local plug-in. */
@RunWith(RobolectricTestRunner.class)
public class PluginImportActivityTest {
    @Test
    public void theChosenScriptIsKeptAsALocalPlugin() throws Exception {
        File sd = Environment.getExternalStorageDirectory();
        File js = new File(sd, "tnt.js");
        FileUtil.writeFile(js, "function useItem() {}", false);
        FileUtil.writeFile(new File(sd, "notes.txt"), "not a script", false);
        new File(sd, "mods").mkdirs();

        PluginImportActivity screen = Robolectric.buildActivity(PluginImportActivity.class).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.files_list);
        ListAdapter files = list.getAdapter();
        int chosen = -1;
        for (int i = 0; i < files.getCount(); i++) {
            String name = ((File) files.getItem(i)).getName();
            assertTrue(name, !name.equals("notes.txt"));
            if (name.equals("tnt.js")) chosen = i;
        }
        screen.onItemClick(list, null, chosen, 0);
        screen.findViewById(R.id.add_button).performClick();

        List<JsItem> local = new JsItemDao(screen).getLocalJsItems();
        assertEquals(1, local.size());
        assertEquals("tnt", local.get(0).getTitle());
        assertEquals(js.getAbsolutePath(), local.get(0).getFullName());
        assertTrue(screen.isFinishing());
    }
}
