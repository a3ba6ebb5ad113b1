/*
 * Tests LauncherManager built over LauncherManagerImpl, using Robolectric's package manager, into
 * which installGame registers the game package under a chosen version name. After init and
 * checkVersionChanged, the manager exposes the version it loaded for, the plugin file name derived
 * from that version, and the three launcher service implementations. LauncherVersion is also
 * checked on its own. The enabled-script set is saved, read back and cleared through LauncherFunc.
 */
package com.selbezo.pesdk.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.selbezo.pesdk.launcher.impl.LauncherFuncImpl;
import com.selbezo.pesdk.launcher.impl.LauncherFuncSpecImpl;
import com.selbezo.pesdk.launcher.impl.LauncherRuntimeImpl;
import com.selbezo.pesdk.util.McInstallInfoUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Launching: the manager finds the installed game version and loads the launcher's services. */
@RunWith(RobolectricTestRunner.class)
public class LauncherManagerImplTest {

    private Application app;

    /**
     * Registers a package under McInstallInfoUtil.MC_PACKAGE with the given version name. The
     * version-change test calls it a second time to stand for a game update.
     */
    static void installGame(Application app, String versionName) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = McInstallInfoUtil.MC_PACKAGE;
        pi.versionName = versionName;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pi.packageName;
        shadowOf(app.getPackageManager()).installPackage(pi);
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Clears the static instance so each test's createInstance begins without a manager left
        // over from an earlier test.
        LauncherManager.instance = null;
    }

    @Test
    public void findsTheInstalledGameAndLoadsTheServices() throws Exception {
        installGame(app, "1.2.10.2");
        LauncherManager manager = LauncherManager.createInstance(new LauncherManagerImpl());
        // init takes the application, a default config, null and false, and every test here calls
        // it before any query.
        manager.init(app, new LauncherConfig(), null, false);

        // Right after init, with the install unchanged, checkVersionChanged reports false.
        assertFalse(manager.checkVersionChanged(app, true));

        assertTrue(manager.isPluginAvailable());
        assertEquals("1.2.10.2", manager.getLauncherVersion().getMcVersion().toString());
        assertEquals("lp120.dat", manager.getLauncherVersion().getPluginFileName());
        assertTrue(manager.getLauncherFunc() instanceof LauncherFuncImpl);
        assertTrue(manager.getLauncherFuncSpec() instanceof LauncherFuncSpecImpl);
        assertTrue(manager.getLauncherRuntime() instanceof LauncherRuntimeImpl);
        // The function service reports 1.2.13 as the newest game version it supports.
        assertEquals("1.2.13", manager.getLauncherFunc().getSupportNewestGameVersion());
    }

    @Test
    public void aGameUpdateIsReportedAsAVersionChange() throws Exception {
        installGame(app, "1.1.5.1");
        LauncherManager manager = LauncherManager.createInstance(new LauncherManagerImpl());
        manager.init(app, new LauncherConfig(), null, false);
        assertFalse(manager.checkVersionChanged(app, false));

        installGame(app, "1.2.13.0");
        assertTrue(manager.checkVersionChanged(app, false));
        // the manager keeps the version it loaded for
        assertEquals("lp110.dat", manager.getLauncherVersion().getPluginFileName());
    }

    @Test
    public void noPluginServesAGameBeforeOnePointZero() {
        LauncherVersion version = new LauncherVersion();
        // A fresh LauncherVersion reports that it needs init.
        assertTrue(version.requireInit());
        version.setVersion(1, com.selbezo.pesdk.util.LauncherMcVersion.fromVersionString("0.16.2"));
        // For 0.16.2 no plugin file name is given.
        assertNull(version.getPluginFileName());
        version.setVersion(1, com.selbezo.pesdk.util.LauncherMcVersion.fromVersionString("1.2.13.0"));
        assertEquals("lp130.dat", version.getPluginFileName());
    }

    @Test
    public void enabledScriptsAreSavedForTheGameAndReadBack() throws Exception {
        installGame(app, "1.2.10.2");
        LauncherManager manager = LauncherManager.createInstance(new LauncherManagerImpl());
        manager.init(app, new LauncherConfig(), null, false);
        // Called once before taking the function service, and its result is ignored.
        manager.checkVersionChanged(app, false);
        LauncherFunc func = manager.getLauncherFunc();

        func.saveEnabledScripts(new java.util.HashSet<String>(java.util.Arrays.asList("a.js", "b.js")));
        // The set read back equals the one saved, compared as sets, so order does not matter.
        assertEquals(new java.util.HashSet<String>(java.util.Arrays.asList("a.js", "b.js")), func.getEnabledScripts());
        func.clearEnabledScripts();
        // After clearing, an empty set comes back rather than null.
        assertTrue(func.getEnabledScripts().isEmpty());
    }
}
