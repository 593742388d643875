/*
 * Captures an actor's item-use state, copying the stack on construction and on each read, so the
 * record never shares a mutable stack with the world.
 */
package com.viaversion.viafabricplus.bedrock.movement.replay;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

public record PhysicalItemUse(
    boolean active,
    InteractionHand hand,
    int remaining,
    byte flags,
    ItemStack item
) {
    public PhysicalItemUse {
        item = item.copy();
    }

    public ItemStack item() {
        return item.copy();
    }
}
