/*
 * Stand-in for Minecraft's ContainerInput (plain stand-in of the host, see README): the kind of a click in a menu.
 */
package net.minecraft.world.inventory;

public enum ContainerInput {
    PICKUP, QUICK_MOVE, SWAP, CLONE, THROW, QUICK_CRAFT, PICKUP_ALL
}
