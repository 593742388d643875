/*
 * Stand-in for Minecraft's ItemStackRenderState (plain stand-in of the host, see README): the item a renderer draws in
 * a slot of an entity this frame; clearing it leaves nothing to draw.
 */
package net.minecraft.client.renderer.item;

import net.minecraft.world.item.ItemStack;

public class ItemStackRenderState {
    private ItemStack stack = ItemStack.EMPTY;

    /**
     * Minecraft's class has no such method, since its item model resolver fills the state.
     */
    public void update(final ItemStack stack) {
        this.stack = stack;
    }

    public void clear() {
        stack = ItemStack.EMPTY;
    }

    public boolean isEmpty() {
        return stack.isEmpty();
    }

    public ItemStack stack() {
        return stack;
    }
}
