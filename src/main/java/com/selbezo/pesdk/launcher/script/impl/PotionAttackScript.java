/*
 * Applies every potion in two static maps, positive and negative, to any mob the local player
 * hits, each for the shared duration. Other code fills the maps, and the static helpers here
 * remove conflicting entries, clear the maps and clamp the duration. Because this state is static,
 * all instances and callers share one set of potions and one duration.
 */
package com.selbezo.pesdk.launcher.script.impl;

import com.selbezo.pesdk.launcher.script.ScriptTemplateSupport;
import com.selbezo.pesdk.mcfloat.func.DtContextHelper;
import com.selbezo.pesdk.mcfloat.model.PotionItem;
import com.selbezo.pesdkb.mcpelauncher.ScriptManager;

import java.util.HashMap;
import java.util.Map;

/**
 * 药水攻击脚本
 */
public class PotionAttackScript extends ScriptTemplateSupport {
    public static final String SCRIPT_NAME = "PotionAttackScript";
    /**
     * Effect duration for every applied potion; changeDuration keeps it within 300 to 1000000.
     */
    public static int duration = 300;
    private static final int DURATION_MIN = 300;
    private static final int DURATION_MAX = 1000000;

    public static final Map<Integer, PotionItem> positivePotionItems = new HashMap<>();
    public static final Map<Integer, PotionItem> negativePotionItems = new HashMap<>();

    /**
     * 清理冲突玩法对应的buff
     */
    public static void removeConflictPotion(int type, int potionId) {
        if (type == 1) {
            // Choosing id 21 as type 1 drops negative id 7, and choosing id 7 as type 2 drops
            // positive id 21, so the newly chosen entry replaces the other.
            if (potionId == 21) {
                //清除冲突的负面药水
                negativePotionItems.remove(7);
            }
        } else if (type == 2) {
            if (potionId == 7) {
                //清除冲突的正面药水
                positivePotionItems.remove(21);
            }
        }
    }

    /**
     * 改变药水的持续时间
     */
    public static void changeDuration(int duration) {
        if (duration != PotionAttackScript.duration) {
            // Clamped to the range: 50 becomes 300, 2000000 becomes 1000000, and 5000 stays 5000.
            PotionAttackScript.duration = Math.min(DURATION_MAX, Math.max(DURATION_MIN, duration));
        }
    }

    /**
     * 清除所有药水效果
     */
    public static void clearAllPotions() {
        positivePotionItems.clear();
        negativePotionItems.clear();
    }

    /**
     * 清除所有负面药水效果
     */
    public static void clearAllNegativePotions() {
        negativePotionItems.clear();
    }

    @Override
    public void init() {
        super.init();
    }

    @Override
    public String getName() {
        return SCRIPT_NAME;
    }

    @Override
    public void attackHook(long attacker, long victim) {
        if (enabled) {
            // The attacker is matched against the player id held in the level context rather than
            // one read from ScriptManager.
            long playerId = DtContextHelper.levelContext.playerId;
            if (attacker == playerId) {
                for (PotionItem pi : positivePotionItems.values()) {
                    // Positive and negative effects are applied to the victim the same way; the
                    // map keys are not used here.
                    ScriptManager.nativeMobAddEffect(victim, pi.id, duration, pi.level, false, true);
                }
                for (PotionItem pi : negativePotionItems.values()) {
                    ScriptManager.nativeMobAddEffect(victim, pi.id, duration, pi.level, false, true);
                }
            }
        }
    }
}
