/*
 * Stand-in for Minecraft's ColorTargetState (plain stand-in of the host, see README): a colour target's blending,
 * format and write mask (bits red 1, green 2, blue 4, alpha 8).
 */
package com.mojang.renderpearl.api.pipeline;

import java.util.Optional;

public record ColorTargetState(Optional<BlendFunction> blendFunction, String format, int writeMask) {
    public static final ColorTargetState DEFAULT = new ColorTargetState(Optional.empty(), "rgba8", 15);

    /// The default target, blended with the function.
    public ColorTargetState(final BlendFunction blendFunction) {
        this(Optional.of(blendFunction), DEFAULT.format(), DEFAULT.writeMask());
    }
}
