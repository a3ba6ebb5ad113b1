package com.duowan.groundhog.mctools.activity.skin.lib;

/**
 * The kinds of skin parts: the body's own parts and the overlay layers (armor) drawn over them.
 */
public enum BodyPartType {
    HEAD, HELMET, BODY, ARM_RIGHT, ARM_LEFT, LEG_RIGHT, LEG_LEFT,
    ARMOR_BODY, ARMOR_ARM_RIGHT, ARMOR_ARM_LEFT, ARMOR_LEG_RIGHT, ARMOR_LEG_LEFT
}
