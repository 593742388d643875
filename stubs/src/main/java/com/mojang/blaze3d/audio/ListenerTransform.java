/*
 * Stand-in for Minecraft's ListenerTransform (plain stand-in of the host, see README): where the sound listener is.
 */
package com.mojang.blaze3d.audio;

import net.minecraft.world.phys.Vec3;

public record ListenerTransform(Vec3 position, Vec3 forward, Vec3 up) {
}
