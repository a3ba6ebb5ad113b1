/*
 * Drives the float window as the launcher's extension adds it over the game: the button window,
 * the panels window opened once a world is entered, and several panels whose clicks reach the
 * game's static script state. Windows are found among the views added to the shadow window manager
 * by their integer tags, 125 for the button and 124 for the panels, as the assertion messages name
 * them. openWindow enters a world, drains the looper and taps the button, so each later test
 * starts from an open window. Clicks that post work are followed by draining the main looper
 * before anything is checked.
 */
package com.duowan.groundhog.mctools.mcfloat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.launcher.LauncherExtendImpl;
import com.selbezo.pesdk.launcher.LauncherConfig;
import com.selbezo.pesdk.launcher.LauncherEventDispatcher;
import com.selbezo.pesdk.launcher.LauncherManager;
import com.selbezo.pesdk.launcher.LauncherManagerImpl;
import com.selbezo.pesdk.launcher.impl.LauncherCoreImpl;
import com.selbezo.pesdk.launcher.impl.LauncherRuntimeImpl;
import com.selbezo.pesdk.mcfloat.func.ScriptManagerEx;
import com.selbezo.pesdk.mcfloat.model.RolePosition;
import com.selbezo.pesdk.mcfloat.func.McFloatSettings;
import com.selbezo.pesdk.util.McInstallInfoUtil;
import com.selbezo.pesdkb.mcpelauncher.ScriptManager;
import com.selbezo.pesdkd.mcpelauncher.ScriptManagerD;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The float window over the game, as the launcher's extension (LauncherExtendImpl) sets it up when the
 * game's activity is created: its button opens it once a world is entered, and a panel's action
 * reaches the game.
 */
@RunWith(RobolectricTestRunner.class)
public class FloatWindowTest {

    /**
     * windows is the Robolectric shadow of the activity's window manager, which records every view
     * added as a window.
     */
    private Activity game;
    private ShadowWindowManagerImpl windows;

    @Before
    public void setUp() throws Exception {
        // The extension is passed in so that the float button gets added when the game's activity
        // is created below.
        launcher(new LauncherExtendImpl());
        // an Android 9 device (the app's target)
        org.robolectric.shadows.ShadowBuild.setVersionRelease("9");
        game = Robolectric.buildActivity(Activity.class).setup().get();
        // Starting the core on the activity is what leads to the float button being added; it
        // shows up only once the looper is drained.
        LauncherCoreImpl.start(game);
        windows = Shadow.extract(game.getSystemService(Context.WINDOW_SERVICE));
    }

