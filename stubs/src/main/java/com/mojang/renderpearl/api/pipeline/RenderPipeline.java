/*
 * Stand-in for Minecraft's RenderPipeline (plain stand-in of the host, see README): a named pipeline; the host
 * compiles nothing.
 */
package com.mojang.renderpearl.api.pipeline;

import net.minecraft.resources.Identifier;

public class RenderPipeline {
    private final Identifier location;

    public RenderPipeline(final Identifier location) {
        this.location = location;
    }

    public Identifier getLocation() {
        return location;
    }
}
