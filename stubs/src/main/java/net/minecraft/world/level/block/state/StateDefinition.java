/*
 * Stand-in for Minecraft's StateDefinition (plain stand-in of the host, see README): the properties a block's states
 * are made of, gathered by its builder in the order added.
 */
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.block.state.properties.Property;

public final class StateDefinition {
    private StateDefinition() {
    }

    public static final class Builder {
        private final List<Property<?>> properties = new ArrayList<>();

        public Builder add(final Property<?>... added) {
            for (final Property<?> property : added) {
                // Minecraft rejects a repeated name; this only rejects the same object.
                if (properties.contains(property)) {
                    throw new IllegalArgumentException("Duplicate property " + property.getName());
                }
                properties.add(property);
            }
            return this;
        }

        public List<Property<?>> properties() {
            return List.copyOf(properties);
        }
    }
}