    /** The game 1.2.10.2 installed and the app's launcher made ready for it, as before the game starts. */
    static LauncherManager launcher(com.selbezo.pesdk.launcher.LauncherExtend extend) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        com.duowan.groundhog.mctools.activity.resource.InstalledGame.install("1.2.10.2");
        McInstallInfoUtil.init(app);
        LauncherManager manager = new LauncherManagerImpl();
        manager.init(app, new LauncherConfig(), extend, true);
        manager.checkVersionChanged(app, false);
        return manager;
    }

    /**
     * Returns the first window view whose tag equals the boxed tag, or null if none has it; equals
     * on the Integer also copes with untagged views.
     */
    private View window(int tag) {
        for (View v : windows.getViews()) {
            if (Integer.valueOf(tag).equals(v.getTag())) {
                return v;
            }
        }
        return null;
    }

    /**
     * A down at (10, 10) and an up 50 ms later make a click; the looper is drained because the
     * click is posted.
     */
    private static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lays the panels out at 1920x1080 so that the RecyclerView and ListView create their child
     * views.
     */
    private static void layout(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1920, 1080);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theButtonOpensTheWindowOnceInAWorldAndACommandIsSetForTheCommandBlock() {
        shadowOf(Looper.getMainLooper()).idle();
        // The button is added through a posted step, so the looper is drained before looking for
        // it.
        View button = window(125);
        assertNotNull("the float button is over the game", button);
        tap(button);
        // Before a world is entered, tapping the button opens nothing.
        assertNull("no window before a world is entered", window(124));

        LauncherCoreImpl.enterWorld("w1");
        tap(button);
        View panels = window(124);
        assertNotNull("the window is open", panels);
        // Once the window opens, the button window is removed.
        assertNull("the button gives way to it", window(125));

        panels.findViewById(R.id.rb_command).performClick();
        View commands = panels.findViewById(R.id.right_command);
        assertEquals(View.VISIBLE, commands.getVisibility());
        layout(panels);
        // the player has a command block's screen open in the game
        ScriptManager.currentScreen = "command_block_screen";
        ScriptManagerD.commandBlockConfig = new String[]{"day", "/time set day"};
        Button add = (Button) commands.findViewById(R.id.btn_add);
        add.performClick();
        add.performClick();
        layout(panels);
        RecyclerView custom = (RecyclerView) commands.findViewById(R.id.recyclerview);
        // After two clicks on add, the custom list holds a single entry.
        assertEquals(1, custom.getAdapter().getItemCount());
        custom.getChildAt(0).findViewById(R.id.btn_use).performClick();
        // Using the entry copies the command, the config's second element, into
        // McFloatSettings.CommandBlockConfig.
        assertEquals("/time set day", McFloatSettings.CommandBlockConfig);

        panels.findViewById(R.id.close_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(window(124));
        // Closing the window puts the button back.
        assertNotNull(window(125));
    }

    @Test
    public void aCommandIsNotSavedWithoutTheCommandBlocksScreen() {
        View panels = openWindow();
        panels.findViewById(R.id.rb_command).performClick();
        layout(panels);
        View commands = panels.findViewById(R.id.right_command);
        ScriptManagerD.commandBlockConfig = new String[]{"day", "/time set day"};
        commands.findViewById(R.id.btn_add).performClick();
        commands.findViewById(R.id.btn_add).performClick();
        layout(panels);
        // With no command block screen open, nothing is saved and a toast asks the player to open
        // one.
        assertEquals(0, ((RecyclerView) commands.findViewById(R.id.recyclerview)).getAdapter().getItemCount());
        assertEquals("请打开命令方块编辑界面", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void thePlacePanelSetsTheRespawnPointAndTakesThePlayerBackToWhereHeDied() {
        View panels = openWindow();
        panels.findViewById(R.id.rb_go).performClick();
        ScriptManager.playerPos = new float[]{10.456f, 64f, -3.333f};
        panels.findViewById(R.id.set_rebirth_btn).performClick();
        // The respawn point is the player's position rounded to two decimals: 10.456 becomes 10.46
        // and -3.333 becomes -3.33.
        assertArrayEquals(new float[]{10.46f, 64f, -3.33f}, ScriptManagerD.respawnPos, 0.001f);

        // The death is recorded while the player still stands at the respawn spot; the player is
        // then moved to (0, 70, 0).
        ScriptManagerEx.deathHook(7, ScriptManager.playerEnt);
        ScriptManager.playerPos = new float[]{0f, 70f, 0f};
        // Switching to another tab and back to the place tab makes the place panel show again
        // before die is pressed.
        panels.findViewById(R.id.rb_player).performClick();
        panels.findViewById(R.id.rb_go).performClick();
        panels.findViewById(R.id.die_btn).performClick();
        RolePosition move = LauncherRuntimeImpl.shareRolePosition();
        assertTrue(move.updateFlag);
        // The move request carries the rounded death point as its destination.
        assertArrayEquals(new float[]{10.46f, 64f, -3.33f}, new float[]{move.dest_x, move.dest_y, move.dest_z}, 0.001f);
    }

    @Test
    public void aNetMapLoadedLeavesTheButtonToOpenTheWindow() {
        openWindow();
        // Loading a net map closes the panels window and restores the button.
        LauncherEventDispatcher.getInstance().loadNetMap();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(window(124));
        assertNotNull("the button is over the game", window(125));
    }

    /**
     * Requires a world to be entered and the button to be present; returns null if the tap did not
     * open the window.
     */
    private View openWindow() {
        LauncherCoreImpl.enterWorld("w1");
        shadowOf(Looper.getMainLooper()).idle();
        tap(window(125));
        return window(124);
    }

    @Test
    public void theEnchantPanelPutsTheEnchantedItemIntoTheInventory() {
        View panels = openWindow();
        panels.findViewById(R.id.rb_enchant).performClick();
        // Calls recorded earlier are cleared so that only this click's calls are searched.
        ScriptManager.calls.clear();
        ((android.widget.ToggleButton) panels.findViewById(R.id.tb_level)).setChecked(true);
        panels.findViewById(R.id.make_btn).performClick();
        boolean made = false;
        for (String call : ScriptManager.calls) {
            made |= call.startsWith("nativeAddEnchantItemInventory(");
        }
        // The recorded calls are the failure message, so a failure shows what was called instead.
        assertTrue(ScriptManager.calls.toString(), made);
    }

    @Test
    public void theFriendsPanelListsThePlayersAndMovesThePlayerToOne() {
        View panels = openWindow();
        ScriptManager.allplayers.add(ScriptManager.playerEnt);
        ScriptManager.allplayers.add(7L);
        ScriptManager.entityPos.put(7L, new float[]{30f, 65f, 40f});
        // Player 7 has a position and a name, and the local player entity is the other entry, so
        // the list holds 2 rows with Steve at child 1.
        ScriptManagerD.playerNames.put(7L, "Steve");
        panels.findViewById(R.id.rb_friend).performClick();
        layout(panels);
        android.widget.ListView friends = (android.widget.ListView) panels.findViewById(R.id.friendlv);
        assertEquals(2, friends.getAdapter().getCount());
        View steve = friends.getChildAt(1);
        assertEquals("Steve", ((android.widget.TextView) steve.findViewById(R.id.name)).getText().toString());
        steve.findViewById(R.id.transfer_btn).performClick();
        // The transfer moves the local player to Steve's position.
        assertArrayEquals(new float[]{30f, 65f, 40f}, ScriptManager.playerPos, 0.001f);
    }

    @Test
    public void aRefusedScreenshotIsToldAndTheNextTapWorks() {
        View panels = openWindow();
        panels.findViewById(R.id.rb_screen).performClick();
        panels.findViewById(R.id.screenshot).performClick();
        assertNotNull("the screen capture is asked for", shadowOf(game).getNextStartedActivityForResult());
        // A cancelled result for request code 10010 is fed to the runtime, which answers with the
        // no-permission toast.
        LauncherManager.getInstance().getLauncherRuntime().onActivityResult(10010, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(game.getString(R.string.mcfloat_no_screenreshort_permission),
                org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        panels.findViewById(R.id.screenshot).performClick();
        // After a refusal, the next screenshot tap asks for capture again.
        assertNotNull(shadowOf(game).getNextStartedActivityForResult());
    }

    /** Runs the writer of a screenshot saved to the gallery (the save button's "acme_shots") on this thread. */
    private static void saveScreenshot() throws Exception {
        java.lang.reflect.Constructor<?> writer = Class.forName("com.selbezo.pesdkb.mcpelauncher.ScreenshotHelper$ScreenshotWriter")
                .getDeclaredConstructor(android.graphics.Bitmap.class, String.class);
        writer.setAccessible(true);
        ((Runnable) writer.newInstance(android.graphics.Bitmap.createBitmap(64, 64, android.graphics.Bitmap.Config.ARGB_8888), "acme_shots")).run();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aSavedScreenshotIsScannedIntoTheGalleryAsAJpeg() throws Exception {
        saveScreenshot();
        // A successful save hands one file to the media scanner, with the JPEG MIME type.
        assertEquals(java.util.Collections.singleton("image/jpeg"), org.robolectric.shadows.ShadowMediaScannerConnection.getSavedMimeTypes());
    }

    @Test
    public void aScreenshotThatCannotBeWrittenIsNotToldAsSaved() throws Exception {
        // A plain file takes the Pictures/mctools path, and the test relies on that to make the
        // save fail; no toast may claim success.
        new java.io.File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES), "mctools").createNewFile();
        saveScreenshot();
        assertNull(org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void inARemoteWorldTheItemsPanelEnchantsABagItemAndHandsTheBagToTheGame() {
        ScriptManager.isRemote = true;
        com.selbezo.pesdk.mcfloat.model.BagItem sword = new com.selbezo.pesdk.mcfloat.model.BagItem();
        sword.id = 276;
        sword.count = 1;
        ScriptManagerEx.setUserBagList(java.util.Collections.singletonList(sword));
        // The flag is set through the setter and then reset on the field, so the later assertion
        // that it is true can only pass if saving sets it.
        ScriptManagerEx.setBagRefreshFlag(true);
        ScriptManagerEx.bagRefreshFlag = false;
        View panels = openWindow();
        panels.findViewById(R.id.rb_thing).performClick();
        layout(panels);
        android.view.ViewGroup pager = (android.view.ViewGroup) panels.findViewById(R.id.pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            android.widget.GridView grid = (android.widget.GridView) pager.getChildAt(i).findViewById(R.id.gridview);
            // Pages are matched by identity on their first item, so only the grid holding this
            // sword object gets the click.
            if (grid.getAdapter().getCount() > 0 && grid.getAdapter().getItem(0) == sword) {
                grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
            }
        }
        panels.findViewById(R.id.sel_bagall_btn).performClick();
        View editor = panels.findViewById(R.id.right_goods);
        // Selecting the bag item fills the editor with the name shown for that item.
        assertEquals("钻石剑", ((android.widget.EditText) editor.findViewById(R.id.name_ed)).getText().toString());
        editor.findViewById(R.id.enchant_btn).performClick();
        layout(panels);
        ((android.view.ViewGroup) editor.findViewById(R.id.enchant_listview)).getChildAt(0).findViewById(R.id.bg).performClick();
        editor.findViewById(R.id.save).performClick();
        assertTrue("the bag is handed to the game", ScriptManagerEx.bagRefreshFlag);
        int first = com.selbezo.pesdk.mcfloat.func.DtEnchant.enchantDataList.get(0).id;
        // The saved bag item carries that first enchantment's id with level 1, and the bag is
        // handed back to the game.
        assertArrayEquals(new int[]{first, 1}, ScriptManagerEx.getGameBagList().get(0).getEnchantData());
    }
}
