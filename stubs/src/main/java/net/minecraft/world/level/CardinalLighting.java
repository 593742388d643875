/*
 * Stand-in for Minecraft's CardinalLighting (plain stand-in of the host, see README): how bright each face direction of
 * a block is shaded (the bottom darkest, the top full), in the overworld's and the nether's variants.
 */
package net.minecraft.world.level;

import net.minecraft.core.Direction;

public record CardinalLighting(float down, float up, float north, float south, float west, float east) {
    public static final CardinalLighting DEFAULT = new CardinalLighting(0.5F, 1.0F, 0.8F, 0.8F, 0.6F, 0.6F);
    public static final CardinalLighting NETHER = new CardinalLighting(0.9F, 0.9F, 0.8F, 0.8F, 0.6F, 0.6F);

    public float byFace(final Direction direction) {
        return switch (direction) {
            case DOWN -> down;
            case UP -> up;
            case NORTH -> north;
            case SOUTH -> south;
            case WEST -> west;
            case EAST -> east;
        };
    }
}
