/*
 * Numbers each effect name from 1 in the order of the names array, so "movementSpeed" is 1 and
 * "levitation" is 24.
 */
package com.selbezo.pesdkb.mcpelauncher.api.modpe;

import java.util.HashMap;
import java.util.Map;

/**
 * The game's potion effects by their ModPE names.
 */
public class MobEffect {
    /**
     * Equals the id the map gives "nightVision", the 16th name.
     */
    public static int nightVision = 16;

    public static final Map<String, Integer> effectNameToIdMap = new HashMap<String, Integer>();

    static {
        String[] names = {"movementSpeed", "movementSlowdown", "digSpeed", "digSlowdown", "damageBoost", "heal",
                "harm", "jump", "confusion", "regeneration", "damageResistance", "fireResistance", "waterBreathing",
                "invisibility", "blindness", "nightVision", "hunger", "weakness", "poison", "wither", "healthBoost",
                "absorption", "saturation", "levitation"};
        for (int i = 0; i < names.length; i++) {
            // i + 1 because the ids start at 1, not 0.
            effectNameToIdMap.put(names[i], i + 1);
        }
    }
}
