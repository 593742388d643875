/*
 * Stand-in for Minecraft's ChargedProjectiles (plain stand-in of the host, see README): the projectiles loaded into a
 * crossbow.
 */
package net.minecraft.world.item.component;

import java.util.List;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public record ChargedProjectiles(List<ItemStack> items) {
    public static final ChargedProjectiles EMPTY = new ChargedProjectiles(List.of());

    public ChargedProjectiles {
        items = items.stream().map(ItemStack::copy).toList();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public boolean contains(final Item item) {
        return items.stream().anyMatch(stack -> stack.is(item));
    }
}
