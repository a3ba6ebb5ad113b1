/*
 * Maps the numeric id that an entity tag carries to a constant naming the Java class meant to hold
 * its data and a starting health value. Entity.getEntityType looks the id up through getById,
 * which scans values() in declaration order and falls back to UNKNOWN. Ids are not contiguous: 31,
 * 51, 56 and 58 to 62, among others, have no constant.
 */
package com.selbezo.pesdk.archive.entity;

/**
 * The kinds of entity in the game's world files, by their id, with the class that reads them and the
 * health of a new one.
 */
public enum EntityType {
    /**
     * Types mapped to Animal also read and write an Age tag on top of the LivingEntity values.
     */
    CHICKEN(10, Animal.class, 4),
    COW(11, Animal.class, 10),
    PIG(12, Animal.class, 10),
    SHEEP(13, Sheep.class, 8),
    WOLF(14, Animal.class, 8),
    VILLAGER(15, LivingEntity.class, 20),
    MUSHROOM_COW(16, Animal.class, 10),
    SQUID(17, LivingEntity.class, 10),
    RABBIT(18, Animal.class, 3),
    BAT(19, LivingEntity.class, 6),
    IRON_GOLEM(20, LivingEntity.class, 100),
    SNOW_GOLEM(21, LivingEntity.class, 4),
    OCELOT(22, Animal.class, 10),
    HORSE(23, Animal.class, 15),
    DONKEY(24, Animal.class, 15),
    MULE(25, Animal.class, 15),
    SKELETON_HORSE(26, Animal.class, 15),
    ZOMBIE_HORSE(27, Animal.class, 15),
    POLAR_BEAR(28, Animal.class, 30),
    LLAMA(29, Animal.class, 15),
    PARROT(30, Animal.class, 6),
    ZOMBIE(32, LivingEntity.class, 20),
    CREEPER(33, LivingEntity.class, 20),
    SKELETON(34, LivingEntity.class, 20),
    SPIDER(35, LivingEntity.class, 16),
    PIG_ZOMBIE(36, LivingEntity.class, 20),
    SLIME(37, LivingEntity.class, 16),
    ENDERMAN(38, LivingEntity.class, 40),
    SILVERFISH(39, LivingEntity.class, 8),
    CAVE_SPIDER(40, LivingEntity.class, 12),
    GHAST(41, LivingEntity.class, 10),
    LAVA_SLIME(42, LivingEntity.class, 16),
    BLAZE(43, LivingEntity.class, 20),
    ZOMBIE_VILLAGER(44, LivingEntity.class, 20),
    WITCH(45, LivingEntity.class, 26),
    STRAY(46, LivingEntity.class, 20),
    HUSK(47, LivingEntity.class, 20),
    WITHER_SKELETON(48, LivingEntity.class, 20),
    GUARDIAN(49, LivingEntity.class, 30),
    ELDER_GUARDIAN(50, LivingEntity.class, 80),
    WITHER(52, LivingEntity.class, 600),
    ENDER_DRAGON(53, LivingEntity.class, 200),
    SHULKER(54, LivingEntity.class, 30),
    ENDERMITE(55, LivingEntity.class, 8),
    VINDICATOR(57, LivingEntity.class, 24),
    /**
     * Player is also the class Level uses for the player compound in level.dat.
     */
    PLAYER(63, Player.class, 20),
    /**
     * Non-living things use plain Entity, which keeps only type and position, and carry 0 as max
     * health.
     */
    ITEM(64, Entity.class, 0),
    PRIMED_TNT(65, Entity.class, 0),
    FALLING_BLOCK(66, Entity.class, 0),
    ARROW(80, Entity.class, 0),
    SNOWBALL(81, Entity.class, 0),
    EGG(82, Entity.class, 0),
    PAINTING(83, Entity.class, 0),
    EVOKER(104, LivingEntity.class, 24),
    VEX(105, LivingEntity.class, 14),
    /**
     * getById returns this for every unmatched id; an entity tag with no id is read as 0 by
     * Entity.readFrom, which also lands here.
     */
    UNKNOWN(-1, Entity.class, 0);

    private final int id;
    private final Class<? extends Entity> entityClass;
    private final int maxHealth;

    EntityType(int id, Class<? extends Entity> entityClass, int maxHealth) {
        this.id = id;
        this.entityClass = entityClass;
        this.maxHealth = maxHealth;
    }

    public int getId() {
        return id;
    }

    public Class<? extends Entity> getEntityClass() {
        return entityClass;
    }

    public int getMaxHealth() {
        return maxHealth;
    }

    /** The type of an id; UNKNOWN for an id the app does not know. */
    public static EntityType getById(int id) {
        // Linear search on each call; for example getById(13) checks CHICKEN, COW and PIG before
        // returning SHEEP.
        for (EntityType t : values()) {
            if (t.id == id) {
                return t;
            }
        }
        return UNKNOWN;
    }
}
