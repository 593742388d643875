/*
 * Stand-in for Minecraft's PositionAndRotation (plain stand-in of the host, see README).
 */
package net.minecraft.core;

import net.minecraft.world.phys.Vec3;

public record PositionAndRotation(Vec3 position, float yRot, float xRot) {
}
