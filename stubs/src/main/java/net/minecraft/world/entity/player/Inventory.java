/*
 * Stand-in for Minecraft's Inventory (plain stand-in of the host, see README): the player's inventory, known by its
 * owner and its 36 main slots.
 */
package net.minecraft.world.entity.player;

public class Inventory {
    public static final int SIZE = 36;
    public final Player player;

    public Inventory(final Player player) {
        this.player = player;
    }
}
