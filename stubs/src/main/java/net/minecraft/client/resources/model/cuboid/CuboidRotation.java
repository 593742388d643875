/*
 * Stand-in for Minecraft's CuboidRotation (plain stand-in of the host, see README): the turn of a model element about
 * an axis through an origin (pixels), by an angle in degrees.
 */
package net.minecraft.client.resources.model.cuboid;

import net.minecraft.core.Direction;

import org.joml.Vector3fc;

public record CuboidRotation(Vector3fc origin, Direction.Axis axis, float angle) {
}
