/*
 * Stand-in for Minecraft's DataComponentType (plain stand-in of the host, see README): the key of an item component.
 */
package net.minecraft.core.component;

import net.minecraft.resources.Identifier;

public final class DataComponentType<T> {
    private final Identifier id;

    public DataComponentType(final Identifier id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
