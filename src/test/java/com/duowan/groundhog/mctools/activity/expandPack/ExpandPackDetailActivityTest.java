/*
 * Seeds the ServerTestBase server with an expansion pack (id 1101) whose resourceIds list one
 * plugin (id 6101). It then opens ExpandPackDetailActivity for the pack and checks that the plugin
 * row appears in the mod list. Finally, its download button must save the served script to
 * external storage. The script body is first written into the temporary folder at the path that
 * the seeded address "/files/miner.js" names.
 */
package com.duowan.groundhog.mctools.activity.expandPack;

import static com.selbezo.netapi.http.ServerRule.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.resource.InstalledGame;
import com.selbezo.app.widget.ListRows;
import com.selbezo.server.ServerTestBase;
import com.selbezo.util.FileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** An expansion pack from the server: the resources it holds listed by kind on screen, and one of them downloaded from the list. */
@RunWith(RobolectricTestRunner.class)
public class ExpandPackDetailActivityTest extends ServerTestBase {
    @Override
    protected String seed() {
        // Pack 1101 links to 6101 through resourceIds; Miner's baseTypeId 6 entry is expected in
        // the list found under mod_list_layout.
        return "{\"resources\":[{\"id\":1101,\"baseTypeId\":11,\"typeId\":111,\"title\":\"Adventure Pack\",\"resourcesImages\":[{\"imageUrl\":\"/files/shot.png\"}],\"status\":1,"
                + "\"resourceIds\":[6101]},"
                + "{\"id\":6101,\"baseTypeId\":6,\"typeId\":61,\"title\":\"Miner\",\"status\":1,\"modpkg\":0,\"objectSize\":40,"
                + "\"address\":\"/files/miner.js\"}]}";
    }

    @Test
    public void thePacksPluginIsListedAndDownloaded() throws Exception {
        InstalledGame.install("1.2.10.2");
        FileUtil.writeFile(new File(tmp.getRoot(), "files/miner.js"), "function modTick() {}", false);

        Intent intent = new Intent().putExtra("resourceId", 1101L);
        ExpandPackDetailActivity screen = Robolectric.buildActivity(ExpandPackDetailActivity.class, intent).setup().get();
        final ListView plugins = (ListView) screen.findViewById(R.id.mod_list_layout).findViewById(R.id.listview);
        // Waits for the adapter to hold exactly one row, since the pack and its resources load off
        // the main thread.
        waitFor(() -> plugins.getAdapter() != null && plugins.getAdapter().getCount() == 1);
        // below the pack's banner and texts: scrolled to, as the user does
        final ScrollView page = (ScrollView) screen.findViewById(R.id.scrollview);
        // Scrolls to the bottom on every poll because the page content can grow while loading;
        // ListRows.shown finds the row only once it is laid out in view.
        waitFor(() -> {
            page.scrollTo(0, page.getChildAt(0).getHeight());
            return ListRows.shown(plugins, "Miner") != null;
        });
        View row = plugins.getAdapter().getView(0, null, plugins);
        TextView download = (TextView) row.findViewById(R.id.download);
        assertEquals(screen.getString(R.string.btn_download), download.getText().toString());

        download.performClick();
        // The script is saved under mctools/scripts and named after the resource title, here
        // Miner.js.
        final File script = new File(Environment.getExternalStorageDirectory(), "mctools/scripts/Miner.js");
        // Polls on the file length because the download completes off the test thread; a matching
        // length means the whole body has been written.
        waitFor(() -> script.length() == "function modTick() {}".length());
        assertEquals("function modTick() {}", FileUtil.readFile(script));
    }
}
