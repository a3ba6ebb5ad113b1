/*
 * Tests the launcher's built-in scripts. setUp starts the game on a built Activity and enters
 * world1, and each test then switches a script on, either through the LauncherRuntime or through
 * ScriptManagerEx.enableInternalScript. The tests drive the scripts by calling the static
 * ScriptManager hooks modTick, attackHook, deathHook and explodeHook, while setting
 * ScriptManager's static player position, time, inventory, health and effects. The assertions read
 * those same static fields, so the outcome depends on what they hold when a test starts.
 */
package com.selbezo.pesdk.launcher.script.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.selbezo.pesdk.launcher.LauncherConfig;
import com.selbezo.pesdk.launcher.LauncherManager;
import com.selbezo.pesdk.launcher.LauncherManagerImpl;
import com.selbezo.pesdk.launcher.LauncherRuntime;
import com.selbezo.pesdk.launcher.impl.LauncherCoreImpl;
import com.selbezo.pesdk.mcfloat.func.DtLocalStore;
import com.selbezo.pesdk.mcfloat.func.ScriptManagerEx;
import com.selbezo.pesdkb.mcpelauncher.ScriptManager;
import com.selbezo.pesdkd.mcpelauncher.ScriptManagerD;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The built-in scripts: switched on and off through the runtime, they act on the game's hooks. */
@RunWith(RobolectricTestRunner.class)
public class BuiltInScriptsTest {

