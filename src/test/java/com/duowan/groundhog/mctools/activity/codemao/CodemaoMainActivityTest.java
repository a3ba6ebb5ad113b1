/*
 * Exercises the lesson bridge of CodemaoMainActivity by sending handler calls through the
 * BridgeWebView and reading the JavaScript it evaluates in reply. A save under a taken name is
 * written under castle1 instead, and a name with a path step is refused with -1. Start then puts
 * the saved lesson in the scripts folder and records it in the JS item table.
 */
package com.duowan.groundhog.mctools.activity.codemao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.duowan.groundhog.mctools.R;
import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.selbezo.persistence.JsItemDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** The coding lessons: the page saves a lesson through the bridge, then starts it as a script. */
@RunWith(RobolectricTestRunner.class)
public class CodemaoMainActivityTest {

    /**
     * Polls up to 300 times, sleeping 10 ms each round and idling the main looper so that posted
     * bridge replies run. A reply is matched by its callback id in the last evaluated script only,
     * so a later reply would hide an earlier one.
     */
    private static String await(BridgeWebView web, String id) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(web).getLastEvaluatedJavascript();
            if (js != null && js.contains(id)) return js;
            Thread.sleep(10);
        }
        throw new AssertionError("no answer to " + id);
    }

    @Test
    public void aLessonIsSavedUnderAFreeNameAndStarted() throws Exception {
        CodemaoMainActivity activity = Robolectric.buildActivity(CodemaoMainActivity.class).setup().get();
        BridgeWebView web = (BridgeWebView) activity.findViewById(R.id.webview);
        File dir = new File(Environment.getExternalStorageDirectory(), "mctools/codemao");
        // castle.js already exists, so saving a lesson named castle has to pick the next free
        // name, castle1.
        JsonFileUtil.writeText(new File(dir, "castle.js"), "old");

        // the page calls the native "save" as the bridge hands it on: {"param": "<json>"}
        web.send("save", "{\"param\":\"{\\\"name\\\":\\\"castle\\\",\\\"js\\\":\\\"print(1)\\\",\\\"bcmc\\\":\\\"<xml/>\\\"}\"}", "js_1");
        String answer = await(web, "js_1");
        // The reply must carry both the 200 code and the name actually used.
        assertTrue(answer, answer.contains("200") && answer.contains("castle1"));
        assertEquals("print(1)", JsonFileUtil.readText(new File(dir, "castle1.js")));
        assertEquals("<xml/>", JsonFileUtil.readText(new File(dir, "castle1.bcmc")));

        // The name ../x would leave the lesson folder; the reply must hold -1.
        web.send("save", "{\"param\":\"{\\\"name\\\":\\\"../x\\\",\\\"js\\\":\\\"a\\\",\\\"bcmc\\\":\\\"b\\\"}\"}", "js_2");
        assertTrue(await(web, "js_2").contains("-1"));

        web.send("start", "{\"param\":\"{\\\"name\\\":\\\"castle1\\\"}\"}", "js_3");
        assertTrue(await(web, "js_3").contains("200"));
        // Starting castle1 copies it into the scripts folder, and the item table finds it by its
        // lesson path.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "mctools/scripts/castle1.js").exists());
        assertEquals("castle1.js", new JsItemDao(activity).findByPath(new File(dir, "castle1.js").getAbsolutePath()).getName());
    }
}
