/*
 * Stand-in for Minecraft's Item (plain stand-in of the host, see README): an item type, known by its key in the item
 * registry.
 */
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public class Item {

    @Override
    public String toString() {
        final Identifier key = BuiltInRegistries.ITEM.getKey(this);
        return key == null ? "unregistered item" : key.getPath();
    }
}