    /**
     * Taken fresh from the manager built in setUp.
     */
    private LauncherRuntime runtime;
    /**
     * Entity ids passed to the hooks. In attackHook the first id is the one that hits, and in
     * deathHook the second id is the one that dies, as the tests below use them.
     */
    private final long player = 1;
    private final long zombie = 7;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LauncherManager manager = new LauncherManagerImpl();
        manager.init(app, new LauncherConfig(), null, true);
        manager.checkVersionChanged(app, false);
        runtime = manager.getLauncherRuntime();
        // Start has to come before enterWorld. The world name given here is the key that
        // DtLocalStore is read with at the end of the last test.
        LauncherCoreImpl.start(Robolectric.buildActivity(Activity.class).setup().get());
        LauncherCoreImpl.enterWorld("world1");
    }

    /**
     * Calls modTick n times in a row and nothing else.
     */
    private static void ticks(int n) {
        for (int i = 0; i < n; i++) {
            ScriptManager.modTick();
        }
    }

    @Test
    public void sprintRunPushesThePlayerOnOnlyWhileOn() {
        runtime.enableSprintRunInternal(true);
        // The method name is spelt isSpringRunInternalEnabled on the runtime and is used as it
        // stands.
        assertTrue(runtime.isSpringRunInternalEnabled());
        ticks(40); // the start delay
        ScriptManager.modTick(); // measures
        // A 0.4 step between the measured ticks leads to a push of 1.5 × 0.4 = 0.6, which takes x
        // from 0.4 to 1.0.
        ScriptManager.playerPos[0] += 0.4f; // the player walks
        ScriptManager.modTick();
        ScriptManager.modTick(); // pushes 1.5 times the walk
        assertEquals(0.4f + 0.6f, ScriptManager.playerPos[0], 0.0001f);

        runtime.enableSprintRunInternal(false);
        // Clears the recorded calls so that only calls made after switching off are checked; the
        // 50 ticks cover more than the 40-tick start delay plus the measuring tick.
        ScriptManager.calls.clear();
        ticks(50);
        assertFalse(runtime.isSpringRunInternalEnabled());
        assertFalse(ScriptManager.calls.toString().contains("nativeSetPositionRelative"));
    }

    @Test
    public void timeLockKeepsTheTimeItWasSwitchedOnAt() {
        // The lock takes the time at the moment it is switched on, here 6000; moving the time to
        // 9000 afterwards must not change what is kept.
        ScriptManager.time = 6000;
        ScriptManagerEx.enableInternalScript(TimeLockScript.SCRIPT_NAME, true);
        ScriptManager.time = 9000; // the day goes on
        // After 21 ticks the lock has set the time back to 6000.
        ticks(21);
        assertEquals(6000, ScriptManager.time);

        // Once it is switched off the lock writes nothing, so 9000 is still there after the same
        // 21 ticks.
        ScriptManagerEx.enableInternalScript(TimeLockScript.SCRIPT_NAME, false);
        ScriptManager.time = 9000;
        ticks(21);
        assertEquals(9000, ScriptManager.time);
    }

    @Test
    public void potionAttackGivesTheChosenEffectsToWhomThePlayerHits() {
        // Entry (2, 19, 2): the hit entity's effect map then holds id 19 with 2 at index 1, which
        // matches the last argument.
        runtime.addAttackPotion(2, 19, 2); // poison
        runtime.enablePotionAttack(true);
        ScriptManager.attackHook(player, zombie);
        assertEquals(2, ScriptManager.effects.get(zombie).get(19)[1]);

        ScriptManager.effects.clear();
        // The roles are swapped, so the player is the one hit; potion attack only acts on the
        // player's own hits and adds no effect.
        ScriptManager.attackHook(zombie, player); // not the player's hit
        assertNull(ScriptManager.effects.get(player));

        // Switched off, so the same hit as before leaves the zombie with no effects.
        runtime.enablePotionAttack(false);
        ScriptManager.attackHook(player, zombie);
        assertNull(ScriptManager.effects.get(zombie));
    }

    @Test
    public void conflictingPotionsDropEachOther() {
        // A first argument of 1 adds to the positive map and 2 adds to the negative map; adding 7
        // as negative removes 21 from the positive side, so these two ids conflict in the script's
        // table.
        runtime.addAttackPotion(1, 21, 1);
        runtime.addAttackPotion(2, 7, 1);
        assertFalse(PotionAttackScript.positivePotionItems.containsKey(21));
        assertTrue(PotionAttackScript.negativePotionItems.containsKey(7));
        // A value of 50 gives a duration of 300; the scaling is done inside the runtime.
        runtime.changeAttackPotionDuration(50);
        assertEquals(300, PotionAttackScript.duration);
        runtime.clearAllAttackPotions();
        assertTrue(PotionAttackScript.negativePotionItems.isEmpty());
    }

    @Test
    public void deathNoDropGivesTheBagBackOnRespawn() {
        // Slot 0 holds {276, 0, 1} and slot 3 holds {1, 0, 64}. The first is given back as
        // nativeAddItemInventory(276,1,0,null), so the first and third entries go in front.
        ScriptManager.inventory.put(0, new int[]{276, 0, 1});
        ScriptManager.inventory.put(3, new int[]{1, 0, 64});
        ScriptManagerEx.enableInternalScript(DeathNoDropScript.SCRIPT_NAME, true);

        // The player dies to the zombie; with the script on, the inventory is cleared at death and
        // kept for later.
        ScriptManager.deathHook(zombie, player);
        assertTrue(ScriptManager.inventory.isEmpty()); // nothing left to drop
        // Health above zero is what the next tick sees as a respawn, and that tick gives both
        // stored slots back.
        ScriptManager.health.put(player, 20); // respawned
        ScriptManager.modTick();

        assertEquals(2, ScriptManager.inventory.size());
        assertTrue(ScriptManager.calls.contains("nativeAddItemInventory(276,1,0,null)"));
    }

    @Test
    public void deathNoDropSwitchedOffLeavesTheBagAlone() {
        ScriptManager.inventory.put(0, new int[]{276, 0, 1});
        // The script is not switched on, so the death leaves the single slot where it is.
        ScriptManager.deathHook(zombie, player);
        assertEquals(1, ScriptManager.inventory.size());
    }

    @Test
    public void deathNoDropTakesTheArmourOffTillRespawn() {
        ScriptManagerD.armor.put(1, new int[]{307, 0});
        ScriptManagerEx.enableInternalScript(DeathNoDropScript.SCRIPT_NAME, true);
        ScriptManager.deathHook(zombie, player);
        // Armour slot 1 reads 0 right after death, then 307 again after the respawn tick.
        assertEquals(0, ScriptManagerD.nativeGetSlotArmor(1, 0)); // nothing left to drop
        ScriptManager.health.put(player, 20);
        ScriptManager.modTick();
        assertEquals(307, ScriptManagerD.nativeGetSlotArmor(1, 0));
    }

    @Test
    public void deathNoDropForgetsADeathOnLeavingTheWorld() {
        // Level 5 is set before the death. Leaving world1 and entering world2 has to drop the
        // pending restore, so the respawn tick in world2 changes nothing and the level stays 5.
        ScriptManagerEx.playerLevel = 5;
        ScriptManagerEx.enableInternalScript(DeathNoDropScript.SCRIPT_NAME, true);
        ScriptManager.deathHook(zombie, player);
        ScriptManager.leaveGame();
        LauncherCoreImpl.enterWorld("world2");
        ScriptManager.health.put(player, 20);
        ScriptManager.modTick();
        assertEquals(5, ScriptManagerEx.dtGetPlayerLevel());
    }

    @Test
    public void theRuntimeLeavesDeathNoDropToTheGame() {
        // Through the runtime, death-no-drop sets ScriptManagerD.enableDieFall to 1 and leaves the
        // internal script off.
        runtime.enableDeathNoDrop(true);
        assertTrue(runtime.isDeathNoDropEnabled());
        assertEquals(1, ScriptManagerD.enableDieFall);
        assertFalse(ScriptManagerEx.isInternalScriptEnabled(DeathNoDropScript.SCRIPT_NAME));
    }

    @Test
    public void theFloatFunctionsForbidExplosionsAndKeepThePlaceOfDeath() {
        ((com.selbezo.pesdk.launcher.impl.LauncherRuntimeImpl) runtime).setExplodeForbidden(true);
        // A false return from explodeHook means the explosion is blocked; newLevel(false) below
        // clears the ban, and the same call then returns true.
        assertFalse(ScriptManager.explodeHook(zombie, 1, 2, 3, 4, false));
        ScriptManager.newLevel(false); // a new world allows them again
        assertTrue(ScriptManager.explodeHook(zombie, 1, 2, 3, 4, false));

        // The death position is rounded to two decimals and stored under DIE_POSITION for world1:
        // 10.126 becomes 10.13, 64 becomes 64.0 and -3.5 stays -3.5.
        ScriptManager.playerPos = new float[]{10.126f, 64, -3.5f};
        ScriptManager.deathHook(zombie, player);
        assertEquals("10.13,64.0,-3.5", DtLocalStore.getKeyVar("world1", "DIE_POSITION"));
    }
}
