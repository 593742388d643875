/*
 * Stand-in for Minecraft's Property (plain stand-in of the host, see README): a named property of block states and the
 * values it may take, in order (the first is a new block's default).
 */
package net.minecraft.world.level.block.state.properties;

import java.util.List;

/**
 * Identity equality here; Minecraft compares by name.
 */
public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final Class<T> valueClass;

    protected Property(final String name, final Class<T> valueClass) {
        this.name = name;
        this.valueClass = valueClass;
    }

    public String getName() {
        return name;
    }

    public Class<T> getValueClass() {
        return valueClass;
    }

    public abstract List<T> getPossibleValues();

    @Override
    public String toString() {
        return "Property[" + name + "=" + getPossibleValues() + "]";
    }
}
