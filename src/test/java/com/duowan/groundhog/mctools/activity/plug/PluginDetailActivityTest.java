package com.duowan.groundhog.mctools.activity.plug;

import static com.selbezo.netapi.http.ServerRule.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.resource.InstalledGame;
import com.selbezo.pesdk.mcfloat.util.LauncherUtil;
import com.selbezo.server.ServerTestBase;
import com.selbezo.util.FileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** A plug-in from the server: its details shown and its script downloaded to the scripts folder, then switched on for the game. */
@RunWith(RobolectricTestRunner.class)
public class PluginDetailActivityTest extends ServerTestBase {
    @Override
    protected String seed() {
        return "{\"resources\":[{\"id\":6001,\"baseTypeId\":6,\"typeId\":61,\"title\":\"Builder\",\"status\":1,"
                + "\"objectSize\":40,\"address\":\"/files/builder.js\"}]}";
    }

    @Test
    public void thePluginIsShownDownloadedAndSwitchedOn() throws Exception {
        InstalledGame.install("1.2.10.2");
        // the launcher's preferences of this run's app (its manager, made once, points them at the first app met)
        LauncherUtil.init(RuntimeEnvironment.getApplication());
        FileUtil.writeFile(new File(tmp.getRoot(), "files/builder.js"), "function modTick() {}", false);

        Intent intent = new Intent().putExtra("resourceId", 6001L);
        PluginDetailActivity screen = Robolectric.buildActivity(PluginDetailActivity.class, intent).setup().get();
        final TextView action = (TextView) screen.findViewById(R.id.action);
        waitFor(() -> screen.getString(R.string.btn_download).equals(action.getTag()));
        assertEquals("Builder", ((TextView) screen.findViewById(R.id.title_map)).getText().toString());

        action.performClick();
        waitFor(() -> screen.getString(R.string.plugin_on).equals(action.getTag()));
        assertEquals("function modTick() {}",
                FileUtil.readFile(new File(Environment.getExternalStorageDirectory(), "mctools/scripts/Builder.js")));

        // switched on: the game's launcher loads the scripts kept under this key
        action.performClick();
        assertEquals(screen.getString(R.string.open_game), action.getTag());
        assertEquals("6001.js", LauncherUtil.getPrefs(Context.MODE_PRIVATE).getString("js_opened", null));
    }
}
