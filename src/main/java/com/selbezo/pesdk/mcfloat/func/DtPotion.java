/*
 * Builds the potion catalogue once from a fixed table. Each row becomes a PotionItem stored by id
 * in enchantItems and added to exactly one of gainList or negativeList, according to its good
 * flag. loadDtPotionList must run before the lists or map are read, since they start empty; later
 * calls return at once. The lists keep the table's order, but the map is a HashMap and so gives no
 * iteration order.
 */
package com.selbezo.pesdk.mcfloat.func;

import android.content.Context;

import com.selbezo.pesdk.mcfloat.model.PotionItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The potion effects of the game for the float window's potion panel: the good ones (gainList), the
 * bad ones (negativeList), and all of them by id.
 */
public class DtPotion {

    public static List<PotionItem> gainList = new ArrayList<PotionItem>();
    public static List<PotionItem> negativeList = new ArrayList<PotionItem>();
    /**
     * Keyed by the id in the table's first column, 1 to 23.
     */
    public static Map<Integer, PotionItem> enchantItems = new HashMap<Integer, PotionItem>();

    /** id, effect name in the game, shown name, highest level, good */
    private static final Object[][] POTIONS = {
            {1, "movementSpeed", "速度", 5, true},
            {2, "movementSlowdown", "缓慢", 5, false},
            {3, "digSpeed", "急迫", 5, true},
            {4, "digSlowdown", "挖掘疲劳", 5, false},
            {5, "damageBoost", "力量", 5, true},
            {6, "heal", "瞬间治疗", 2, true},
            {7, "harm", "瞬间伤害", 2, false},
            {8, "jump", "跳跃提升", 5, true},
            {9, "confusion", "反胃", 1, false},
            {10, "regeneration", "生命恢复", 5, true},
            {11, "damageResistance", "抗性提升", 5, true},
            {12, "fireResistance", "抗火", 1, true},
            {13, "waterBreathing", "水下呼吸", 1, true},
            {14, "invisibility", "隐身", 1, true},
            {15, "blindness", "失明", 1, false},
            {16, "nightVision", "夜视", 1, true},
            {17, "hunger", "饥饿", 5, false},
            {18, "weakness", "虚弱", 5, false},
            {19, "poison", "中毒", 5, false},
            {20, "wither", "凋零", 5, false},
            {21, "healthBoost", "生命提升", 5, true},
            {22, "absorption", "伤害吸收", 5, true},
            {23, "saturation", "饱和", 5, true},
    };

    public static synchronized void loadDtPotionList(Context context) {
        // The map doubles as the loaded flag. If it is cleared while the lists are not, a reload
        // adds every row to the lists a second time.
        if (!enchantItems.isEmpty()) {
            return;
        }
        for (Object[] p : POTIONS) {
            PotionItem item = new PotionItem();
            // The casts rely on each column's type in POTIONS; a row with a changed type throws
            // ClassCastException here.
            item.id = (Integer) p[0];
            item.key = (String) p[1];
            item.name = (String) p[2];
            item.level = (Integer) p[3];
            item.drwPath = "mcfloat_potion";
            enchantItems.put(item.id, item);
            // Rows 2, 4, 7, 9, 15 and 17 to 20 carry false, so 9 of the 23 go to negativeList and
            // 14 to gainList.
            if ((Boolean) p[4]) {
                gainList.add(item);
            } else {
                negativeList.add(item);
            }
        }
    }
}
