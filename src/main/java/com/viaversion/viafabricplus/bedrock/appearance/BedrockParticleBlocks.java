/*
 * Reads the two Bedrock particle expiration components into block-set filters and decides whether
 * a particle has expired from the block in its world cell. read accepts up to 1024 string entries
 * per component, adds "minecraft:" to names without a namespace and rejects malformed or over-long
 * identifiers. An empty list adds no filter. expires asks a World callback for the block name and
 * returns true as soon as any filter's match result equals its inBlocks flag.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Bedrock block-expiration component semantics.
 */
record BedrockParticleBlocks(List<BedrockParticleBlocks.Filter> filters) {
    BedrockParticleBlocks {
        filters = List.copyOf(filters);
    }

    @FunctionalInterface
    interface World {
        /**
         * Returns the block's namespaced name, or null when the block is unknown.
         */
        String block(int x, int y, int z);
    }

    record Filter(Set<String> blocks, boolean inBlocks) {
        Filter {
            blocks = Set.copyOf(blocks);
        }
    }

    static BedrockParticleBlocks read(final JsonObject components) throws IOException {
        final List<Filter> filters = new ArrayList<>();
        for (final String name : List.of(
            "minecraft:particle_expire_if_in_blocks",
            "minecraft:particle_expire_if_not_in_blocks"
        )) {
            final JsonElement value = components.get(name);
            if (value == null) continue;
            if (!value.isJsonArray() || value.getAsJsonArray().size() > 1024) {
                throw new IOException("Invalid particle expiration blocks");
            }
            final Set<String> blocks = new HashSet<>();
            for (final JsonElement entry : value.getAsJsonArray()) {
                if (!entry.isJsonPrimitive() || !entry.getAsJsonPrimitive().isString()) {
                    throw new IOException("Invalid particle expiration block");
                }
                final String declared = entry.getAsString();
                final String identifier = declared.contains(":") ? declared : "minecraft:" + declared;
                // The identifier is checked after the namespace is added, so the 256-character
                // limit counts that prefix.
                if (identifier.length() > 256 || !identifier.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
                    throw new IOException("Invalid particle expiration block identifier");
                }
                blocks.add(identifier);
            }
            if (!blocks.isEmpty()) {
                // inBlocks is true for the expire-if-in component and false for the
                // expire-if-not-in component.
                filters.add(new Filter(blocks, name.equals("minecraft:particle_expire_if_in_blocks")));
            }
        }
        return new BedrockParticleBlocks(filters);
    }

    boolean required() {
        return !filters.isEmpty();
    }

    boolean expires(
        final Vector3f position,
        final Vec3 origin,
        final World world
    ) {
        if (!required()) return false;
        final int x = cell(position.x, origin.x);
        final int y = cell(position.y, origin.y);
        final int z = cell(position.z, origin.z);
        final String block = world.block(x, y, z);
        for (final Filter filter : filters) {
            // An unknown (null) block matches no set. A not-in-blocks filter therefore expires the
            // particle there, while an in-blocks filter does not.
            final boolean matches = block != null && filter.blocks.contains(block);
            if (matches == filter.inBlocks) return true;
        }
        return false;
    }

    private static int cell(final float position, final double origin) {
        // Adds the emitter origin to the particle's local position and floors the sum, so -0.5
        // falls in cell -1 rather than 0.
        return (int) Math.floor(position + (float) origin);
    }
}
