/*
 * Stand-in for Minecraft's ComponentSerialization (plain stand-in of the host, see README): reads text components
 * from JSON: a string, a "text" or a "translate" (with its "with" arguments) object, or an array. The host's
 * components hold no siblings or styles, so a component with "extra" parts (or an array) becomes the literal text of
 * all its parts; styles are dropped.
 */
package net.minecraft.network.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses JSON text components through a codec that turns exceptions from parsing into DataResult
 * errors. The read method recurses through array parts, "with" arguments and "extra" parts, and
 * join flattens any siblings into one literal.
 */
public final class ComponentSerialization {
    public static final Codec<Component> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<Component> parse(final DynamicOps<T> ops, final T input) {
            // Minecraft's component codec works on any DynamicOps, but this one fails on any input
            // that is not a Gson JsonElement.
            if (!(input instanceof final JsonElement json)) {
                return DataResult.error("Components are read from JSON only");
            }
            try {
                return DataResult.success(read(json));
            } catch (final IllegalArgumentException | IllegalStateException | UnsupportedOperationException invalid) {
                return DataResult.error("Invalid component " + json + ": " + invalid.getMessage());
            }
        }
    };

    private ComponentSerialization() {
    }

    private static Component read(final JsonElement json) {
        if (json.isJsonPrimitive()) {
            return Component.literal(json.getAsString());
        }
        if (json.isJsonArray()) {
            final JsonArray parts = json.getAsJsonArray();
            if (parts.isEmpty()) {
                throw new IllegalArgumentException("Empty component array");
            }
            final List<Component> siblings = new ArrayList<>();
            for (int i = 1; i < parts.size(); i++) {
                siblings.add(read(parts.get(i)));
            }
            return join(read(parts.get(0)), siblings);
        }
        final JsonObject object = json.getAsJsonObject();
        final Component base;
        if (object.has("text")) {
            base = Component.literal(object.get("text").getAsString());
        } else if (object.has("translate")) {
            final List<Object> args = new ArrayList<>();
            if (object.has("with")) {
                for (final JsonElement arg : object.getAsJsonArray("with")) {
                    args.add(read(arg));
                }
            }
            base = Component.translatable(object.get("translate").getAsString(), args.toArray());
        } else {
            // Minecraft also reads score, selector, keybind and nbt components, which this stub
            // rejects.
            throw new IllegalArgumentException("Neither text nor translate");
        }
        final List<Component> siblings = new ArrayList<>();
        if (object.has("extra")) {
            for (final JsonElement extra : object.getAsJsonArray("extra")) {
                siblings.add(read(extra));
            }
        }
        return join(base, siblings);
    }

    private static Component join(final Component base, final List<Component> siblings) {
        if (siblings.isEmpty()) {
            return base;
        }
        final StringBuilder text = new StringBuilder(base.getString());
        for (final Component sibling : siblings) {
            text.append(sibling.getString());
        }
        return Component.literal(text.toString());
    }
}
