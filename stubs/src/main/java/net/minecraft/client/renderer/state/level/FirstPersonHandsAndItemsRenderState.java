/*
 * Stand-in for Minecraft's FirstPersonHandsAndItemsRenderState (plain stand-in of the host, see README): the items
 * shown in the first-person hands this frame and how far each hand is raised (this tick and the one before).
 */
package net.minecraft.client.renderer.state.level;

import net.minecraft.world.item.ItemStack;

public class FirstPersonHandsAndItemsRenderState {
    public ItemStack mainHandItem = ItemStack.EMPTY;
    public ItemStack offHandItem = ItemStack.EMPTY;
    public float mainHandHeight;
    public float oldMainHandHeight;
    public float offHandHeight;
    public float oldOffHandHeight;
}
