/*
 * Stand-in for Minecraft's TagValueInput (plain stand-in of the host, see README): a value input reading a map of
 * saved values (the host's stand-in for a compound tag).
 */
package net.minecraft.world.level.storage;

import java.util.Map;

public record TagValueInput(Map<String, Object> values) implements ValueInput {

    public TagValueInput {
        values = Map.copyOf(values);
    }

    @Override
    public int getIntOr(final String key, final int fallback) {
        // Only an Integer counts here; Minecraft converts any number.
        return values.get(key) instanceof Integer value ? value : fallback;
    }

    @Override
    public boolean getBooleanOr(final String key, final boolean fallback) {
        return values.get(key) instanceof Boolean value ? value : fallback;
    }

    @Override
    public String getStringOr(final String key, final String fallback) {
        return values.get(key) instanceof String value ? value : fallback;
    }
}
