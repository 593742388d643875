/*
 * Stand-in for Minecraft's NarrationElementOutput (plain stand-in of the host, see README): where an element puts
 * what a narrator would read of it. Its recording form keeps each part by its type (a later part of a type replaces
 * the earlier one).
 */
package net.minecraft.client.gui.narration;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.network.chat.Component;

public interface NarrationElementOutput {
    void add(NarratedElementType type, Component contents);

    final class Recording implements NarrationElementOutput {
        private final Map<NarratedElementType, Component> parts = new EnumMap<>(NarratedElementType.class);

        @Override
        public void add(final NarratedElementType type, final Component contents) {
            parts.put(type, contents);
        }

        public Map<NarratedElementType, Component> parts() {
            return Map.copyOf(parts);
        }
    }
}
