/*
 * Stand-in for Minecraft's ItemUseAnimation (plain stand-in of the host, see README): how a player holds an item while
 * using it.
 */
package net.minecraft.world.item;

public enum ItemUseAnimation {
    NONE, EAT, DRINK, BLOCK, BOW, TRIDENT, CROSSBOW, SPYGLASS, TOOT_HORN, BRUSH, BUNDLE, SPEAR
}
