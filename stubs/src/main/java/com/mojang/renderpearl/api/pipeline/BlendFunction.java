/*
 * Stand-in for Minecraft's BlendFunction (plain stand-in of the host, see README): how a colour target blends, for
 * colour and alpha apart; the two-factor form blends alpha as colour.
 */
package com.mojang.renderpearl.api.pipeline;

public record BlendFunction(BlendFactor sourceColor, BlendFactor destColor, BlendFactor sourceAlpha, BlendFactor destAlpha) {
    /// Adds the source onto what is there.
    public static final BlendFunction ADDITIVE = new BlendFunction(BlendFactor.ONE, BlendFactor.ONE);

    public BlendFunction(final BlendFactor source, final BlendFactor dest) {
        this(source, dest, source, dest);
    }
}
