/*
 * Stand-in for Minecraft's Slot (plain stand-in of the host, see README): a menu slot at its place in the screen.
 */
package net.minecraft.world.inventory;

public class Slot {
    public final int index;
    public final int x;
    public final int y;

    public Slot(final int index, final int x, final int y) {
        this.index = index;
        this.x = x;
        this.y = y;
    }
}
