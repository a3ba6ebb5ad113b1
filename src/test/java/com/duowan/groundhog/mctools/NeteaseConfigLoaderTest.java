/*
 * Robolectric tests of the remote config loader, with a ServerRule serving HTTP. The first test
 * answers every request with a whitelist config and waits until its package appears in
 * McInstallInfoUtil.wyPkgName. It then checks the config path requested, the package-to-game map
 * in Constant and the copy written to the cache file. The second writes the cache file first,
 * fails the request with status 500 and expects the kept config to be loaded instead.
 */
package com.duowan.groundhog.mctools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selbezo.model.Constant;
import com.selbezo.netapi.http.ServerRule;
import com.selbezo.pesdk.util.McInstallInfoUtil;
import com.selbezo.util.FileUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.Callable;

import okhttp3.mockwebserver.MockResponse;

/** The remote config loader (start task 1): the game's other packages, kept for offline starts. */
@RunWith(RobolectricTestRunner.class)
public class NeteaseConfigLoaderTest {

    @Rule
    public ServerRule server = new ServerRule();

    private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
    private final File cache = new File(app.getFilesDir(), "netease_mc_config.txt");

    @Test
    public void configFromTheServerIsKeptAndItsPackagesAreLookedFor() throws Exception {
        // The package set is static, so it is cleared first; otherwise the wait could pass on an
        // earlier test's entries.
        McInstallInfoUtil.wyPkgName.clear();
        String config = "{\"gameCalsaNiaWhiteList\":[{\"appCode\":\"com.netease.x19.mc\",\"gameCode\":\"x19\"}]}";
        for (int i = 0; i < 12; i++) {
            server.answer(config); // task 1 asks for six config files (this, the headline tabs, the expansion-pack, recommended and VIP tabs, the game box); the start tasks run once more while the test waits
        }
        app.executeTask(MyApplication.TASK_REMOTE_CONFIG);
        ServerRule.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return McInstallInfoUtil.wyPkgName.contains("com.netease.x19.mc");
            }
        });
        String asked = "";
        // Six requests are taken and joined into one string, so a single contains check finds the
        // config path among them.
        for (int i = 0; i < 6; i++) {
            asked += server.takeRequest().getPath(); // in any order
        }
        assertTrue(asked.contains("/selbezo-config/config-net-version"));
        assertEquals("x19", Constant.gameNetEaseWhiteList.get("com.netease.x19.mc"));
        assertTrue(FileUtil.readFile(cache).contains("com.netease.x19.mc"));
    }

    @Test
    public void failedRequestFallsBackToTheKeptConfig() throws Exception {
        McInstallInfoUtil.wyPkgName.clear();
        // The kept file names a package the server never sends, so finding it proves the fallback
        // was used.
        FileUtil.writeFile(cache, "{\"gameCalsaNiaWhiteList\":[{\"appCode\":\"com.netease.kept\",\"gameCode\":\"k\"}]}", false);
        // A single 500 answer makes the loader's request fail.
        server.enqueue(new MockResponse().setResponseCode(500));
        NeteaseConfigLoader.getInstance().start();
        ServerRule.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return McInstallInfoUtil.wyPkgName.contains("com.netease.kept");
            }
        });
        assertEquals("k", Constant.gameNetEaseWhiteList.get("com.netease.kept"));
    }
}
