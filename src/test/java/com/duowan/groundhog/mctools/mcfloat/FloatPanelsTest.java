/*
 * Checks that the float window's player, potion, creature and font panels change the game-side
 * static state that the script managers expose. Each test inflates one panel layout into a plain
 * activity, builds that panel's controller on it, and performs clicks or toggles as the player
 * would. setUp prepares the launcher runtime without an extension, starts the core on the activity
 * and enters a world before any panel is used. Lists and grids are measured and laid out by hand
 * so that their row views exist to be clicked.
 */
package com.duowan.groundhog.mctools.mcfloat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.duowan.groundhog.mctools.R;
import com.selbezo.pesdk.launcher.LauncherRuntime;
import com.selbezo.pesdk.launcher.impl.LauncherCoreImpl;
import com.selbezo.pesdk.mcfloat.func.ScriptManagerEx;
import com.selbezo.pesdk.util.McInstallInfoUtil;
import com.selbezo.pesdkb.mcpelauncher.ScriptManager;
import com.selbezo.pesdkd.mcpelauncher.ScriptManagerD;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The float window's panels: what the player does in each reaches the game through the runtime. */
@RunWith(RobolectricTestRunner.class)
public class FloatPanelsTest {

    /**
     * The plain activity that stands for the game's screen and hosts each panel.
     */
    private Activity game;
    private LauncherRuntime runtime;

    @Before
    public void setUp() throws Exception {
        // Reuses FloatWindowTest's launcher preparation with no extension, so the float button is
        // not set up here and only the runtime is kept.
        runtime = FloatWindowTest.launcher(null).getLauncherRuntime();
        game = Robolectric.buildActivity(Activity.class).setup().get();
        DisplayHelper.setContext(game);
        // The core is started on the activity and a world is entered first, because panel actions
        // act on the world in play.
        LauncherCoreImpl.start(game);
        LauncherCoreImpl.enterWorld("w1");
    }

    /**
     * The panel is inflated against a FrameLayout root so that its layout params resolve, and the
     * root is set as the activity's content so the views are attached to a window.
     */
    private View inflate(int layout) {
        ViewGroup root = new android.widget.FrameLayout(game);
        View v = LayoutInflater.from(game).inflate(layout, root, false);
        root.addView(v);
        game.setContentView(root);
        return v;
    }

    /**
     * An AdapterView only creates its child rows during layout, so the getChildAt calls below need
     * this exact 1200x2000 pass and the drained looper.
     */
    private static void layout(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1200, 2000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void thePlayerPanelSwitchesTheGamesAbilities() {
        View panel = inflate(R.layout.mcfloat_panel_player);
        FloatPanelController player = new FloatPanelController(game, panel, new FloatJumpButton(game));
        player.initViews();

        ((ToggleButton) panel.findViewById(R.id.tBtn_fly)).setChecked(true);
        ((ToggleButton) panel.findViewById(R.id.tBtn_nodrop)).setChecked(true);
        ((ToggleButton) panel.findViewById(R.id.tBtn_invinciable)).setChecked(true);
        ((ToggleButton) panel.findViewById(R.id.tBtn_run_internal)).setChecked(true);

        assertTrue(ScriptManagerEx.canFly);
        // enableDieFall is an int flag, set to 1 by the no-drop toggle.
        assertEquals(1, ScriptManagerD.enableDieFall);
        assertTrue(ScriptManagerD.invincible);
        assertTrue(runtime.isSpringRunInternalEnabled());

        ((ToggleButton) panel.findViewById(R.id.tBtn_fly)).setChecked(false);
        // Unchecking the fly toggle clears canFly again, so each toggle acts in both directions.
        assertFalse(ScriptManagerEx.canFly);
    }

    @Test
    public void thePotionPanelGivesThePlayerTheChosenEffects() {
        View panel = inflate(R.layout.mcfloat_panel_potion);
        PotionPanel potions = new PotionPanel(game, panel);
        potions.init();
        layout(panel);
        ListView gains = (ListView) panel.findViewById(R.id.listview);
        // The list is laid out a second time on its own so that its row views exist before
        // getChildAt(0).
        layout(gains);
        View firstRow = gains.getChildAt(0);
        assertNotNull(firstRow);
        firstRow.findViewById(R.id.bg).performClick(); // speed

        panel.findViewById(R.id.btn_potion_add).performClick();

        // The chosen effect is stored for the player entity under key 1.
        assertTrue(ScriptManager.effects.get(ScriptManager.playerEnt).containsKey(1));
        panel.findViewById(R.id.btn_potion_remove).performClick();
        // Removing clears the player's entire entry from the effects map, not just the single
        // effect.
        assertFalse(ScriptManager.effects.containsKey(ScriptManager.playerEnt));
    }

    @Test
    public void theCreaturePanelPutsTheCreatureIntoTheGame() {
        View panel = inflate(R.layout.mcfloat_panel_animal);
        AnimalEditPanel animals = new AnimalEditPanel(panel, game, new Handler(Looper.getMainLooper()), runtime);
        animals.bindViews();
        com.duowan.groundhog.mctools.activity.item.AnimalDataItem sheep = new com.duowan.groundhog.mctools.activity.item.AnimalDataItem();
        sheep.setName("羊");
        sheep.setAnimalType(com.selbezo.pesdk.archive.entity.EntityType.SHEEP);
        animals.bindAnimal(sheep);

        // The sheep is bound first so that saving spawns that creature type.
        panel.findViewById(R.id.save).performClick();

        // The spawn runs on the app's worker thread.
        long until = System.currentTimeMillis() + 5000;
        // Polls for up to 5 seconds, draining the main looper and yielding each pass so that the
        // worker thread's spawn and any posted main-thread work can run.
        while (!ScriptManager.entityTypes.containsValue(com.selbezo.pesdk.archive.entity.EntityType.SHEEP.getId())
                && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        assertTrue(ScriptManager.entityTypes.containsValue(com.selbezo.pesdk.archive.entity.EntityType.SHEEP.getId()));
    }

    @Test
    public void theFontPanelSetsTheGamesFontColour() {
        View panel = inflate(R.layout.mcfloat_panel_font);
        FontStylePanel font = new FontStylePanel(game, panel);
        font.init();
        layout(panel);
        GridView colours = (GridView) panel.findViewById(R.id.gridview);
        layout(colours);
        ((android.widget.LinearLayout) colours.getChildAt(0)).getChildAt(0).performClick();

        // TYPE_CODE is passed as the failure message so that a failing run shows the actual code
        // string.
        assertTrue(McInstallInfoUtil.TYPE_CODE, McInstallInfoUtil.TYPE_CODE.contains("§4"));
    }
}
