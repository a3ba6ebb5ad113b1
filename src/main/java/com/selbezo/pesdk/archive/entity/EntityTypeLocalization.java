/*
 * Fills one shared map from entity type to the string resource id of the name shown for it. The
 * map starts empty; initNamesMap puts the base set and each addNewNamesMap method puts one more
 * group, so a caller builds the set it wants by calling the base method and then the group methods
 * it needs. Nothing here clears the map, and putting a type again only replaces its id with the
 * same one, so repeating a call does no harm. A type that none of the called methods put has no
 * entry, and get returns null for it.
 */
package com.selbezo.pesdk.archive.entity;

import com.duowan.groundhog.mctools.R;

import java.util.EnumMap;
import java.util.Map;

/**
 * The names shown for the entity types (string resources), added version by version of the game:
 * initNamesMap the creatures every version has, addNewNamesMapXXX the ones game version XXX added.
 */
public class EntityTypeLocalization {

    /**
     * An EnumMap keyed by the enum class iterates in the declaration order of EntityType, not in
     * the order of the put calls, and it refuses null keys.
     */
    public static Map<EntityType, Integer> namesMap = new EnumMap<EntityType, Integer>(EntityType.class);

    /**
     * The base group of 15 types; if only this runs, every type the other methods add has no name.
     */
    public static void initNamesMap() {
        namesMap.put(EntityType.CHICKEN, R.string.entity_chicken);
        namesMap.put(EntityType.COW, R.string.entity_cow);
        namesMap.put(EntityType.PIG, R.string.entity_pig);
        namesMap.put(EntityType.SHEEP, R.string.entity_sheep);
        namesMap.put(EntityType.WOLF, R.string.entity_wolf);
        namesMap.put(EntityType.VILLAGER, R.string.entity_villager);
        namesMap.put(EntityType.MUSHROOM_COW, R.string.entity_mushroom_cow);
        namesMap.put(EntityType.ZOMBIE, R.string.entity_zombie);
        namesMap.put(EntityType.CREEPER, R.string.entity_creeper);
        namesMap.put(EntityType.SKELETON, R.string.entity_skeleton);
        namesMap.put(EntityType.SPIDER, R.string.entity_spider);
        namesMap.put(EntityType.PIG_ZOMBIE, R.string.entity_pig_zombie);
        namesMap.put(EntityType.SLIME, R.string.entity_slime);
        namesMap.put(EntityType.ENDERMAN, R.string.entity_enderman);
        namesMap.put(EntityType.SILVERFISH, R.string.entity_silverfish);
    }

    /**
     * Each addNewNamesMap method only adds entries and reads nothing from the map, so they can run
     * in any order; the result depends only on which of them have run.
     */
    public static void addNewNamesMap012() {
        namesMap.put(EntityType.SQUID, R.string.entity_squid);
        namesMap.put(EntityType.BAT, R.string.entity_bat);
        namesMap.put(EntityType.CAVE_SPIDER, R.string.entity_cave_spider);
        namesMap.put(EntityType.GHAST, R.string.entity_ghast);
        namesMap.put(EntityType.LAVA_SLIME, R.string.entity_lava_slime);
        namesMap.put(EntityType.BLAZE, R.string.entity_blaze);
        namesMap.put(EntityType.ZOMBIE_VILLAGER, R.string.entity_zombie_villager);
    }

    public static void addNewNamesMap013() {
        namesMap.put(EntityType.RABBIT, R.string.entity_rabbit);
        namesMap.put(EntityType.OCELOT, R.string.entity_ocelot);
        namesMap.put(EntityType.IRON_GOLEM, R.string.entity_iron_golem);
        namesMap.put(EntityType.SNOW_GOLEM, R.string.entity_snow_golem);
    }

    public static void addNewNamesMap014() {
        namesMap.put(EntityType.WITCH, R.string.entity_witch);
    }

    public static void addNewNamesMap015() {
        namesMap.put(EntityType.HORSE, R.string.entity_horse);
        namesMap.put(EntityType.DONKEY, R.string.entity_donkey);
        namesMap.put(EntityType.MULE, R.string.entity_mule);
        namesMap.put(EntityType.SKELETON_HORSE, R.string.entity_skeleton_horse);
        namesMap.put(EntityType.ZOMBIE_HORSE, R.string.entity_zombie_horse);
        namesMap.put(EntityType.STRAY, R.string.entity_stray);
        namesMap.put(EntityType.HUSK, R.string.entity_husk);
        namesMap.put(EntityType.WITHER_SKELETON, R.string.entity_wither_skeleton);
    }

    public static void addNewNamesMap016() {
        namesMap.put(EntityType.GUARDIAN, R.string.entity_guardian);
        namesMap.put(EntityType.ELDER_GUARDIAN, R.string.entity_elder_guardian);
        namesMap.put(EntityType.WITHER, R.string.entity_wither);
        namesMap.put(EntityType.ENDER_DRAGON, R.string.entity_ender_dragon);
    }

    public static void addNewNamesMap017() {
        namesMap.put(EntityType.SHULKER, R.string.entity_shulker);
        namesMap.put(EntityType.ENDERMITE, R.string.entity_endermite);
        namesMap.put(EntityType.POLAR_BEAR, R.string.entity_polar_bear);
    }

    public static void addNewNamesMap110() {
        namesMap.put(EntityType.LLAMA, R.string.entity_llama);
        namesMap.put(EntityType.PARROT, R.string.entity_parrot);
        namesMap.put(EntityType.VINDICATOR, R.string.entity_vindicator);
        namesMap.put(EntityType.EVOKER, R.string.entity_evoker);
        namesMap.put(EntityType.VEX, R.string.entity_vex);
    }
}
