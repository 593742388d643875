/*
 * Replacement of extended ViaBedrock's Position3f, written from the mod's calls: a Bedrock float position.
 */
package net.raphimc.viabedrock.protocol.model;

public record Position3f(float x, float y, float z) {
    public static final Position3f ZERO = new Position3f(0.0F, 0.0F, 0.0F);
}
