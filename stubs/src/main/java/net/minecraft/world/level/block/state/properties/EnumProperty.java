/*
 * Stand-in for Minecraft's EnumProperty (plain stand-in of the host, see README): a block state property taking some
 * or all constants of an enum.
 */
package net.minecraft.world.level.block.state.properties;

import java.util.List;

public final class EnumProperty<T extends Enum<T>> extends Property<T> {
    private final List<T> values;

    private EnumProperty(final String name, final Class<T> type, final List<T> values) {
        super(name, type);
        this.values = List.copyOf(values);
    }

    public static <T extends Enum<T>> EnumProperty<T> create(final String name, final Class<T> type) {
        return new EnumProperty<>(name, type, List.of(type.getEnumConstants()));
    }

    @SafeVarargs
    public static <T extends Enum<T>> EnumProperty<T> create(final String name, final Class<T> type, final T... values) {
        // An empty list passes here; Minecraft throws.
        return new EnumProperty<>(name, type, List.of(values));
    }

    @Override
    public List<T> getPossibleValues() {
        return values;
    }
}
