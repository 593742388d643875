/*
 * Stand-in for Minecraft's BooleanProperty (plain stand-in of the host, see README): a true/false block state property.
 */
package net.minecraft.world.level.block.state.properties;

import java.util.List;

public final class BooleanProperty extends Property<Boolean> {
    private BooleanProperty(final String name) {
        super(name, Boolean.class);
    }

    public static BooleanProperty create(final String name) {
        return new BooleanProperty(name);
    }

    @Override
    public List<Boolean> getPossibleValues() {
        return List.of(true, false);
    }
}
