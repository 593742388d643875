/*
 * Stand-in for Minecraft's Slot (plain stand-in of the host, see README): a menu slot at its place in the screen,
 * holding its own stack (the host has no containers behind menus); every slot is active.
 */
package net.minecraft.world.inventory;

import net.minecraft.world.item.ItemStack;

public class Slot {
    public final int index;
    public final int x;
    public final int y;
    private ItemStack item = ItemStack.EMPTY;

    public Slot(final int index, final int x, final int y) {
        this.index = index;
        this.x = x;
        this.y = y;
    }

    public ItemStack getItem() {
        return item;
    }

    public boolean hasItem() {
        return !item.isEmpty();
    }

    public void set(final ItemStack stack) {
        // Unlike Minecraft's slot, marks no container changed.
        this.item = stack;
    }

    public boolean isActive() {
        return true;
    }
}
