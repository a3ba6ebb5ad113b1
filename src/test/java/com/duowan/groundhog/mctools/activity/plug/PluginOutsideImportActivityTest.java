/*
 * Checks a script file opened from outside the app. A VIEW intent for a .js file must resolve to
 * the import screen, and the screen must show the file's name. Confirming then copies the file
 * into the scripts folder on external storage, records exactly one local entry, opens the resource
 * screen and finishes the import screen.
 */
package com.duowan.groundhog.mctools.activity.plug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.myresource.MyResourceActivity;
import com.selbezo.model.persistence.JsItem;
import com.selbezo.persistence.JsItemDao;
import com.selbezo.util.FileUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.List;

/** A script opened from outside the app (a file manager's VIEW intent): confirmed, copied to the scripts folder and kept as a local plug-in. */
@RunWith(RobolectricTestRunner.class)
public class PluginOutsideImportActivityTest {
    /**
     * TemporaryFolder gives each test a fresh directory and deletes it afterwards, so the source
     * script does not carry over between runs.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void theOpenedScriptIsImportedAsALocalPlugin() throws Exception {
        // External storage is reported as mounted so the app can copy into it; the copy is later
        // read back from the external storage directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File js = tmp.newFile("tnt.js");
        FileUtil.writeFile(js, "function useItem() {}", false);
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(js));
        view.setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Resolving with the javascript MIME type checks that the manifest routes such files to
        // the import screen. setDataAndType changes the same intent object in place, so the screen
        // built from it also receives the type.
        assertEquals(PluginOutsideImportActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(view.setDataAndType(Uri.fromFile(js), "application/javascript"), 0).activityInfo.name);

        PluginOutsideImportActivity screen = Robolectric.buildActivity(PluginOutsideImportActivity.class, view).setup().get();
        assertEquals("tnt.js", ((TextView) screen.findViewById(R.id.titletxt)).getText().toString());
        screen.findViewById(R.id.confirm).performClick();

        // The copy lands in mctools/scripts under the external storage root with the source's name
        // and the same text.
        assertEquals("function useItem() {}", FileUtil.readFile(new File(Environment.getExternalStorageDirectory(), "mctools/scripts/tnt.js")));
        List<JsItem> local = new JsItemDao(screen).getLocalJsItems();
        assertEquals(1, local.size());
        // The title is the file name without its extension: tnt.js becomes tnt.
        assertEquals("tnt", local.get(0).getTitle());
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(MyResourceActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
