/*
 * Stand-in for Minecraft's BindGroupLayout (plain stand-in of the host, see README): the named entries (uniform
 * blocks, samplers) a pipeline's shaders read, in order.
 */
package com.mojang.renderpearl.api.pipeline;

import java.util.ArrayList;
import java.util.List;

public record BindGroupLayout(List<Entry> entries) {
    public BindGroupLayout {
        entries = List.copyOf(entries);
    }

    public static Builder builder() {
        return new Builder();
    }

    public record Entry(String name, UniformType type) {
    }

    public static final class Builder {
        private final List<Entry> entries = new ArrayList<>();

        private Builder() {
        }

        public Builder withUniform(final String name, final UniformType type) {
            entries.add(new Entry(name, type));
            return this;
        }

        public Builder withSampler(final String name) {
            entries.add(new Entry(name, UniformType.SAMPLER));
            return this;
        }

        public BindGroupLayout build() {
            return new BindGroupLayout(entries);
        }
    }
}
