/*
 * Replacement of extended ViaBedrock's Position2f, written from the mod's calls: a Bedrock float rotation (x pitch,
 * y yaw, in degrees).
 */
package net.raphimc.viabedrock.protocol.model;

public record Position2f(float x, float y) {
}
