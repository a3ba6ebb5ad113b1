/*
 * Checks what starting the game does under Robolectric. setUp puts a game package with a version
 * name into the shadow package manager, then initialises a LauncherManagerImpl and runs its
 * version check. Each test writes scripts or a texture pack and saves its choice through
 * LauncherFunc before calling LauncherCoreImpl.start on a newly built Activity. The assertions
 * then read the result from static ScriptManager and NativeBuildApi fields or from the
 * LauncherRuntime's file lookup.
 */
package com.selbezo.pesdk.launcher.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.selbezo.pesdk.launcher.LauncherConfig;
import com.selbezo.pesdk.launcher.LauncherFunc;
import com.selbezo.pesdk.launcher.LauncherManager;
import com.selbezo.pesdk.launcher.LauncherManagerImpl;
import com.selbezo.pesdk.launcher.LauncherRuntime;
import com.selbezo.pesdk.util.McInstallInfoUtil;
import com.selbezo.pesdkb.mcpelauncher.ScriptManager;
import com.selbezo.pesdkb.mcpelauncher.jsapi.NativeBuildApi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Starting the game: the game's activity (the host stand-in LauncherCoreImpl) runs the app's runtime,
 * which loads the enabled ModPE scripts with Rhino and the chosen texture pack.
 */
@RunWith(RobolectricTestRunner.class)
public class GameStartTest {

    /**
     * Set again in setUp before each test, so no test sees another test's manager.
     */
    private Application app;
    private LauncherManager manager;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        PackageInfo pi = new PackageInfo();
        pi.packageName = McInstallInfoUtil.MC_PACKAGE;
        pi.versionName = "1.2.10.2";
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pi.packageName;
        shadowOf(app.getPackageManager()).installPackage(pi);
        // The manager is initialised with a default LauncherConfig, null and true, and
        // checkVersionChanged(app, false) then runs after init, the same order BuiltInScriptsTest
        // uses.
        manager = new LauncherManagerImpl();
        manager.init(app, new LauncherConfig(), null, true);
        manager.checkVersionChanged(app, false);
    }

    /**
     * Creates the parent directories first, so the scripts directory need not exist yet; the file
     * is overwritten if it is already there.
     */
    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        FileWriter w = new FileWriter(file);
        w.write(text);
        w.close();
    }

    @Test
    public void theEnabledScriptsRunInTheGame() throws Exception {
        // Each modTick of this script adds one to ticks and passes the new value to
        // Build.setStructureIndex, so two ticks leave the index at 2.
        write(new File(ScriptManager.getScriptsDir(), "builder.js"),
                "var ticks = 0; function modTick() { ticks++; Build.setStructureIndex(ticks); }");
        // This script is left out of the saved set, so its setStructureList call must not run; the
        // assertNull below checks this.
        write(new File(ScriptManager.getScriptsDir(), "other.js"), "Build.setStructureList('not enabled');");
        manager.getLauncherFunc().saveEnabledScripts(new HashSet<String>(Arrays.asList("builder.js")));

        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        LauncherCoreImpl.start(game);
        // Two ticks after start: ticks goes 0 to 1 to 2, and each value reaches NativeBuildApi in
        // turn.
        ScriptManager.modTick();
        ScriptManager.modTick();

        assertEquals(new HashSet<String>(Arrays.asList("builder.js")), ScriptManager.getEnabledScripts());
        assertEquals(2, NativeBuildApi.getStructureIndex());
        assertNull(NativeBuildApi.getStructureList());
        // ScriptManager.calls records the native calls made, so this checks that start issued
        // nativePrePatch.
        assertTrue(ScriptManager.calls.contains("nativePrePatch"));
    }

    @Test
    public void aScriptWithAnErrorIsNotEnabled() throws Exception {
        // The parameter list is never closed, so Rhino cannot compile this script, and it is
        // expected to drop out of the enabled set even though it was saved as enabled.
        write(new File(ScriptManager.getScriptsDir(), "broken.js"), "function modTick( {");
        manager.getLauncherFunc().saveEnabledScripts(new HashSet<String>(Arrays.asList("broken.js")));

        LauncherCoreImpl.start(Robolectric.buildActivity(Activity.class).setup().get());

        assertTrue(ScriptManager.getEnabledScripts().isEmpty());
    }

    @Test
    public void theChosenTexturePackOverridesTheGamesFiles() throws Exception {
        // A pack with a single entry, used to tell a pack file apart from a file the pack lacks.
        File pack = new File(app.getFilesDir(), "pack.zip");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(pack));
        zip.putNextEntry(new ZipEntry("textures/blocks/stone.png"));
        zip.write("stone from the pack".getBytes("UTF-8"));
        zip.close();
        LauncherFunc func = manager.getLauncherFunc();
        func.setTexturePath(pack.getAbsolutePath());
        func.enableTexture(true);

        LauncherCoreImpl.start(Robolectric.buildActivity(Activity.class).setup().get());

        LauncherRuntime runtime = manager.getLauncherRuntime();
        // The stone entry comes back with the pack's bytes, and dirt, which the pack lacks, gives
        // null.
        assertEquals("stone from the pack", new String(runtime.getFileDataBytes("textures/blocks/stone.png"), "UTF-8"));
        assertNull(runtime.getFileDataBytes("textures/blocks/dirt.png"));
    }

    @Test
    public void aMetaFileThatNothingHoldsGivesNull() {
        // No start and no pack: a .meta path that nothing provides gives null.
        assertNull(manager.getLauncherRuntime().getFileDataBytes("textures/blocks/dirt.meta"));
    }

    @Test
    public void aTexturePackThatIsSwitchedOffIsNotLoaded() throws Exception {
        File pack = new File(app.getFilesDir(), "pack.zip");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(pack));
        zip.putNextEntry(new ZipEntry("textures/blocks/stone.png"));
        zip.write("x".getBytes("UTF-8"));
        zip.close();
        manager.getLauncherFunc().setTexturePath(pack.getAbsolutePath());
        // The path is set but the pack is switched off, so after start even its own entry is not
        // found.
        manager.getLauncherFunc().enableTexture(false);

        LauncherCoreImpl.start(Robolectric.buildActivity(Activity.class).setup().get());

        assertNull(manager.getLauncherRuntime().getFileDataBytes("textures/blocks/stone.png"));
    }
}
