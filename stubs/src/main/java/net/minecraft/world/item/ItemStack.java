/*
 * Stand-in for Minecraft's ItemStack (plain stand-in of the host, see README): an item id, a count and components.
 */
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.resources.Identifier;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(Identifier.parse("air"), 0);
    private final Identifier item;
    private int count;
    private final Map<DataComponentType<?>, Object> components = new HashMap<>();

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

    @SuppressWarnings("unchecked")
    public <T> T getOrDefault(final DataComponentType<? extends T> type, final T fallback) {
        final Object value = components.get(type);
        return value == null ? fallback : (T) value;
    }

    @SuppressWarnings("unchecked")
    public <T> T set(final DataComponentType<T> type, final T value) {
        if (this == EMPTY) {
            throw new UnsupportedOperationException("The empty stack holds no components");
        }
        return (T) components.put(type, value);
    }

    public ItemStack copy() {
        if (isEmpty()) {
            return EMPTY;
        }
        final ItemStack copy = new ItemStack(item, count);
        copy.components.putAll(components);
        return copy;
    }
}
