package com.selbezo.pesdk.mcfloat.func;

import android.content.Context;

import com.selbezo.pesdk.mcfloat.model.EnchantItem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The enchantments of the game (id, name, highest level) and the items the float window can
 * enchant, with which enchantments suit which item.
 */
public class DtEnchant {

    /** the items that can be enchanted, in the order the panel shows them */
    public static List<EnchantItem> enchantList = new ArrayList<EnchantItem>();
    /** enchantment id -> enchantment */
    public static Map<Short, EnchantItem> enchantItems = new LinkedHashMap<Short, EnchantItem>();
    /** all enchantments */
    public static List<EnchantItem> enchantDataList = new ArrayList<EnchantItem>();

    private static final int ARMOR = 1, HELMET = 2, BOOTS = 4, SWORD = 8, TOOL = 16, BOW = 32, ROD = 64, ALL = 127;

    /** id, name, shown name, highest level, the kinds of item it suits */
    private static final Object[][] ENCHANTS = {
            {0, "protection", "保护", 4, ARMOR | HELMET | BOOTS},
            {1, "fire_protection", "火焰保护", 4, ARMOR | HELMET | BOOTS},
            {2, "feather_falling", "摔落保护", 4, BOOTS},
            {3, "blast_protection", "爆炸保护", 4, ARMOR | HELMET | BOOTS},
            {4, "projectile_protection", "弹射物保护", 4, ARMOR | HELMET | BOOTS},
            {5, "thorns", "荆棘", 3, ARMOR | HELMET | BOOTS},
            {6, "respiration", "水下呼吸", 3, HELMET},
            {7, "depth_strider", "深海探索者", 3, BOOTS},
            {8, "aqua_affinity", "水下速掘", 1, HELMET},
            {9, "sharpness", "锋利", 5, SWORD},
            {10, "smite", "亡灵杀手", 5, SWORD},
            {11, "bane_of_arthropods", "节肢杀手", 5, SWORD},
            {12, "knockback", "击退", 2, SWORD},
            {13, "fire_aspect", "火焰附加", 2, SWORD},
            {14, "looting", "抢夺", 3, SWORD},
            {15, "efficiency", "效率", 5, TOOL},
            {16, "silk_touch", "精准采集", 1, TOOL},
            {17, "unbreaking", "耐久", 3, ALL},
            {18, "fortune", "时运", 3, TOOL},
            {19, "power", "力量", 5, BOW},
            {20, "punch", "冲击", 2, BOW},
            {21, "flame", "火矢", 1, BOW},
            {22, "infinity", "无限", 1, BOW},
            {23, "luck_of_the_sea", "海之眷顾", 3, ROD},
            {24, "lure", "饵钓", 3, ROD},
    };

    /** item id, name, kind */
    private static final Object[][] ITEMS = {
            {276, "钻石剑", SWORD},
            {278, "钻石镐", TOOL},
            {277, "钻石锹", TOOL},
            {279, "钻石斧", TOOL},
            {261, "弓", BOW},
            {346, "钓鱼竿", ROD},
            {310, "钻石头盔", HELMET},
            {311, "钻石胸甲", ARMOR},
            {312, "钻石护腿", ARMOR},
            {313, "钻石靴子", BOOTS},
    };

    private static final Map<Short, Integer> itemKinds = new LinkedHashMap<Short, Integer>();
    private static final Map<Short, Integer> enchantKinds = new LinkedHashMap<Short, Integer>();

    public static synchronized void loadAll(Context context) {
        if (!enchantList.isEmpty()) {
            return;
        }
        for (Object[] e : ENCHANTS) {
            EnchantItem item = new EnchantItem();
            item.id = ((Integer) e[0]).shortValue();
            item.name = (String) e[1];
            item.chName = (String) e[2];
            item.level = ((Integer) e[3]).shortValue();
            enchantItems.put(item.id, item);
            enchantDataList.add(item);
            enchantKinds.put(item.id, (Integer) e[4]);
        }
        for (Object[] i : ITEMS) {
            EnchantItem item = new EnchantItem();
            item.id = ((Integer) i[0]).shortValue();
            item.name = (String) i[1];
            item.chName = (String) i[1];
            enchantList.add(item);
            itemKinds.put(item.id, (Integer) i[2]);
        }
    }

    /** The enchantments that suit the item (none for an item that cannot be enchanted). */
    public static List<EnchantItem> getEnchantDataByItemId(Short itemId) {
        List<EnchantItem> list = new ArrayList<EnchantItem>();
        Integer kind = itemKinds.get(itemId);
        if (kind == null) {
            return list;
        }
        for (EnchantItem e : enchantDataList) {
            if ((enchantKinds.get(e.id) & kind) != 0) {
                list.add(e);
            }
        }
        return list;
    }

    /**
     * The enchantments a collected item carries, "id,level,id,level..." (as ItemCollect keeps them),
     * shown as "name level" each, e.g. "锋利 5 耐久 3"; "" when none is known.
     */
    public static String getEnchantItemName(String enchantData) {
        StringBuilder sb = new StringBuilder();
        String[] parts = enchantData.split(",");
        for (int i = 0; i + 1 < parts.length; i += 2) {
            try {
                EnchantItem e = enchantItems.get(Short.valueOf(parts[i].trim()));
                if (e != null) {
                    if (sb.length() > 0) {
                        sb.append(' ');
                    }
                    sb.append(e.chName).append(' ').append(parts[i + 1].trim());
                }
            } catch (NumberFormatException ex) {
                // not an enchantment pair
            }
        }
        return sb.toString();
    }
}
