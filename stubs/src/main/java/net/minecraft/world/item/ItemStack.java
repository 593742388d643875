/*
 * Stand-in for Minecraft's ItemStack (plain stand-in of the host, see README): an item id and a count.
 */
package net.minecraft.world.item;

import net.minecraft.resources.Identifier;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(Identifier.parse("air"), 0);
    private final Identifier item;
    private int count;

    public ItemStack(final Identifier item, final int count) {
        this.item = item;
        this.count = count;
    }

    public boolean isEmpty() {
        return this == EMPTY || count <= 0;
    }

    public int getCount() {
        return count;
    }

    public void setCount(final int count) {
        this.count = count;
    }

    public ItemStack copy() {
        return isEmpty() ? EMPTY : new ItemStack(item, count);
    }
}
